/*
 * Draws the Actor Studio workbench each frame with Dear ImGui: a full-width top bar, a floating
 * inspector, a scene inventory pane, a viewport overlay of status chips and a two-row tool strip.
 * render is the entry point and calls the top bar, inspector, inventory, overlay and strip
 * renderers in that order; each reads the current EditorState and the shared ActorPanelState
 * selection. Scene edits go through ActorSceneAccess.mutate or ActorCommandHistory instead of
 * changing the scene directly. Static fields carry UI state from frame to frame: open flags,
 * active tabs, a requested tab and focus section, pose-editor seeding keys, and flags that public
 * request, reset and has methods set or read. Section cards push a DesignOpenCard in
 * beginDesignSectionCard and pop it in endDesignSectionCard, so each begin needs its matching end
 * in the same frame.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorPoseMirror;
import com.mivefen.flashreplay.actor.playback.ActorRecordingController;
import com.mivefen.flashreplay.actor.playback.PoseCaptureController;
import com.mivefen.flashreplay.actor.possession.ActorPoseCaptureClientHook;
import com.mivefen.flashreplay.actor.preset.ActorPoseOutlinerModel;
import com.mivefen.flashreplay.actor.preset.ActorStudioPresetCatalog;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.FlashReplayLogo;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.editor.ui.ReplayUITabs;
import com.mivefen.flashreplay.editor.ui.actor.ActorActionInspectorSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorClipboard;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorIdentitySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorInventoryGrid;
import com.mivefen.flashreplay.editor.ui.actor.ActorLifecycleSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorListSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorModifiersSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPoseEditor;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePresetSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPresetBrowserSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneComposerSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSelectionModel;
import com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSummarySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiFocusedFlags;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;

/**
 * Actor Studio shell: top bar, tool strip, scene inventory, tabbed inspector, and a viewport
 * overlay.
 */
public final class ActorPanelWindow {
  /**
   * Section ids serve as keys in DESIGN_SECTION_OPEN, as ids for ImGuiHelper.beginBrandedSection,
   * and as the values the request methods store in focusSectionId. A section opens itself on the
   * next draw only when its id equals focusSectionId, so each constant must stay unique and must
   * match the id passed at its drawing site.
   */
  private static final String SECTION_EDITOR_POSE = "ActorPanel_EditorPose";
  private static final String SECTION_EDITOR_PERFORMANCE = "ActorPanel_EditorPerformance";
  private static final String SECTION_EDITOR_ACTIONS = "ActorPanel_EditorActions";
  private static final String SECTION_IDENTITY_NOW = "ActorPanel_IdentityNow";
  private static final String SECTION_IDENTITY_LOOK = "ActorPanel_IdentityLook";
  private static final String SECTION_IDENTITY_WARDROBE = "ActorPanel_IdentityWardrobe";
  private static final String SECTION_IDENTITY_ENTITY = "ActorPanel_IdentityEntity";
  private static final String SECTION_EQUIP_KEYFRAMES = "ActorPanel_EquipKeyframes";
  private static final String SECTION_EQUIP_INVENTORY = "ActorPanel_EquipInventory";
  private static final String SECTION_LIB_POSE_PRESETS = "ActorPanel_LibPosePresets";
  private static final String SECTION_LIB_ANIMATION = "ActorPanel_LibAnimation";
  private static final String SECTION_LIB_PERFORMANCE_CLIPS = "ActorPanel_LibPerformanceClips";

  /**
   * Icon glyphs always go through ImGuiHelper.iconOrEmpty before they are drawn. When that returns
   * an empty string, callers fall back to a text label or a hand-drawn shape, so the UI stays
   * readable without the icon font.
   */
  private static final String ICON_EDITOR_POSE = "\ue3c9";
  private static final String ICON_EDITOR_PERFORMANCE = "\ue03b";
  private static final String ICON_EDITOR_ACTIONS = "\ue037";
  private static final String ICON_IDENTITY_NOW = "\ue55a";
  private static final String ICON_IDENTITY_LOOK = "\ue40a";
  private static final String ICON_IDENTITY_WARDROBE = "\ue413";
  private static final String ICON_IDENTITY_ENTITY = "\ue8b5";
  private static final String ICON_EQUIP_KEYFRAMES = "\ue061";
  private static final String ICON_EQUIP_INVENTORY = "\ue53b";
  private static final String ICON_LIB_POSE_PRESETS = "\ue838";
  private static final String ICON_LIB_ANIMATION = "\ue9e4";
  private static final String ICON_LIB_PERFORMANCE_CLIPS = "\ue02c";
  private static final String ICON_POSE_ADD_KEYFRAME = "\ue73c";
  private static final String ICON_POSE_RESET = "\uf053";
  private static final String ICON_POSE_FLIP = "\ue3e8";
  private static final String ICON_POSE_LOOK_AT = "\ue04b";
  private static final String ICON_POSE_CAPTURE = "\ue412";
  private static final String ICON_POSE_CAPTURE_CONTINUOUS = "\ue061";
  private static final String ICON_POSE_OUTLINER = "\ue866";
  private static final String ICON_CHEVRON_DOWN = "\ue5cf";
  private static final String ICON_EYE = "\ue8f4";
  private static final String ICON_EYE_OFF = "\ue8f5";
  private static final String ICON_LOCK = "\ue897";
  private static final String ICON_LOCAL = "\ue3b4";
  private static final String ICON_GRID = "\ue53b";
  /**
   * Drag-and-drop payload type for actor rows. renderDesignActorRow sets it as a source carrying
   * the actor UUID, and actor rows, group rows and tray chips accept it. The source and every
   * target must use the same string, or drops are never delivered.
   */
  private static final String ACTOR_ROW_DND_TYPE = "flashreplay/actor-row";
  /**
   * These names are listed first by sceneInventoryGroupNames even when no actor belongs to them.
   * They therefore always show up: as "0 actors" in the Groups tab and as bare names, with no
   * count, in the drop-tray chips.
   */
  private static final String[] DEFAULT_SCENE_INVENTORY_GROUPS = {"crowd_market", "props",
      "stable"};
  /**
   * Static so typed text survives between frames. It is cleared only after a successful add in
   * renderSceneInventoryNewGroupRow.
   */
  private static final ImString sceneInventoryNewGroupBuf = ImGuiHelper.createResizableImString("");
  /**
   * One-element arrays hold the chosen combo indices from frame to frame. They are re-clamped on
   * every draw because the group and camera lists can shrink between frames.
   */
  private static final int[] sceneInventoryBatchGroupSelection = { 0 };
  private static final int[] sceneInventoryBatchCameraSelection = { 0 };
  private static final float SCENE_INVENTORY_SCROLL_PADDING = 8.0F;
  /**
   * Height reserved for the group drop tray with ImGui.dummy. The caption sits at y+8 and the chip
   * row at y+31 inside it.
   */
  private static final float SCENE_INVENTORY_DROPTRAY_HEIGHT = 54.0F;
  /**
   * Card body layout: the body starts 17 px from the window edge (8+9) and ends 19 px before the
   * right edge (8+11). designCardBodyWidth is therefore the window width minus 36, never below 1.
   */
  private static final float DESIGN_PANEL_PADDING = 8.0F;
  private static final float DESIGN_CARD_BODY_LEFT_X = DESIGN_PANEL_PADDING + 9.0F;
  private static final float DESIGN_CARD_BODY_RIGHT_INSET = DESIGN_PANEL_PADDING + 11.0F;
  private static final float DESIGN_FIELD_COLUMN_X = 136.0F;
  /**
   * Pose grid columns: a 16 px axis-letter column plus an 8 px gap puts hint text 24 px into a
   * row. Fields (74 px) and combos (100 px) are right-aligned by designPoseControlX.
   */
  private static final float DESIGN_POSE_LETTER_COLUMN_WIDTH = 16.0F;
  private static final float DESIGN_POSE_GRID_GAP = 8.0F;
  private static final float DESIGN_POSE_FIELD_WIDTH = 74.0F;
  private static final float DESIGN_POSE_SELECT_WIDTH = 100.0F;
  private static final String TAB_ICON_EDITOR = "\ue3c9";
  private static final String TAB_ICON_IDENTITY = "\ue55a";
  private static final String TAB_ICON_EQUIPMENT = "\ue53b";
  private static final String TAB_ICON_LIBRARY = "\ue838";

  /**
   * Passed to ImGui.begin as close-button flags, so closing the inventory or the tool strip clears
   * them. Only a newlyOpened frame of the main panel sets them back to true.
   */
  private static final ImBoolean sceneInventoryOpen = new ImBoolean(true);
  private static final ImBoolean toolStripOpen = new ImBoolean(true);
  /**
   * Primary selection seen on the last inspector draw. When it differs from the current one, the
   * identity section's cached seed is invalidated.
   */
  private static UUID lastSelected = null;
  /**
   * Compared with ReplayUI.getSelectedEntitySequence so each crosshair pick is applied to the
   * actor selection once, not on every frame.
   */
  private static long lastSyncedSelectionSeq = 0;
  /**
   * Each flag turns true when the matching view actually draws. Only the public reset methods
   * clear them, and the has methods report them.
   */
  private static boolean runtimeSmokeRenderedSelectedActorDetails = false;
  private static boolean runtimeSmokeRenderedMultiSelection = false;
  private static boolean runtimeSmokeRenderedPoseExpansion = false;
  private static boolean runtimeSmokeRenderedPoseOutliner = false;
  /**
   * requestedTab is consumed, and set back to null, by the next renderSelectedActorTabs call.
   * activeStudioTab keeps the user's tab from frame to frame.
   */
  private static StudioTab requestedTab = null;
  private static StudioTab activeStudioTab = StudioTab.EDITOR;
  private static SceneInventoryTab activeSceneInventoryTab = SceneInventoryTab.ACTORS;
  /**
   * Forced to false on every pose-section draw outside PRO mode, so the outliner window closes
   * when the mode changes.
   */
  private static boolean poseOutlinerOpen = false;
  /**
   * Row list given to ActorPoseEditor.loadForCompactAuthoring. The first entry is the row the
   * pose-editor request opens, and the last four are the names isEpicFightDesignBone tags with
   * "EF".
   */
  private static final String[] DESIGN_POSE_BONES = { "head", "torso", "left arm", "right arm",
      "left leg", "right leg", "body", "forearm", "hand", "shoulder", "calf" };
  /**
   * Index into ActorPoseEditor.activeBones() for the selected row, which is also the gizmo target.
   * clampDesignPoseBoneIndex keeps it in range whenever the list changes length.
   */
  private static final int[] designPoseBoneIndex = { 0 };
  /**
   * Keys of the last pose load: actor, tick, and a hash of the keyframe's parts and parent
   * overrides. A null actor makes the first call for any real actor count as an actor change,
   * which forces a load and opens the selected row.
   */
  private static UUID designPoseSeededActor = null;
  private static int designPoseSeededTick = Integer.MIN_VALUE;
  private static int designPoseSeededKeyframeIdentity = Integer.MIN_VALUE;
  /**
   * Names of the bone rows currently expanded. It is pruned to the active bones, cleared when the
   * actor changes, and toggled by row clicks.
   */
  private static final Set<String> DESIGN_POSE_OPEN_BONES = new HashSet<>();
  /** Section id to force-open on the next panel draw. */
  private static String focusSectionId = null;

  /**
   * Geometry taken when a card begins, so that endDesignSectionCard can paint the card background
   * behind content whose height is only known once it has been laid out.
   */
  private static final class DesignOpenCard {
    final ImDrawList drawList;
    final float left;
    final float right;
    final float top;
    final float bodyTop;
    final boolean open;

    DesignOpenCard(ImDrawList drawList, float left, float right, float top, float bodyTop,
        boolean open) {
      this.drawList = drawList;
      this.left = left;
      this.right = right;
      this.top = top;
      this.bodyTop = bodyTop;
      this.open = open;
    }
  }

  /**
   * push and poll both work on the deque's front, so it acts as a stack and nested cards close
   * innermost first. DESIGN_SECTION_OPEN stores each card's open state, seeded from defaultOpen
   * the first time an id is seen.
   */
  private static final Deque<DesignOpenCard> DESIGN_OPEN_CARDS = new ArrayDeque<>();
  private static final Map<String, Boolean> DESIGN_SECTION_OPEN = new HashMap<>();

  /** Four tabs of the inspector. */
  private enum StudioTab {
    /**
     * Constant order must match the labels and glyphs arrays built in renderSelectedActorTabs,
     * because the index ReplayUITabs returns is turned back into a tab with values()[index].
     */
    EDITOR("###ActorTabEditor", "flashreplay.actor.tab.editor", "\ue3c9"),
    IDENTITY("###ActorTabIdentity", "flashreplay.actor.tab.identity", "\ue55a"),
    EQUIPMENT("###ActorTabEquipment", "flashreplay.actor.tab.equipment", "\ue53b"),
    LIBRARY("###ActorTabLibrary", "flashreplay.actor.tab.library", "\ue838");

    final String stableId;
    final String labelKey;
    final String iconGlyph;

    StudioTab(String stableId, String labelKey, String iconGlyph) {
      this.stableId = stableId;
      this.labelKey = labelKey;
      this.iconGlyph = iconGlyph;
    }
  }

  /**
   * Constant order is the on-screen tab order. renderSceneInventoryTabs builds its label and glyph
   * arrays from values() and maps the picked index back through the same array.
   */
  private enum SceneInventoryTab {
    ACTORS("Actors", "\ue7ef"),
    GROUPS("Groups", "\ue892"),
    CAMERAS("Cams", "\ue04b"),
    BATCH("Batch", "\ue9b0");

    final String label;
    final String glyph;

    SceneInventoryTab(String label, String glyph) {
      this.label = label;
      this.glyph = glyph;
    }
  }

  /**
   * Holds only static state and methods, so no instances are made.
   */
  private ActorPanelWindow() {}

  /**
   * Render the Actor Studio floating workbench.
   *
   * @param open Close-button state for this floating panel
   * @param newlyOpened True only on the frame this panel's {@code open} flag transitioned
   *     false->true; initial pane bounds are assigned only then.
   */
  public static void render(ImBoolean open, boolean newlyOpened) {
    // The main viewport is turned into a layout viewport once. Every floating rect this frame
    // (inspector, inventory, overlay, strip) is computed from it and from the UI scale, so all
    // panes scale together.
    ImGuiViewport mainVp = ImGui.getMainViewport();
    FloatingWorkbenchLayout.Viewport vp = FloatingWorkbenchLayout.from(mainVp);
    float scale = ReplayUI.getUiScale();
    String title = I18n.get("flashreplay.actor.title");

    useCompactStack();
    renderDesignTopBar();

    // Panes are created without taking focus when they appear, so opening the studio does not pull
    // keyboard focus away from the window the user is in.
    int paneFlags = ImGuiWindowFlags.NoFocusOnAppearing;
    if (newlyOpened) {
      // Reopen the companion panes together with the panel.
      sceneInventoryOpen.set(true);
      toolStripOpen.set(true);
    }

    if (newlyOpened) {
      // Assign bounds only on the opening frame; later frames leave the window free to
      // move/resize.
      FloatingWorkbenchLayout.Rect inspector = FloatingWorkbenchLayout.actorInspector(vp, scale);
      ImGui.setNextWindowPos(inspector.x(), inspector.y(), ImGuiCond.Appearing, 0f, 0f);
      ImGui.setNextWindowSize(inspector.width(), inspector.height(), ImGuiCond.Appearing);
    }
    pushPaneStyle();
    // The "###ActorPanel" suffix keeps the window id fixed while the translated title varies.
    // ImGui.end is called whether or not begin returned true, which ImGui requires, so it sits
    // outside the if.
    if (ImGui.begin(title + "###ActorPanel", open, paneFlags)) {
      renderPaddedChild("##ActorInspectorScroll", ActorPanelWindow::renderInspectorInner);
    }
    ImGui.end();
    // Pops the three style vars and two colours pushed by pushPaneStyle. Both must stay in step or
    // later windows inherit zero padding and the pane colours.
    popPaneStyle();

    // The inventory is drawn only while its flag is true. Its own close button clears the flag, so
    // it stays hidden until the main panel is reopened.
    if (sceneInventoryOpen.get()) {
      if (newlyOpened) {
        // Like the inspector, bounds are set only on the opening frame, so the user's moves and
        // resizes of the inventory persist afterwards.
        FloatingWorkbenchLayout.Rect sceneInventory =
            FloatingWorkbenchLayout.actorSceneInventory(vp, scale);
        ImGui.setNextWindowPos(sceneInventory.x(), sceneInventory.y(), ImGuiCond.Appearing, 0f, 0f);
        ImGui.setNextWindowSize(sceneInventory.width(), sceneInventory.height(), ImGuiCond.Appearing);
      }
      pushPaneStyle();
      if (ImGui.begin(
          I18n.get("flashreplay.actor.list.header") + "###ActorSceneInventory",
          sceneInventoryOpen, paneFlags)) {
        renderPaddedChild("##ActorInventoryScroll",
            ActorPanelWindow::renderSceneInventoryInner);
      }
      ImGui.end();
      popPaneStyle();
    }

    // The overlay rect is recomputed every frame and applied with ImGuiCond.Always, so the overlay
    // tracks viewport and scale changes instead of keeping its first size.
    FloatingWorkbenchLayout.Rect actorViewport = FloatingWorkbenchLayout.actorViewport(vp, scale);
    renderDesignViewportOverlay(actorViewport);

    if (toolStripOpen.get()) {
      FloatingWorkbenchLayout.Rect strip = FloatingWorkbenchLayout.actorToolStrip(vp, scale);
      // Unlike the inspector and inventory, the strip's Appearing position is not gated by
      // newlyOpened. ImGui applies it whenever the strip window appears again, for example after
      // its close button hides it and a reopen shows it.
      ImGui.setNextWindowPos(strip.x(), strip.y(), ImGuiCond.Appearing, 0f, 0f);
      ImGui.setNextWindowSize(strip.width(), strip.height(), ImGuiCond.Appearing);
      int stripFlags = 4137;
      pushPaneStyle();
      // The "###ActorToolStrip3" id is what ImGui stores position and size under. Changing it
      // discards the stored layout.
      if (ImGui.begin("Tool Strip" + "###ActorToolStrip3", toolStripOpen, stripFlags)) {
        renderToolStripInner();
      }
      ImGui.end();
      popPaneStyle();
    }
  }

  /**
   * Pinned to the top of the main viewport's work area with ImGuiCond.Always, full work width and
   * 36 px times the UI scale (54 px at scale 1.5), so it cannot be moved. Padding and border are
   * zeroed for this one window and restored after end.
   */
  public static void renderDesignTopBar() {
    ImGuiViewport mainVp = ImGui.getMainViewport();
    float scale = ReplayUI.getUiScale();
    float x = mainVp.getWorkPosX();
    float y = mainVp.getWorkPosY();
    float width = mainVp.getWorkSizeX();
    float height = 36.0F * scale;
    int flags = 528687;
    ImGui.setNextWindowPos(x, y, ImGuiCond.Always, 0f, 0f);
    ImGui.setNextWindowSize(width, height, ImGuiCond.Always);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 0f);
    ImGuiHelper.pushStyleColor(ImGuiCol.WindowBg, ReplayUIPalette.PANEL_BG);
    if (ImGui.begin("###ActorStudioTopBar", flags)) {
      renderDesignTopBarInner(width, height, scale);
    }
    ImGui.end();
    ImGuiHelper.popStyleColor();
    // Two pops match the WindowPadding and WindowBorderSize pushes above. The colour is popped
    // separately through ImGuiHelper because it was pushed that way.
    ImGui.popStyleVar(2);
  }

  /**
   * Paints its own background and a 1 px bottom rule at height-1, then lays out left to right:
   * animated logo, breadcrumb, a "|" divider and the title. The mode pills and the sync badge are
   * then placed from the right edge with absolute cursor positions.
   */
  private static void renderDesignTopBarInner(float width, float height, float scale) {
    float x = ImGui.getWindowPosX();
    float y = ImGui.getWindowPosY();
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(x, y, x + width, y + height, ReplayUIPalette.PANEL_BG);
    drawList.addLine(
        x, y + height - 1.0F, x + width, y + height - 1.0F, ReplayUIPalette.BORDER, 1.0F);

    ImGui.setCursorPos(9.0F * scale, 9.0F * scale);
    FlashReplayLogo.renderAnimated(18.0F * scale);
    ImGui.setCursorPos(40.0F * scale, 11.0F * scale);
    String breadcrumb = ReplayUIBreadcrumb.activeLine();
    drawActorStudioBreadcrumbRun(breadcrumb);
    ImGui.sameLine(0.0F, 12.0F * scale);
    ImGui.textDisabled("|");
    ImGui.sameLine(0.0F, 12.0F * scale);
    ImGui.textUnformatted("ACTOR STUDIO");

    float modeWidth = topBarModeSelectorWidth();
    // Right-aligns the mode pills 10 px in from the edge but never left of 360 px. Example at
    // scale 1: width 1280 with a 102 px selector gives max(360, 1168) = 1168, while a 400 px wide
    // bar clamps to 360 so the pills keep clear of the breadcrumb.
    ImGui.setCursorPosX(Math.max(360.0F * scale, width - modeWidth - 10.0F * scale));
    ImGui.setCursorPosY(6.0F * scale);
    renderTopBarModePills();

    EditorState editorState = EditorStateManager.getCurrent();
    // With no editor state the badge still draws and shows 0 actors.
    int actors = editorState == null ? 0 : ActorSceneAccess.actorCount(editorState);
    // The badge sits 144 scaled px left of the pill group and never left of 240 scaled px. It can
    // overlap the breadcrumb on very narrow bars, since nothing measures the breadcrumb.
    ImGui.setCursorPosX(Math.max(240.0F * scale, width - modeWidth - 144.0F * scale));
    ImGui.setCursorPosY(10.0F * scale);
    ReplayUIStatusBadge.draw(
        ReplayUIStatusBadge.Kind.OK, "Synced \u00b7 " + actors + " actors", null);
  }

  private static void drawActorStudioBreadcrumbRun(String breadcrumb) {
    // Splits on " / " and draws each part with ">" between, dimming every part except the last.
    // For example "Scene 2 / Shot 04 / Take 3" draws "Scene 2 > Shot 04 > Take 3" with only "Take
    // 3" at full brightness. A null breadcrumb is drawn as that same fixed line.
    String line = breadcrumb == null ? "Scene 2 / Shot 04 / Take 3" : breadcrumb;
    String[] parts = line.split(" / ");
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        ImGui.sameLine(0.0F, 8.0F);
        ImGui.textDisabled(">");
        ImGui.sameLine(0.0F, 8.0F);
      }
      if (i == parts.length - 1) {
        ImGui.textUnformatted(parts[i]);
      } else {
        ImGui.textDisabled(parts[i]);
      }
    }
  }

  private static void renderTopBarModePills() {
    // The wrapper is 24 px tall (20 px buttons plus 2 px padding above and below), and its width
    // comes from topBarModeSelectorWidth. The top bar uses that same width to right-align the
    // group, so both must compute it the same way.
    float pad = 2.0F;
    float gap = 2.0F;
    float buttonHeight = 20.0F;
    float wrapperWidth = topBarModeSelectorWidth();
    float wrapperHeight = buttonHeight + pad * 2.0F;
    float rowX = ImGui.getCursorScreenPosX();
    float rowY = ImGui.getCursorScreenPosY();
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(
        rowX, rowY, rowX + wrapperWidth, rowY + wrapperHeight,
        ReplayUIPalette.PANEL_DEEP, 4.0F);
    drawList.addRect(
        rowX, rowY, rowX + wrapperWidth, rowY + wrapperHeight,
        ReplayUIPalette.BORDER, 4.0F);

    // Reads the current studio mode from config. StudioModeLayout decides which pill shows as
    // active, so several concrete modes can map onto the same EDIT or ACT pill.
    StudioMode current = FlashReplay.getConfig().interfaceOptions.studioMode();
    float x = rowX + pad;
    String editLabel = topBarModeLabel("flashreplay.option.interface.studio_mode.edit");
    String actLabel = topBarModeLabel("flashreplay.option.interface.studio_mode.act");
    ImGui.setCursorScreenPos(x, rowY + pad);
    drawTopBarModeSegment(
        editLabel, StudioModeLayout.editWorkspaceMode(),
        StudioModeLayout.isEditWorkspace(current));
    // Advances past the first segment plus the 2 px gap. The same widths are summed in
    // topBarModeSelectorWidth, which keeps the wrapper exactly around both segments.
    x += topBarModeSegmentWidth(editLabel) + gap;
    ImGui.setCursorScreenPos(x, rowY + pad);
    drawTopBarModeSegment(actLabel, StudioModeLayout.actWorkspaceMode(),
        StudioModeLayout.isActWorkspace(current));
    // Leaves the cursor at the wrapper's right edge, at its top, so any later item on this line
    // begins after the pill group.
    ImGui.setCursorScreenPos(rowX + wrapperWidth, rowY);
  }

  private static void drawTopBarModeSegment(String label, StudioMode target, boolean active) {
    // Drawn by hand over an invisible button. The button supplies the click and hover tests, and
    // the draw list supplies the look.
    float width = topBarModeSegmentWidth(label);
    float height = 20.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    // The ID is scoped by the target mode's name so the two segments, which share the same button
    // label, get distinct ImGui ids.
    ImGui.pushID("ActorStudioMode_" + target.name());
    boolean clicked = ImGui.invisibleButton("##TopBarModeSegment", width, height);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    if (active || hovered) {
      drawList.addRectFilled(x, y, x + width, y + height,
          active ? ReplayUIPalette.FRAME_BG_ACTIVE : ReplayUIPalette.FRAME_BG_HOVERED, 3.0F);
    }
    int text = active || hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
    float textWidth = ImGui.calcTextSizeX(label);
    // Centres the label within the segment, keeping at least 4 px on the left and 1 px on top when
    // the text is wider or taller than the segment.
    drawList.addText(x + Math.max(4.0F, (width - textWidth) * 0.5F),
        y + Math.max(1.0F, (height - ImGui.getFontSize()) * 0.5F), text, label);
    ImGui.popID();
    // Clicking the already-active pill does nothing, so FlashReplay.setStudioMode is only called
    // on a real mode change.
    if (clicked && !active) {
      FlashReplay.setStudioMode(target);
    }
  }

  private static float topBarModeSelectorWidth() {
    // Mirrors the layout in renderTopBarModePills: 2 px padding on each side, both segment widths,
    // and one 2 px gap. With the reference widths 52 and 44 this gives 4+52+44+2 = 102 px, and
    // more when the translated labels are wider.
    float pad = 2.0F;
    float gap = 2.0F;
    String editLabel = topBarModeLabel("flashreplay.option.interface.studio_mode.edit");
    String actLabel = topBarModeLabel("flashreplay.option.interface.studio_mode.act");
    return pad * 2.0F
        + topBarModeSegmentWidth(editLabel)
        + topBarModeSegmentWidth(actLabel)
        + gap;
  }

  private static float topBarModeSegmentWidth(String label) {
    // Takes the larger of the fixed reference width and the text width plus 20. Example: "EDIT"
    // measuring 30 px gives max(52, 50) = 52, while a 50 px translated label gives 70.
    return Math.max(topBarModeReferenceSegmentWidth(label), ImGui.calcTextSizeX(label) + 20.0F);
  }

  private static float topBarModeReferenceSegmentWidth(String label) {
    // Only the exact uppercased labels "EDIT" and "ACT" have a fixed minimum width. Any other
    // label returns 0, so its measured text decides the width.
    switch (label) {
      case "EDIT":
        return 52.0F;
      case "ACT":
        return 44.0F;
      default:
        return 0.0F;
    }
  }

  private static String topBarModeLabel(String translationKey) {
    // Uppercases with Locale.ROOT so the result does not depend on the JVM default locale. Some
    // locales apply their own case mappings, such as the Turkish dotted and dotless i.
    return I18n.get(translationKey).toUpperCase(Locale.ROOT);
  }

  private static void renderDesignViewportOverlay(FloatingWorkbenchLayout.Rect viewport) {
    int overlayFlags = 725935;
    // The overlay is forced every frame to the actor viewport rect from the layout, with zero
    // padding and no border, so chip offsets are measured from the rect's corner.
    ImGui.setNextWindowPos(viewport.x(), viewport.y(), ImGuiCond.Always, 0f, 0f);
    ImGui.setNextWindowSize(viewport.width(), viewport.height(), ImGuiCond.Always);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 0f);
    if (ImGui.begin("###ActorViewportOverlay", overlayFlags)) {
      renderDesignViewportOverlayInner();
    }
    ImGui.end();
    ImGui.popStyleVar(2);
  }

  private static void renderDesignViewportOverlayInner() {
    // Draws four chip groups: camera at the top left, space and snap at the top right, the
    // selection at the bottom left, and a 10 px shortcut note at the bottom right. All positions
    // come from the window's current width and height.
    ActorToolModeService tools = ActorToolModeService.INSTANCE;
    float width = ImGui.getWindowWidth();
    float height = ImGui.getWindowHeight();

    drawViewportChip(10.0F, 10.0F, "\ue04b", "Perspective \u00b7 70\u00b0",
        ReplayUIPalette.TEXT_MUTED);

    String spaceLabel = tools.isLocalSpace() ? "Local" : "Global";
    String spaceIcon = tools.isLocalSpace() ? "\ue55c" : "\ue80b";
    float spaceWidth = viewportChipWidth(spaceIcon, spaceLabel);
    float snapWidth =
        tools.snapEnabled() ? viewportChipWidth("\ue3ec", "Snap 0.5 m") : 0.0F;
    // Right-aligns the space chip, leaving room for the snap chip and a 6 px gap when snap is on.
    // Example: width 800, space chip 60, snap chip 90 gives 800-10-60-96 = 634, so the snap chip
    // starts at 634+66 = 700 and ends 10 px from the edge.
    float rightX = width - 10.0F - spaceWidth - (snapWidth > 0.0F ? snapWidth + 6.0F : 0.0F);
    drawViewportChip(rightX, 10.0F, spaceIcon, spaceLabel, ReplayUIPalette.TEXT_MUTED);
    if (tools.snapEnabled()) {
      drawViewportChip(
          rightX + spaceWidth + 6.0F, 10.0F, "\ue3ec", "Snap 0.5 m", ReplayUIPalette.TEXT_MUTED);
    }

    String selection = viewportSelectionLabel();
    // Placed 32 px above the bottom: a 22 px chip plus 10 px of margin. The empty icon makes the
    // chip show the label alone.
    drawViewportChip(10.0F, height - 32.0F, "", selection, ReplayUIPalette.TEXT_MUTED);

    String note =
        "drag actor = move \u00b7 drag empty = box-select \u00b7 chords: G R S P \u00b7 V snap"
            + " \u00b7 X/Y/Z lock \u00b7 Tab space \u00b7 Esc";
    // Measured at 10 px to match the 10 px size used when drawing. The x is clamped to 10 px so a
    // wide note starts at the left margin instead of off-screen.
    float noteWidth = ImGui.calcTextSizeX(note, 10.0F);
    float noteX = ImGui.getWindowPosX() + Math.max(10.0F, width - noteWidth - 10.0F);
    float noteY = ImGui.getWindowPosY() + height - 22.0F;
    ImGui.getWindowDrawList()
        .addText(ImGui.getFont(), 10, noteX, noteY, ReplayUIPalette.TEXT_DISABLED, note);
  }

  private static String viewportSelectionLabel() {
    // Builds the label in stages: no selection gives "0 selected"; a selection without an editor
    // state or resolvable primary actor gives just the count. Otherwise the primary's name is
    // added, and its motion x and z at the cursor are added when known, for example "2 selected ·
    // Actor @ 12.50, -3.00". The y coordinate is left out.
    int selectionCount = ActorPanelState.SELECTION.size();
    if (selectionCount <= 0) {
      return "0 selected";
    }
    EditorState editorState = EditorStateManager.getCurrent();
    if (editorState == null) {
      return selectionCount + " selected";
    }
    Actor selected =
        ActorSceneAccess.findActor(editorState, ActorPanelState.selectedActorId());
    if (selected == null) {
      return selectionCount + " selected";
    }
    Optional<ActorMotionKeyframe> motion = actorMotionAtCursor(editorState, selected);
    return motion
        .map(
            value ->
                selectionCount
                    + " selected \u00b7 "
                    + actorDisplayName(selected)
                    + " @ "
                    + formatNumber(value.position.x)
                    + ", "
                    + formatNumber(value.position.z))
        .orElse(selectionCount + " selected \u00b7 " + actorDisplayName(selected));
  }

  private static float viewportChipWidth(String icon, String label) {
    // Must stay in step with drawViewportChip, which computes the same width (text plus 16 px).
    // The overlay uses this value to right-align chips before drawing them.
    String visibleIcon = icon == null || icon.isEmpty() ? "" : ImGuiHelper.iconOrEmpty(icon);
    String text = visibleIcon.isEmpty() ? label : visibleIcon + " " + label;
    return ImGui.calcTextSizeX(text) + 16.0F;
  }

  private static void drawViewportChip(
      float x, float y, String icon, String label, int colour) {
    // Positions are relative to the window and converted to screen space here. The 8 px text inset
    // on each side is where the +16 width comes from, and the background is POPUP_BG at alpha 217
    // of 255 so the scene shows slightly through.
    String visibleIcon = icon == null || icon.isEmpty() ? "" : ImGuiHelper.iconOrEmpty(icon);
    String text = visibleIcon.isEmpty() ? label : visibleIcon + " " + label;
    float width = ImGui.calcTextSizeX(text) + 16.0F;
    float height = 22.0F;
    float screenX = ImGui.getWindowPosX() + x;
    float screenY = ImGui.getWindowPosY() + y;
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(
        screenX, screenY, screenX + width, screenY + height,
        ReplayUIPalette.withAlpha(ReplayUIPalette.POPUP_BG, 217), 3.0F);
    drawList.addRect(screenX, screenY, screenX + width, screenY + height, ReplayUIPalette.BORDER,
        3.0F);
    drawList.addText(screenX + 8.0F, screenY + 4.0F, colour, text);
  }

  /**
   * Zero window padding and rounding, a 1 px border, and the shared PANEL_BG / BORDER colours.
   * Paired with {@link #popPaneStyle()}.
   */
  private static void pushPaneStyle() {
    // Every push here must match the counts in popPaneStyle: three style vars and two colours.
    ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowRounding, 0f);
    ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 1f);
    ImGui.pushStyleColor(ImGuiCol.WindowBg, ReplayUIPalette.PANEL_BG);
    ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
  }

  private static void popPaneStyle() {
    // Colours and vars pop from separate stacks, so the order of these two calls does not matter,
    // but the counts must equal the pushes in pushPaneStyle.
    ImGui.popStyleColor(2);
    ImGui.popStyleVar(3);
  }

  /** Padded child scaffold so content doesn't hug the workbench edges. */
  private static void renderPaddedChild(String id, Runnable body) {
    // The padding is pushed before beginChild so the child window takes it, and popped after
    // endChild. A size of 0,0 makes the child fill the pane. endChild is called even when
    // beginChild returns false, as ImGui requires.
    ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, DESIGN_PANEL_PADDING, DESIGN_PANEL_PADDING);
    int flags = 264;
    if (ImGui.beginChild(id, 0, 0, false, flags)) {
      body.run();
    }
    ImGui.endChild();
    ImGui.popStyleVar();
  }

  private static void renderToolStripInner() {
    // Delegates wholesale to the design strip renderer.
    renderDesignToolStripInner();
  }

  private static void renderDesignToolStripInner() {
    // Without an editor state the strip stays empty. Otherwise it lays out two rows of 24 px icon
    // buttons: history, tool modes, transform options and write modes at y=4, then performance,
    // actor, camera and batch groups at y=36, with a rule at y=32 between them.
    EditorState editorState = EditorStateManager.getCurrent();
    if (editorState == null) {
      return;
    }
    ActorToolModeService tools = ActorToolModeService.INSTANCE;
    ActorSelectionModel selection = ActorPanelState.SELECTION;
    boolean panelFocused = ImGui.isWindowFocused(ImGuiFocusedFlags.RootAndChildWindows);
    // Clipboard shortcuts are handled here every frame, and the strip's focus state is passed
    // along so ActorClipboard can decide whether to act on them.
    ActorClipboard.handleClipboardShortcuts(editorState, panelFocused);
    // The selection list and primary id are read once. The lambdas below capture these values, so
    // a click acts on the selection as it stood when the strip started drawing this frame.
    List<UUID> sel = selection.selected();
    UUID primaryId = selection.primary();

    // Vertical frame padding centres text in a 24 px row, never below 2 px. Example: a 16 px font
    // gives (24-16)/2 = 4. It is popped at the end of this method.
    ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, 6.0F, Math.max(2.0F, (24.0F - ImGui.getFontSize()) * 0.5F));
    ActorRecordingController recorder = ActorRecordingController.INSTANCE;
    boolean performanceRecording = recorder.isRecording();
    // True when a recorded performance is waiting for review. Together with the recording state,
    // it enables or disables the save and delete buttons.
    boolean hasReviewDraft = com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection
        .hasReviewDraft();
    boolean actorActionsEnabled = ActorPanelState.SELECTION.size() > 0;

    ImDrawList drawList = ImGui.getWindowDrawList();
    float winX = ImGui.getWindowPosX();
    float winY = ImGui.getWindowPosY();
    drawList.addLine(winX, winY + 32.0F, winX + ImGui.getWindowWidth(), winY + 32.0F,
        ReplayUIPalette.BORDER, 1.0F);
    ImGui.setCursorPos(10.0F, 4.0F);

    // Undo and redo run inside ActorSceneAccess.mutate, and ReplayUI.setInfoOverlayShort is passed
    // as the callback that reports what was undone or redone.
    designToolbarIcon(
        "\ue166",
        "U",
        "ActorUndo",
        false,
        false,
        false,
        () -> ActorSceneAccess.mutate(editorState,
            scene -> scene.undo(ReplayUI::setInfoOverlayShort)));
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon(
        "\ue15a",
        "R",
        "ActorRedo",
        false,
        false,
        false,
        () -> ActorSceneAccess.mutate(editorState,
            scene -> scene.redo(ReplayUI::setInfoOverlayShort)));
    ImGui.sameLine(0.0F, 6.0F);
    // The status text (tool mode name and selection count) is capped at 200 px and clipped with an
    // ellipsis, so a long translation cannot push the rest of the row off the strip.
    drawToolbarCommandLabel(
        I18n.get(
            "flashreplay.actor.toolbar.status",
            tools.mode().name(),
            sel.size()),
        200.0F);
    if (editorState.isDirty()) {
      ImGui.sameLine(0.0F, 8.0F);
      drawToolbarUnsavedBadge();
    }
    toolbarSeparator();

    // Mode buttons light up when their mode is the current tool mode, and a click sets that mode.
    // Hotkey letters are used only when the glyph cannot be drawn.
    designToolbarModeIcon(tools, ActorToolModeService.ToolMode.SELECT, "\ue569", "Q",
        "ActorToolSelect");
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon(
        "\ue7fe",
        "+",
        "ActorToolSpawn",
        false,
        false,
        false,
        () -> ActorListSection.spawnActorAtCamera(editorState));
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarModeIcon(tools, ActorToolModeService.ToolMode.BIND, "\ue157", "L",
        "ActorToolBind");
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarModeIcon(tools, ActorToolModeService.ToolMode.TRANSLATE, "\ue89f", "G",
        "ActorToolTranslate");
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarModeIcon(tools, ActorToolModeService.ToolMode.ROTATE, "\ue84d", "R",
        "ActorToolRotate");
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarModeIcon(tools, ActorToolModeService.ToolMode.SCALE, "\uf1ce", "S",
        "ActorToolScale");
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue84e", "P", "ActorToolPose", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue982", "K", "ActorToolStamp", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue04b", "C", "ActorToolCamera", false, false, true);
    toolbarSeparator();

    // The "##ActorLocal" suffix gives the toggle a fixed id whether or not the glyph is available,
    // so its ImGui state does not change when the label text does.
    String localGlyph = ImGuiHelper.iconOrEmpty("\ue55c");
    String localLabel = (localGlyph.isEmpty() ? "Local" : localGlyph + " Local")
        + "##ActorLocal";
    if (ReplayUIButtons.ghostSmall(localLabel)) {
      tools.toggleSpace();
    }
    ImGui.sameLine(0.0F, 2.0F);
    // Shown active only when the pivot mode is CENTER. Each click moves to the next pivot mode.
    designToolbarIcon(
        "\ue39e",
        "P",
        "ActorPivot",
        tools.pivotMode() == ActorToolModeService.PivotMode.CENTER,
        false,
        false,
        () -> tools.cyclePivotMode());
    ImGui.sameLine(0.0F, 2.0F);
    // Uses the overload that returns the click flag, so the toggle runs after the button has
    // drawn.
    boolean snapClicked = designToolbarIcon(
        "\ue3ec",
        "S",
        "ActorSnap",
        tools.snapEnabled(),
        false,
        false);
    if (snapClicked) {
      tools.toggleSnap();
    }
    ImGui.sameLine(0.0F, 4.0F);
    // One chip per axis, each toggling that axis's constraint and using the axis colour when
    // constrained.
    designAxisButton(tools, ActorToolModeService.Axis.X, ReplayUIPalette.AXIS_X);
    ImGui.sameLine(0.0F, 2.0F);
    designAxisButton(tools, ActorToolModeService.Axis.Y, ReplayUIPalette.AXIS_Y);
    ImGui.sameLine(0.0F, 2.0F);
    designAxisButton(tools, ActorToolModeService.Axis.Z, ReplayUIPalette.AXIS_Z);
    toolbarSeparator();

    drawToolbarGroupLabel("write");
    ImGui.sameLine(0.0F, 4.0F);
    drawDesignWriteModes(tools);

    // Starts the second row at an absolute position instead of relying on line flow, because the
    // first row ends with a sameLine from the write-mode group.
    ImGui.setCursorPos(10.0F, 36.0F);
    drawToolbarGroupLabel("performance");
    ImGui.sameLine(0.0F, 4.0F);
    // Arm is disabled when nothing is selected and no take is recording, and lights up once armed
    // until recording starts. A click arms only when a primary actor exists.
    designToolbarIcon(
        "\ue837",
        "A",
        "ActorPerfArm",
        recorder.isArmed() && !performanceRecording,
        false,
        !actorActionsEnabled && !performanceRecording,
        () -> {
          if (primaryId != null) {
            recorder.arm(primaryId);
          }
        });
    ImGui.sameLine(0.0F, 2.0F);
    // The record button uses the danger colour and shows active while recording, so the same
    // button both starts and stops a take for the primary actor.
    designToolbarIcon(
        "\ue061",
        "R",
        "ActorPerfRecord",
        performanceRecording,
        true,
        !actorActionsEnabled && !performanceRecording,
        () -> recorder.toggle(primaryId));
    ImGui.sameLine(0.0F, 2.0F);
    // Stop is usable only while recording. It disarms the recorder.
    designToolbarIcon(
        "\ue047",
        "S",
        "ActorPerfStop",
        false,
        false,
        !performanceRecording,
        () -> recorder.disarm());
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue042", "V", "ActorPerfReview", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    // Save and discard are usable only with a review draft and while no take is recording, so a
    // draft cannot be saved or thrown away mid-take.
    designToolbarIcon(
        "\ue161",
        "S",
        "ActorPerfSave",
        false,
        false,
        performanceRecording || !hasReviewDraft,
        () -> com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection
            .saveReviewDraft(editorState));
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon(
        "\ue92e",
        "D",
        "ActorPerfDelete",
        false,
        true,
        performanceRecording || !hasReviewDraft,
        () -> com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection
            .discardReviewDraft());
    toolbarSeparator();

    drawToolbarGroupLabel("actor");
    ImGui.sameLine(0.0F, 4.0F);
    // Copy and cut act on the whole selection captured at the top of this method, not only on the
    // primary actor.
    designToolbarIcon(
        "\uf08a",
        "C",
        "ActorCopy",
        false,
        false,
        !actorActionsEnabled,
        () -> ActorClipboard.copy(sel));
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon(
        "\uf08b",
        "X",
        "ActorCut",
        false,
        false,
        !actorActionsEnabled,
        () -> ActorClipboard.cut(sel));
    ImGui.sameLine(0.0F, 2.0F);
    // Disabled when the clipboard is empty. Pasted actor ids, if any, replace the selection, with
    // COMMAND as the source.
    designToolbarIcon(
        "\uf098",
        "V",
        "ActorPaste",
        false,
        false,
        ActorClipboard.isEmpty(),
        () -> {
          List<UUID> p = ActorClipboard.paste(editorState);
          if (!p.isEmpty()) {
            selection.selectAll(p, ActorSelectionModel.Source.COMMAND);
          }
        });
    ImGui.sameLine(0.0F, 2.0F);
    // Duplicates every selected actor and then selects the copies, so follow-up edits apply to the
    // new actors.
    designToolbarIcon(
        "\ue3bb",
        "D",
        "ActorDuplicate",
        false,
        false,
        !actorActionsEnabled,
        () -> {
          List<UUID> c = ActorCommandHistory.duplicateActors(editorState, sel);
          if (!c.isEmpty()) {
            selection.selectAll(c, ActorSelectionModel.Source.COMMAND);
          }
        });
    ImGui.sameLine(0.0F, 2.0F);
    // The selection is cleared after deleting so no removed ids remain selected.
    designToolbarIcon(
        "\ue872",
        "D",
        "ActorDelete",
        false,
        true,
        !actorActionsEnabled,
        () -> {
          ActorCommandHistory.deleteActors(editorState, sel);
          selection.clear(ActorSelectionModel.Source.COMMAND);
        });
    ImGui.sameLine(0.0F, 2.0F);
    // Visibility is toggled for the primary actor only, through ActorCommandHistory.editActor
    // under the label "Toggle visibility".
    designToolbarIcon(
        "\ue8f5",
        "H",
        "ActorHide",
        false,
        false,
        !actorActionsEnabled,
        () -> {
          if (primaryId != null) {
            ActorCommandHistory.editActor(
                editorState,
                primaryId,
                a -> a.visible = !a.visible,
                "Toggle visibility");
          }
        });
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue897", "L", "ActorLock", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue3b4", "S", "ActorSolo", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue838", "*", "ActorPreset", false, false, true);
    toolbarSeparator();

    drawToolbarGroupLabel("camera");
    ImGui.sameLine(0.0F, 4.0F);
    designToolbarIcon("\ue439", "+", "ActorCameraCreate", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\uf1c5", "V", "ActorCameraView", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue897", "L", "ActorCameraLock", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue43a", "M", "ActorCameraPromote", false, false, true);
    toolbarSeparator();

    drawToolbarGroupLabel("batch");
    ImGui.sameLine(0.0F, 4.0F);
    designToolbarIcon("\ue866", "B", "ActorBatchMark", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    designToolbarIcon("\ue9b0", "G", "ActorBatchOpen", false, false, true);
    ImGui.sameLine(0.0F, 2.0F);
    // Opens the still-batch planner over the stage cameras. It is enabled whenever an editor state
    // exists.
    designToolbarIcon(
        "\ue412",
        "P",
        "ActorStill",
        false,
        false,
        false,
        () -> ActorStageCameraSection.openStillBatchPlanner(editorState));

    // Pops the FramePadding pushed at the top of this method.
    ImGui.popStyleVar();
  }

  private static void designToolbarModeIcon(
      ActorToolModeService tools,
      ActorToolModeService.ToolMode mode,
      String glyph,
      String fallback,
      String id) {
    // Active state comes from comparing the current tool mode with this button's mode, so exactly
    // the matching mode button is highlighted.
    if (designToolbarIcon(glyph, fallback, id, tools.mode() == mode, false, false)) {
      tools.setMode(mode);
    }
  }

  private static boolean designToolbarIcon(
      String glyph,
      String fallback,
      String id,
      boolean active,
      boolean danger,
      boolean disabled) {
    // Resolves the glyph and falls back to the one-letter label when no icon is available.
    String icon = toolbarForceFallback(glyph) ? "" : ImGuiHelper.iconOrEmpty(glyph);
    String label = icon.isEmpty() ? fallback : icon;
    float width = 24.0F;
    float height = 24.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    ImGui.pushID(id);
    // The invisible button always registers the press with ImGui. A disabled button only masks the
    // result here, so the click and hover highlight are dropped while the layout stays the same.
    boolean pressed = ImGui.invisibleButton("##DesignToolbarIcon", width, height);
    boolean clicked = !disabled && pressed;
    boolean hovered = ImGui.isItemHovered() && !disabled;
    ImDrawList drawList = ImGui.getWindowDrawList();
    // Background: accent frame when active, hover frame when hovered, otherwise the panel colour,
    // which is only painted when active or hovered.
    int fill =
        active
            ? ReplayUIPalette.FRAME_BG_ACTIVE
            : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_BG;
    // Text colour by priority: disabled first, then the error colour for a danger button that is
    // hovered or active, then primary for active or hovered, else muted.
    int text =
        disabled
            ? ReplayUIPalette.TEXT_DISABLED
            : danger && (hovered || active)
                ? ReplayUIPalette.STATUS_ERROR
                : active || hovered
                    ? ReplayUIPalette.TEXT_PRIMARY
                    : ReplayUIPalette.TEXT_MUTED;
    if (active || hovered) {
      drawList.addRectFilled(x, y, x + width, y + height, fill, 3.0F);
    }
    if (active) {
      drawList.addRect(x, y, x + width, y + height, ReplayUIPalette.ACCENT_DEEP, 3.0F);
    }
    // Centres the label in the 24x24 box, keeping at least 2 px on the left and 1 px on top.
    float textWidth = ImGui.calcTextSizeX(label);
    drawList.addText(
        x + Math.max(2.0F, (width - textWidth) * 0.5F),
        y + Math.max(1.0F, (height - ImGui.getFontSize()) * 0.5F),
        text,
        label);
    ImGui.popID();
    return clicked;
  }

  private static boolean toolbarForceFallback(String glyph) {
    return false;
  }

  private static void drawToolbarCommandLabel(String label, float maxWidth) {
    // The dummy reserves the clipped width at a 24 px height so the following sameLine items line
    // up. The text is drawn 5 px below the cursor to sit roughly centred.
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY() + 5.0F;
    float width = Math.min(maxWidth, ImGui.calcTextSizeX(label));
    ImGui.dummy(width, 24.0F);
    drawClippedDesignText(
        ImGui.getWindowDrawList(), label, x, y, x + width, ReplayUIPalette.TEXT_MUTED);
  }

  private static void drawToolbarUnsavedBadge() {
    // A warning dot of radius 4 sits at x+4 and the label starts at x+13, so the reserved width is
    // 13 px plus the text width.
    String label = "unsaved";
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    float textY = y + Math.max(1.0F, (24.0F - ImGui.getFontSize()) * 0.5F);
    float width = 13.0F + ImGui.calcTextSizeX(label);
    ImGui.dummy(width, 24.0F);
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addCircleFilled(x + 4.0F, y + 12.0F, 4.0F, ReplayUIPalette.STATUS_WARN);
    drawList.addText(x + 13.0F, textY, ReplayUIPalette.STATUS_WARN, label);
  }

  private static void drawToolbarGroupLabel(String label) {
    // Group captions are uppercased and drawn disabled. The dummy reserves their width at the 24
    // px row height so the following buttons stay aligned.
    String text = label.toUpperCase(Locale.ROOT);
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    ImGui.dummy(ImGui.calcTextSizeX(text), 24.0F);
    ImGui.getWindowDrawList().addText(
        x, y + (24.0F - ImGui.getFontSize()) * 0.5F, ReplayUIPalette.TEXT_DISABLED, text);
  }

  private static void toolbarSeparator() {
    // 10 px of space on each side and a 1 px dummy. The rule is drawn from y+4 to y+28 beside the
    // 24 px buttons.
    ImGui.sameLine(0.0F, 10.0F);
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    ImGui.getWindowDrawList().addLine(
        x, y + 4.0F, x, y + 28.0F, ReplayUIPalette.BORDER, 1.0F);
    ImGui.dummy(1.0F, 24.0F);
    ImGui.sameLine(0.0F, 10.0F);
  }

  private static void designAxisButton(
      ActorToolModeService tools, ActorToolModeService.Axis axis, int colour) {
    // The axis name doubles as the label and the id suffix. A click flips that axis's constraint.
    boolean clicked = drawDesignAxisChip(axis.name(), tools.isAxisConstrained(axis), colour);
    if (clicked) {
      tools.toggleAxis(axis);
    }
  }

  private static boolean drawDesignAxisChip(String label, boolean active, int colour) {
    // The hit area is the full 24 px row, but the chip is drawn 20 px tall starting 2 px down, so
    // it lines up with the 24 px icon buttons beside it.
    float width = 22.0F;
    float height = 20.0F;
    float rowHeight = 24.0F;
    float x = ImGui.getCursorScreenPosX();
    float rowY = ImGui.getCursorScreenPosY();
    float y = rowY + 2.0F;
    ImGui.pushID("ActorAxis" + label);
    boolean clicked = ImGui.invisibleButton("##DesignAxisChip", width, rowHeight);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    int fill =
        active
            ? ReplayUIPalette.FRAME_BG_ACTIVE
            : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG;
    // Active chips use the axis colour for both border and text, so a constrained axis stands out
    // from the others.
    int border = active ? colour : ReplayUIPalette.BORDER;
    int text = active ? colour : hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
    drawList.addRectFilled(x, y, x + width, y + height, fill, 3.0F);
    drawList.addRect(x, y, x + width, y + height, border, 3.0F);
    float textWidth = ImGui.calcTextSizeX(label);
    drawList.addText(
        x + Math.max(2.0F, (width - textWidth) * 0.5F),
        y + Math.max(1.0F, (height - ImGui.getFontSize()) * 0.5F),
        text,
        label);
    ImGui.popID();
    return clicked;
  }

  private static void designWriteModeButton(
      ActorToolModeService tools, ActorToolModeService.WriteTarget target, String label) {
    // Active when this target equals the tool service's current write target. A click makes it the
    // write target.
    boolean active = tools.writeTarget() == target;
    boolean clicked = drawDesignWriteModeButton(target.name(), label, active);
    if (clicked) {
      tools.setWriteTarget(target);
    }
  }

  private static void drawDesignWriteModes(ActorToolModeService tools) {
    // A segmented group: each segment is text width plus 16, and the wrapper adds 2 px padding on
    // each side and 2 px between segments. Example: segments of 60, 80 and 66 px give 4+206+4 =
    // 214 px.
    String staticLabel = "STATIC";
    String keyframeLabel = "KEYFRAME";
    String offsetLabel = "OFFSET";
    float staticWidth = designWriteModeButtonWidth(staticLabel);
    float keyframeWidth = designWriteModeButtonWidth(keyframeLabel);
    float offsetWidth = designWriteModeButtonWidth(offsetLabel);
    float pad = 2.0F;
    float gap = 2.0F;
    float buttonHeight = 18.0F;
    float wrapperHeight = buttonHeight + pad * 2.0F;
    float wrapperWidth = pad * 2.0F + staticWidth + keyframeWidth + offsetWidth + gap * 2.0F;
    float rowX = ImGui.getCursorScreenPosX();
    float rowY = ImGui.getCursorScreenPosY();
    // The wrapper starts 1 px below the row and is 22 px tall (18+2+2), so it sits centred in the
    // 24 px row.
    float wrapperY = rowY + 1.0F;
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(
        rowX, wrapperY, rowX + wrapperWidth, wrapperY + wrapperHeight,
        ReplayUIPalette.PANEL_DEEP, 4.0F);
    drawList.addRect(
        rowX, wrapperY, rowX + wrapperWidth, wrapperY + wrapperHeight,
        ReplayUIPalette.BORDER, 4.0F);

    ImGui.setCursorScreenPos(rowX + pad, wrapperY + pad);
    designWriteModeButton(tools, ActorToolModeService.WriteTarget.STATIC, staticLabel);
    ImGui.setCursorScreenPos(rowX + pad + staticWidth + gap, wrapperY + pad);
    designWriteModeButton(tools, ActorToolModeService.WriteTarget.KEYFRAME, keyframeLabel);
    ImGui.setCursorScreenPos(rowX + pad + staticWidth + gap + keyframeWidth + gap, wrapperY + pad);
    drawDesignWriteModeButton("OFFSET", offsetLabel, false);
    // Leaves the cursor at the wrapper's right edge on the original row line, so later items on
    // the row begin after the group.
    ImGui.setCursorScreenPos(rowX + wrapperWidth, rowY);
  }

  private static boolean drawDesignWriteModeButton(
      String id, String label, boolean active) {
    float width = designWriteModeButtonWidth(label);
    float height = 18.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    // The "ActorWrite" prefix plus the id keeps the three segments' invisible buttons distinct.
    ImGui.pushID("ActorWrite" + id);
    boolean clicked = ImGui.invisibleButton("##DesignWriteModeButton", width, height);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    if (active || hovered) {
      drawList.addRectFilled(x, y, x + width, y + height,
          active ? ReplayUIPalette.FRAME_BG_ACTIVE : ReplayUIPalette.FRAME_BG_HOVERED, 3.0F);
    }
    int text = active || hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
    float textWidth = ImGui.calcTextSizeX(label);
    drawList.addText(x + Math.max(4.0F, (width - textWidth) * 0.5F),
        y + Math.max(1.0F, (height - ImGui.getFontSize()) * 0.5F), text, label);
    ImGui.popID();
    return clicked;
  }

  private static float designWriteModeButtonWidth(String label) {
    // Shared by drawDesignWriteModes and drawDesignWriteModeButton, so the wrapper and the
    // segments agree on size.
    return ImGui.calcTextSizeX(label) + 16.0F;
  }

  private static void designToolbarIcon(
      String glyph,
      String fallback,
      String id,
      boolean active,
      boolean danger,
      boolean disabled,
      Runnable onClick) {
    // onClick may be null, in which case a click is only reported, not acted on.
    if (designToolbarIcon(glyph, fallback, id, active, danger, disabled) && onClick != null) {
      onClick.run();
    }
  }

  private static String designIconTextLabel(String glyph, String label, String id) {
    // Appends the id suffix to either "icon label" or the bare label, so the ImGui id stays the
    // same whether or not the glyph exists. Example: "Reset##DesignPoseReset" when no icon is
    // available.
    String icon = ImGuiHelper.iconOrEmpty(glyph);
    return (icon.isEmpty() ? label : icon + " " + label) + id;
  }

  private static void renderSceneInventoryInner() {
    // Shows a message and stops when no editor is loaded. Otherwise it draws the tab strip and
    // then the body for the active tab.
    EditorState editorState = EditorStateManager.getCurrent();
    if (editorState == null) {
      ImGui.textWrapped(I18n.get("flashreplay.actor.no_editor"));
      return;
    }

    renderSceneInventoryTabs();
    ImGui.spacing();

    switch (activeSceneInventoryTab) {
      case ACTORS -> renderSceneInventoryActors(editorState);
      case GROUPS -> renderSceneInventoryGroups(editorState);
      case CAMERAS -> com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection
          .render(editorState);
      case BATCH -> renderSceneInventoryBatch(editorState);
    }
  }

  private static void renderSceneInventoryActors(EditorState editorState) {
    // The actor list comes from a snapshot, so rows draw from a stable list even if a drop in this
    // frame reorders the scene.
    List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
    renderDesignActorList(editorState, actors);
    ImGui.spacing();
    renderSceneInventoryGroupTray(editorState);
  }

  private static void renderSceneInventoryTabs() {
    SceneInventoryTab[] tabs = SceneInventoryTab.values();
    String[] labels = new String[tabs.length];
    String[] glyphs = new String[tabs.length];
    for (int i = 0; i < tabs.length; i++) {
      labels[i] = tabs[i].label;
      glyphs[i] = tabs[i].glyph;
    }
    // Only an index inside the tab range changes the active tab. Any other returned value keeps
    // the current one.
    int picked = ReplayUITabs.render(
        "##ActorSceneInventoryTabs", labels, glyphs, activeSceneInventoryTab.ordinal());
    if (picked >= 0 && picked < tabs.length) {
      activeSceneInventoryTab = SceneInventoryTab.values()[picked];
    }
  }

  private static void renderSceneInventoryGroups(EditorState editorState) {
    // Rows list the default groups first and then the scene's other group names. Counts come from
    // the actor-to-group map, so a default group with no members reads "0 actors".
    Map<UUID, String> groups = ActorSceneAccess.snapshotActorGroups(editorState);
    List<String> names = sceneInventoryGroupNames(groups);
    Map<String, Integer> counts = sceneInventoryGroupCounts(groups);
    for (String name : names) {
      renderSceneInventoryGroupRow(editorState, name, counts.getOrDefault(name, 0));
    }
    ImGui.spacing();
    renderSceneInventoryNewGroupRow(editorState);
    ImGui.spacing();
    // Counts actors that have a group entry. Exactly one gives the singular "1 actor grouped";
    // zero shows the translated hint instead.
    int assigned = groups.size();
    drawDesignHelperText(
        assigned > 0
            ? assigned + " actor" + (assigned == 1 ? "" : "s")
                + " grouped \u00b7 drop an actor on a group to assign"
            : I18n.get("flashreplay.actor.group.hint"),
        10.0F);
  }

  private static List<String> sceneInventoryGroupNames(Map<UUID, String> groups) {
    // A LinkedHashSet removes duplicates while keeping first-seen order. Example: scene groups
    // {a→"props", b→"heroes"} give crowd_market, props, stable, heroes, and null or blank names
    // are skipped.
    LinkedHashSet<String> ordered = new LinkedHashSet<>();
    for (String name : DEFAULT_SCENE_INVENTORY_GROUPS) {
      ordered.add(name);
    }
    for (String name : groups.values()) {
      if (name != null && !name.isBlank()) {
        ordered.add(name);
      }
    }
    return new ArrayList<>(ordered);
  }

  private static Map<String, Integer> sceneInventoryGroupCounts(Map<UUID, String> groups) {
    // Tallies actors per group name, skipping null values. Example: three actors in "props" and
    // one in "heroes" give {props=3, heroes=1}; a default group that no actor uses has no entry,
    // and callers read it as 0.
    Map<String, Integer> counts = new HashMap<>();
    for (String value : groups.values()) {
      if (value != null) {
        counts.merge(value, 1, Integer::sum);
      }
    }
    return counts;
  }

  private static void renderSceneInventoryNewGroupRow(EditorState editorState) {
    ImGui.setCursorPosX(8.0F);
    // The input takes the available width minus 64 px for the Add button, never less than 80 px.
    ImGui.setNextItemWidth(Math.max(80.0F, ImGui.getContentRegionAvailX() - 64.0F));
    ReplayUIInput.render("##ActorSceneInventoryNewGroup",
        I18n.get("flashreplay.actor.group.new_hint"), sceneInventoryNewGroupBuf);
    ImGui.sameLine(0.0F, 4.0F);
    String typed = sceneInventoryNewGroupBuf.get().trim();
    UUID primary = ActorPanelState.selectedActorId();
    // Adding needs a non-blank trimmed name and a primary actor. Only the primary actor is
    // assigned, not the whole selection.
    boolean canAdd = !typed.isEmpty() && primary != null;
    if (!canAdd) {
      ImGui.beginDisabled();
    }
    boolean clicked = ReplayUIButtons.secondarySmallButton(
        I18n.get("flashreplay.actor.group.add") + "##ActorAddGroup");
    if (!canAdd) {
      ImGui.endDisabled();
    }
    // canAdd is checked again because the click is read after the disabled block closes. After the
    // assignment the buffer is cleared for the next name.
    if (clicked && canAdd) {
      String name = typed;
      ActorSceneAccess.mutate(editorState, scene -> scene.assignActorGroup(primary, name));
      sceneInventoryNewGroupBuf.set("");
    }
    // AllowWhenDisabled is needed because the button is disabled in exactly this case. The tooltip
    // explains that a selection is missing, and only when a name has been typed.
    if (!typed.isEmpty() && primary == null
        && ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
      ImGui.setTooltip(I18n.get("flashreplay.actor.group.add_needs_selection"));
    }
  }

  private static void renderSceneInventoryBatch(EditorState editorState) {
    // Plans are drawn in stored order, and each row's index is its position in this snapshot,
    // which is what removeStillBatchPlan receives.
    List<EditorScene.StillBatchPlan> plans =
        ActorSceneAccess.snapshotStillBatchPlans(editorState);
    Map<String, Integer> memberCounts = snapshotGroupMemberCounts(editorState);
    for (int i = 0; i < plans.size(); i++) {
      renderSceneInventoryBatchPlanRow(editorState, plans.get(i), i, memberCounts);
    }
    if (plans.isEmpty()) {
      drawDesignHelperText(I18n.get("flashreplay.actor.batch.empty"), 10.0F);
    }
    ImGui.spacing();
    renderSceneInventoryNewBatchRow(editorState);
    ImGui.spacing();
    // Queuing stills needs at least one saved stage camera. Without one the button is disabled and
    // shows a tooltip on hover.
    boolean hasCameras =
        com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection.hasSavedCameras(
            editorState);
    if (!hasCameras) {
      ImGui.beginDisabled();
    }
    if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.stage_camera.queue_stills"))) {
      // Open the batch-still planner over the saved stage cameras.
      com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection
          .openStillBatchPlanner(editorState);
      // Switches the inventory to the Cameras tab so the planner that was just opened is visible.
      activeSceneInventoryTab = SceneInventoryTab.CAMERAS;
    }
    if (!hasCameras) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.stage_camera.queue_stills_empty"));
      }
    }
  }

  private static void renderSceneInventoryBatchPlanRow(
      EditorState editorState,
      EditorScene.StillBatchPlan plan,
      int index,
      Map<String, Integer> memberCounts) {
    // Row layout: a hit area across the whole row except the trailing 24 px, the "group × camera"
    // label on the left, the member count right-aligned before the delete glyph, and the delete
    // hit area last.
    float rowWidth = Math.max(1.0F, ImGui.getContentRegionAvailX());
    float rowHeight = 26.0F;
    float deleteWidth = 24.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();

    // The ID is scoped by the row index, so two plans with the same group and camera still get
    // distinct widget ids.
    ImGui.pushID("##ActorSceneInventoryBatchRow_" + index);
    ImGui.invisibleButton("##BatchRowHit", Math.max(1.0F, rowWidth - deleteWidth), rowHeight);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(x, y, x + rowWidth, y + rowHeight,
        hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_DEEP, 2.0F);

    // A plan with no group counts as zero members. Otherwise the count comes from the live group
    // map, so it follows later reassignments.
    int members = plan.group == null ? 0 : memberCounts.getOrDefault(plan.group, 0);
    String meta = members + (members == 1 ? " actor" : " actors");
    String label = plan.group + " \u00d7 " + plan.camera;
    float textY = y + Math.max(0.0F, (rowHeight - ImGui.getFontSize()) * 0.5F);
    // The label is clipped so it stops 14 px before the member count, and it always has at least
    // 60 px.
    drawClippedDesignText(drawList, label, x + 12.0F, textY,
        x + Math.max(60.0F, rowWidth - deleteWidth - ImGui.calcTextSizeX(meta) - 14.0F),
        ReplayUIPalette.TEXT_PRIMARY);
    drawList.addText(x + rowWidth - deleteWidth - ImGui.calcTextSizeX(meta) - 8.0F, textY,
        members > 0 ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED, meta);

    // Trailing remove button at the row's right edge.
    float deleteX = x + rowWidth - deleteWidth;
    ImGui.setCursorScreenPos(deleteX, y);
    boolean deleteClicked = ImGui.invisibleButton("##BatchRowDelete", deleteWidth, rowHeight);
    boolean deleteHovered = ImGui.isItemHovered();
    String cross = ImGuiHelper.iconOrEmpty("");
    String crossGlyph = cross.isEmpty() ? "\u00d7" : cross;
    drawList.addText(deleteX + (deleteWidth - ImGui.calcTextSizeX(crossGlyph)) * 0.5F, textY,
        deleteHovered ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.TEXT_MUTED, crossGlyph);
    // Removal goes by index, so it removes the plan at this row's position in the scene when the
    // mutation runs.
    if (deleteClicked) {
      ActorSceneAccess.mutate(editorState, scene -> scene.removeStillBatchPlan(index));
    }
    // Moves the cursor below the row with a 1 px gap, because the row was drawn by hand after an
    // absolute cursor move.
    ImGui.setCursorScreenPos(x, y + rowHeight + 1.0F);
    ImGui.popID();
  }

  private static Map<String, Integer> snapshotGroupMemberCounts(EditorState editorState) {
    // Takes a read stamp and always releases it in finally, even when counting throws. A missing
    // scene yields an empty map, so every group then reads as 0 members.
    long stamp = editorState.acquireRead();
    try {
      EditorScene scene = editorState.getCurrentScene(stamp);
      return scene == null ? new HashMap<>() : sceneInventoryGroupCounts(scene.actorGroups());
    } finally {
      editorState.release(stamp);
    }
  }

  private static void renderSceneInventoryNewBatchRow(EditorState editorState) {
    // Labels are copied into arrays for the combos. An empty list gives an empty combo, and
    // clampSelection returns -1 for it.
    List<String> groups = new ArrayList<>(ActorSceneAccess.snapshotGroupNames(editorState));
    List<String> cameras = ActorSceneAccess.snapshotStageCameraNames(editorState);
    String[] groupLabels = groups.toArray(new String[0]);
    String[] cameraLabels = cameras.toArray(new String[0]);

    ImGui.setCursorPosX(8.0F);
    // Two combos share the width left after the 64 px button and an 8 px gap, each at least 60 px.
    float comboWidth = Math.max(60.0F, (ImGui.getContentRegionAvailX() - 64.0F - 8.0F) * 0.5F);
    // The stored index is clamped before display and the combo result written back, so a shrunken
    // list cannot keep an out-of-range index.
    sceneInventoryBatchGroupSelection[0] = ReplayUICombo.render(
        "##ActorSceneInventoryBatchGroup",
        groupLabels,
        clampSelection(sceneInventoryBatchGroupSelection[0], groupLabels.length),
        comboWidth);
    ImGui.sameLine(0.0F, 4.0F);
    sceneInventoryBatchCameraSelection[0] = ReplayUICombo.render(
        "##ActorSceneInventoryBatchCamera",
        cameraLabels,
        clampSelection(sceneInventoryBatchCameraSelection[0], cameraLabels.length),
        comboWidth);
    ImGui.sameLine(0.0F, 4.0F);

    int groupIndex = clampSelection(sceneInventoryBatchGroupSelection[0], groupLabels.length);
    int cameraIndex = clampSelection(sceneInventoryBatchCameraSelection[0], cameraLabels.length);
    boolean noCameras = cameraLabels.length == 0;
    // Adding needs both lists to be non-empty. clampSelection returns -1 only for an empty list.
    // Example: 2 groups and 0 cameras give cameraIndex -1, so the button is disabled and the
    // tooltip names the missing cameras.
    boolean canAdd = groupIndex >= 0 && cameraIndex >= 0;
    if (!canAdd) {
      ImGui.beginDisabled();
    }
    boolean clicked = ReplayUIButtons.secondarySmallButton(
        I18n.get("flashreplay.actor.group.add") + "##ActorAddBatchPlan");
    if (!canAdd) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        // Tooltip names the reason it's disabled: no saved cameras vs nothing selected.
        ImGui.setTooltip(noCameras
            ? I18n.get("flashreplay.actor.stage_camera.queue_stills_empty")
            : I18n.get("flashreplay.actor.batch.add_needs_selection"));
      }
    }
    // Reads labels through the clamped indices, which this branch guarantees are valid.
    if (clicked && canAdd) {
      String group = groupLabels[groupIndex];
      String camera = cameraLabels[cameraIndex];
      ActorSceneAccess.mutate(editorState, scene -> scene.addStillBatchPlan(group, camera));
    }
  }

  private static int clampSelection(int selected, int length) {
    // Returns -1 for an empty list and otherwise clamps into range. Examples: (5, 3) gives 2, (-1,
    // 3) gives 0, and (0, 0) gives -1.
    if (length <= 0) {
      return -1;
    }
    if (selected < 0) {
      return 0;
    }
    return Math.min(selected, length - 1);
  }

  private static void renderSceneInventoryGroupRow(
      EditorState editorState, String name, int count) {
    // Each row is both a hover target and a drop target. beginDragDropTarget is true while a drag
    // hovers the row, and acceptDragDropPayload returns the UUID only on the frame it is dropped.
    float rowWidth = Math.max(1.0F, ImGui.getContentRegionAvailX());
    float rowHeight = 26.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();

    // The ID is scoped by group name so every row gets its own hit-box id. The names are already
    // unique after sceneInventoryGroupNames.
    ImGui.pushID("##ActorSceneInventoryGroupRow_" + name);
    ImGui.invisibleButton("##GroupRowHit", rowWidth, rowHeight);
    boolean hovered = ImGui.isItemHovered();
    boolean dropHover = false;
    if (ImGui.beginDragDropTarget()) {
      UUID draggedId = ImGui.acceptDragDropPayload(ACTOR_ROW_DND_TYPE, UUID.class);
      if (draggedId != null) {
        ActorSceneAccess.mutate(editorState, scene -> scene.assignActorGroup(draggedId, name));
      }
      // Set whenever a drag hovers the row, not only on delivery, so the row highlights as a drop
      // target throughout the drag.
      dropHover = true;
      ImGui.endDragDropTarget();
    }

    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(x, y, x + rowWidth, y + rowHeight,
        dropHover ? ReplayUIPalette.FRAME_BG_ACTIVE
            : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_DEEP,
        2.0F);
    if (dropHover) {
      drawList.addRect(x, y, x + rowWidth, y + rowHeight, ReplayUIPalette.ACCENT, 2.0F);
    }
    float textY = y + Math.max(0.0F, (rowHeight - ImGui.getFontSize()) * 0.5F);
    String meta = count + (count == 1 ? " actor" : " actors");
    // The group name is clipped 14 px before the right-aligned member count and always keeps at
    // least 60 px.
    drawClippedDesignText(drawList, name, x + 12.0F, textY,
        x + Math.max(60.0F, rowWidth - ImGui.calcTextSizeX(meta) - 14.0F),
        ReplayUIPalette.TEXT_PRIMARY);
    drawList.addText(x + rowWidth - ImGui.calcTextSizeX(meta) - 8.0F, textY,
        count > 0 ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED, meta);
    // Moves below the row plus 1 px, because the row was positioned by hand.
    ImGui.setCursorScreenPos(x, y + rowHeight + 1.0F);
    ImGui.popID();
  }

  private static void renderSceneInventoryGroupTray(EditorState editorState) {
    // The full tray height is reserved with a dummy first, so the layout advances past the tray
    // even though its contents are drawn with absolute positions.
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    float width = ImGui.getContentRegionAvailX();
    float height = SCENE_INVENTORY_DROPTRAY_HEIGHT;
    float trayX = x + 8.0F;
    float trayWidth = Math.max(1.0F, width - 16.0F);
    ImGui.dummy(width, height);

    ImDrawList drawList = ImGui.getWindowDrawList();
    // Filled drop tray with a dashed outline; group chips accept dropped actor rows.
    drawList.addRectFilled(
        trayX, y, trayX + trayWidth, y + height, ReplayUIPalette.PANEL_BG, 3.0F);
    drawDashedRect(
        drawList, trayX, y, trayX + trayWidth, y + height, ReplayUIPalette.DIVIDER, 3.0F);
    drawDesignTrackedText(drawList, trayX + 8.0F, y + 8.0F, 10.0F, 0.20F,
        ReplayUIPalette.TEXT_DISABLED, "GROUPS \u2014 DROP AN ACTOR HERE TO ASSIGN", false);

    Map<UUID, String> groups = ActorSceneAccess.snapshotActorGroups(editorState);
    List<String> names = sceneInventoryGroupNames(groups);
    Map<String, Integer> counts = sceneInventoryGroupCounts(groups);
    float chipX = trayX + 8.0F;
    float chipY = y + 31.0F;
    float chipRight = trayX + trayWidth - 8.0F;
    // Chips are laid out in one line with 6 px gaps and stop at the first chip that would pass the
    // right edge. The first chip is always drawn even when too wide. Example: a 200 px chip area
    // holding chips of 80, 90 and 40 px draws the first two (80+6+90 = 176) and stops at the
    // third.
    for (String name : names) {
      int count = counts.getOrDefault(name, 0);
      String chipText = count > 0 ? name + " " + count : name;
      float chipWidth = ImGui.calcTextSizeX(chipText) + 14.0F;
      if (chipX + chipWidth > chipRight && chipX > trayX + 8.0F) {
        break;
      }
      drawSceneInventoryChip(editorState, name, chipX, chipY, chipWidth, count);
      chipX += chipWidth + 6.0F;
    }
    // The cursor is restored below the tray plus the style's item spacing, since drawing the chips
    // moved it around with absolute positions.
    ImGui.setCursorScreenPos(x, y + height + ImGui.getStyle().getItemSpacingY());
  }

  /** Draw a dashed rectangle border. */
  private static void drawDashedRect(
      ImDrawList drawList,
      float x1,
      float y1,
      float x2,
      float y2,
      int colour,
      float rounding) {
    // Dashes are 4 px long with 3 px gaps along each edge, skipping rounding px at every corner.
    // Example: a 40 px edge with rounding 3 starts dashes at offsets 3, 10, 17, 24 and 31, and the
    // last is cut at 37.
    float dash = 4.0F;
    float gap = 3.0F;
    for (float x = x1 + rounding; x < x2 - rounding; x += dash + gap) {
      drawList.addLine(x, y1, Math.min(x + dash, x2 - rounding), y1, colour, 1.0F);
      drawList.addLine(x, y2, Math.min(x + dash, x2 - rounding), y2, colour, 1.0F);
    }
    for (float y = y1 + rounding; y < y2 - rounding; y += dash + gap) {
      drawList.addLine(x1, y, x1, Math.min(y + dash, y2 - rounding), colour, 1.0F);
      drawList.addLine(x2, y, x2, Math.min(y + dash, y2 - rounding), colour, 1.0F);
    }
  }

  private static void drawSceneInventoryChip(
      EditorState editorState, String label, float x, float y, float width, int count) {
    // Each chip is its own drop target. Dropping an actor row on it assigns that actor to the
    // chip's group, the same as dropping on a group row.
    float height = 18.0F;
    // The ID is scoped by group name so chips with different names do not share hit-box ids.
    ImGui.pushID("##ActorSceneInventoryChip_" + label);
    ImGui.setCursorScreenPos(x, y);
    ImGui.invisibleButton("##ChipHit", width, height);
    boolean hovered = ImGui.isItemHovered();
    boolean dropHover = false;
    if (ImGui.beginDragDropTarget()) {
      UUID draggedId = ImGui.acceptDragDropPayload(ACTOR_ROW_DND_TYPE, UUID.class);
      if (draggedId != null) {
        ActorSceneAccess.mutate(editorState, scene -> scene.assignActorGroup(draggedId, label));
      }
      dropHover = true;
      ImGui.endDragDropTarget();
    }
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addRectFilled(x, y, x + width, y + height,
        dropHover ? ReplayUIPalette.FRAME_BG_ACTIVE
            : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG,
        3.0F);
    drawList.addRect(x, y, x + width, y + height,
        dropHover ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER, 3.0F);
    String text = count > 0 ? label + " " + count : label;
    drawList.addText(x + 7.0F, y + 3.0F, ReplayUIPalette.TEXT_PRIMARY, text);
    ImGui.popID();
  }

  /** Offer to promote the crosshair-selected world entity to an actor. */
  private static void renderPromoteSelectedEntity(EditorState editorState) {
    // Offers promotion only when the replay's selected entity resolves to a loaded entity in the
    // client level. Otherwise it draws nothing.
    UUID selectedEntity = ReplayUI.getSelectedEntity();
    if (selectedEntity == null) {
      return;
    }
    ClientLevel level = Minecraft.getInstance().level;
    Entity entity = level == null ? null : level.getEntities().get(selectedEntity);
    if (entity == null) {
      return;
    }
    ImGui.spacing();
    if (ReplayUIButtons.primaryButton(
        I18n.get(
            "flashreplay.actor.promote_selected", entity.getName().getString()))) {
      // ActorListSection.poseEntity does the promotion. This method only offers the button and its
      // tooltip.
      ActorListSection.poseEntity(editorState, entity);
    }
    ImGuiHelper.tooltip(
        I18n.get("flashreplay.actor.promote_selected.tooltip"));
  }

  /** The inspector: the selected actor's tabs, or a selection prompt when none is selected. */
  private static void renderInspectorInner() {
    // Order matters: reset state on a context change, pull in any new crosshair pick, prune the
    // selection to actors that still exist, and then resolve the primary actor from the snapshot.
    EditorState editorState = EditorStateManager.getCurrent();
    if (editorState == null) {
      ImGui.textWrapped(I18n.get("flashreplay.actor.no_editor"));
      return;
    }

    // Runs before any selection work, so a context switch clears or updates state before the new
    // scene is read.
    ActorPanelState.resetOnContextChange(editorState);

    List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
    // Pull a changed crosshair pick into the selection before pruning it.
    syncSelectionFromCrosshair(editorState, actors);
    // Pruning with the snapshot's ids drops selected actors that were removed, so the steps below
    // never resolve a deleted actor.
    ActorPanelState.pruneSelection(actors.stream().map(a -> a.actorId).toList());
    // A change of primary actor invalidates the identity section's cached seed, so its fields
    // reload for the new actor.
    if (!Objects.equals(lastSelected, ActorPanelState.selectedActorId())) {
      ActorIdentitySection.invalidateSeed();
      lastSelected = ActorPanelState.selectedActorId();
    }
    Actor selected = ActorSceneAccess.find(actors, ActorPanelState.selectedActorId());

    // With no primary actor, the inspector shows the empty state and, when possible, the promote
    // button, then stops.
    if (selected == null) {
      ImGui.spacing();
      ReplayUIEmptyState.render(
          ICON_IDENTITY_NOW,
          I18n.get("flashreplay.actor.select_prompt.title"),
          I18n.get("flashreplay.actor.select_prompt"),
          I18n.get("flashreplay.actor.select_prompt.link"));
      renderPromoteSelectedEntity(editorState);
      return;
    }

    int selectionCount = ActorPanelState.SELECTION.size();
    if (selectionCount > 1) {
      runtimeSmokeRenderedMultiSelection = true;
    }

    if (renderSelectedActorTabs(editorState, selected)) {
      runtimeSmokeRenderedSelectedActorDetails = true;
    }

    // Called on every frame a primary actor exists, after the tabs, so the item picker popup can
    // stay open across frames whichever tab is showing.
    ActorInventoryGrid.renderItemPickerPopup(editorState, selected);
  }

  private static void renderDesignActorList(EditorState editorState, List<Actor> actors) {
    // A fixed 188 px framed child. Rows are 24 px plus 1 px gap, and the helper lines go right
    // after the last row.
    float listHeight = 188.0F;
    float listWidth = Math.max(1.0F, ImGui.getWindowWidth() - 16.0F);
    ImGui.setCursorPosX(8.0F);
    ImGui.pushStyleVar(ImGuiStyleVar.ChildRounding, 3.0F);
    ImGui.pushStyleColor(ImGuiCol.ChildBg, ReplayUIPalette.PANEL_DEEP);
    ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
    if (ImGui.beginChild(
        "##ActorStudioReferenceActorList", listWidth, listHeight, true, ImGuiWindowFlags.NoSavedSettings)) {
      // The id order is passed to every row, so ctrl and shift selection and drag reordering use
      // the same positions as the drawn list.
      List<UUID> order = actors.stream().map(a -> a.actorId).toList();
      ImGui.setCursorPosY(ImGui.getCursorPosY() + 2.0F);
      float rowsTop = ImGui.getCursorPosY();
      for (Actor actor : actors) {
        renderDesignActorRow(editorState, actor, order);
      }
      // Places the helper text 25 px per row below the first row plus 5 px. Example: 3 actors give
      // rowsTop+80.
      ImGui.setCursorPosY(rowsTop + actors.size() * 25.0F + 5.0F);
      drawDesignHelperText("Ctrl-click adds \u00b7 double-click in viewport sets primary \u00b7 drag",
          10.0F);
      drawDesignHelperText("to reorder \u00b7 drop on a group below to assign", 10.0F);
    }
    ImGui.endChild();
    ImGui.popStyleColor(2);
    ImGui.popStyleVar();
  }

  private static void renderDesignActorRow(
      EditorState editorState, Actor actor, List<UUID> order) {
    // A row reads both selected and primary state. Selected fills the row with the accent frame;
    // primary adds the left accent bar, a P pill and a "hero" tag.
    boolean selected = ActorPanelState.SELECTION.isSelected(actor.actorId);
    boolean primary = ActorPanelState.SELECTION.isPrimary(actor.actorId);
    ImGui.pushID(actor.actorId.toString());
    float rowWidth = Math.max(1.0F, ImGui.getContentRegionAvailX());
    float rowHeight = 24.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    boolean clicked = ImGui.invisibleButton("##ActorStudioReferenceRow", rowWidth, rowHeight);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    int fill =
        selected
            ? ReplayUIPalette.FRAME_BG_ACTIVE
            : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_DEEP;
    drawList.addRectFilled(x, y, x + rowWidth, y + rowHeight, fill, 2.0F);
    if (hovered && !selected) {
      drawList.addRect(x, y, x + rowWidth, y + rowHeight, ReplayUIPalette.BORDER, 2.0F);
    }
    if (primary) {
      drawList.addRectFilled(x, y, x + 2.0F, y + rowHeight, ReplayUIPalette.ACCENT, 2.0F);
    }
    float textY = y + Math.max(0.0F, (rowHeight - ImGui.getFontSize()) * 0.5F);
    // Fixed columns: grip "::" at +6, the visibility glyph at +28, the colour swatch from +72 to
    // +80, and the name from +88.
    drawList.addText(x + 6.0F, textY, ReplayUIPalette.TEXT_DISABLED, "::");
    drawVisibilityGlyph(drawList, x + 28.0F, y + 5.0F, actor.visible);
    drawList.addRectFilled(
        x + 72.0F,
        y + 8.0F,
        x + 80.0F,
        y + 16.0F,
        ReplayUIPalette.fromRgb(actor.colour),
        2.0F);

    // The title-cased type is right-aligned 8 px from the edge. For the primary actor, the hero
    // tag and P pill stack to its left, each 4 px apart.
    String type = actorTypeTitle(actor);
    float typeWidth = ImGui.calcTextSizeX(type);
    float typeX = x + rowWidth - typeWidth - 8.0F;
    float tagLeft = typeX;
    if (primary) {
      float tagWidth = designTinyTagWidth("hero");
      tagLeft = typeX - tagWidth - 4.0F;
      drawDesignTinyTag(drawList, tagLeft, y + 5.0F, "hero");
      float primaryWidth = designPrimaryPillWidth();
      float primaryX = tagLeft - primaryWidth - 4.0F;
      drawPrimaryPill(drawList, primaryX, y + 5.0F);
      tagLeft = primaryX;
    }
    // The name is clipped before the leftmost tag and keeps at least 30 px (+88 to +118) when the
    // row is narrow.
    drawClippedDesignText(
        drawList,
        actorDisplayName(actor),
        x + 88.0F,
        textY,
        Math.max(x + 118.0F, tagLeft - 4.0F),
        ReplayUIPalette.TEXT_PRIMARY);
    drawList.addText(typeX, textY, ReplayUIPalette.TEXT_MUTED, type);

    // Ctrl and shift state is read at click time and passed to selectFromList together with the
    // list order.
    if (clicked) {
      ActorPanelState.selectFromList(
          editorState, actor.actorId, order, ImGui.getIO().getKeyCtrl(),
          ImGui.getIO().getKeyShift());
    }
    boolean dragActive = false;
    // dragActive records that this row is a drag source this frame, so the hover tooltip is
    // suppressed while dragging.
    if (ImGui.beginDragDropSource()) {
      ImGui.setDragDropPayload(ACTOR_ROW_DND_TYPE, actor.actorId);
      ImGui.textUnformatted(actorDisplayName(actor));
      ImGui.endDragDropSource();
      dragActive = true;
    }
    if (ImGui.beginDragDropTarget()) {
      UUID draggedId = ImGui.acceptDragDropPayload(ACTOR_ROW_DND_TYPE, UUID.class);
      // A drop on the actor's own row is ignored. Other drops move the dragged actor to this row's
      // index, and an index of -1 (not in the order list) is skipped.
      if (draggedId != null && !draggedId.equals(actor.actorId)) {
        int targetIndex = order.indexOf(actor.actorId);
        if (targetIndex >= 0) {
          ActorSceneAccess.mutate(editorState, scene -> scene.moveActor(draggedId, targetIndex));
        }
      }
      ImGui.endDragDropTarget();
    }
    if (!dragActive && ImGui.isItemHovered()) {
      ImGui.setTooltip(actorType(actor));
    }
    ImGui.setCursorScreenPos(x, y + rowHeight + 1.0F);
    ImGui.popID();
  }

  private static void drawVisibilityGlyph(
      ImDrawList drawList, float x, float y, boolean visible) {
    // Uses the eye or eye-off glyph at 14 px when the icon font has it. Otherwise it draws an eye
    // from four lines and a circle, with a diagonal slash when hidden.
    int colour = visible ? ReplayUIPalette.TEXT_MUTED : ReplayUIPalette.TEXT_DISABLED;
    String icon = ImGuiHelper.iconOrEmpty(visible ? ICON_EYE : ICON_EYE_OFF);
    if (!icon.isEmpty()) {
      drawList.addText(ImGui.getFont(), 14, x, y - 1.0F, colour, icon);
      return;
    }
    float cx = x + 7.0F;
    float cy = y + 5.5F;
    drawList.addLine(x + 1.0F, cy, cx, y, colour, 1.2F);
    drawList.addLine(cx, y, x + 13.0F, cy, colour, 1.2F);
    drawList.addLine(x + 13.0F, cy, cx, y + 11.0F, colour, 1.2F);
    drawList.addLine(cx, y + 11.0F, x + 1.0F, cy, colour, 1.2F);
    drawList.addCircle(cx, cy, 2.5F, colour, 12, 1.2F);
    if (!visible) {
      drawList.addLine(x + 1.0F, y + 11.0F, x + 13.0F, y, colour, 1.4F);
    }
  }

  private static void drawPrimaryPill(ImDrawList drawList, float x, float y) {
    // A 16 px tall outline pill with a single "P". Its width comes from designPrimaryPillWidth so
    // the row layout can reserve the same space.
    String label = "P";
    float width = designPrimaryPillWidth();
    float height = 16.0F;
    drawList.addRectFilled(x, y, x + width, y + height, ReplayUIPalette.PANEL_BG, 2.0F);
    drawList.addRect(x, y, x + width, y + height, ReplayUIPalette.ACCENT, 2.0F);
    drawList.addText(x + 5.0F, y + 2.0F, ReplayUIPalette.ACCENT_HOVERED, label);
  }

  private static float designPrimaryPillWidth() {
    return ImGui.calcTextSizeX("P") + 10.0F;
  }

  private static void drawDesignTinyTag(
      ImDrawList drawList, float x, float y, String label) {
    // Tinted from STATUS_INFO at alpha 46 for the fill and 102 for the border. The width is text
    // plus 10 px, matching designTinyTagWidth.
    float width = designTinyTagWidth(label);
    float height = 16.0F;
    drawList.addRectFilled(
        x,
        y,
        x + width,
        y + height,
        ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 46),
        2.0F);
    drawList.addRect(
        x,
        y,
        x + width,
        y + height,
        ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 102),
        2.0F);
    drawList.addText(x + 5.0F, y + 2.0F, ReplayUIPalette.TEXT_MUTED, label);
  }

  private static float designTinyTagWidth(String label) {
    return ImGui.calcTextSizeX(label) + 10.0F;
  }

  private static Optional<ActorMotionKeyframe> actorMotionAtCursor(
      EditorState editorState, Actor selected) {
    // Looks up the actor's motion keyframe at the cursor under a read stamp. It prefers the live
    // scene copy of the actor over the passed snapshot and returns empty when any link is missing.
    if (editorState == null || selected == null || selected.actorId == null) {
      return Optional.empty();
    }
    long stamp = editorState.acquireRead();
    try {
      EditorScene scene = editorState.getCurrentScene(stamp);
      Actor actor = scene == null ? null : ActorSceneAccess.find(scene.actors(), selected.actorId);
      if (actor == null) {
        actor = selected;
      }
      if (scene == null || actor.tracks == null) {
        return Optional.empty();
      }
      // The track index comes from the actor and is range-checked against the scene's track list,
      // so a stale index returns empty instead of throwing.
      int trackIndex = actor.tracks.motionTrackIndex;
      if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
        return Optional.empty();
      }
      KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
      if (track == null || track.keyframesByTick.isEmpty()) {
        return Optional.empty();
      }
      int tick = ActorPanelState.currentTick();
      // Tries the exact cursor tick, then the nearest keyframe before it, then the first keyframe
      // when the cursor is before all of them. Example: keys 10 and 40 give 10 at tick 25, 10 at
      // tick 5, and 40 at tick 40.
      Keyframe keyframe = track.keyframesByTick.get(tick);
      if (keyframe == null) {
        var floor = track.keyframesByTick.floorEntry(tick);
        keyframe = floor == null ? track.keyframesByTick.firstEntry().getValue() : floor.getValue();
      }
      // A keyframe of any other type in this track yields empty.
      return keyframe instanceof ActorMotionKeyframe motion
          ? Optional.of(motion)
          : Optional.empty();
    } finally {
      editorState.release(stamp);
    }
  }

  private static String formatNumber(double value) {
    // Locale.ROOT keeps "." as the decimal separator whatever the default locale. Example: 12.5
    // gives "12.50".
    return String.format(Locale.ROOT, "%.2f", value);
  }

  private static boolean beginDesignSectionCard(
      String id, String title, String icon, boolean defaultOpen) {
    // A pending focus request for this id forces the card open and persists that state. The
    // request is cleared, so it applies once.
    if (id.equals(focusSectionId)) {
      DESIGN_SECTION_OPEN.put(id, true);
      focusSectionId = null;
    }
    ImGui.setCursorPosX(DESIGN_PANEL_PADDING);
    ImGui.spacing();
    ImDrawList drawList = ImGui.getWindowDrawList();
    float cardLeft = ImGui.getCursorScreenPosX();
    float cardTop = ImGui.getCursorScreenPosY();
    float cardWidth = Math.max(1.0F, ImGui.getContentRegionAvailX());
    float cardRight = cardLeft + cardWidth;
    // Splits the draw list into two channels and draws the header on channel 1.
    // endDesignSectionCard draws the background on channel 0 once the height is known, so it ends
    // up behind the header and content.
    drawList.channelsSplit(2);
    drawList.channelsSetCurrent(1);

    float headerHeight = 26.0F;
    // The stored state wins after the first frame. defaultOpen only seeds an id the map has not
    // seen.
    boolean open = DESIGN_SECTION_OPEN.computeIfAbsent(id, ignored -> defaultOpen);
    ImGui.invisibleButton("##" + id + "_DesignHeader", cardWidth, headerHeight);
    boolean hovered = ImGui.isItemHovered();
    // A header click flips the state and stores it, so the card stays open or closed on later
    // frames.
    if (ImGui.isItemClicked()) {
      open = !open;
      DESIGN_SECTION_OPEN.put(id, open);
    }
    float headerTop = ImGui.getItemRectMinY();
    float headerBottom = ImGui.getItemRectMaxY();
    drawList.addRectFilled(
        cardLeft, headerTop, cardRight, headerBottom,
        hovered ? ReplayUIPalette.PANEL_RAISED : ReplayUIPalette.PANEL_BG, 4.0F);
    drawList.addRectFilled(
        cardLeft, headerTop, cardLeft + 3.0F, headerBottom, ReplayUIPalette.HEADER);
    drawDesignSectionChevron(
        drawList,
        cardLeft + 10.0F,
        (headerTop + headerBottom) * 0.5F,
        open);
    drawDesignSectionTitle(
        drawList, cardLeft + 10.0F, headerTop, headerBottom, title, icon);
    // The card is pushed whether or not it is open, so endDesignSectionCard must be called for
    // every begin, even a closed one, or the stack and channel split fall out of step.
    DESIGN_OPEN_CARDS.push(
        new DesignOpenCard(drawList, cardLeft, cardRight, cardTop, headerBottom, open));

    // Open cards indent their body and push a negative item width. endDesignSectionCard pops both
    // only when the card was open.
    if (open) {
      ImGui.indent(DESIGN_PANEL_PADDING);
      ImGui.pushItemWidth(-DESIGN_PANEL_PADDING);
      ImGui.spacing();
    }
    return open;
  }

  private static void endDesignSectionCard() {
    // An empty stack only resets the cursor x, so a stray end call does no drawing.
    DesignOpenCard section = DESIGN_OPEN_CARDS.poll();
    if (section == null) {
      ImGui.setCursorPosX(DESIGN_PANEL_PADDING);
      return;
    }
    if (section.open) {
      ImGui.spacing();
      ImGui.popItemWidth();
      ImGui.unindent(DESIGN_PANEL_PADDING);
    }
    // The bottom is the cursor after the body, but never above the header bottom. A closed card
    // therefore spans just its header.
    float cardBottom = Math.max(section.bodyTop, ImGui.getCursorScreenPosY());
    // Switches to channel 0 so the background and border draw beneath what was recorded on channel
    // 1, then merges the channels.
    section.drawList.channelsSetCurrent(0);
    section.drawList.addRectFilled(
        section.left, section.top, section.right, cardBottom, ReplayUIPalette.PANEL_BG, 4.0F);
    // The divider under the header is drawn only when the card is open and has body content below
    // the header.
    if (section.open && cardBottom > section.bodyTop) {
      section.drawList.addLine(
          section.left + 4.0F,
          section.bodyTop,
          section.right - 4.0F,
          section.bodyTop,
          ReplayUIPalette.BORDER,
          1.0F);
    }
    section.drawList.addRect(
        section.left, section.top, section.right, cardBottom, ReplayUIPalette.BORDER,
        4.0F, 0, 1.0F);
    section.drawList.channelsMerge();
    ImGui.setCursorPosX(DESIGN_PANEL_PADDING);
  }

  private static void setDesignCardBodyCursorX() {
    // Moves the cursor to the left edge of the card body, where pose rows and action rows start.
    ImGui.setCursorPosX(DESIGN_CARD_BODY_LEFT_X);
  }

  private static float designCardBodyWidth() {
    // Body width is the window width minus 36 px, never below 1. Example: a 320 px window gives
    // 284 px.
    return Math.max(
        1.0F,
        ImGui.getWindowWidth() - DESIGN_CARD_BODY_LEFT_X - DESIGN_CARD_BODY_RIGHT_INSET);
  }

  private static float designPoseHintX(float rowX) {
    // Hint text starts after the 16 px letter column and the 8 px gap, 24 px into the row.
    return rowX + DESIGN_POSE_LETTER_COLUMN_WIDTH + DESIGN_POSE_GRID_GAP;
  }

  private static float designPoseControlX(float rowWidth, float controlWidth) {
    // Right-aligns a control but never lets it start before 66 px (16+8+42), keeping room for at
    // least 42 px of hint. Example: a 268 px row with a 74 px field gives 194, and a 100 px row
    // with a 100 px combo gives 66.
    float hintMinWidth = 42.0F;
    return Math.max(
        DESIGN_POSE_LETTER_COLUMN_WIDTH + DESIGN_POSE_GRID_GAP + hintMinWidth,
        rowWidth - controlWidth);
  }

  private static float designPoseControlWidth(float rowWidth, float preferredWidth) {
    // Uses the preferred width, shrunk to what remains after the 24 px letter column and gap, but
    // never below 48. Example: a 100 px row gives min(100, 76) = 76.
    float available = rowWidth - DESIGN_POSE_LETTER_COLUMN_WIDTH - DESIGN_POSE_GRID_GAP;
    return Math.min(preferredWidth, Math.max(48.0F, available));
  }

  private static void drawDesignSectionTitle(
      ImDrawList drawList, float startX, float headerTop, float headerBottom, String title,
      String icon) {
    // The icon is drawn at 14 px, 22 px right of the chevron. The title follows 6 px after it,
    // uppercased, with 0.22 px tracking and the doubled strong stroke.
    float headerMid = (headerTop + headerBottom) * 0.5F;
    float x = startX + 22.0F;
    if (icon != null && !icon.isEmpty()) {
      float iconPx = 14.0F;
      drawList.addText(
          ImGui.getFont(), (int) iconPx, x, headerMid - iconPx * 0.5F,
          ReplayUIPalette.TEXT_MUTED, icon);
      x += ImGui.calcTextSizeX(icon, iconPx) + 6.0F;
    }
    String display = title == null ? "" : title.toUpperCase(Locale.ROOT);
    if (!display.isEmpty()) {
      float titlePx = 11.0F;
      drawDesignTrackedText(
          drawList,
          x,
          headerMid - titlePx * 0.5F,
          titlePx,
          0.22F,
          ReplayUIPalette.TEXT_PRIMARY,
          display,
          true);
    }
  }

  private static void drawDesignHelperText(String text, float sizePx) {
    ImDrawList drawList = ImGui.getWindowDrawList();
    // Drawn straight onto the draw list 6 px in from the cursor. The dummy then reserves the text
    // height plus 3 px so the next item moves down.
    float x = ImGui.getCursorScreenPosX() + 6.0F;
    float y = ImGui.getCursorScreenPosY();
    drawList.addText(
        ImGui.getFont(), (int) sizePx, x, y, ReplayUIPalette.TEXT_DISABLED, text);
    ImGui.dummy(0.0F, sizePx + 3.0F);
  }

  private static void drawClippedDesignText(
      ImDrawList drawList, String text, float x, float y, float maxRight, int colour) {
    // Empty text, or no room at all, draws nothing.
    if (text == null || text.isEmpty()) {
      return;
    }
    float available = maxRight - x;
    if (available <= 0.0F) {
      return;
    }
    String display = text;
    // Removes one character at a time until the prefix plus "..." fits. When no prefix fits it
    // shows "..." alone. Each step measures the text again, so the cost grows with length for very
    // long overflowing strings.
    if (ImGui.calcTextSizeX(display) > available) {
      String ellipsis = "...";
      float ellipsisWidth = ImGui.calcTextSizeX(ellipsis);
      int end = display.length();
      while (end > 0 && ImGui.calcTextSizeX(display.substring(0, end)) + ellipsisWidth > available) {
        end--;
      }
      display = end <= 0 ? ellipsis : display.substring(0, end) + ellipsis;
    }
    // The clip rect covers only the available span, so even "..." alone cannot spill past
    // maxRight.
    ImGui.pushClipRect(x, y - 1.0F, maxRight, y + ImGui.getTextLineHeightWithSpacing(), true);
    drawList.addText(x, y, colour, display);
    ImGui.popClipRect();
  }

  private static void drawDesignTrackedText(
      ImDrawList drawList,
      float x,
      float y,
      float sizePx,
      float trackingPx,
      int colour,
      String text,
      boolean strong) {
    // Draws one character at a time, advancing by its width at sizePx plus the tracking. The
    // strong variant draws each glyph a second time 0.35 px to the right for a heavier stroke.
    float cursor = x;
    for (int i = 0; i < text.length(); i++) {
      String glyph = String.valueOf(text.charAt(i));
      drawList.addText(ImGui.getFont(), (int) sizePx, cursor, y, colour, glyph);
      if (strong) {
        drawList.addText(ImGui.getFont(), (int) sizePx, cursor + 0.35F, y, colour, glyph);
      }
      cursor += ImGui.calcTextSizeX(glyph, sizePx) + trackingPx;
    }
  }

  private static void drawDesignSectionChevron(
      ImDrawList drawList, float x, float centerY, boolean open) {
    // Open draws a downward V. Closed draws a right-pointing V centred on the header line.
    int colour = ReplayUIPalette.TEXT_MUTED;
    float stroke = 1.4F;
    if (open) {
      drawList.addLine(x + 1.0F, centerY - 2.0F, x + 6.0F, centerY + 3.0F, colour, stroke);
      drawList.addLine(x + 6.0F, centerY + 3.0F, x + 11.0F, centerY - 2.0F, colour, stroke);
    } else {
      drawList.addLine(x + 3.0F, centerY - 5.0F, x + 8.0F, centerY, colour, stroke);
      drawList.addLine(x + 8.0F, centerY, x + 3.0F, centerY + 5.0F, colour, stroke);
    }
  }

  private static String actorDisplayName(Actor actor) {
    // A null, blank or missing display name shows as "Actor".
    if (actor != null && actor.displayName != null && !actor.displayName.isBlank()) {
      return actor.displayName;
    }
    return "Actor";
  }

  private static String actorType(Actor actor) {
    // Checks in order: a recorded override first, then a null, blank or "minecraft:player" type as
    // "Player", then the part after the first colon with underscores turned into spaces. Example:
    // "minecraft:iron_golem" gives "iron golem".
    if (actor == null) {
      return "";
    }
    if (actor.isRecordedOverride()) {
      return "Recorded override";
    }
    if (actor.entityTypeId == null
        || actor.entityTypeId.isBlank()
        || "minecraft:player".equals(actor.entityTypeId)) {
      return "Player";
    }
    int colon = actor.entityTypeId.indexOf(':');
    return colon >= 0 ? actor.entityTypeId.substring(colon + 1).replace('_', ' ') : actor.entityTypeId;
  }

  private static String actorTypeTitle(Actor actor) {
    // Capitalises the start of each word and turns spaces, hyphens and underscores into single
    // spaces. Example: "iron golem" gives "Iron Golem", and "Recorded override" gives "Recorded
    // Override".
    String value = actorType(actor);
    if (value == null || value.isBlank()) {
      return "";
    }
    StringBuilder out = new StringBuilder(value.length());
    boolean nextUpper = true;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isWhitespace(c) || c == '-' || c == '_') {
        out.append(' ');
        nextUpper = true;
      } else {
        out.append(nextUpper ? Character.toUpperCase(c) : c);
        nextUpper = false;
      }
    }
    return out.toString().trim();
  }

  /**
   * These reset and has pairs read and clear the view flags. The flags are set only by the
   * rendering code in this class.
   */
  public static void resetRuntimeSmokeRenderedSelectedActorDetails() {
    runtimeSmokeRenderedSelectedActorDetails = false;
  }

  public static boolean hasRuntimeSmokeRenderedSelectedActorDetails() {
    return runtimeSmokeRenderedSelectedActorDetails;
  }

  public static void resetRuntimeSmokeRenderedMultiSelection() {
    runtimeSmokeRenderedMultiSelection = false;
  }

  public static boolean hasRuntimeSmokeRenderedMultiSelection() {
    return runtimeSmokeRenderedMultiSelection;
  }

  public static void resetRuntimeSmokeRenderedPoseExpansion() {
    runtimeSmokeRenderedPoseExpansion = false;
  }

  public static boolean hasRuntimeSmokeRenderedPoseExpansion() {
    return runtimeSmokeRenderedPoseExpansion;
  }

  public static void resetRuntimeSmokeRenderedPoseOutliner() {
    runtimeSmokeRenderedPoseOutliner = false;
  }

  public static boolean hasRuntimeSmokeRenderedPoseOutliner() {
    return runtimeSmokeRenderedPoseOutliner;
  }

  private static boolean renderSelectedActorTabs(EditorState editorState, Actor selected) {
    boolean rendered = false;
    // A pending tab request overrides the user's tab for this frame and is then cleared, so it
    // applies once.
    if (requestedTab != null) {
      activeStudioTab = requestedTab;
      requestedTab = null;
    }

    // Array order must match StudioTab's constant order, since the returned index is mapped back
    // through values(). The equipment tab label is a literal rather than its translation key.
    String[] labels = {
        I18n.get(StudioTab.EDITOR.labelKey),
        I18n.get(StudioTab.IDENTITY.labelKey),
        "Equip",
        I18n.get(StudioTab.LIBRARY.labelKey)
    };
    String[] glyphs = {
        StudioTab.EDITOR.iconGlyph,
        StudioTab.IDENTITY.iconGlyph,
        StudioTab.EQUIPMENT.iconGlyph,
        StudioTab.LIBRARY.iconGlyph
    };
    int active = ReplayUITabs.render("##ActorPanelTabs", labels, glyphs, activeStudioTab.ordinal());
    activeStudioTab = StudioTab.values()[active];

    // Only the active tab's sections are drawn this frame, so a focus request for another tab's
    // section stays pending until that tab shows.
    switch (activeStudioTab) {
      case EDITOR -> renderEditorTab(editorState, selected);
      case IDENTITY -> renderIdentityTab(editorState, selected);
      case EQUIPMENT -> renderEquipmentTab(editorState, selected);
      case LIBRARY -> renderLibraryTab(editorState, selected);
    }

    rendered = true;
    return rendered;
  }

  /** Branded collapsible section; force-opened when it is the requested focus section. */
  private static boolean beginPanelSection(
      String id, String labelKey, String icon, boolean defaultOpen) {
    // setNextItemOpen applies only to the header the helper draws next, so it forces this one
    // section open once and the request is cleared.
    if (id.equals(focusSectionId)) {
      ImGui.setNextItemOpen(true);
      focusSectionId = null;
    }
    return ImGuiHelper.beginBrandedSection(
        id, I18n.get(labelKey), ImGuiHelper.iconOrEmpty(icon), defaultOpen);
  }

  private static void renderEditorTab(EditorState editorState, Actor selected) {
    // The Editor tab's three cards are drawn in this order. Each begins and ends its own card, so
    // the open-card stack is empty again afterwards.
    renderDesignEditorPoseSection(editorState, selected);
    renderEditorPerformancePlacementSection(editorState, selected);
    renderEditorActionKeyframesSection(editorState, selected);
  }

  private static void renderDesignEditorPoseSection(EditorState editorState, Actor selected) {
    // The Pose Outliner is only available in PRO mode.
    boolean pro =
        FlashReplay.getConfig().interfaceOptions.studioMode() == StudioMode.PRO;
    if (!pro) {
      poseOutlinerOpen = false;
    }
    boolean open = beginDesignSectionCard(
        SECTION_EDITOR_POSE, "POSE AUTHORING", ImGuiHelper.iconOrEmpty(ICON_EDITOR_POSE), true);
    // Drawn after beginDesignSectionCard so the card is on the stack and the button can place
    // itself in the header, even when the card is collapsed.
    renderDesignPoseOutlinerHeaderButton(pro);
    if (open) {
      // When the Keyframe Edit Window holds a pinned pose keyframe, the card shows a notice
      // instead of the bone editors, so two editors never load the same pose buffers.
      if (keyframeEditWindowOwnsPoseBuffers(editorState)) {
        renderDesignPoseDeferredToKeyframeEditor();
      } else {
        prepareDesignPoseEditor(editorState, selected);
        List<String> bones = ActorPoseEditor.activeBones();
        renderDesignGizmoBonePicker(bones);
        for (int i = 0; i < bones.size(); i++) {
          renderDesignPoseBoneRow(bones, i);
        }
        ImGui.dummy(0.0F, 5.0F);
        renderDesignPoseActions(editorState, selected);
        // Marks that the pose flip controls were shown, for ActorTracksSection's flag.
        ActorTracksSection.markRuntimeSmokeRenderedPoseFlipControls();
      }
    }
    endDesignSectionCard();
    // Called after the card ends and whether or not the card is open, so the detached outliner
    // window keeps drawing while the card is collapsed.
    renderPoseOutlinerWindow();
  }

  /** True while the Keyframe Edit Window has a pose keyframe pinned; pose editing defers to it. */
  private static boolean keyframeEditWindowOwnsPoseBuffers(EditorState editorState) {
    // Checks the pinned track and tick under a read stamp. A missing scene, an out-of-range track
    // or a non-pose keyframe all return false.
    if (editorState == null || !KeyframeEditWindow.hasPinnedKeyframe()) {
      return false;
    }
    int trackIndex = KeyframeEditWindow.pinnedTrack();
    int tick = KeyframeEditWindow.pinnedTick();
    if (trackIndex < 0 || tick < 0) {
      return false;
    }
    long stamp = editorState.acquireRead();
    try {
      EditorScene scene = editorState.getCurrentScene(stamp);
      if (scene == null || trackIndex >= scene.keyframeTracks.size()) {
        return false;
      }
      KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
      Keyframe keyframe = track == null ? null : track.keyframesByTick.get(tick);
      return keyframe instanceof ActorPoseKeyframe;
    } finally {
      editorState.release(stamp);
    }
  }

  private static void renderDesignPoseDeferredToKeyframeEditor() {
    ImGui.dummy(0.0F, 4.0F);
    ImGui.textWrapped(I18n.get("flashreplay.actor.pose.editing_in_keyframe_window"));
  }

  /**
   * Load the pose editor once per selected actor, tick and keyframe, keeping open-row UI state
   * across unchanged frames. The selected bone row is the gizmo target.
   */
  private static void prepareDesignPoseEditor(EditorState editorState, Actor selected) {
    // Reloads the editor only when the actor, the cursor tick or the pose-keyframe hash changes.
    // The hash covers parts and parent overrides and is 0 when there is no pose. Example: the same
    // actor moving from tick 10 to tick 11 reloads but keeps the open rows; switching actor
    // reloads and clears them.
    if (selected == null || selected.actorId == null) {
      return;
    }
    int tick = ActorPanelState.currentTick();
    Optional<ActorPoseKeyframe> currentPose = actorPoseAtCursor(editorState, selected);
    int keyframeIdentity =
        currentPose.map(pose -> Objects.hash(pose.parts, pose.parentOverrides)).orElse(0);
    boolean actorChanged = !selected.actorId.equals(designPoseSeededActor);
    if (!selected.actorId.equals(designPoseSeededActor)
        || tick != designPoseSeededTick
        || keyframeIdentity != designPoseSeededKeyframeIdentity) {
      ActorPoseEditor.loadForCompactAuthoring(
          currentPose.map(pose -> pose.parts).orElse(Map.of()),
          currentPose.map(pose -> pose.parentOverrides).orElse(Map.of()),
          List.of(DESIGN_POSE_BONES));
      if (actorChanged) {
        // Open rows do not carry over from the previous actor.
        DESIGN_POSE_OPEN_BONES.clear();
      }
      designPoseSeededActor = selected.actorId;
      designPoseSeededTick = tick;
      designPoseSeededKeyframeIdentity = keyframeIdentity;
    }
    List<String> bones = ActorPoseEditor.activeBones();
    // If the load left no active bones, it reloads with empty data so the fixed design rows always
    // exist.
    if (bones.isEmpty()) {
      ActorPoseEditor.loadForCompactAuthoring(Map.of(), Map.of(), List.of(DESIGN_POSE_BONES));
      bones = ActorPoseEditor.activeBones();
    }
    if (!bones.isEmpty()) {
      clampDesignPoseBoneIndex(bones);
      pruneDesignPoseOpenBones(bones);
      // Follow the gizmo's selected bone, directly or through its compact row; otherwise push
      // the selected row to the gizmo.
      String selectedBone = BonePoseGizmo.selectedBone();
      int gizmoIndex = bones.indexOf(selectedBone);
      if (gizmoIndex >= 0) {
        designPoseBoneIndex[0] = gizmoIndex;
      } else {
        String compactRow = ActorPoseEditor.compactDesignRowForOutputBone(selectedBone, bones);
        int compactIndex = bones.indexOf(compactRow);
        if (compactIndex >= 0) {
          designPoseBoneIndex[0] = compactIndex;
        } else {
          // Neither the gizmo bone nor its compact row is in the list, so the selected row pushes
          // its mapped bone to the gizmo instead.
          String bone = bones.get(designPoseBoneIndex[0]);
          BonePoseGizmo.selectBone(ActorPoseEditor.designGizmoBoneForRow(
              bone, BonePoseGizmo.editedSkeletonBoneIds()));
        }
      }
      // For a newly selected actor, opens the selected row after syncing with the gizmo, so the
      // expanded row is the one the gizmo targets.
      if (actorChanged) {
        // Open the selected row for a newly selected actor.
        DESIGN_POSE_OPEN_BONES.add(bones.get(designPoseBoneIndex[0]));
      }
    }
  }

  private static Optional<ActorPoseKeyframe> actorPoseAtCursor(
      EditorState editorState, Actor selected) {
    // Unlike actorMotionAtCursor, only a pose keyframe exactly at the cursor tick counts. Between
    // keys this returns empty, and the editor loads empty data.
    if (editorState == null || selected == null || selected.actorId == null
        || selected.tracks == null) {
      return Optional.empty();
    }
    long stamp = editorState.acquireRead();
    try {
      EditorScene scene = editorState.getCurrentScene(stamp);
      Actor actor =
          scene == null ? null : ActorSceneAccess.find(scene.actors(), selected.actorId);
      if (actor == null) {
        actor = selected;
      }
      if (scene == null || actor.tracks == null) {
        return Optional.empty();
      }
      int trackIndex = actor.tracks.poseTrackIndex;
      if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
        return Optional.empty();
      }
      KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
      Keyframe keyframe =
          track == null ? null : track.keyframesByTick.get(ActorPanelState.currentTick());
      return keyframe instanceof ActorPoseKeyframe pose
          ? Optional.of(pose)
          : Optional.empty();
    } finally {
      editorState.release(stamp);
    }
  }

  /** Outliner toggle button in the pose card header. */
  private static void renderDesignPoseOutlinerHeaderButton(boolean pro) {
    // Hidden outside PRO mode or when no card is open. It draws at 84 px from the card's right
    // edge and 3 px below its top, then restores the cursor so the card layout is unaffected.
    if (!pro) {
      return;
    }
    DesignOpenCard card = DESIGN_OPEN_CARDS.peek();
    if (card == null) {
      return;
    }
    float previousX = ImGui.getCursorScreenPosX();
    float previousY = ImGui.getCursorScreenPosY();
    String outlinerLabel = designIconTextLabel(ICON_POSE_OUTLINER, "Outliner", "##DesignPoseOutliner");
    ImGui.setCursorScreenPos(card.right - 84.0F, card.top + 3.0F);
    // Shown engaged while the outliner window is open.
    boolean clicked = poseOutlinerOpen
        ? PlayerListRow.engagedSmallButton(outlinerLabel)
        : ReplayUIButtons.secondarySmallButton(outlinerLabel);
    if (ImGui.isItemHovered()) {
      ImGui.setTooltip("Pose Outliner - detachable skeleton tree");
    }
    if (clicked) {
      poseOutlinerOpen = !poseOutlinerOpen;
    }
    ImGui.setCursorScreenPos(previousX, previousY);
  }

  /** Detachable skeleton-tree window. */
  private static void renderPoseOutlinerWindow() {
    // A fresh ImBoolean starts true every frame and is copied back after end, so the window's
    // close button is what clears poseOutlinerOpen.
    if (!poseOutlinerOpen) {
      return;
    }
    ImGuiViewport viewport = ImGui.getMainViewport();
    float scale = ReplayUI.getUiScale();
    // Placed relative to the main viewport at 342,42 scaled, and 224x292 scaled in size, only when
    // the window appears. After that the user can move it.
    ImGui.setNextWindowPos(
        viewport.getPosX() + 342.0F * scale, viewport.getPosY() + 42.0F * scale,
        ImGuiCond.Appearing, 0.0F, 0.0F);
    ImGui.setNextWindowSize(224.0F * scale, 292.0F * scale, ImGuiCond.Appearing);
    ImBoolean open = new ImBoolean(true);
    pushPaneStyle();
    if (ImGui.begin("Pose Outliner###ActorPoseOutliner", open, ImGuiWindowFlags.NoFocusOnAppearing)) {
      renderPoseOutlinerInner();
    }
    ImGui.end();
    popPaneStyle();
    poseOutlinerOpen = open.get();
  }

  private static void renderPoseOutlinerInner() {
    // The model is rebuilt every frame from the gizmo's edited skeleton and the editor's
    // parent-override snapshot, so it reflects edits at once.
    ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 8.0F, 6.0F);
    if (ImGui.beginChild(
        "##ActorPoseOutlinerBody", 0.0F, 0.0F, false, ImGuiWindowFlags.NoSavedSettings)) {
      Map<String, String> parentOverrides =
          ActorPoseEditor.parentOverridesSnapshotForOutliner();
      ActorPoseOutlinerModel model = ActorStudioPresetCatalog.poseOutliner(
          BonePoseGizmo.editedSkeleton(), "actor", parentOverrides);
      // With no root bones it shows an empty state and does not set the outliner view flag.
      if (model.roots().isEmpty()) {
        com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState.render(
            ICON_POSE_OUTLINER, "No pose skeleton",
            "Select an actor with a resolved render skeleton.");
      } else {
        runtimeSmokeRenderedPoseOutliner = true;
        drawDesignTrackedText(
            ImGui.getWindowDrawList(), ImGui.getCursorScreenPosX(), ImGui.getCursorScreenPosY() + 2.0F,
            10.0F, 0.20F, ReplayUIPalette.TEXT_DISABLED, "SKELETON TREE", false);
        ImGui.dummy(0.0F, 18.0F);
        for (String root : model.roots()) {
          renderPoseOutlinerNode(model, root, parentOverrides);
        }
        ImGui.spacing();
        // A dashed footer box, 28 px tall, shows the number of parent overrides right-aligned.
        drawDashedRect(
            ImGui.getWindowDrawList(), ImGui.getCursorScreenPosX(), ImGui.getCursorScreenPosY(),
            ImGui.getCursorScreenPosX() + ImGui.getContentRegionAvailX(),
            ImGui.getCursorScreenPosY() + 28.0F,
            ReplayUIPalette.DIVIDER, 3.0F);
        ImGui.dummy(ImGui.getContentRegionAvailX(), 28.0F);
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addText(ImGui.getItemRectMinX() + 8.0F, ImGui.getItemRectMinY() + 7.0F,
            ReplayUIPalette.TEXT_DISABLED, "parent overrides");
        drawList.addText(ImGui.getItemRectMaxX() - 36.0F, ImGui.getItemRectMinY() + 7.0F,
            ReplayUIPalette.TEXT_MUTED, Integer.toString(parentOverrides.size()));
      }
    }
    ImGui.endChild();
    ImGui.popStyleVar();
  }

  private static void renderPoseOutlinerNode(
      ActorPoseOutlinerModel model, String boneId, Map<String, String> parentOverrides) {
    // Draws rows depth-first, each node followed by its children, indented 14 px per depth level.
    // An id missing from the model is skipped along with its subtree.
    ActorPoseOutlinerModel.BoneNode node = model.nodeById().get(boneId);
    if (node == null) {
      return;
    }
    int depth = Math.max(0, model.depth(boneId));
    float rowHeight = 22.0F;
    float rowWidth = Math.max(1.0F, ImGui.getContentRegionAvailX());
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    ImGui.pushID("ActorPoseOutliner_" + boneId);
    boolean clicked = ImGui.invisibleButton("##Bone", rowWidth, rowHeight);
    boolean hovered = ImGui.isItemHovered();
    boolean selected = boneId.equals(BonePoseGizmo.selectedBone());
    ImDrawList drawList = ImGui.getWindowDrawList();
    int fill = selected ? ReplayUIPalette.FRAME_BG_ACTIVE
        : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_BG;
    drawList.addRectFilled(x, y, x + rowWidth, y + rowHeight, fill, 3.0F);
    if (selected) {
      drawList.addRect(x, y, x + rowWidth, y + rowHeight, ReplayUIPalette.ACCENT_DEEP, 3.0F);
    }
    // A root row shows the outliner glyph and deeper rows the grid glyph, with "-" when neither
    // glyph is available. The label starts 18 px after the glyph.
    float labelX = x + 8.0F + depth * 14.0F;
    String glyph =
        depth == 0 ? ImGuiHelper.iconOrEmpty(ICON_POSE_OUTLINER) : ImGuiHelper.iconOrEmpty(ICON_GRID);
    drawList.addText(labelX, y + 4.0F, ReplayUIPalette.TEXT_DISABLED, glyph.isEmpty() ? "-" : glyph);
    drawClippedDesignText(
        drawList, ActorPoseEditor.designBoneLabel(node.id()), labelX + 18.0F, y + 4.0F,
        x + rowWidth - 36.0F,
        selected ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED);
    // A small "P" tag marks bones that have a parent override.
    if (parentOverrides.containsKey(node.id())) {
      drawDesignTinyTag(drawList, x + rowWidth - 26.0F, y + 4.0F, "P");
    }
    // A click selects the bone through selectDesignPoseBoneById, which also opens its designer row
    // and hands the bone to the gizmo.
    if (clicked) {
      selectDesignPoseBoneById(node.id());
    }
    ImGui.popID();
    ImGui.setCursorScreenPos(x, y + rowHeight + 1.0F);
    for (String child : node.childIds()) {
      renderPoseOutlinerNode(model, child, parentOverrides);
    }
  }

  private static void renderDesignGizmoBonePicker(List<String> bones) {
    // An empty bone list draws nothing. Otherwise the index is clamped first so the combo never
    // receives an out-of-range selection.
    if (bones.isEmpty()) {
      return;
    }
    clampDesignPoseBoneIndex(bones);
    setDesignCardBodyCursorX();
    ImDrawList drawList = ImGui.getWindowDrawList();
    float rowHeight = 26.0F;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    float width = designCardBodyWidth();
    ImGui.dummy(width, rowHeight);

    drawList.addText(
        x + 1.0F, y + 6.0F, ReplayUIPalette.TEXT_MUTED, ImGuiHelper.iconOrEmpty("\ue39e"));
    // The combo is right-aligned, and the hint text is clipped to stop 8 px before it.
    float comboX = x + designPoseControlX(width, DESIGN_POSE_SELECT_WIDTH);
    drawClippedDesignText(
        drawList,
        "Gizmo bone \u2014 drives the in-viewport rotation gizmo",
        designPoseHintX(x),
        y + 6.0F,
        comboX - 8.0F,
        ReplayUIPalette.TEXT_MUTED);
    ImGui.setCursorScreenPos(comboX, y + 2.0F);
    String[] boneOptions = ActorPoseEditor.designBoneOptions(bones);
    int picked = ReplayUICombo.render("##ActorDesignGizmoBone", boneOptions,
        designPoseBoneIndex[0], designPoseControlWidth(width, DESIGN_POSE_SELECT_WIDTH));
    // Only a changed pick reselects, which also retargets the gizmo, so merely drawing the combo
    // does not override a gizmo-driven selection.
    if (picked != designPoseBoneIndex[0]) {
      selectDesignPoseBone(bones, picked);
    }
    ImGui.setCursorScreenPos(x, y + rowHeight);
  }

  /** Bone row: chevron, label, optional EF tag and gizmo marker; expands into the value editors. */
  private static void renderDesignPoseBoneRow(List<String> bones, int index) {
    // Rows are 24 px tall. An open row reserves a fixed 224 px more for its editors, and the row
    // background and border are drawn to that full height before the editors draw over it.
    String bone = bones.get(index);
    boolean selected = designPoseBoneIndex[0] == index;
    boolean open = DESIGN_POSE_OPEN_BONES.contains(bone);
    boolean epicFightJoint = isEpicFightDesignBone(bone);
    setDesignCardBodyCursorX();
    float rowWidth = designCardBodyWidth();
    float rowHeight = 24.0F;
    float fullHeight = open ? rowHeight + 224.0F : rowHeight;
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    ImGui.pushID("DesignPoseBone_" + bone);
    boolean clicked = ImGui.invisibleButton("##DesignPoseBoneRow", rowWidth, rowHeight);
    boolean hovered = ImGui.isItemHovered();
    ImDrawList drawList = ImGui.getWindowDrawList();
    int fill = hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG;
    drawList.addRectFilled(
        x, y, x + rowWidth, y + fullHeight, ReplayUIPalette.withAlpha(fill, 255), 3.0F);
    drawList.addRect(x, y, x + rowWidth, y + fullHeight,
        selected ? ReplayUIPalette.ACCENT_DEEP : ReplayUIPalette.BORDER, 3.0F);
    // The selected row gets a 2 px accent bar and a gizmo glyph at its right edge, marking it as
    // the gizmo target.
    if (selected) {
      drawList.addRectFilled(x, y, x + 2.0F, y + fullHeight, ReplayUIPalette.HEADER_ACTIVE, 2.0F);
    }
    drawList.addText(x + 10.0F, y + 5.0F, ReplayUIPalette.TEXT_MUTED,
        ImGuiHelper.iconOrEmpty(open ? ICON_CHEVRON_DOWN : "\uE5CC"));
    drawList.addText(x + 28.0F, y + 5.0F, ReplayUIPalette.TEXT_PRIMARY,
        ActorPoseEditor.designBoneLabel(bone));
    if (epicFightJoint) {
      float pillW = 22.0F;
      float pillX = x + rowWidth - pillW - 8.0F;
      drawList.addRectFilled(pillX, y + 5.0F, pillX + pillW, y + 18.0F,
          ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 40), 2.0F);
      drawList.addRect(pillX, y + 5.0F, pillX + pillW, y + 18.0F,
          ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 115), 2.0F);
      drawList.addText(pillX + 5.0F, y + 4.0F, ReplayUIPalette.STATUS_INFO, "EF");
    }
    if (selected) {
      drawList.addText(x + rowWidth - 18.0F, y + 5.0F, ReplayUIPalette.ACCENT,
          ImGuiHelper.iconOrEmpty("\ue39e"));
    }
    // A click both selects the row (retargeting the gizmo) and toggles whether it is expanded.
    if (clicked) {
      toggleDesignPoseBone(bones, index);
    }
    // The editors start 8 px in and 7 px below the header, and get the row width minus 16. The
    // cursor is then set below the reserved height plus 3 px, not below the editors.
    if (open) {
      drawList.addLine(x, y + rowHeight, x + rowWidth, y + rowHeight, ReplayUIPalette.BORDER, 1.0F);
      ImGui.setCursorScreenPos(x + 8.0F, y + rowHeight + 7.0F);
      renderDesignPoseBoneExpansion(bone, rowWidth - 16.0F);
      ImGui.setCursorScreenPos(x, y + fullHeight + 3.0F);
    } else {
      ImGui.setCursorScreenPos(x, y + rowHeight + 3.0F);
    }
    ImGui.popID();
  }

  private static boolean isEpicFightDesignBone(String bone) {
    // Exactly these four row names get the "EF" tag.
    return "forearm".equals(bone)
        || "hand".equals(bone)
        || "shoulder".equals(bone)
        || "calf".equals(bone);
  }

  private static void clampDesignPoseBoneIndex(List<String> bones) {
    // Clamps into range. An empty list leaves it at 0, which is why callers check for an empty
    // list before reading a bone.
    if (designPoseBoneIndex[0] < 0) {
      designPoseBoneIndex[0] = 0;
    } else if (designPoseBoneIndex[0] >= bones.size()) {
      designPoseBoneIndex[0] = Math.max(0, bones.size() - 1);
    }
  }

  private static void pruneDesignPoseOpenBones(List<String> bones) {
    // Drops names of rows that are no longer active, so the open set cannot grow with stale bones.
    DESIGN_POSE_OPEN_BONES.retainAll(bones);
  }

  /** Select and toggle one bone row. Selection is the gizmo target, so a row click retargets
   *  it. */
  private static void toggleDesignPoseBone(List<String> bones, int index) {
    // Selects first and then reads the clamped index, so the toggle applies to the row that was
    // actually selected.
    if (bones.isEmpty()) {
      return;
    }
    selectDesignPoseBone(bones, index);
    String bone = bones.get(designPoseBoneIndex[0]);
    if (DESIGN_POSE_OPEN_BONES.contains(bone)) {
      DESIGN_POSE_OPEN_BONES.remove(bone);
    } else {
      DESIGN_POSE_OPEN_BONES.add(bone);
    }
  }

  private static void selectDesignPoseBone(List<String> bones, int index) {
    if (bones.isEmpty()) {
      return;
    }
    // Clamps the index and sends the row's mapped skeleton bone to the gizmo, which keeps the row
    // highlight and the gizmo target in agreement.
    designPoseBoneIndex[0] = Math.max(0, Math.min(index, bones.size() - 1));
    String bone = bones.get(designPoseBoneIndex[0]);
    BonePoseGizmo.selectBone(ActorPoseEditor.designGizmoBoneForRow(
        bone, BonePoseGizmo.editedSkeletonBoneIds()));
  }

  /** Outliner click: select and reveal the bone's designer row, and hand the bone to the
   *  gizmo. */
  private static void selectDesignPoseBoneById(String boneId) {
    // When the bone maps to a designer row, that row is selected and expanded. The gizmo receives
    // the raw bone id either way.
    List<String> bones = ActorPoseEditor.activeBones();
    String row = ActorPoseEditor.compactDesignRowForOutputBone(boneId, bones);
    int index = bones.indexOf(row);
    if (index >= 0) {
      designPoseBoneIndex[0] = index;
      DESIGN_POSE_OPEN_BONES.add(row);
    }
    BonePoseGizmo.selectBone(boneId);
  }

  /** Expanded bone editors: X/Y/Z rotation and position, visibility, and parent override. */
  private static void renderDesignPoseBoneExpansion(String bone, float rowWidth) {
    // Six drag rows follow: rotation in degrees, 0.25 per step within ±180, and position offset,
    // 0.01 per step within ±1. renderDesignPoseAxisRow writes clamped edits into the arrays
    // returned here, in place.
    runtimeSmokeRenderedPoseExpansion = true;
    float[] rotation = ActorPoseEditor.rotationDegrees(bone);
    float[] position = ActorPoseEditor.positionOffset(bone);
    renderDesignPoseAxisRow(
        "X", ReplayUIPalette.KEYFRAME_AXIS_X, "rotation, deg", "rot_x", rotation, 0, rowWidth,
        0.25F, -180.0F, 180.0F, "%.2f");
    renderDesignPoseAxisRow(
        "Y", ReplayUIPalette.KEYFRAME_AXIS_Y, "rotation, deg", "rot_y", rotation, 1, rowWidth,
        0.25F, -180.0F, 180.0F, "%.2f");
    renderDesignPoseAxisRow(
        "Z", ReplayUIPalette.KEYFRAME_AXIS_Z, "rotation, deg", "rot_z", rotation, 2, rowWidth,
        0.25F, -180.0F, 180.0F, "%.2f");
    renderDesignPoseAxisRow(
        "X", ReplayUIPalette.KEYFRAME_AXIS_X, "position", "pos_x", position, 0, rowWidth, 0.01F,
        -1.0F, 1.0F, "%.3f");
    renderDesignPoseAxisRow(
        "Y", ReplayUIPalette.KEYFRAME_AXIS_Y, "position", "pos_y", position, 1, rowWidth, 0.01F,
        -1.0F, 1.0F, "%.3f");
    renderDesignPoseAxisRow(
        "Z", ReplayUIPalette.KEYFRAME_AXIS_Z, "position", "pos_z", position, 2, rowWidth, 0.01F,
        -1.0F, 1.0F, "%.3f");

    boolean visible = ActorPoseEditor.visible(bone);
    // ReplayUICheckbox.render reports a click, so the current visibility is flipped on that frame.
    if (ReplayUICheckbox.render("##DesignPoseVisible_" + bone, "Visible", visible)) {
      ActorPoseEditor.setVisible(bone, !visible);
    }
    // The parent-override row starts just below the checkbox, with a 2 px gap.
    ImGui.setCursorScreenPos(ImGui.getItemRectMinX(), ImGui.getItemRectMaxY() + 2.0F);
    float parentX = ImGui.getCursorScreenPosX();
    float parentY = ImGui.getCursorScreenPosY();
    float rowHeight = 26.0F;
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addText(parentX + 4.0F, parentY + 5.0F, ReplayUIPalette.TEXT_MUTED, "P");
    drawList.addText(
        designPoseHintX(parentX), parentY + 5.0F, ReplayUIPalette.TEXT_MUTED, "parent override");
    float parentControlX = parentX + designPoseControlX(rowWidth, DESIGN_POSE_SELECT_WIDTH);
    ImGui.setCursorScreenPos(parentControlX, parentY + 2.0F);
    int picked = com.mivefen.flashreplay.editor.ui.ReplayUICombo.render(
        "##DesignPoseParent_" + bone,
        ActorPoseEditor.designParentOverrideOptions(bone),
        ActorPoseEditor.parentOverrideIndex(bone),
        designPoseControlWidth(rowWidth, DESIGN_POSE_SELECT_WIDTH));
    // The combo result is written back on every frame, changed or not.
    ActorPoseEditor.setParentOverrideIndex(bone, picked);
    // Marks that the reparent controls were shown, for ActorTracksSection's flag.
    ActorTracksSection.markRuntimeSmokeRenderedReparentControls();
    ImGui.setCursorScreenPos(parentX, parentY + rowHeight);
  }

  private static void renderDesignPoseAxisRow(
      String letter,
      int axisColour,
      String hint,
      String id,
      float[] values,
      int axis,
      float rowWidth,
      float speed,
      float min,
      float max,
      String format) {
    // Draws the axis letter in its colour, the hint clipped before the field, and a right-aligned
    // drag field. The style pushes here (three vars, four colours) are all popped before the
    // cursor moves to the next 26 px row.
    float x = ImGui.getCursorScreenPosX();
    float y = ImGui.getCursorScreenPosY();
    float rowHeight = 26.0F;
    ImDrawList drawList = ImGui.getWindowDrawList();
    drawList.addText(x + 4.0F, y + 5.0F, axisColour, letter);
    float fieldX = x + designPoseControlX(rowWidth, DESIGN_POSE_FIELD_WIDTH);
    drawClippedDesignText(
        drawList, hint, designPoseHintX(x), y + 5.0F, fieldX - 8.0F, ReplayUIPalette.TEXT_MUTED);
    ImGui.setCursorScreenPos(fieldX, y + 2.0F);
    ImGui.setNextItemWidth(designPoseControlWidth(rowWidth, DESIGN_POSE_FIELD_WIDTH));
    // dragFloat needs an array, so the one value is copied into a scratch array and written back
    // only when it changes.
    float[] scratch = { values[axis] };
    float fieldRounding = ReplayUI.scaleUi(3);
    ImGui.pushStyleVar(
        11,
        ReplayUI.scaleUi(6),
        Math.max(0.0F, (ReplayUI.scaleUi(22) - ImGui.getFontSize()) / 2.0F));
    ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, fieldRounding);
    ImGui.pushStyleVar(ImGuiStyleVar.FrameBorderSize, 0.0F);
    ImGui.pushStyleColor(ImGuiCol.FrameBg, ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255));
    ImGui.pushStyleColor(ImGuiCol.FrameBgHovered, ReplayUIPalette.FRAME_BG_HOVERED);
    ImGui.pushStyleColor(ImGuiCol.FrameBgActive, ReplayUIPalette.FRAME_BG_ACTIVE);
    ImGui.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_PRIMARY);
    if (ImGui.dragFloat("##DesignPose_" + id, scratch, speed, min, max, format)) {
      // The result is clamped into range again, so a value typed outside the limits is stored
      // clamped. Example: 200 in a rotation field becomes 180.
      values[axis] = Math.max(min, Math.min(max, scratch[0]));
    }
    // The border is drawn after the field using the item rect, since FrameBorderSize was set to 0
    // for the field itself.
    drawList.addRect(
        ImGui.getItemRectMinX(), ImGui.getItemRectMinY(), ImGui.getItemRectMaxX(),
        ImGui.getItemRectMaxY(),
        ReplayUIPalette.BORDER, fieldRounding, 0, ReplayUI.scaleUi(1));
    ImGui.popStyleColor(4);
    ImGui.popStyleVar(3);
    ImGui.setCursorScreenPos(x, y + rowHeight);
  }

  private static void renderDesignPoseActions(EditorState editorState, Actor selected) {
    // Three rows: add, reset and flip; look at camera and capture; continuous capture with
    // decimation. They all act on the tick at the cursor when the row draws.
    int tick = ActorPanelState.currentTick();
    beginDesignPoseActionRow();
    String addKeyframeLabel =
        designIconTextLabel(ICON_POSE_ADD_KEYFRAME, "Add Keyframe", "##DesignPoseAdd");
    if (ReplayUIButtons.primarySmallButton(addKeyframeLabel)) {
      // Keys the editor's current values and parent overrides as a pose keyframe at the cursor
      // tick, recorded through ActorCommandHistory.
      ActorCommandHistory.setActorPoseKeyframe(
          editorState,
          selected.actorId,
          tick,
          ActorPoseEditor.snapshot(),
          ActorPoseEditor.snapshotParents(),
          "Add pose keyframe");
      ReplayUI.setInfoOverlayShort("Pose keyed at f" + tick);
    }
    String resetLabel =
        designIconTextLabel(ICON_POSE_RESET, "Reset", "##DesignPoseReset");
    ReplayUIButtons.sameLineIfFits(resetLabel);
    if (ReplayUIButtons.secondarySmallButton(resetLabel)) {
      ActorPoseEditor.reset();
      ReplayUI.setInfoOverlayShort("Pose reset");
    }
    String flipLabel =
        designIconTextLabel(ICON_POSE_FLIP, "Flip Pose", "##DesignPoseFlip");
    ReplayUIButtons.sameLineIfFits(flipLabel);
    // Flipping needs mirrored bone pairs in the edited skeleton. Without them the button is
    // disabled and shows the no-pairs tooltip on hover.
    Set<String> skeletonBones = new HashSet<>(BonePoseGizmo.editedSkeletonBoneIds());
    boolean canFlip = ActorPoseMirror.canFlip(skeletonBones);
    if (!canFlip) {
      ImGui.beginDisabled();
    }
    // canFlip is checked again so a click reported while disabled cannot trigger a flip.
    if (ReplayUIButtons.secondarySmallButton(flipLabel) && canFlip) {
      ActorCommandHistory.flipActorPose(editorState, selected.actorId, tick, skeletonBones);
      ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.tracks.pose.flipped"));
    }
    if (!canFlip) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.tracks.pose.flip.no_pairs"));
      }
    }
    endDesignPoseActionRow();

    beginDesignPoseActionRow();
    // Turn the actor to face the camera at the current tick.
    String lookAtLabel =
        designIconTextLabel(ICON_POSE_LOOK_AT, "Look at Camera", "##DesignPoseLook");
    if (ReplayUIButtons.secondarySmallButton(lookAtLabel)) {
      lookSelectedActorAtCamera(editorState, selected, tick);
    }
    String capturePoseLabel =
        designIconTextLabel(
            ICON_POSE_CAPTURE, "Capture Pose", "##DesignPoseCapture");
    ReplayUIButtons.sameLineIfFits(capturePoseLabel);
    if (ReplayUIButtons.secondarySmallButton(capturePoseLabel)) {
      ActorPoseCaptureClientHook.armSnapshot(selected);
    }
    endDesignPoseActionRow();
    beginDesignPoseActionRow();
    // Highlighted, with an active label, while continuous capture is armed for this actor.
    String captureContinuousLabel =
        designIconTextLabel(
            ICON_POSE_CAPTURE_CONTINUOUS,
            "Capture Continuous",
            "##DesignPoseContinuous");
    PoseCaptureController poseCapture = PoseCaptureController.INSTANCE;
    // Active only when capture is armed, continuous, and armed for this same actor, so another
    // actor's capture does not highlight this button.
    boolean captureContinuousActive =
        poseCapture.isArmed()
            && poseCapture.isContinuous()
            && selected.actorId.equals(poseCapture.armedActorId());
    boolean captureContinuousClicked =
        captureContinuousActive
            ? ReplayUIButtons.primarySmallButton(captureContinuousLabel)
            : ReplayUIButtons.secondarySmallButton(captureContinuousLabel);
    if (captureContinuousClicked) {
      ActorPoseCaptureClientHook.toggleContinuous(selected);
    }
    if (captureContinuousActive) {
      String activeLabel =
          I18n.get("flashreplay.actor.tracks.pose.capture_continuous.active");
      ReplayUIButtons.sameLineIfTextFits(activeLabel);
      ImGui.textColored(ReplayUIPalette.ACCENT, activeLabel);
    }
    ReplayUIButtons.sameLineIfTextFits("decimation");
    ImGui.textDisabled("decimation");
    ImGui.sameLine(0.0F, 6.0F);
    // The decimation value is read from the capture hook each frame and written back only when the
    // input changes.
    int[] decim = {ActorPoseCaptureClientHook.decimation()};
    ImGui.setNextItemWidth(36.0F);
    if (ImGuiHelper.inputInt("##DesignPoseDecimation", decim)) {
      ActorPoseCaptureClientHook.setDecimation(decim[0]);
    }
    ImGui.dummy(0.0F, 12.0F);
  }

  private static void beginDesignPoseActionRow() {
    setDesignCardBodyCursorX();
  }

  private static void endDesignPoseActionRow() {
    ImGui.dummy(0.0F, 3.0F);
  }

  private static void lookSelectedActorAtCamera(
      EditorState editorState, Actor selected, int tick) {
    // Needs the camera entity and a valid actor. The look starts at the inserted puppet's eye
    // position when one exists, otherwise at the motion keyframe position at the cursor.
    Entity camera = Minecraft.getInstance().getCameraEntity();
    if (camera == null || selected == null || selected.actorId == null) {
      return;
    }
    ReplayServer server = FlashReplay.getReplayServer();
    Entity puppet = server == null ? null : server.getInsertedActorPuppet(selected.actorId);
    // Without an inserted puppet the look starts from the actor's motion position at the cursor,
    // and nothing is keyed when that is unknown too.
    Optional<ActorMotionKeyframe> motion =
        puppet != null ? Optional.empty() : actorMotionAtCursor(editorState, selected);
    if (puppet == null && motion.isEmpty()) {
      return;
    }
    Vector3d from = puppet != null
        ? new Vector3d(puppet.getX(), puppet.getEyeY(), puppet.getZ())
        : new Vector3d(motion.get().position);
    // The target is the camera's eye position, so the actor faces the viewpoint rather than the
    // camera's feet.
    Vector3d target = new Vector3d(camera.getX(), camera.getEyeY(), camera.getZ());
    ActorCommandHistory.lookActorAt(editorState, selected.actorId, tick, from, target, false,
        "Look at camera");
    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.tracks.pose.looked"));
  }

  private static void renderEditorPerformancePlacementSection(
      EditorState editorState, Actor selected) {
    // A thin card wrapper: ActorSceneComposerSection draws the body only when the card is open,
    // and the card is ended either way.
    boolean open = beginDesignSectionCard(
        SECTION_EDITOR_PERFORMANCE,
        "PERFORMANCE PLACEMENT",
        ImGuiHelper.iconOrEmpty(ICON_EDITOR_PERFORMANCE),
        true);
    if (open) {
      ActorSceneComposerSection.render(editorState, selected);
    }
    endDesignSectionCard();
  }

  private static void renderEditorActionKeyframesSection(
      EditorState editorState, Actor selected) {
    // Same pattern as the placement card, hosting ActorActionInspectorSection when open.
    boolean open = beginDesignSectionCard(
        SECTION_EDITOR_ACTIONS,
        "ACTION KEYFRAMES",
        ImGuiHelper.iconOrEmpty(ICON_EDITOR_ACTIONS),
        true);
    if (open) {
      ActorActionInspectorSection.render(editorState, selected);
    }
    endDesignSectionCard();
  }

  private static void renderIdentityTab(EditorState editorState, Actor selected) {
    // Four branded sections: the first two open by default, wardrobe and entity start closed. A
    // focus request can open either of the closed ones once.
    ImGui.textDisabled(I18n.get("flashreplay.actor.tab.identity.purpose"));
    if (beginPanelSection(
        SECTION_IDENTITY_NOW, "flashreplay.actor.section.identity_now", ICON_IDENTITY_NOW, true)) {
      ActorIdentitySection.renderIdentityCore(editorState, selected);
      ActorSummarySection.render(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_IDENTITY_LOOK, "flashreplay.actor.section.identity_look", ICON_IDENTITY_LOOK, true)) {
      ActorModifiersSection.render(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_IDENTITY_WARDROBE, "flashreplay.actor.section.identity_wardrobe",
        ICON_IDENTITY_WARDROBE, false)) {
      ActorIdentitySection.renderWardrobe(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_IDENTITY_ENTITY, "flashreplay.actor.section.identity_entity", ICON_IDENTITY_ENTITY,
        false)) {
      ActorIdentitySection.renderEntityType(editorState, selected);
      ActorLifecycleSection.render(editorState, selected);
    }
  }

  private static void renderEquipmentTab(EditorState editorState, Actor selected) {
    // Keyframe authoring opens by default. The inventory grid starts closed.
    ImGui.textDisabled(I18n.get("flashreplay.actor.tab.equipment.purpose"));
    if (beginPanelSection(
        SECTION_EQUIP_KEYFRAMES, "flashreplay.actor.section.equip_keyframes",
        ICON_EQUIP_KEYFRAMES, true)) {
      ActorTracksSection.renderEquipmentAuthoring(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_EQUIP_INVENTORY, "flashreplay.actor.section.equip_inventory",
        ICON_EQUIP_INVENTORY, false)) {
      ActorInventoryGrid.render(editorState, selected);
    }
  }

  private static void renderLibraryTab(EditorState editorState, Actor selected) {
    // All three library sections start closed. The matching request methods open them through
    // focusSectionId.
    ImGui.textDisabled(I18n.get("flashreplay.actor.tab.library.purpose"));
    if (beginPanelSection(
        SECTION_LIB_POSE_PRESETS, "flashreplay.actor.section.lib_pose_presets",
        ICON_LIB_POSE_PRESETS, false)) {
      ActorPosePresetSection.render(editorState, selected);
      ActorPresetBrowserSection.render(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_LIB_ANIMATION, "flashreplay.actor.section.lib_animation", ICON_LIB_ANIMATION,
        false)) {
      ActorTracksSection.renderAnimationBake(editorState, selected);
    }
    if (beginPanelSection(
        SECTION_LIB_PERFORMANCE_CLIPS, "flashreplay.actor.section.lib_performance_clips",
        ICON_LIB_PERFORMANCE_CLIPS, false)) {
      ActorPerformanceSection.render(editorState, selected);
      ActorPerformanceSection.renderGlobalLibrary(editorState);
    }
  }

  public static void requestRuntimeSmokeIdentityTab() {
    // Both fields are read on the next inspector draw with a primary actor: the tab switches and
    // the wardrobe section opens once.
    requestedTab = StudioTab.IDENTITY;
    focusSectionId = SECTION_IDENTITY_WARDROBE;
  }

  /** Opens the Identity tab on its Wardrobe section. */
  public static void requestIdentityTab() {
    // Same effect as the wardrobe request used by the checks.
    requestRuntimeSmokeIdentityTab();
  }

  public static void requestRuntimeSmokeTracksTab() {
    // Like the other requests, this takes effect only while an actor is selected, since the tabs
    // and sections draw only then.
    requestedTab = StudioTab.EQUIPMENT;
    focusSectionId = SECTION_EQUIP_KEYFRAMES;
  }

  public static void requestRuntimeSmokeInventoryTab() {
    requestedTab = StudioTab.EQUIPMENT;
    focusSectionId = SECTION_EQUIP_INVENTORY;
  }

  public static void requestRuntimeSmokePresetTab() {
    requestedTab = StudioTab.LIBRARY;
    focusSectionId = SECTION_LIB_POSE_PRESETS;
  }

  public static void requestRuntimeSmokeComposerTab() {
    requestedTab = StudioTab.EDITOR;
    focusSectionId = SECTION_EDITOR_PERFORMANCE;
  }

  public static void requestRuntimeSmokePoseEditorTab() {
    requestedTab = StudioTab.EDITOR;
    focusSectionId = SECTION_EDITOR_POSE;
    // Also resets the selected bone row to the first entry and opens it, so the expansion editors
    // draw.
    designPoseBoneIndex[0] = 0;
    DESIGN_POSE_OPEN_BONES.add(DESIGN_POSE_BONES[0]);
  }

  public static void requestRuntimeSmokePoseOutlinerOpen() {
    // Clears the outliner flag after requesting the pose tab, so the has method reports only an
    // outliner drawn after this call.
    requestRuntimeSmokePoseEditorTab();
    poseOutlinerOpen = true;
    runtimeSmokeRenderedPoseOutliner = false;
  }

  public static void requestRuntimeSmokeAnimationBakeTab() {
    requestedTab = StudioTab.LIBRARY;
    focusSectionId = SECTION_LIB_ANIMATION;
  }

  public static void requestRuntimeSmokeActionsSection() {
    requestedTab = StudioTab.EDITOR;
    focusSectionId = SECTION_EDITOR_ACTIONS;
  }

  public static void requestRuntimeSmokeEntitySection() {
    requestedTab = StudioTab.IDENTITY;
    focusSectionId = SECTION_IDENTITY_ENTITY;
  }

  public static void requestRuntimeSmokePerformanceClipsSection() {
    requestedTab = StudioTab.LIBRARY;
    focusSectionId = SECTION_LIB_PERFORMANCE_CLIPS;
  }

  public static void requestRuntimeSmokeStageCameraRail() {
    // Switches the inventory tab straight away. No actor selection is needed, since the inventory
    // draws without one.
    activeSceneInventoryTab = SceneInventoryTab.CAMERAS;
  }

  /**
   * When the replay entity selection changed since the last check, select the actor matching it,
   * either by actor id or by its recorded entity. No-op for entities that aren't an actor.
   */
  private static void syncSelectionFromCrosshair(EditorState editorState, List<Actor> actors) {
    // The sequence check makes each pick apply once. The entity's network id is looked up when the
    // entity is loaded, so actors can also match through their recorded entity.
    long seq = ReplayUI.getSelectedEntitySequence();
    if (seq == lastSyncedSelectionSeq) {
      return;
    }
    lastSyncedSelectionSeq = seq;
    UUID selectedEntity = ReplayUI.getSelectedEntity();
    if (selectedEntity == null) {
      return;
    }
    Integer entityNetId = null;
    ClientLevel level = Minecraft.getInstance().level;
    if (level != null) {
      Entity e = level.getEntities().get(selectedEntity);
      if (e != null) {
        entityNetId = e.getId();
      }
    }
    boolean ctrl = ReplayUI.getSelectedEntityCtrl();
    boolean shift = ReplayUI.getSelectedEntityShift();
    List<UUID> order = actors.stream().map(a -> a.actorId).toList();
    // The first actor matching either by actor id or by recorded entity is selected, using the
    // ctrl and shift state stored with the pick. Picks that match no actor leave the selection
    // unchanged.
    for (Actor actor : actors) {
      if (selectedEntity.equals(actor.actorId)) {
        ActorPanelState.selectFromList(editorState, actor.actorId, order, ctrl, shift);
        return;
      }
      if (actor.matchesRecordedEntity(selectedEntity, entityNetId)) {
        ActorPanelState.selectFromList(editorState, actor.actorId, order, ctrl, shift);
        return;
      }
    }
  }

  /**
   * True when any of the three listed windows is both open and shown under the current studio
   * mode, as decided by StudioModeLayout.
   */
  private static boolean useCompactStack() {
    FlashReplayConfigV1 config = FlashReplay.getConfig();
    Set<String> openWindows = config.internal.openedWindows;
    StudioMode mode = config.interfaceOptions.studioMode();
    return StudioModeLayout.isWindowOpenAndRendered(
        mode, openWindows, WindowType.CINEMATIC_CURVE_EDITOR)
        || StudioModeLayout.isWindowOpenAndRendered(
        mode, openWindows, WindowType.CINEMATIC_METRICS)
        || StudioModeLayout.isWindowOpenAndRendered(mode, openWindows, WindowType.DIALOGUE);
  }
}
