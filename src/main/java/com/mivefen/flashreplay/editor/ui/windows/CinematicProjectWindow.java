/*
 * Renders the ImGui window for the cinematic project held by the current CinematicRuntimeEditor
 * backend: a header, then Board, Inspector, Director (only when the studio mode allows director
 * tools) and Review tabs. Each frame, render() looks up the backend, copies the active project,
 * scene, shot and take values into text buffers when their ids change, and draws the selected tab.
 * Edits go to the editor through runUiAction, which catches RuntimeException and keeps its message
 * in lastError; the window shows that message below the tabs. All state is static: edit buffers,
 * captured director poses, the Stage Props aim toggle, two catalog caches refreshed at most once
 * per second, and a memoized board-derived model. Package-visible helpers build board labels,
 * colors and promotion candidates without drawing, and public hooks let runtime smoke probes
 * request tabs and read render markers.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_I;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_K;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_O;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.placement.PlacementGhostPublisher;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogIndex;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogWriter;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigRequest;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectBoardModel;
import com.mivefen.flashreplay.cinematic.project.CinematicReviewNote;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicShotGraphModel;
import com.mivefen.flashreplay.cinematic.project.CinematicShotPromotion;
import com.mivefen.flashreplay.cinematic.project.CinematicSourceIdentitySummary;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.ShotStatus;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.cinematic.project.TakeStatus;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.TrackingBodyPart;
import com.mivefen.flashreplay.editor.props.StagePropService;
import com.mivefen.flashreplay.editor.ui.EntityNameResolver;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUITabs;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableStatus;
import com.mivefen.flashreplay.exporting.deliverable.ExportOutputAvailability;
import com.mivefen.flashreplay.exporting.deliverable.ExportReview;
import com.mivefen.flashreplay.exporting.deliverable.ExportReviewPortfolio;
import com.mivefen.flashreplay.exporting.deliverable.ExportReviewService;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayHealthState;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.ReplaySourceTrustRejection;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Cinematic project window: shot board, inspector, director tools and export review.
 */
public class CinematicProjectWindow {

    /**
     * Buffers for the Create card. newShotName is read by three actions (new shot from range, new
     * scene with shot, duplicate shot), and each one clears it only after its editor call returned
     * without throwing.
     */
    private static final ImString newShotName = ImGuiHelper.createResizableImString("");
    private static final ImString newSceneName = ImGuiHelper.createResizableImString("");
    /**
     * Edit buffers for the inspector cards. syncNameEditors refills them only when the matching
     * edited*Id changes, so text the user is typing survives later frames until Apply or Rename
     * writes it to the editor.
     */
    private static final ImString projectName = ImGuiHelper.createResizableImString("");
    private static final ImString sceneName = ImGuiHelper.createResizableImString("");
    private static final ImString shotName = ImGuiHelper.createResizableImString("");
    private static final ImString takeName = ImGuiHelper.createResizableImString("");
    private static final ImString sceneNotes = ImGuiHelper.createResizableImString("");
    private static final ImString shotNotes = ImGuiHelper.createResizableImString("");
    /**
     * Draft text for a new shot review note; it is trimmed on Add and cleared inside the same UI
     * action, so a failed add keeps the draft.
     */
    private static final ImString shotReviewNote = ImGuiHelper.createResizableImString("");
    private static final ImString takeNotes = ImGuiHelper.createResizableImString("");
    /**
     * Review-notes draft for the latest export; syncExportReviewEditor loads the first stored note
     * into it whenever the latest deliverable id changes.
     */
    private static final ImString exportReviewNotes = ImGuiHelper.createResizableImString("");
    /**
     * Ids of the project, scene, shot, take and deliverable whose values were last copied into the
     * buffers. They start null and an id never equals null, so the first frame always copies.
     */
    private static UUID editedProjectId = null;
    private static UUID editedSceneId = null;
    private static UUID editedShotId = null;
    private static UUID editedTakeId = null;
    private static UUID editedDeliverableId = null;
    /**
     * Index into the tab list rebuilt every frame. That list has three or four entries depending
     * on the studio mode, so the value is clamped before use.
     */
    private static int activeDetailTab = 0;
    /**
     * Start and end poses captured by the Director buttons. They stay set across frames and shot
     * changes until recaptured, and the dolly, push, dolly-zoom and crane rigs need both.
     */
    private static CameraPose directorStartPose = null;
    private static CameraPose directorEndPose = null;

    // Stage Props: block id input and the sticky crosshair-aim toggle.
    private static final ImString stagePropBlockId = ImGuiHelper.createResizableImString("minecraft:quartz_block");
    /**
     * Aim toggle for Stage Props. While true and the crosshair has a target, a placement ghost is
     * published every frame that the section is open.
     */
    private static boolean stagePropArmed = false;

    /**
     * Message shown under the tabs. runUiAction sets it on a thrown RuntimeException and clears it
     * on success; range and duel actions also assign it directly.
     */
    private static String lastError = null;
    /**
     * Deliverable catalog cache, reloaded by currentDeliverableIndex when it is empty, when the
     * public data root changes, or when the last load is DELIVERABLE_INDEX_REFRESH_MS old. A
     * review update empties it so the next frame reloads.
     */
    private static Path cachedDeliverableDataRoot = null;
    private static ExportDeliverableIndex cachedDeliverableIndex = null;
    private static long cachedDeliverableIndexAtMs = 0L;
    /**
     * Capture-clip catalog cache with the same reload rules; invalidateCaptureClipIndex also
     * empties it after a promoted clip is written to the catalog.
     */
    private static Path cachedCaptureClipDataRoot = null;
    private static CaptureClipCatalogIndex cachedCaptureClipIndex = null;
    private static long cachedCaptureClipIndexAtMs = 0L;
    /**
     * Source-health cache shared by every board build; currentSourceHealthResolver asks it for a
     * resolver bound to the current project.
     */
    private static final CinematicSourceHealthCache sourceHealthCache =
            CinematicSourceHealthCache.createDefault();
    /**
     * Render markers and tab requests for runtime smoke probes. Probes reset a marker, let a frame
     * render, then read it back through the public hooks near the end of the class.
     */
    private static boolean runtimeSmokeRenderedInspectorBody;
    private static boolean runtimeSmokeRenderedShotReviewNotes;
    private static boolean runtimeSmokeSelectInspectorTab;
    private static boolean runtimeSmokeSelectDirectorTab;

    // Per-section render markers read by runtime smoke probes for the Director tab.
    private static boolean runtimeSmokeRenderedDirectorShotRange;
    /**
     * Set when the Camera Authoring header renders, even when it is collapsed, so probes can tell
     * the section was reached.
     */
    private static boolean runtimeSmokeRenderedDirectorCameraAuthoring;
    private static boolean runtimeSmokeRenderedDirectorSubjectFraming;
    private static boolean runtimeSmokeRenderedDirectorPoseBadges;
    /**
     * Refresh period shared by both catalog caches: at most one load per second while the window
     * is drawn.
     */
    private static final long DELIVERABLE_INDEX_REFRESH_MS = 1000L;
    /**
     * Minimum and maximum window size passed to setNextWindowSizeConstraints. The maximum height
     * is not a constant; render computes it from the viewport each frame.
     */
    private static final float CINEMATIC_PROJECT_MIN_WIDTH = 560.0f;
    private static final float CINEMATIC_PROJECT_MIN_HEIGHT = 120.0f;
    private static final float CINEMATIC_PROJECT_MAX_WIDTH = 1100.0f;
    /**
     * Width of the invisible item emitted while the window floats, so the content is at least this
     * wide.
     */
    private static final float CINEMATIC_PROJECT_CONTENT_WIDTH = 520.0f;
    /**
     * Start-width rule used by cinematicProjectInitialPanelWidth: 30% of the viewport, kept
     * between the 560 minimum and this 760 start maximum.
     */
    private static final float CINEMATIC_PROJECT_INITIAL_WIDTH_FRACTION = 0.30f;
    private static final float CINEMATIC_PROJECT_INITIAL_MAX_WIDTH = 760.0f;
    private static final float CINEMATIC_PROJECT_INITIAL_X = 24.0f;
    private static final float CINEMATIC_PROJECT_INITIAL_Y = 48.0f;
    /**
     * Preferred start height at UI scale 1; cinematicProjectInitialPanelHeight multiplies it by
     * the scale, with the scale floored at 0.75.
     */
    private static final float CINEMATIC_PROJECT_INITIAL_HEIGHT = 620.0f;
    /**
     * Height left free below the window for the timeline, capped at a quarter of the viewport
     * height.
     */
    private static final float CINEMATIC_PROJECT_TIMELINE_RESERVE = 250.0f;
    /**
     * Must match the six tableSetupColumn calls in renderShotBoard and the column filler loop in
     * renderEmptyShotBoardSceneRow.
     */
    private static final int SHOT_BOARD_COLUMN_COUNT = 6;
    /**
     * Duration used both to list marker candidates and to promote the chosen marker, so the range
     * shown in the popup matches the shot that is created.
     */
    private static final int DEFAULT_MARKER_PROMOTION_DURATION_TICKS = 100;
    /**
     * Popup id shared by the button that opens the promotion popup and the beginPopup call that
     * draws it.
     */
    private static final String PROMOTE_MARKER_POPUP_ID = "##PromoteMarkerToShot";
    // Director rig defaults.
    private static final double DEFAULT_ORBIT_DISTANCE = 8.0;
    /**
     * Lift handed to the crane rig, and dolly factor handed to the vertigo rig.
     */
    private static final double DEFAULT_CRANE_LIFT = 4.0;
    private static final double DEFAULT_VERTIGO_DOLLY_FACTOR = 0.5;
    /**
     * Icon glyph strings for tabs, section headers and badges. Section and badge glyphs pass
     * through ImGuiHelper.iconOrEmpty, which can turn them into empty strings.
     */
    private static final String TAB_ICON_BOARD = "\ue413";
    private static final String TAB_ICON_INSPECTOR = "\ue429";
    private static final String TAB_ICON_DIRECTOR = "\ue04b";
    private static final String TAB_ICON_REVIEW = "\ue86c";
    private static final String SECTION_ICON_PROJECT = "\ue53b";
    private static final String SECTION_ICON_SCENE = "\ue8da";
    private static final String SECTION_ICON_SHOT = "\ue02c";
    private static final String SECTION_ICON_REVIEW = "\ue86c";
    private static final String SECTION_ICON_TAKE = "\ue04b";
    private static final String SECTION_ICON_CREATE = "\ue148";
    private static final String HEADER_ICON_IDENTITY = "\ue897";
    private static final String REVIEW_ICON_NO_EXPORT = "\ue8f5";
    /**
     * Memo for boardDerivedModel: the last board it saw and the graph and grouping computed from
     * it.
     */
    private static CinematicProjectBoardModel.Board cachedBoardForDerivedModel = null;
    private static BoardDerivedModel cachedBoardDerivedModel = null;
    /**
     * Package-visible count of derived-model recomputations, so a caller can check that an equal
     * board reuses the cached model.
     */
    static int boardDerivedModelRecomputeCount = 0;
    private static final String DIRECTOR_ICON_SHOT = "\ue02c";
    private static final String DIRECTOR_ICON_CAMERA = "\ue04b";
    private static final String DIRECTOR_ICON_SUBJECT = "\ue55a";
    private static final String DIRECTOR_ICON_HELP = "\ue8fd";
    private static final String DIRECTOR_ICON_POSE_CAPTURED = "\ue5ca";
    private static final String DIRECTOR_ICON_POSE_MISSING = "\ue5cd";

    /**
     * Per-frame entry. newlyOpened only sets the start position and size; the height constraint is
     * recomputed every frame so it follows viewport resizes and UI scale changes.
     */
    public static void render(ImBoolean open, boolean newlyOpened) {
        if (newlyOpened) {
            placeFloatingCinematicProjectPanel(ImGui.getMainViewport());
        }

        ImGuiViewport viewport = ImGui.getMainViewport();
        // Top margin scaled with the UI: 48 px at scale 1, 96 px at scale 2.
        float marginY = 48.0f * ReplayUI.getUiScale();
        float maxFloatingHeight = cinematicProjectInitialPanelHeight(
                viewport.getSizeY(), marginY, ReplayUI.getUiScale());
        ImGui.setNextWindowSizeConstraints(
                CINEMATIC_PROJECT_MIN_WIDTH,
                CINEMATIC_PROJECT_MIN_HEIGHT,
                CINEMATIC_PROJECT_MAX_WIDTH,
                maxFloatingHeight);

        int flags = 4352;
        String title = I18n.get("flashreplay.cinematic_project");
        // The "###" part keeps the ImGui window id fixed when the localized title changes. ImGui
        // needs end() after begin() whether or not begin returned true, which is why end() sits
        // outside this if.
        if (ImGui.begin(title + "###CinematicProject", open, flags)) {
            boolean docked = ImGui.isWindowDocked();
            // A docked window gets its size from the dock node, so the minimum-width item is only
            // added while the window floats.
            if (!docked) {
                reserveCinematicProjectPanelWidth();
            }
            CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
            // Without a cinematic backend there is nothing to edit. end() is called here because
            // the return skips the trailing end().
            if (editor == null) {
                ImGui.text(I18n.get("flashreplay.cinematic_no_project"));
                ImGui.end();
                return;
            }

            renderActiveShot(editor);
            // The error stays visible across frames until a later runUiAction succeeds or another
            // action sets it.
            if (lastError != null) {
                ImGui.separator();
                ImGui.textColored(ReplayUIPalette.STATUS_ERROR, lastError);
            }
        }
        ImGui.end();
    }

    private static void reserveCinematicProjectPanelWidth() {
        // A zero-height item of the content width, which makes the content region at least that
        // wide.
        ImGui.dummy(CINEMATIC_PROJECT_CONTENT_WIDTH, 0);
    }

    private static boolean inspectorInputText(String label, String id, ImString value) {
        // The label goes on its own line and the input fills the remaining width; the "##" id
        // prefix hides the input's own label.
        ImGui.textUnformatted(label);
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        return ReplayUIInput.render("##" + id, value);
    }

    /** Label/control property row. */
    private static boolean propertyInputRow(String label, String id, ImString value) {
        // A one-element array carries the changed flag out of the lambda, because a Java lambda
        // cannot assign a local variable.
        boolean[] changed = {false};
        ReplayUIPropertyGrid.row(label, () -> changed[0] = ReplayUIInput.render("##" + id, value));
        return changed[0];
    }

    private static void placeFloatingCinematicProjectPanel(ImGuiViewport viewport) {
        // FloatingWorkbenchLayout computes the rectangle from the viewport and UI scale;
        // ImGuiCond.Appearing applies it only when the window appears, so later user moves and
        // resizes are kept.
        FloatingWorkbenchLayout.Rect rect = FloatingWorkbenchLayout.cinematicProject(
                FloatingWorkbenchLayout.from(viewport), ReplayUI.getUiScale());
        ImGui.setNextWindowPos(rect.x(), rect.y(), ImGuiCond.Appearing, 0.0f, 0.0f);
        ImGui.setNextWindowSize(rect.width(), rect.height(), ImGuiCond.Appearing);
    }

    static float cinematicProjectInitialPanelWidth(float viewportWidth) {
        // Example: a 1920-wide viewport gives 576; 1280 gives 384, raised to 560; 3000 gives 900,
        // lowered to 760.
        return Math.min(CINEMATIC_PROJECT_INITIAL_MAX_WIDTH,
                Math.max(CINEMATIC_PROJECT_MIN_WIDTH, viewportWidth * CINEMATIC_PROJECT_INITIAL_WIDTH_FRACTION));
    }

    static float cinematicProjectInitialPanelHeight(float viewportHeight, float marginY, float scale) {
        // Example at viewport height 1080, margin 48, scale 1: reserve min(250, 270) = 250,
        // available 782, preferred 620, result 620. At height 600, margin 96, scale 2: reserve
        // 150, available 354, preferred 1240, result 354. The result is never below 120.
        float timelineReserve = Math.min(CINEMATIC_PROJECT_TIMELINE_RESERVE, viewportHeight * 0.25f);
        float availableHeight = viewportHeight - marginY - timelineReserve;
        float preferredHeight = CINEMATIC_PROJECT_INITIAL_HEIGHT * Math.max(0.75f, scale);
        return Math.max(CINEMATIC_PROJECT_MIN_HEIGHT, Math.min(preferredHeight, availableHeight));
    }

    private static void renderActiveShot(CinematicRuntimeEditor editor) {
        CinematicProject project = editor.project();
        CinematicScene activeScene = editor.activeScene();
        CinematicShot activeShot = editor.activeShot();
        CinematicTake activeTake = editor.activeTake();
        EditorState.StartAndEnd timelineRange = currentTimelineRange();
        // A usable timeline range needs start ≥ 0 and end > start; the (-1, -1) returned when
        // there is no editor state fails this test.
        boolean hasTimelineRange = timelineRange.start() >= 0 && timelineRange.end() > timelineRange.start();
        // Buffers are synced before anything is drawn, so a shot switched on the previous frame
        // shows its own name in this frame's inputs.
        syncNameEditors(project, activeScene, activeShot, activeTake);
        renderProjectInspectorHeader(editor, project, activeShot);
        renderCinematicProjectDetailTabs(editor, activeShot, activeTake, timelineRange, hasTimelineRange);
    }

    private static void renderCinematicProjectDetailTabs(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            EditorState.StartAndEnd timelineRange,
            boolean hasTimelineRange) {
        // The Director tab is only shown when the configured studio mode allows director tools.
        boolean showsDirector = StudioModeLayout.showsDirectorTools(
                FlashReplay.getConfig().interfaceOptions.studioMode());
        // The three lists are parallel: index i of each describes the same tab, and the selected
        // index is mapped back to a tab through ids. With director tools hidden the tabs are board
        // 0, inspector 1, review 2; with them shown, review moves to 3.
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> glyphs = new ArrayList<>();
        ids.add("board");
        labels.add(I18n.get("flashreplay.cinematic_project_shot_board"));
        glyphs.add(TAB_ICON_BOARD);
        ids.add("inspector");
        labels.add(I18n.get("flashreplay.cinematic_tab_inspector"));
        glyphs.add(TAB_ICON_INSPECTOR);
        if (showsDirector) {
            ids.add("director");
            labels.add(I18n.get("flashreplay.cinematic_tab_director"));
            glyphs.add(TAB_ICON_DIRECTOR);
        }
        ids.add("review");
        labels.add(I18n.get("flashreplay.cinematic_tab_review"));
        glyphs.add(TAB_ICON_REVIEW);

        // Runtime smoke probes can request a tab; the request is consumed once that tab renders.
        if (runtimeSmokeSelectInspectorTab) {
            // "inspector" is always in the list, so indexOf never returns -1 here; the director
            // request is only honoured when that tab exists.
            activeDetailTab = ids.indexOf("inspector");
        } else if (runtimeSmokeSelectDirectorTab && showsDirector) {
            activeDetailTab = ids.indexOf("director");
        }
        // Clamping keeps the index valid when the tab count shrinks. Example: review selected at
        // index 3, then director tools hidden, so 3 is clamped to 2, which is review again.
        activeDetailTab = Math.max(0, Math.min(activeDetailTab, labels.size() - 1));

        // ReplayUITabs returns the index the user picked this frame, or the one passed in.
        activeDetailTab = ReplayUITabs.render(
                "##CinematicProjectDetailTabs",
                labels.toArray(new String[0]),
                glyphs.toArray(new String[0]),
                activeDetailTab);

        String selectedId = ids.get(activeDetailTab);
        switch (selectedId) {
            case "board" -> renderShotBoard(editor);
            case "inspector" -> {
                // A probe request is dropped only once its tab has actually rendered, so a request
                // made between frames is not lost.
                runtimeSmokeSelectInspectorTab = false;
                renderInspectorTab(editor, activeShot, activeTake, timelineRange, hasTimelineRange);
            }
            case "director" -> {
                runtimeSmokeSelectDirectorTab = false;
                renderDirectorTools(editor, activeShot, activeTake);
            }
            case "review" -> renderReviewTab(editor);
            default -> { }
        }
    }

    private static void renderInspectorTab(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            EditorState.StartAndEnd timelineRange,
            boolean hasTimelineRange) {
        // Cards are drawn top to bottom in this order: project, scene, shot, review notes, take,
        // create.
        renderProjectDetailsInspector(editor);
        renderSceneInspector(editor);
        renderShotInspector(editor, activeShot, timelineRange, hasTimelineRange);
        renderShotReviewNotes(editor, activeShot);
        renderTakeInspector(editor, activeShot, activeTake);
        renderCreationActions(editor, timelineRange, hasTimelineRange);
    }

    private static void renderReviewTab(CinematicRuntimeEditor editor) {
        // The Review tab shows review state for the active take's exports only.
        renderActiveTakeDeliverableStatus(editor);
    }

    private static void renderProjectInspectorHeader(
            CinematicRuntimeEditor editor, CinematicProject project, CinematicShot activeShot) {
        // Range comes from the shot's own source ticks, not from the timeline export range; it
        // gates the Export button and chooses the Range text.
        boolean hasRange = activeShot.sourceEndTick > activeShot.sourceStartTick;
        // Metadata is null when no replay server is running; the identity comparison gets that
        // null.
        ReplayMetadata metadata = FlashReplay.getReplayServer() == null
                ? null
                : FlashReplay.getReplayServer().getMetadata();
        CinematicSourceIdentitySummary identity = sourceIdentitySummary(project, activeShot, metadata);
        // Header: project title + identity chip, then Active / Source / Range pairs
        // and the export button on the right edge.
        float headerLeft = ImGui.getCursorScreenPosX();
        float headerTop = ImGui.getCursorScreenPosY();

        ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, project.name);
        renderHeaderIdentityChip(identity);

        renderHeaderMetaPair("flashreplay.cinematic_header_active", activeShot.name, false);
        renderHeaderMetaPair("flashreplay.cinematic_header_source", sourceName(project, activeShot), true);
        renderHeaderMetaPair("flashreplay.cinematic_header_range",
                hasRange
                        ? (activeShot.sourceStartTick + " - " + activeShot.sourceEndTick)
                        : I18n.get("flashreplay.cinematic_header_range_unset"),
                true);

        // Right-aligned export button, kept at least scaleUi(8) away from the meta pairs.
        String exportLabel = I18n.get("flashreplay.cinematic_export_draft");
        // Estimated button width: label width plus frame padding on both sides.
        float exportWidth = ImGuiHelper.calcTextWidth(exportLabel) + 2.0f * ImGui.getStyle().getFramePaddingX();
        // Right edge of the header row, taken from the start X plus the width still available.
        float metaRowEndX = headerLeft + ImGui.getContentRegionAvailX();

        ImGui.sameLine();
        // Moves the cursor so the button ends at the right edge, with at least scaleUi(8) of gap.
        // Example: edge 600, cursor 400, button 80 gives an offset of 120; cursor 560 gives -40,
        // raised to the minimum gap.
        ImGui.setCursorPosX(ImGui.getCursorPosX()
                + Math.max(ReplayUI.scaleUi(8), metaRowEndX - ImGui.getCursorScreenPosX() - exportWidth));
        // A disabled item does not report hover by default, so the tooltip below passes
        // AllowWhenDisabled to explain why export is blocked.
        if (!hasRange) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primaryButton(exportLabel)) {
            // The take is saved before the export window opens; if saving throws, runUiAction
            // stops there and the window stays closed.
            runUiAction(() -> {
                editor.saveActiveTake();
                StartExportWindow.open();
            });
        }
        if (!hasRange) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_export_draft_requires_range"), ImGuiHoveredFlags.AllowWhenDisabled);
        }

        // Accent stripe on the left edge of the header and a divider line below it.
        float headerBottom = ImGui.getCursorScreenPosY();
        ImGui.getWindowDrawList().addRectFilled(
                headerLeft, headerTop,
                headerLeft + ReplayUI.scaleUi(3), headerBottom,
                ReplayUIPalette.HEADER);
        float dividerRight = headerLeft + ImGui.getContentRegionAvailX();
        ImGui.getWindowDrawList().addLine(
                headerLeft, headerBottom, dividerRight, headerBottom,
                ReplayUIPalette.BORDER, ReplayUI.scaleUi(1));
        ImGui.spacing();
    }

    private static void renderHeaderIdentityChip(CinematicSourceIdentitySummary identity) {
        // When iconOrEmpty returns an empty string the chip is just the label, with no leading
        // spaces.
        String glyph = ImGuiHelper.iconOrEmpty(HEADER_ICON_IDENTITY);
        String label = sourceIdentityLabel(identity);
        String chip = glyph.isEmpty() ? label : glyph + "  " + label;
        ReplayUIButtons.sameLineIfTextFits(chip);
        ImGui.textColored(sourceIdentityColor(identity), chip);
        // Colour and label both come from the identity status; the tooltip explains what the check
        // compares.
        ImGuiHelper.tooltip(sourceIdentityTooltip(identity));
    }

    private static void renderHeaderMetaPair(String captionKey, String value, boolean sameLine) {
        // The caption stays on the current line only if it fits, and the value then follows it on
        // the same rule, so narrow windows wrap pairs instead of clipping them.
        String caption = I18n.get(captionKey);
        if (sameLine) {
            ReplayUIButtons.sameLineIfTextFits(caption);
        }
        ImGui.textDisabled(caption);
        ReplayUIButtons.sameLineIfTextFits(value);
        ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, value);
    }

    private static int sourceIdentityColor(CinematicSourceIdentitySummary summary) {
        // An exhaustive switch expression over the status enum: adding a status without a case
        // here stops compilation.
        return switch (summary.status()) {
            case TRUSTED -> ReplayUIPalette.STATUS_OK;
            case VERSION_MISMATCH,
                    MISSING_STORED_FINGERPRINT,
                    LIVE_SOURCE_UNTRUSTED -> ReplayUIPalette.STATUS_WARNING;
            case MISSING_SOURCE,
                    REPLAY_UUID_MISMATCH,
                    FINGERPRINT_MISMATCH -> ReplayUIPalette.STATUS_ERROR;
        };
    }

    private static void renderProjectDetailsInspector(CinematicRuntimeEditor editor) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorProject",
                I18n.get("flashreplay.cinematic_project"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_PROJECT),
                true)) {
            if (ReplayUIPropertyGrid.begin("##CinematicProjectGrid")) {
                propertyInputRow(I18n.get("flashreplay.cinematic_project_name"),
                        "CinematicProjectName", projectName);
                ReplayUIPropertyGrid.end();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.rename") + "##RenameProject")) {
                // Only the Rename button writes the name; typing in the buffer does not reach the
                // project.
                runUiAction(() -> editor.renameProject(ImGuiHelper.getString(projectName)));
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderSceneInspector(CinematicRuntimeEditor editor) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorScene",
                I18n.get("flashreplay.cinematic_board_scene"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_SCENE),
                true)) {
            // Move Up and Move Down shift the active scene by one place; runUiAction turns a move
            // past either end into an error message if the editor throws.
            renderReorderButtons("Scene", () -> editor.moveActiveScene(-1), () -> editor.moveActiveScene(1));
            if (ReplayUIPropertyGrid.begin("##CinematicSceneGrid")) {
                propertyInputRow(I18n.get("flashreplay.cinematic_scene_name"),
                        "CinematicSceneName", sceneName);
                propertyInputRow(I18n.get("flashreplay.cinematic_scene_notes"),
                        "CinematicSceneNotes", sceneNotes);
                ReplayUIPropertyGrid.end();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.apply") + "##RenameScene")) {
                // Name and notes go in one action, in this order; if the rename throws, the notes
                // are not written.
                runUiAction(() -> {
                    editor.renameActiveScene(ImGuiHelper.getString(sceneName));
                    editor.setActiveSceneNotes(ImGuiHelper.getString(sceneNotes));
                });
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderShotInspector(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            EditorState.StartAndEnd timelineRange,
            boolean hasTimelineRange) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorShot",
                I18n.get("flashreplay.cinematic_board_shot"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_SHOT),
                true)) {
            renderReorderButtons("Shot", () -> editor.moveActiveShot(-1), () -> editor.moveActiveShot(1));
            if (ReplayUIPropertyGrid.begin("##CinematicShotGrid")) {
                propertyInputRow(I18n.get("flashreplay.cinematic_shot_name"),
                        "CinematicShotName", shotName);
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.cinematic_shot_status"), () -> {
                    // Unlike the name and notes, a status change in the combo is applied at once.
                    ShotStatus shotStatus = shotStatusComboInline(activeShot.status);
                    if (shotStatus != activeShot.status) {
                        runUiAction(() -> editor.setActiveShotStatus(shotStatus));
                    }
                });
                propertyInputRow(I18n.get("flashreplay.cinematic_shot_notes"),
                        "CinematicShotNotes", shotNotes);
                ReplayUIPropertyGrid.end();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.apply") + "##RenameShot")) {
                runUiAction(() -> {
                    editor.renameActiveShot(ImGuiHelper.getString(shotName));
                    editor.setActiveShotNotes(ImGuiHelper.getString(shotNotes));
                });
            }
            if (!hasTimelineRange) {
                ImGui.beginDisabled();
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_apply_timeline_range"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_apply_timeline_range"))) {
                // apply returns an error string or null, and that value replaces lastError, so a
                // successful apply also clears an old error.
                lastError = ShotRangeAuthority.apply(editor, new CinematicDirectorActions.ShotRange(
                        timelineRange.start(), timelineRange.end()));
            }
            if (!hasTimelineRange) {
                ImGui.endDisabled();
                ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_no_timeline_range"), ImGuiHoveredFlags.AllowWhenDisabled);
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderReorderButtons(String idSuffix, Runnable moveUp, Runnable moveDown) {
        // The suffix makes the hidden ids differ per card, since the scene, shot and take cards
        // show the same localized button labels.
        String up = I18n.get("flashreplay.cinematic_move_up") + "##Up" + idSuffix;
        String down = I18n.get("flashreplay.cinematic_move_down") + "##Down" + idSuffix;
        if (ReplayUIButtons.secondarySmallButton(up)) {
            runUiAction(moveUp);
        }
        ReplayUIButtons.sameLineIfFits(down);
        if (ReplayUIButtons.secondarySmallButton(down)) {
            runUiAction(moveDown);
        }
    }

    private static void renderShotReviewNotes(CinematicRuntimeEditor editor, CinematicShot activeShot) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorReviewNotes",
                I18n.get("flashreplay.cinematic_shot_review_notes"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_REVIEW),
                false)) {
            // Each Remove button gets an id from the note's UUID, so notes with the same text
            // still get separate buttons.
            for (CinematicReviewNote note : activeShot.reviewNotes()) {
                ImGui.textWrapped(reviewNoteLabel(note));
                // Set only when at least one note renders, so a shot with no notes leaves the
                // probe marker false.
                runtimeSmokeRenderedShotReviewNotes = true;
                UUID noteId = note.noteId;
                ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.remove"));
                if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.remove") + "##ReviewNote_" + noteId)) {
                    runUiAction(() -> editor.removeReviewNoteFromActiveShot(noteId));
                }
            }
            ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
            ReplayUIInput.render("##CinematicShotReviewNote",
                    I18n.get("flashreplay.cinematic_shot_review_note_add"),
                    shotReviewNote);
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.add") + "##AddReviewNote")) {
                // Trimmed text is checked, so whitespace-only input adds nothing.
                String text = ImGuiHelper.getString(shotReviewNote).trim();
                if (!text.isEmpty()) {
                    // The author is read before the lambda and the draft is cleared inside it, so
                    // a failing add keeps the draft text.
                    String author = reviewerName();
                    runUiAction(() -> {
                        editor.addReviewNoteToActiveShot(author, text, System.currentTimeMillis());
                        shotReviewNote.set("");
                    });
                }
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static String reviewNoteLabel(CinematicReviewNote note) {
        // Notes without an author show a neutral "?".
        String author = note.author == null || note.author.isBlank() ? "?" : note.author;
        return author + ": " + note.text;
    }

    private static String reviewerName() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player, for example while no world is loaded, notes are attributed to
        // "reviewer".
        return player != null ? player.getName().getString() : "reviewer";
    }

    private static void renderTakeInspector(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorTake",
                I18n.get("flashreplay.cinematic_take"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_TAKE),
                true)) {
            renderReorderButtons("Take", () -> editor.moveActiveTake(-1), () -> editor.moveActiveTake(1));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_duplicate_take"))) {
                // New names come from the take count: a shot with three takes gets "Take 4".
                runUiAction(() -> editor.duplicateActiveTake(nextTakeName(activeShot)));
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_new_take"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_new_take"))) {
                runUiAction(() -> editor.createTake(nextTakeName(activeShot)));
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_save_take"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_save_take"))) {
                // Save, Delete, Duplicate and New all act on whatever take the editor holds as
                // active at click time.
                runUiAction(editor::saveActiveTake);
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_delete_take"));
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.cinematic_delete_take"))) {
                runUiAction(editor::deleteActiveTake);
            }
            if (ReplayUIPropertyGrid.begin("##CinematicTakeGrid")) {
                propertyInputRow(I18n.get("flashreplay.cinematic_take_name"),
                        "CinematicTakeName", takeName);
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.cinematic_take_status"), () -> {
                    // Like the shot status combo, a take status change is applied as soon as it is
                    // picked.
                    TakeStatus takeStatus = takeStatusComboInline(activeTake.status);
                    if (takeStatus != activeTake.status) {
                        runUiAction(() -> editor.setActiveTakeStatus(takeStatus));
                    }
                });
                propertyInputRow(I18n.get("flashreplay.cinematic_take_notes"),
                        "CinematicTakeNotes", takeNotes);
                ReplayUIPropertyGrid.end();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.apply") + "##RenameTake")) {
                runUiAction(() -> {
                    // Name first, then notes, in one action; a thrown rename leaves the notes
                    // unchanged.
                    editor.renameActiveTake(ImGuiHelper.getString(takeName));
                    editor.setActiveTakeNotes(ImGuiHelper.getString(takeNotes));
                });
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderCreationActions(
            CinematicRuntimeEditor editor,
            EditorState.StartAndEnd timelineRange,
            boolean hasTimelineRange) {
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_InspectorCreate",
                I18n.get("flashreplay.create"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_CREATE),
                false)) {
            // Name input for new shots and scenes; the tooltip explains what happens when it is
            // left empty.
            inspectorInputText(I18n.get("flashreplay.cinematic_new_shot_name"),
                    "CinematicNewShotName", newShotName);
            ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_new_shot_name_hint"));
            if (!hasTimelineRange) {
                ImGui.beginDisabled();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_new_shot_from_range"))) {
                String name = ImGuiHelper.getString(newShotName);
                // The name is read before the action, and the buffer is cleared only when
                // runUiAction reports success.
                if (runUiAction(() -> editor.createShotInActiveScene(
                        name,
                        timelineRange.start(),
                        timelineRange.end()))) {
                    newShotName.set("");
                }
            }
            if (!hasTimelineRange) {
                ImGui.endDisabled();
                ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_no_timeline_range"), ImGuiHoveredFlags.AllowWhenDisabled);
            }
            // Marker and clip promotion sits between the new-shot and new-scene controls.
            renderMarkerPromotion(editor);
            inspectorInputText(I18n.get("flashreplay.cinematic_new_scene_name"),
                    "CinematicNewSceneName", newSceneName);
            ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_new_scene_name_hint"));
            if (!hasTimelineRange) {
                ImGui.beginDisabled();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_new_scene_from_range"))) {
                String scene = ImGuiHelper.getString(newSceneName);
                String shot = ImGuiHelper.getString(newShotName);
                // One action creates a scene and its first shot over the timeline range; both
                // buffers are cleared only on success.
                if (runUiAction(() -> editor.createSceneWithShot(
                        scene,
                        shot,
                        timelineRange.start(),
                        timelineRange.end()))) {
                    newSceneName.set("");
                    newShotName.set("");
                }
            }
            if (!hasTimelineRange) {
                ImGui.endDisabled();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_duplicate_shot"))) {
                String name = ImGuiHelper.getString(newShotName);
                // The duplicate's name also comes from newShotName, which may be empty; the editor
                // decides what an empty name means.
                if (runUiAction(() -> editor.duplicateActiveShot(name))) {
                    newShotName.set("");
                }
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_delete_shot"));
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.cinematic_delete_shot"))) {
                runUiAction(editor::deleteActiveShot);
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_delete_scene"));
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.cinematic_delete_scene"))) {
                runUiAction(editor::deleteActiveScene);
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderMarkerPromotion(CinematicRuntimeEditor editor) {
        // Both candidate lists are rebuilt every frame this card is drawn; the clip index behind
        // them is cached for up to a second.
        ReplayServer replayServer = FlashReplay.getReplayServer();
        ReplayMetadata metadata = replayServer == null ? null : replayServer.getMetadata();
        List<MarkerPromotionCandidate> markerCandidates =
                markerPromotionCandidates(metadata, DEFAULT_MARKER_PROMOTION_DURATION_TICKS);
        List<ClipPromotionCandidate> clipCandidates = clipPromotionCandidates(
                currentCaptureClipIndex(),
                activeSourceRef(editor.project(), editor.activeShot()).orElse(null));
        // The button opens the popup only when at least one marker or clip can be promoted.
        boolean hasCandidates = !markerCandidates.isEmpty() || !clipCandidates.isEmpty();
        if (!hasCandidates) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondaryButton(
                I18n.get("flashreplay.cinematic_promote_marker") + "##PromoteMarker")) {
            // The popup is opened by id here and drawn below with beginPopup, which returns true
            // on the frames when it is open.
            ImGui.openPopup(PROMOTE_MARKER_POPUP_ID);
        }
        if (!hasCandidates) {
            ImGui.endDisabled();
            // The tooltip explains why the button is disabled; the inline hint shows
            // the empty state without hovering.
            ImGuiHelper.tooltip(
                    I18n.get("flashreplay.cinematic_no_promotable_markers_tooltip"),
                    ImGuiHoveredFlags.AllowWhenDisabled);
            String noPromotableMarkersLabel =
                    I18n.get("flashreplay.cinematic_no_promotable_markers");
            ReplayUIButtons.sameLineIfTextFits(noPromotableMarkersLabel);
            ImGui.textDisabled(noPromotableMarkersLabel);
        }
        if (ImGuiHelper.beginPopup(PROMOTE_MARKER_POPUP_ID)) {
            if (!markerCandidates.isEmpty()) {
                ImGui.textUnformatted(I18n.get("flashreplay.cinematic_replay_markers"));
                ImGui.separator();
                for (MarkerPromotionCandidate candidate : markerCandidates) {
                    // The hidden id comes from the marker UUID or, failing that, its tick, so
                    // markers with the same label still get separate selectables.
                    String label = boardSelectableLabel(
                            markerPromotionCandidateLabel(candidate),
                            markerPromotionCandidateHiddenId(candidate));
                    // Thanks to short-circuit evaluation, promotion runs only on the click frame,
                    // and the popup closes only when it did not throw.
                    if (ImGui.selectable(label)
                            && runUiAction(() -> editor.promoteMarkerToShot(
                            candidate.marker(),
                            candidate.markerTick(),
                            DEFAULT_MARKER_PROMOTION_DURATION_TICKS))) {
                        ImGui.closeCurrentPopup();
                    }
                }
            }
            if (!clipCandidates.isEmpty()) {
                if (!markerCandidates.isEmpty()) {
                    ImGui.separator();
                }
                ImGui.textUnformatted(I18n.get("flashreplay.cinematic_saved_clips"));
                ImGui.separator();
                for (ClipPromotionCandidate candidate : clipCandidates) {
                    String label = boardSelectableLabel(
                            clipPromotionCandidateLabel(candidate),
                            clipPromotionCandidateHiddenId(candidate));
                    if (ImGui.selectable(label)) {
                        // One-element array carrying the trace result out of the lambda passed to
                        // runUiAction.
                        ClipPromotionTraceResult[] traceResult = new ClipPromotionTraceResult[1];
                        // The popup closes only when the action did not throw, returned a result,
                        // and that result reports a promoted shot.
                        if (runUiAction(() -> traceResult[0] = promoteClipToShotAndRecordTrace(
                                editor,
                                candidate.clip(),
                                FlashReplay.getPublicDataDirectory()))
                                && traceResult[0] != null
                                && traceResult[0].promoted()) {
                            CaptureClipCatalogWriter.CatalogWriteResult catalogResult = traceResult[0]
                                    .catalogResult();
                            // runUiAction has just cleared lastError, so a catalog-write message
                            // set here is the one that stays on screen.
                            if (!catalogResult.persisted() && catalogResult.message() != null) {
                                lastError = catalogResult.message();
                            }
                            ImGui.closeCurrentPopup();
                        }
                    }
                }
            }
            ImGui.endPopup();
        }
    }

    private static void renderDirectorTools(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake) {
        // The breadcrumb goes above all director sections.
        ReplayUIBreadcrumb.render();

        // The pose, range and total ticks are computed once and shared by the keyboard shortcuts
        // and the buttons, so both paths use the same values this frame.
        Optional<CameraPose> currentPose = currentCameraPose();
        boolean hasCamera = currentPose.isPresent();
        boolean hasRange = activeShot.sourceEndTick > activeShot.sourceStartTick;
        ReplayServer replayServer = FlashReplay.getReplayServer();
        int totalTicks = sourceTotalTicks(editor, activeShot, replayServer);
        // Empty when the shot gives no previewable range; the preview gate and the shortcut both
        // check for that.
        Optional<CinematicDirectorActions.PreviewRange> previewRange =
                CinematicDirectorActions.previewRange(activeShot, totalTicks);

        // Resolve the live selection once per frame.
        UUID selectedEntity = ReplayUI.getSelectedEntity();

        // Shortcuts are handled before any button is drawn, and only while the Director tab
        // renders, since this method is called from that tab alone.
        handleDirectorShortcuts(
                editor,
                activeShot,
                activeTake,
                replayServer,
                totalTicks,
                previewRange,
                currentPose);

        renderDirectorShotControls(editor, activeShot, replayServer, totalTicks, previewRange);
        renderDirectorCameraControls(editor, activeShot, activeTake, currentPose, hasCamera, hasRange, selectedEntity);
        renderDirectorSubjectRigs(editor, activeShot, activeTake, currentPose, hasRange, selectedEntity);
        renderStagePropsSection(replayServer);
        renderDirectorHelpReference();
    }

    /** Button gated by a director requirement; blocked buttons show the requirement tooltip. */
    private static boolean directorButton(
            String label,
            CinematicDirectorActions.Requirement requirement,
            @Nullable String shortcutHint) {
        // Requirement describes why an action is blocked; when blocked, the button is disabled and
        // the hover text is the requirement's translated tooltip.
        boolean blocked = requirement.blocked();
        if (blocked) {
            ImGui.beginDisabled();
        }
        boolean clicked = ReplayUIButtons.secondaryButton(label);
        if (blocked) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get(requirement.tooltipKey()), ImGuiHoveredFlags.AllowWhenDisabled);
        } else if (shortcutHint != null) {
            ImGuiHelper.tooltip(shortcutHint);
        }
        // Checks blocked again besides the disabled state, so a blocked button never reports a
        // click to its caller.
        return clicked && !blocked;
    }

    private static boolean directorButton(String label, CinematicDirectorActions.Requirement requirement) {
        // Same as the three-argument form, with no shortcut hint shown when the button is enabled.
        return directorButton(label, requirement, null);
    }

    private static void renderDirectorShotControls(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            ReplayServer replayServer,
            int totalTicks,
            Optional<CinematicDirectorActions.PreviewRange> previewRange) {
        // The section header always renders; the content below is skipped when it is collapsed.
        boolean open = renderDirectorGroupSection("flashreplay.cinematic_director_section_shot_range",
                "CinematicProject_DirectorShotRange", DIRECTOR_ICON_SHOT, /*defaultOpen=*/ true);
        // The marker is set before the collapsed check, so a probe sees the section even when it
        // is closed.
        runtimeSmokeRenderedDirectorShotRange = true;
        if (!open) {
            return;
        }
        // Current shot range as a disabled caption.
        int[] activeRange = ShotRangeAuthority.activeRange(editor);
        if (activeRange != null) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_active_range",
                    activeRange[0], activeRange[1]));
        }
        // Set Start and Set End share one gate that depends only on the source's total ticks.
        CinematicDirectorActions.Requirement rangeGate = CinematicDirectorActions.shotRangeGate(totalTicks);
        if (directorButton(I18n.get("flashreplay.cinematic_director_set_shot_start"), rangeGate,
                I18n.get("flashreplay.cinematic_director_hint_set_start"))) {
            applyShotStart(editor, activeShot, totalTicks);
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_set_shot_end"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_set_shot_end"), rangeGate,
                I18n.get("flashreplay.cinematic_director_hint_set_end"))) {
            applyShotEnd(editor, activeShot, totalTicks);
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_preview_take"));
        if (directorButton(I18n.get("flashreplay.cinematic_preview_take"),
                CinematicDirectorActions.previewGate(replayServer != null, previewRange.isPresent()),
                I18n.get("flashreplay.cinematic_director_hint_preview"))) {
            // orElseThrow relies on previewGate blocking the button when the preview range is
            // missing.
            previewActiveTake(replayServer, previewRange.orElseThrow());
        }
    }

    private static void renderDirectorCameraControls(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            Optional<CameraPose> currentPose,
            boolean hasCamera,
            boolean hasRange,
            UUID selectedEntity) {
        boolean open = renderDirectorGroupSection("flashreplay.cinematic_director_section_camera_authoring",
                "CinematicProject_DirectorCameraAuthoring", DIRECTOR_ICON_CAMERA, /*defaultOpen=*/ true);
        // Set before the collapsed check for the same reason as the shot-range marker.
        runtimeSmokeRenderedDirectorCameraAuthoring = true;
        if (!open) {
            return;
        }
        // Authoring steps: add a camera point / set focus -> capture poses -> base rigs -> motion rigs.
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.cinematic_director_step_add_point"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_add_camera_point"),
                CinematicDirectorActions.addCameraPointGate(hasCamera, hasRange),
                I18n.get("flashreplay.cinematic_director_hint_add_point"))) {
            // orElseThrow relies on addCameraPointGate blocking the button when there is no camera
            // pose.
            captureCameraPoint(editor, activeTake, currentPose.orElseThrow());
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_set_focus"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_set_focus"),
                CinematicDirectorActions.setFocusGate(hasCamera, selectedEntity != null),
                I18n.get("flashreplay.cinematic_director_hint_set_focus"))) {
            // Focus needs both a camera and a live selection; the selection comes from ReplayUI
            // for the current frame.
            captureFocusOnSelectedEntity(selectedEntity);
        }
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.cinematic_director_step_capture_poses"));
        // Both capture buttons share one gate that needs only a camera pose.
        CinematicDirectorActions.Requirement poseGate = CinematicDirectorActions.capturePoseGate(hasCamera);
        if (directorButton(I18n.get("flashreplay.cinematic_director_capture_start_pose"), poseGate)) {
            // The pose is kept in a static field and stays until it is recaptured; no button
            // clears it.
            directorStartPose = currentPose.orElseThrow();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_start_pose_captured"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_capture_end_pose"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_capture_end_pose"), poseGate)) {
            directorEndPose = currentPose.orElseThrow();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_end_pose_captured"));
        }
        // Captured/missing status badges for the start and end poses.
        renderPoseStatusBadge(directorStartPose != null
                        ? I18n.get("flashreplay.cinematic_director_pose_start_captured")
                        : I18n.get("flashreplay.cinematic_director_pose_start_missing"),
                directorStartPose != null, /*sameLine=*/ false);
        // Drawn on the same line as the start badge when it fits.
        renderPoseStatusBadge(directorEndPose != null
                        ? I18n.get("flashreplay.cinematic_director_pose_end_captured")
                        : I18n.get("flashreplay.cinematic_director_pose_end_missing"),
                directorEndPose != null, /*sameLine=*/ true);
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.cinematic_director_step_base_rigs"));
        // Static rig holds the current pose across the whole shot.
        if (directorButton(I18n.get("flashreplay.cinematic_rig_static"),
                CinematicDirectorActions.poseRigGate(hasCamera, hasRange))) {
            // The rig spans the shot's full source range and names its tracks after the active
            // take, via trackPrefix.
            applyRig(editor, CameraRigRequest.staticPose(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            currentPose.orElseThrow(), InterpolationType.HOLD)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_static"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_handheld"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_handheld"),
                CinematicDirectorActions.rangeRigGate(hasRange))) {
            // Handheld needs only a shot range, not a camera pose.
            applyRig(editor, CameraRigRequest.handheld(activeShot.sourceStartTick, activeShot.sourceEndTick)
                            .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_handheld"));
        }
        renderDirectorMotionRigs(editor, activeShot, activeTake, currentPose, hasCamera, hasRange);
    }

    /** Captured/missing badge for a director pose. */
    private static void renderPoseStatusBadge(String label, boolean captured, boolean sameLine) {
        // When iconOrEmpty returns an empty string the badge text is just the label.
        String glyph = ImGuiHelper.iconOrEmpty(
                captured ? DIRECTOR_ICON_POSE_CAPTURED : DIRECTOR_ICON_POSE_MISSING);
        String text = glyph.isEmpty() ? label : (glyph + "  " + label);
        if (sameLine) {
            ReplayUIButtons.sameLineIfTextFits(text);
        }
        ImGui.textColored(
                captured ? ReplayUIPalette.STATUS_OK : ReplayUIPalette.STATUS_WARN,
                text);
        // Set whenever a badge renders, which happens each frame Camera Authoring is open.
        runtimeSmokeRenderedDirectorPoseBadges = true;
    }

    private static void renderDirectorMotionRigs(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            Optional<CameraPose> currentPose,
            boolean hasCamera,
            boolean hasRange) {
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.cinematic_director_step_motion_rigs"));
        // One gate covers the four pose-to-pose rigs: both captured poses and a shot range are
        // required.
        CinematicDirectorActions.Requirement motionGate =
                CinematicDirectorActions.motionRigGate(directorStartPose != null, directorEndPose != null, hasRange);
        if (directorButton(I18n.get("flashreplay.cinematic_rig_dolly"), motionGate)) {
            // Dolly, push, dolly-zoom and crane all run from directorStartPose to directorEndPose
            // with SMOOTH interpolation; crane also takes the fixed lift.
            applyRig(editor, CameraRigRequest.dolly(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            directorStartPose, directorEndPose, InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_dolly"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_push"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_push"), motionGate)) {
            applyRig(editor, CameraRigRequest.push(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            directorStartPose, directorEndPose, InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_push"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_dolly_zoom"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_dolly_zoom"), motionGate)) {
            applyRig(editor, CameraRigRequest.dollyZoom(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            directorStartPose, directorEndPose, InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_dolly_zoom"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_crane"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_crane"), motionGate)) {
            applyRig(editor, CameraRigRequest.crane(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            directorStartPose, directorEndPose, DEFAULT_CRANE_LIFT, InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_crane"));
        }
        // Orbit and Vertigo use the current view pose instead of captured start/end poses;
        // their subject point lies DEFAULT_ORBIT_DISTANCE ahead along the look direction.
        if (directorButton(I18n.get("flashreplay.cinematic_rig_orbit"),
                CinematicDirectorActions.poseRigGate(hasCamera, hasRange))) {
            CameraPose pose = currentPose.orElseThrow();
            // Example: a pose at (0, 64, 0) with yaw 0 and pitch 0 looks along +Z, so the centre
            // is (0, 64, 8). The yaw runs from the pose yaw to yaw + 180, half a circle around
            // that centre.
            double distance = DEFAULT_ORBIT_DISTANCE;
            Vector3d center = pose.position().add(lookDirection(pose).mul(distance));
            applyRig(editor, CameraRigRequest.orbit(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            center, (float) distance, pose.yaw(), pose.yaw() + 180.0f,
                            pose.pitch(), pose.fov(), InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_orbit"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_vertigo"));
        // True only when a pose exists and its FOV is not null; the vertigo gate also takes this
        // flag.
        boolean hasFovPose = currentPose.map(pose -> pose.fov() != null).orElse(false);
        if (directorButton(I18n.get("flashreplay.cinematic_rig_vertigo"),
                CinematicDirectorActions.vertigoRigGate(hasCamera, hasRange, hasFovPose))) {
            CameraPose pose = currentPose.orElseThrow();
            // The subject point uses the same 8-block distance along the look direction as the
            // orbit centre.
            Vector3d subject = pose.position().add(lookDirection(pose).mul(DEFAULT_ORBIT_DISTANCE));
            applyRig(editor, CameraRigRequest.vertigo(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            pose, subject, DEFAULT_VERTIGO_DOLLY_FACTOR, InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_vertigo"));
        }
        // Constant Speed re-bakes the shot's camera path with evenly spaced keyframes.
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.cinematic_director_step_constant_speed"));
        // Constant Speed needs only a shot range; the keyframe count is derived from the range
        // length.
        if (directorButton(I18n.get("flashreplay.cinematic_rig_constant_speed"),
                CinematicDirectorActions.rangeRigGate(hasRange))) {
            bakeConstantSpeed(editor, activeShot);
        }
    }

    private static void renderDirectorSubjectRigs(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            Optional<CameraPose> currentPose,
            boolean hasRange,
            UUID selectedEntity) {
        boolean open = renderDirectorGroupSection("flashreplay.cinematic_director_section_subject_framing",
                "CinematicProject_DirectorSubjectFraming", DIRECTOR_ICON_SUBJECT, /*defaultOpen=*/ false);
        // Set before the collapsed check, like the other section markers.
        runtimeSmokeRenderedDirectorSubjectFraming = true;
        if (!open) {
            return;
        }
        // The pinned subject lives in DirectorSubjectChannel; selection happens in the player list.
        UUID subject = DirectorSubjectChannel.subject();
        if (subject != null) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_subject_pinned_label",
                    EntityNameResolver.resolveDisplayName(subject)));
        } else {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_subject_empty"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_change_in_player_list"));
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_director_change_in_player_list"))) {
            // Opening the player list goes through the config's opened-window set.
            openPlayerListWindow();
        }
        if (directorButton(I18n.get("flashreplay.cinematic_director_pin_subject"),
                CinematicDirectorActions.pinGate(selectedEntity != null))) {
            // The subject is read back from the channel right away, so the clear gate and the
            // subject rigs below see the new value in this same frame.
            DirectorSubjectChannel.setSubject(CinematicDirectorActions.pinSubject(subject, selectedEntity));
            subject = DirectorSubjectChannel.subject();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_subject_pinned"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_clear_subject"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_clear_subject"),
                CinematicDirectorActions.clearGate(subject != null))) {
            DirectorSubjectChannel.setSubject(CinematicDirectorActions.clearSubject());
            // The local copy is cleared too, so the rigs below are gated on the cleared state in
            // this frame.
            subject = null;
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_subject_cleared"));
        }
        // Subject rigs are gated on a pinned subject and a shot range, not on captured poses.
        CinematicDirectorActions.Requirement subjectGate = CinematicDirectorActions.subjectRigGate(subject, hasRange);
        if (directorButton(I18n.get("flashreplay.cinematic_rig_follow_selected"), subjectGate)) {
            // Follow the subject's head with a fixed offset behind it, using the current FOV.
            applyRig(editor, CameraRigRequest.follow(
                            activeShot.sourceStartTick, activeShot.sourceEndTick,
                            subject, TrackingBodyPart.HEAD,
                            new Vector3d(), new Vector3d(0.0, 0.0, -6.0),
                            0.0f, 0.0f, 0.0f,
                            currentPose.map(CameraPose::fov).orElse(null),
                            InterpolationType.SMOOTH)
                            .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_follow_selected"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_over_shoulder"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_over_shoulder"), subjectGate)) {
            // Over-shoulder and top-down target the pinned subject over the shot range and reuse
            // the current FOV when there is one.
            applyRig(editor, CameraRigRequest.overShoulder(
                            activeShot.sourceStartTick, activeShot.sourceEndTick, subject,
                            currentPose.map(CameraPose::fov).orElse(null), InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_over_shoulder"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_rig_top_down"));
        if (directorButton(I18n.get("flashreplay.cinematic_rig_top_down"), subjectGate)) {
            applyRig(editor, CameraRigRequest.topDown(
                            activeShot.sourceStartTick, activeShot.sourceEndTick, subject,
                            currentPose.map(CameraPose::fov).orElse(null), InterpolationType.SMOOTH)
                    .withTrackNamePrefix(trackPrefix(activeTake)),
                    I18n.get("flashreplay.cinematic_rig_top_down"));
        }

        // The pinned subject (possibly null) becomes subject A of the duel rig.
        renderDirectorDuelRig(editor, activeShot, activeTake, hasRange, selectedEntity, subject);
    }

    private static void renderDirectorDuelRig(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            boolean hasRange,
            UUID selectedEntity,
            UUID subjectA) {
        // Two-subject duel rig, behind a collapsed tree node.
        if (!ImGui.treeNode(I18n.get("flashreplay.cinematic_director_duel_advanced")
                + "###CinematicProject_DirectorDuelTree")) {
            return;
        }
        // The opponent is a second pinned subject, used only by the duel rig.
        UUID opponent = DirectorSubjectChannel.opponent();
        if (opponent != null) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_opponent_pinned_label",
                    EntityNameResolver.resolveDisplayName(opponent)));
        }
        if (directorButton(I18n.get("flashreplay.cinematic_director_pin_duel_subject"),
                CinematicDirectorActions.pinGate(selectedEntity != null))) {
            // Pinning reads the opponent back from the channel so the gates below see it this
            // frame.
            DirectorSubjectChannel.setOpponent(CinematicDirectorActions.pinSubject(opponent, selectedEntity));
            opponent = DirectorSubjectChannel.opponent();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_opponent_pinned"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_director_clear_duel_subject"));
        if (directorButton(I18n.get("flashreplay.cinematic_director_clear_duel_subject"),
                CinematicDirectorActions.clearGate(opponent != null))) {
            DirectorSubjectChannel.setOpponent(CinematicDirectorActions.clearSubject());
            opponent = null;
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_opponent_cleared"));
        }
        UUID subjectB = opponent;
        // The gate checks both ids, the shot range, and that both entities are loaded in the
        // client level right now.
        if (directorButton(I18n.get("flashreplay.cinematic_rig_duel"),
                CinematicDirectorActions.duelRigGate(subjectA, subjectB, hasRange,
                        resolveEntityPosition(subjectA) != null, resolveEntityPosition(subjectB) != null))) {
            // bakeDuel looks the positions up again rather than trusting the gate.
            bakeDuel(editor, activeShot, activeTake, subjectA, subjectB);
        }
        ImGui.treePop();
    }

    /** Collapsible workflow and shortcut reference. */
    private static void renderDirectorHelpReference() {
        if (!renderDirectorGroupSection("flashreplay.cinematic_director_section_help",
                "CinematicProject_DirectorHelp", DIRECTOR_ICON_HELP, /*defaultOpen=*/ false)) {
            return;
        }
        // Fixed text only; it reads no editor state.
        ImGui.textWrapped(I18n.get("flashreplay.cinematic_director_help_workflow"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_shortcuts"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_set_start"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_set_end"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_add_point"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_preview"));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_director_help_duplicate"));
    }

    private static void openPlayerListWindow() {
        // Adds the player-list id to the config's set of opened windows and schedules a delayed
        // save of the config.
        FlashReplay.getConfig().internal.openedWindows.add("player_list");
        FlashReplay.getConfig().delayedSaveToDefaultFolder();
    }

    private static void bakeDuel(
            CinematicRuntimeEditor editor, CinematicShot activeShot, CinematicTake activeTake,
            UUID subjectA, UUID subjectB) {
        // Resolve live positions; a missing subject reports an error instead of baking.
        Vector3d posA = resolveEntityPosition(subjectA);
        Vector3d posB = resolveEntityPosition(subjectB);
        if (posA == null || posB == null) {
            lastError = I18n.get("flashreplay.cinematic_director_req_subject_missing");
            return;
        }
        // CinematicDirectorActions builds the duel request from the two current positions and the
        // take's track prefix.
        applyRig(editor, CinematicDirectorActions.duelRequest(
                        activeShot.sourceStartTick, activeShot.sourceEndTick,
                        posA, posB, trackPrefix(activeTake)),
                I18n.get("flashreplay.cinematic_rig_duel"));
    }

    /** Resolves a live entity's position by UUID, or {@code null} when the entity is gone/unloaded. */
    private static @Nullable Vector3d resolveEntityPosition(@Nullable UUID uuid) {
        // Null id, no client level, or no loaded entity with that UUID all give null; callers
        // treat null as missing.
        if (uuid == null) {
            return null;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Entity entity = level.getEntities().get(uuid);
        // A new vector from the entity's current coordinates, built on each call.
        return entity == null ? null : new Vector3d(entity.getX(), entity.getY(), entity.getZ());
    }

    /** Captures a focus keyframe on the selected entity. Without an editor state or a
     *  selection this is a no-op; an entity that is no longer loaded reports an error. */
    private static void captureFocusOnSelectedEntity(@Nullable UUID selectedEntity) {
        // With no editor state or no selection this returns silently, without setting lastError.
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || selectedEntity == null) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntities().get(selectedEntity);
        if (entity == null) {
            lastError = I18n.get("flashreplay.cinematic_director_req_subject_missing");
            return;
        }
        // The keyframe itself is written by SelectedEntityPopup against the current editor state.
        SelectedEntityPopup.captureFocusKeyframe(entity, editorState);
    }

    /** Director section header; returns whether the section is open. */
    private static boolean renderDirectorGroupSection(
            String labelKey,
            String sectionId,
            String iconGlyph,
            boolean defaultOpen) {
        // Returns what beginBrandedSection returns; callers skip the section body when it is
        // false.
        return ImGuiHelper.beginBrandedSection(
                sectionId,
                I18n.get(labelKey),
                ImGuiHelper.iconOrEmpty(iconGlyph),
                defaultOpen);
    }

    private static void handleDirectorShortcuts(
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            ReplayServer replayServer,
            int totalTicks,
            Optional<CinematicDirectorActions.PreviewRange> previewRange,
            Optional<CameraPose> currentPose) {
        // CinematicDirectorActions.shortcutForKey decides which action a key maps to,
        // given modifiers, window focus and active text input.
        boolean focused = ImGui.isWindowFocused();
        boolean commandModifierDown = ReplayUI.isCtrlOrCmdDown();
        boolean textInputActive = ReplayUI.getIO().getWantTextInput();

        // repeat = false, so holding a key fires its shortcut once per press rather than on every
        // repeat.
        if (ImGui.isKeyPressed(GLFW_KEY_I, false)) {
            applyDirectorShortcut(CinematicDirectorActions.shortcutForKey(
                            GLFW_KEY_I, commandModifierDown, focused, textInputActive),
                    editor, activeShot, activeTake, replayServer, totalTicks, previewRange, currentPose);
        }
        if (ImGui.isKeyPressed(GLFW_KEY_O, false)) {
            applyDirectorShortcut(CinematicDirectorActions.shortcutForKey(
                            GLFW_KEY_O, commandModifierDown, focused, textInputActive),
                    editor, activeShot, activeTake, replayServer, totalTicks, previewRange, currentPose);
        }
        // Keypad Enter is reported as GLFW_KEY_ENTER, so both keys map to the same action.
        if (ImGui.isKeyPressed(GLFW_KEY_ENTER, false) || ImGui.isKeyPressed(GLFW_KEY_KP_ENTER, false)) {
            applyDirectorShortcut(CinematicDirectorActions.shortcutForKey(
                            GLFW_KEY_ENTER, commandModifierDown, focused, textInputActive),
                    editor, activeShot, activeTake, replayServer, totalTicks, previewRange, currentPose);
        }
        if (ImGui.isKeyPressed(GLFW_KEY_D, false)) {
            applyDirectorShortcut(CinematicDirectorActions.shortcutForKey(
                            GLFW_KEY_D, commandModifierDown, focused, textInputActive),
                    editor, activeShot, activeTake, replayServer, totalTicks, previewRange, currentPose);
        }
        if (ImGui.isKeyPressed(GLFW_KEY_K, false)) {
            applyDirectorShortcut(CinematicDirectorActions.shortcutForKey(
                            GLFW_KEY_K, commandModifierDown, focused, textInputActive),
                    editor, activeShot, activeTake, replayServer, totalTicks, previewRange, currentPose);
        }
    }

    private static void applyDirectorShortcut(
            CinematicDirectorActions.Shortcut shortcut,
            CinematicRuntimeEditor editor,
            CinematicShot activeShot,
            CinematicTake activeTake,
            ReplayServer replayServer,
            int totalTicks,
            Optional<CinematicDirectorActions.PreviewRange> previewRange,
            Optional<CameraPose> currentPose) {
        // shortcutForKey may return a value with no action; the default branch ignores it.
        switch (shortcut) {
            case SET_START -> applyShotStart(editor, activeShot, totalTicks);
            case SET_END -> applyShotEnd(editor, activeShot, totalTicks);
            case PREVIEW_TAKE -> {
                // Shortcuts have no button gate, so the server and preview range are checked here
                // before previewing.
                if (replayServer != null && previewRange.isPresent()) {
                    previewActiveTake(replayServer, previewRange.orElseThrow());
                }
            }
            // The active shot is read from the editor when the key fires, not taken from the
            // parameter, so the name counts that shot's takes.
            case DUPLICATE_TAKE -> runUiAction(() -> editor.duplicateActiveTake(nextTakeName(editor.activeShot())));
            case ADD_CAMERA_POINT -> {
                // Uses the same two conditions as the Add Camera Point button gate: a camera pose
                // and a shot range.
                if (CinematicDirectorActions.canAddCameraPoint(
                        currentPose.isPresent(), activeShot.sourceEndTick > activeShot.sourceStartTick)) {
                    captureCameraPoint(editor, activeTake, currentPose.orElseThrow());
                }
            }
            default -> { }
        }
    }

    /** Commits a held Stage Prop as an animated block-display actor: it spawns at the
     *  cursor tick with the prop's block state and an initial motion keyframe at the
     *  target block position. */
    private static void animateHeldProp(StagePropService.HeldProp held, ReplayServer replayServer, BlockPos target) {
        // Without an editor state there is no scene to add the actor to, and nothing happens.
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }
        // The block state is serialized to its parser string form and stored on the actor.
        String stateString = BlockStateParser.serialize(held.state());
        String blockName = held.state().getBlock().getName().getString();
        // The cursor tick may be negative; spawn and keyframe ticks are both clamped to 0.
        int tick = TimelineWindow.getCursorTick();

        Actor actor = new Actor(UUID.randomUUID(),
                I18n.get("flashreplay.director.stage_props.actor_name", blockName), 0xE0392B);
        actor.spawnTick = Math.max(0, tick);
        // -1 as the despawn tick; the actor is given no despawn time here.
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:block_display";
        actor.propBlockState = stateString;
        // Initial motion keyframe at the target block's coordinates.
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(
                new Vector3d(target.getX(), target.getY(), target.getZ()), 0f, 0f, 0f, false, false, true);
        // The actor is added to the scene before its tracks are ensured, and the tracks exist
        // before setKeyframe, because setKeyframe needs motionTrackIndex from ensureMotionTrack.
        ActorSceneAccess.mutate(editorState, scene -> {
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, Math.max(0, tick), initialMotion);
        });
        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.director.stage_props.animated", blockName));
    }

    /** Stage Props section: pick a block, aim with the crosshair, place, extract,
     *  re-place or animate a held prop, and undo the last edit. */
    private static void renderStagePropsSection(@Nullable ReplayServer replayServer) {
        // Returns early when collapsed, so crosshair lookups and ghost publishing happen only
        // while the section is open.
        if (!ImGuiHelper.beginBrandedSection("Director_StageProps",
                I18n.get("flashreplay.director.stage_props"),
                ImGuiHelper.iconOrEmpty("\ue3c9"), false)) {
            return;
        }
        ImGui.textDisabled(I18n.get("flashreplay.director.stage_props.purpose"));

        ImGui.textUnformatted(I18n.get("flashreplay.director.stage_props.block"));
        ImGui.setNextItemWidth(ReplayUI.scaleUi(220));
        ReplayUIInput.render("##StagePropBlockId", stagePropBlockId);
        String blockId = ImGuiHelper.getString(stagePropBlockId);
        // The typed id is resolved every frame; an empty Optional disables Place and picks the
        // invalid-block tooltip.
        Optional<BlockState> resolved = StagePropService.resolveBlockState(blockId);

        // Sticky aim toggle: while armed, a placement ghost is published at the crosshair target.
        if (ReplayUICheckbox.render("##StagePropAim",
                I18n.get("flashreplay.director.stage_props.aim"), stagePropArmed)) {
            // The checkbox gets the current value and reports clicks, so the field is toggled
            // here.
            stagePropArmed = !stagePropArmed;
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.aim_tooltip"));
        BlockPos target = StagePropService.crosshairTarget();
        if (stagePropArmed && target != null) {
            // The ghost sits at the centre of the block's X and Z at the target Y; the flag passed
            // is whether the block id failed to resolve, and System.nanoTime stamps the publish.
            PlacementGhostPublisher.publish("stage_props",
                    List.of(new PlacementGhostPublisher.Ghost(
                            new Vector3d(target.getX() + 0.5, target.getY(), target.getZ() + 0.5),
                            0f, resolved.isEmpty())), System.nanoTime());
        }
        // Place needs a replay server, a resolved block and a crosshair target.
        boolean canPlace = replayServer != null && resolved.isPresent() && target != null;
        if (!canPlace) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.director.stage_props.place"))
                && canPlace) {
            StagePropService.place(replayServer, target, resolved.get());
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.director.stage_props.placed", blockId,
                    target.getX(), target.getY(), target.getZ()));
        }
        if (!canPlace) {
            ImGui.endDisabled();
            // An unresolved block id gets the invalid-block tooltip first; otherwise the no-target
            // tooltip is shown.
            ImGuiHelper.tooltip(I18n.get(resolved.isEmpty()
                    ? "flashreplay.director.stage_props.invalid_block"
                    : "flashreplay.director.stage_props.no_target"), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.place_tooltip"));
        }

        // Extract: pick up the block the crosshair rests on.
        BlockPos hitBlock = StagePropService.crosshairHitBlock();
        boolean canExtract = replayServer != null && hitBlock != null;
        if (!canExtract) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.director.stage_props.extract")) && canExtract) {
            StagePropService.extract(replayServer, hitBlock);
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.director.stage_props.extracted",
                    hitBlock.getX(), hitBlock.getY(), hitBlock.getZ()));
        }
        if (!canExtract) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.no_extract_target"), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.extract_tooltip"));
        }

        // While a block is held it can be placed again at the aim spot or committed as an
        // animated actor.
        StagePropService.HeldProp held = StagePropService.heldProp();
        // Held-prop controls appear only after an extract left a prop held.
        if (held != null) {
            ReplayUIButtons.sameLineIfTextFits(I18n.get("flashreplay.director.stage_props.place_held"));
            // Re-placing the held prop and animating it both need a server and a placement target.
            boolean canPlaceHeld = replayServer != null && target != null;
            if (!canPlaceHeld) {
                ImGui.beginDisabled();
            }
            if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.director.stage_props.place_held"))
                    && canPlaceHeld) {
                StagePropService.placeHeld(replayServer, target);
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.director.stage_props.held_placed"));
            }
            if (!canPlaceHeld) {
                ImGui.endDisabled();
            }
            ImGui.textDisabled(I18n.get("flashreplay.director.stage_props.holding",
                    held.state().getBlock().getName().getString()));
            boolean canAnimate = replayServer != null && target != null;
            if (!canAnimate) {
                ImGui.beginDisabled();
            }
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.director.stage_props.animate"))
                    && canAnimate) {
                // Through runUiAction, so an exception from the scene mutation shows in lastError
                // instead of escaping the frame.
                runUiAction(() -> animateHeldProp(held, replayServer, target));
            }
            if (!canAnimate) {
                ImGui.endDisabled();
            } else {
                ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.animate_tooltip"));
            }
        }

        // Undo is enabled only while the Stage Props journal has entries; the count is also shown
        // below.
        int journal = StagePropService.journalSize();
        boolean canUndo = replayServer != null && journal > 0;
        ReplayUIButtons.sameLineIfTextFits(I18n.get("flashreplay.director.stage_props.undo"));
        if (!canUndo) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.director.stage_props.undo")) && canUndo) {
            StagePropService.undoLast(replayServer);
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.director.stage_props.undone"));
        }
        if (!canUndo) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.director.stage_props.nothing_to_undo"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        ImGui.textDisabled(I18n.get("flashreplay.director.stage_props.count", journal));
    }

    private static void applyShotStart(CinematicRuntimeEditor editor, CinematicShot activeShot, int totalTicks) {
        // The authority derives the new range from the cursor tick and the source length; the
        // result is then applied like any other range.
        CinematicDirectorActions.ShotRange range = ShotRangeAuthority.startAtCursor(
                activeShot, TimelineWindow.getCursorTick(), totalTicks);
        if (applyShotRange(editor, range)) {
            // The overlay appears only when the apply returned no error.
            ReplayUI.setInfoOverlayShort(I18n.get(
                    "flashreplay.cinematic_director_shot_start_set", range.startTick()));
        }
    }

    private static void applyShotEnd(CinematicRuntimeEditor editor, CinematicShot activeShot, int totalTicks) {
        CinematicDirectorActions.ShotRange range = ShotRangeAuthority.endAtCursor(
                activeShot, TimelineWindow.getCursorTick(), totalTicks);
        if (applyShotRange(editor, range)) {
            ReplayUI.setInfoOverlayShort(I18n.get(
                    "flashreplay.cinematic_director_shot_end_set", range.endTick()));
        }
    }

    private static boolean applyShotRange(CinematicRuntimeEditor editor, CinematicDirectorActions.ShotRange range) {
        // Whatever apply returns replaces lastError; null means success and clears an old message.
        String error = ShotRangeAuthority.apply(editor, range);
        lastError = error;
        return error == null;
    }

    private static void previewActiveTake(ReplayServer replayServer, CinematicDirectorActions.PreviewRange previewRange) {
        // Plays the given tick range on the replay server; callers make sure both the server and
        // the range exist.
        replayServer.previewReplayRange(previewRange.startTick(), previewRange.endTick());
        ReplayUI.setInfoOverlayShort(I18n.get(
                "flashreplay.cinematic_director_previewing", previewRange.startTick(), previewRange.endTick()));
    }

    private static int sourceTotalTicks(
            CinematicRuntimeEditor editor, CinematicShot activeShot, ReplayServer replayServer) {
        // A live server with a positive length wins; otherwise the matching project source's
        // length is used, clamped at 0, and last the shot's end tick. Example: no server and no
        // matching source with a shot at 40-200 gives 200.
        int liveTotalTicks = replayServer == null ? 0 : replayServer.getTotalReplayTicks();
        if (liveTotalTicks > 0) {
            return liveTotalTicks;
        }
        return editor.project().sources.stream()
                .filter(source -> source.sourceId.equals(activeShot.sourceId))
                .findFirst()
                .map(source -> Math.max(0, source.totalTicks))
                .orElse(Math.max(0, activeShot.sourceEndTick));
    }

    private static void applyRig(CinematicRuntimeEditor editor, CameraRigRequest request, String rigLabel) {
        // The overlay confirms only rigs that applied without throwing.
        if (runUiAction(() -> editor.applyCameraRig(request))) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_rig_applied", rigLabel));
        }
    }

    private static void bakeConstantSpeed(CinematicRuntimeEditor editor, CinematicShot activeShot) {
        // The count is computed from the shot's range before the bake; see
        // constantSpeedKeyframeCount.
        int keyframeCount = constantSpeedKeyframeCount(activeShot.sourceStartTick, activeShot.sourceEndTick);
        if (runUiAction(() -> editor.bakeConstantSpeedCameraPath(
                activeShot.sourceStartTick,
                activeShot.sourceEndTick,
                keyframeCount,
                InterpolationType.SMOOTH))) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_director_rig_applied",
                    I18n.get("flashreplay.cinematic_rig_constant_speed")));
        }
    }

    /** @return the keyframe count Constant Speed bakes for a shot spanning
     *  {@code [startTick, endTick]}: about one sample per 10 ticks plus two,
     *  clamped to {@code [2, 120]}. */
    static int constantSpeedKeyframeCount(int startTick, int endTick) {
        int span = Math.max(0, endTick - startTick);
        // Example: span 500 gives 500/10 + 2 = 52; span 5 gives 2; span 2000 gives 202, capped to
        // 120; a reversed range counts as span 0, giving 2.
        return Math.max(2, Math.min(120, span / 10 + 2));
    }

    private static void captureCameraPoint(CinematicRuntimeEditor editor, CinematicTake activeTake, CameraPose pose) {
        // A negative cursor tick is clamped to 0; the point uses the default interpolation and the
        // take's track prefix.
        int tick = Math.max(0, TimelineWindow.getCursorTick());
        if (runUiAction(() -> editor.captureCameraPoint(
                tick, pose, InterpolationType.getDefault(), trackPrefix(activeTake)))) {
            ReplayUI.setInfoOverlayShort(I18n.get(
                    "flashreplay.cinematic_director_camera_point_added", tick));
        }
    }

    private static Optional<CameraPose> currentCameraPose() {
        // No camera entity, for example when no world is loaded, means no pose, and every gate
        // that needs a camera stays blocked.
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            return Optional.empty();
        }
        EditorState editorState = EditorStateManager.getCurrent();
        // Roll comes from the replay-visuals override when it is on; otherwise 0.
        float roll = editorState != null && editorState.replayVisuals.overrideRoll
                ? editorState.replayVisuals.overrideRollAmount
                : 0.0f;
        return Optional.of(new CameraPose(
                new Vector3d(camera.getX(), camera.getY(), camera.getZ()),
                camera.getYRot(),
                camera.getXRot(),
                roll,
                currentFov(editorState)));
    }

    private static float currentFov(EditorState editorState) {
        // The override FOV is used only when enabled and at least 1, and capped at 110. Example:
        // 130 gives 110; an override of 0.5 falls back to the game option.
        if (editorState != null && editorState.replayVisuals.overrideFov && editorState.replayVisuals.overrideFovAmount >= 1.0f) {
            return Math.min(110.0f, editorState.replayVisuals.overrideFovAmount);
        }
        // The game's FOV option is cast to int, so any fraction is dropped.
        return (int) Minecraft.getInstance().options.fov().get();
    }

    private static Vector3d lookDirection(CameraPose pose) {
        // Uses Minecraft's angle convention: yaw 0 faces +Z, positive pitch looks down, hence the
        // negated sine for Y. Example: yaw 90, pitch 0 gives (-1, 0, 0), facing -X.
        double pitchRadians = Math.toRadians(pose.pitch());
        double yawRadians = Math.toRadians(-pose.yaw());
        double cosPitch = Math.cos(pitchRadians);
        return new Vector3d(Math.sin(yawRadians) * cosPitch, -Math.sin(pitchRadians), Math.cos(yawRadians) * cosPitch);
    }

    private static String trackPrefix(CinematicTake activeTake) {
        // A blank or null take name falls back to the localized word for take, so track names are
        // never empty.
        if (activeTake.name != null && !activeTake.name.isBlank()) {
            return activeTake.name;
        }
        return I18n.get("flashreplay.cinematic_take");
    }

    private static void renderActiveTakeDeliverableStatus(CinematicRuntimeEditor editor) {
        ExportDeliverableIndex index = currentDeliverableIndex();
        // The portfolio groups the deliverables indexed for the active take's export reference
        // into latest, selected and approved.
        ExportReviewPortfolio portfolio = ExportReviewPortfolio.fromIndex(index, editor.activeExportRef());
        if (!portfolio.hasLatest()) {
            ReplayUIEmptyState.render(
                    ImGuiHelper.iconOrEmpty(REVIEW_ICON_NO_EXPORT),
                    I18n.get("flashreplay.cinematic_take_export_missing"),
                    I18n.get("flashreplay.cinematic_take_export_missing_desc"));
            return;
        }
        ExportDeliverable record = portfolio.requireLatest();
        // The notes buffer is synced before the input is drawn, so switching to a new latest
        // export shows its notes at once.
        syncExportReviewEditor(record);
        ExportOutputAvailability latestAvailability = portfolio.requireLatestAvailability();
        // One-line status strip for the latest export, full output path on hover.
        ImGui.textColored(
                exportStatusStripColor(record, latestAvailability),
                exportStatusStripLabel(record.outputPath(), record.review().status(),
                        record.validationReport().status(), latestAvailability.available()));
        // The strip shows only the file name; the hover text gives the full output path.
        ImGuiHelper.tooltip(record.outputPath());
        renderSelectedExportStatus(portfolio);
        renderApprovedExportStatus(portfolio);
        if (ImGuiHelper.beginBrandedSectionCard(
                "CinematicProject_ReviewNotes",
                I18n.get("flashreplay.cinematic_review_notes_section"),
                ImGuiHelper.iconOrEmpty(SECTION_ICON_REVIEW),
                true)) {
            ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
            ReplayUIInput.render(
                    "##CinematicExportReviewNotes",
                    I18n.get("flashreplay.cinematic_export_review_notes"),
                    exportReviewNotes);
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.cinematic_export_select") + "##SelectExport")) {
                // Select, Approve, Reject and Apply all write the notes buffer together with a
                // status; Apply keeps the current review status.
                runUiAction(() -> updateDeliverableReview(record, ExportReview.Status.SELECTED));
            }
            // Approve is gated on portfolio.canApproveLatest(); while blocked, the tooltip
            // explains the blocker.
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_export_approve"));
            // The approval rule lives in the portfolio; this window only disables the button and
            // explains the blocker.
            boolean canApprove = portfolio.canApproveLatest();
            if (!canApprove) {
                ImGui.beginDisabled();
            }
            boolean approveClicked = ReplayUIButtons.primarySmallButton(
                    I18n.get("flashreplay.cinematic_export_approve") + "##ApproveExport");
            if (!canApprove) {
                ImGui.endDisabled();
                ImGuiHelper.tooltip(approveBlockedTooltip(portfolio), ImGuiHoveredFlags.AllowWhenDisabled);
            }
            // The click is acted on only after the disabled block is closed; a disabled button
            // reports no click.
            if (approveClicked) {
                runUiAction(() -> updateDeliverableReview(record, ExportReview.Status.APPROVED));
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.cinematic_export_reject"));
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.cinematic_export_reject") + "##RejectExport")) {
                runUiAction(() -> updateDeliverableReview(record, ExportReview.Status.REJECTED));
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.apply"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.apply") + "##ExportReviewNotes")) {
                runUiAction(() -> updateDeliverableReview(record, record.review().status()));
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    /**
     * Short file name for the export status rows.
     *
     * <p>Returns the part after the last {@code \} or {@code /}. {@code null} or blank input
     * yields {@code "-"}; a path without a slash, or ending in one, is returned whole
     * (with backslashes normalized to slashes).
     */
    static String exportOutputDisplayName(String outputPath) {
        if (outputPath == null || outputPath.isBlank()) {
            return "-";
        }
        // Example: "C:\out\a.mp4" becomes "C:/out/a.mp4" and returns "a.mp4"; "clips/" is returned
        // whole as "clips/".
        String normalized = outputPath.replace('\\', '/');
        int lastSlash = normalized.lastIndexOf('/');
        if (lastSlash < 0 || lastSlash == normalized.length() - 1) {
            return normalized;
        }
        return normalized.substring(lastSlash + 1);
    }

    /**
     * One-line export status: {@code Latest <file> | <review> | QC <validation> | available/missing}.
     * A {@code null} review status counts as UNREVIEWED and a {@code null} validation status as NOT_RUN.
     */
    static String exportStatusStripLabel(
            String outputPath,
            ExportReview.Status reviewStatus,
            ExportValidationReport.Status validationStatus,
            boolean outputAvailable) {
        ExportReview.Status safeReviewStatus = reviewStatus == null
                ? ExportReview.Status.UNREVIEWED
                : reviewStatus;
        ExportValidationReport.Status safeValidationStatus = validationStatus == null
                ? ExportValidationReport.Status.NOT_RUN
                : validationStatus;
        // Example: path "/r/a.mp4", status null, validation PASSED, output present gives "Latest
        // a.mp4 | UNREV | QC PASS | available".
        return "Latest " + exportOutputDisplayName(outputPath)
                + " | " + reviewToken(safeReviewStatus)
                + " | QC " + validationToken(safeValidationStatus)
                + " | " + (outputAvailable ? "available" : "missing");
    }

    /**
     * Color for the status strip: error when the output is missing or validation FAILED,
     * warning when validation is WARNING or NOT_RUN, ready otherwise.
     */
    private static int exportStatusStripColor(ExportDeliverable record, ExportOutputAvailability availability) {
        ExportValidationReport.Status validationStatus = record.validationReport().status();
        // A missing output outranks every validation result and gives the error colour.
        if (!availability.available() || validationStatus == ExportValidationReport.Status.FAILED) {
            return ReplayUIPalette.STATUS_ERROR;
        }
        if (validationStatus == ExportValidationReport.Status.WARNING
                || validationStatus == ExportValidationReport.Status.NOT_RUN) {
            return ReplayUIPalette.STATUS_WARNING;
        }
        return ReplayUIPalette.STATUS_READY;
    }

    private static void renderOutputAvailability(ExportOutputAvailability availability) {
        if (availability.available()) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_export_output_available"));
        } else {
            ImGui.textColored(
                    ReplayUIPalette.STATUS_ERROR,
                    I18n.get("flashreplay.cinematic_export_output_missing"));
        }
        // The hover text shows the resolved path, whichever way the output was found.
        ImGuiHelper.tooltip(availability.resolvedPath().toString());
    }

    /**
     * Localized tooltip for the approval blocker reported by
     * {@link ExportReviewPortfolio#approvalBlocker()}; empty when there is none.
     */
    private static String approveBlockedTooltip(ExportReviewPortfolio portfolio) {
        // Exhaustive over the blocker enum; the two no-blocker cases give an empty tooltip.
        return switch (portfolio.approvalBlocker()) {
            case OUTPUT_MISSING -> I18n.get("flashreplay.cinematic_export_approve_output_missing");
            case EXPORT_NOT_SUCCEEDED -> I18n.get("flashreplay.cinematic_export_approve_status_blocked",
                    portfolio.requireLatest().status().name());
            case VALIDATION_NOT_PASSED -> I18n.get("flashreplay.cinematic_export_approve_blocked",
                    portfolio.requireLatest().validationReport().status().name());
            case NO_LATEST, NONE -> "";
        };
    }

    private static void renderApprovedExportStatus(ExportReviewPortfolio portfolio) {
        // Three cases: the approved export is the latest, an older export is approved (name, path
        // tooltip and availability shown), or nothing is approved.
        if (portfolio.approvedIsLatest()) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_take_approved_current"));
        } else if (portfolio.hasApproved()) {
            ImGui.textDisabled(reviewedExportInlineLabel(
                    I18n.get("flashreplay.cinematic_take_approved_export", "%s"),
                    portfolio.requireApproved().outputPath()));
            ImGuiHelper.tooltip(portfolio.requireApproved().outputPath());
            ReplayUIButtons.sameLineIfFits(outputAvailabilityInlineLabel(portfolio.requireApprovedAvailability()));
            renderOutputAvailability(portfolio.requireApprovedAvailability());
        } else {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_take_approved_missing"));
        }
    }

    private static void renderSelectedExportStatus(ExportReviewPortfolio portfolio) {
        // Same three-way layout as the approved row, for the selected export.
        if (portfolio.selectedIsLatest()) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_take_selected_current"));
        } else if (portfolio.hasSelected()) {
            ImGui.textDisabled(reviewedExportInlineLabel(
                    I18n.get("flashreplay.cinematic_take_selected_export", "%s"),
                    portfolio.requireSelected().outputPath()));
            ImGuiHelper.tooltip(portfolio.requireSelected().outputPath());
            ReplayUIButtons.sameLineIfFits(outputAvailabilityInlineLabel(portfolio.requireSelectedAvailability()));
            renderOutputAvailability(portfolio.requireSelectedAvailability());
        } else {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_take_selected_missing"));
        }
    }

    /**
     * Fills the {@code %s} placeholder of a translated template with the output's short
     * file name; a {@code null} or blank template yields the file name alone.
     */
    static String reviewedExportInlineLabel(String translatedTemplate, String outputPath) {
        String displayName = exportOutputDisplayName(outputPath);
        // Example: template "Approved: %s" with path "/x/y.mp4" gives "Approved: y.mp4"; a blank
        // template gives "y.mp4".
        return translatedTemplate == null || translatedTemplate.isBlank()
                ? displayName
                : translatedTemplate.replace("%s", displayName);
    }

    /** Single-word output availability label for the reviewed-export rows. */
    private static String outputAvailabilityInlineLabel(ExportOutputAvailability availability) {
        return availability.available()
                ? I18n.get("flashreplay.cinematic_export_output_available")
                : I18n.get("flashreplay.cinematic_export_output_missing");
    }

    private static void updateDeliverableReview(ExportDeliverable deliverable, ExportReview.Status status) {
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        // The review is stamped with the current time; the notes come from the buffer, trimmed,
        // with at most one entry.
        ExportReview review = new ExportReview(
                1,
                status,
                reviewNotesFromEditor(),
                System.currentTimeMillis());
        try {
            boolean updated = new ExportReviewService(
                    FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot),
                    dataRoot).updateReview(
                            deliverable.deliverableId(),
                            review.status(),
                            review.notes(),
                            review.updatedAtEpochMs());
            // A false result means the deliverable is no longer in the catalog; the exception
            // reaches runUiAction and is shown in lastError.
            if (!updated) {
                throw new IllegalStateException("Export deliverable is no longer available");
            }
            // The cache is emptied after a successful write so the next frame reloads the catalog
            // and shows the new status.
            cachedDeliverableIndex = null;
            cachedDeliverableIndexAtMs = 0L;
        } catch (IOException e) {
            // IOException is checked, so it is wrapped in a RuntimeException, which runUiAction
            // catches.
            throw new RuntimeException("Export review update failed", e);
        }
    }

    private static void syncExportReviewEditor(ExportDeliverable deliverable) {
        // The buffer is reloaded only when the latest deliverable changes, so notes being typed
        // survive later frames.
        if (deliverable.deliverableId().equals(editedDeliverableId)) {
            return;
        }
        editedDeliverableId = deliverable.deliverableId();
        // Only the first stored note is loaded; an empty note list gives an empty buffer.
        String note = deliverable.review().notes().isEmpty()
                ? ""
                : deliverable.review().notes().getFirst();
        exportReviewNotes.set(note);
    }

    private static List<String> reviewNotesFromEditor() {
        String note = ImGuiHelper.getString(exportReviewNotes).trim();
        // Whitespace-only input saves no note at all.
        return note.isEmpty() ? List.of() : List.of(note);
    }

    private static ExportDeliverableIndex currentDeliverableIndex() {
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        long now = System.currentTimeMillis();
        // Example: loaded at 5000 ms, it is reused through 5999 ms and reloaded at 6000 ms; a
        // different data root or an emptied cache reloads at once.
        if (cachedDeliverableIndex == null
                || !dataRoot.equals(cachedDeliverableDataRoot)
                || now - cachedDeliverableIndexAtMs >= DELIVERABLE_INDEX_REFRESH_MS) {
            cachedDeliverableDataRoot = dataRoot;
            cachedDeliverableIndexAtMs = now;
            cachedDeliverableIndex = ExportDeliverableIndex.load(
                    FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot),
                    dataRoot);
        }
        return cachedDeliverableIndex;
    }

    /** Source-health resolver for the board model, backed by the shared health cache. */
    private static Function<SourceReplayRef, ReplayHealthState> currentSourceHealthResolver(
            CinematicProject project) {
        // A resolver for this project, taken from the shared cache, so repeated board builds can
        // reuse health results.
        return sourceHealthCache.currentResolver(project);
    }

    private static CaptureClipCatalogIndex currentCaptureClipIndex() {
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        long now = System.currentTimeMillis();
        // Same reload rules and period as the deliverable index, applied to the capture catalog
        // file.
        if (cachedCaptureClipIndex == null
                || !dataRoot.equals(cachedCaptureClipDataRoot)
                || now - cachedCaptureClipIndexAtMs >= DELIVERABLE_INDEX_REFRESH_MS) {
            cachedCaptureClipDataRoot = dataRoot;
            cachedCaptureClipIndexAtMs = now;
            cachedCaptureClipIndex = CaptureClipCatalogIndex.load(
                    FlashReplayDataDirectories.captureCatalogFile(dataRoot),
                    dataRoot);
        }
        return cachedCaptureClipIndex;
    }

    private static void invalidateCaptureClipIndex() {
        // Resetting the timestamp too forces the next currentCaptureClipIndex call to reload.
        cachedCaptureClipIndex = null;
        cachedCaptureClipIndexAtMs = 0L;
    }

    private static void syncNameEditors(
            CinematicProject project,
            CinematicScene activeScene,
            CinematicShot activeShot,
            CinematicTake activeTake) {
        // Each buffer group is reloaded only when its entity id changes; null notes become empty
        // text. Switching shots reloads the shot and take buffers, and unsaved edits in them are
        // discarded.
        if (!project.projectId.equals(editedProjectId)) {
            projectName.set(project.name);
            editedProjectId = project.projectId;
        }
        if (!activeScene.sceneId.equals(editedSceneId)) {
            sceneName.set(activeScene.name);
            sceneNotes.set(activeScene.notes == null ? "" : activeScene.notes);
            editedSceneId = activeScene.sceneId;
        }
        if (!activeShot.shotId.equals(editedShotId)) {
            shotName.set(activeShot.name);
            shotNotes.set(activeShot.notes == null ? "" : activeShot.notes);
            editedShotId = activeShot.shotId;
        }
        if (!activeTake.takeId.equals(editedTakeId)) {
            takeName.set(activeTake.name);
            takeNotes.set(activeTake.notes == null ? "" : activeTake.notes);
            editedTakeId = activeTake.takeId;
        }
    }

    public static void resetRuntimeSmokeRenderedInspectorBody() {
        // Cleared by probes before a frame; renderShotBoard sets it again.
        runtimeSmokeRenderedInspectorBody = false;
    }

    public static boolean hasRuntimeSmokeRenderedInspectorBody() {
        return runtimeSmokeRenderedInspectorBody;
    }

    /** Requests that the next frame select the Inspector tab; the request is consumed
     *  when that tab renders. */
    public static void requestRuntimeSmokeInspectorTab() {
        // Consumed in renderCinematicProjectDetailTabs once the Inspector tab renders.
        runtimeSmokeSelectInspectorTab = true;
    }

    public static void resetRuntimeSmokeRenderedShotReviewNotes() {
        runtimeSmokeRenderedShotReviewNotes = false;
    }

    public static boolean hasRuntimeSmokeRenderedShotReviewNotes() {
        return runtimeSmokeRenderedShotReviewNotes;
    }

    /** Resets the Director section render markers before a probe frame. */
    public static void resetRuntimeSmokeDirectorTabProbes() {
        // The director section markers are set on every frame their headers render, so probes
        // reset them before checking.
        runtimeSmokeRenderedDirectorShotRange = false;
        runtimeSmokeRenderedDirectorCameraAuthoring = false;
        runtimeSmokeRenderedDirectorSubjectFraming = false;
        runtimeSmokeRenderedDirectorPoseBadges = false;
    }

    /** Requests that the next frame select the Director tab; the request is consumed
     *  when that tab renders. */
    public static void requestRuntimeSmokeDirectorTab() {
        // Only honoured when the studio mode shows director tools; otherwise it stays pending.
        runtimeSmokeSelectDirectorTab = true;
    }

    /** @return {@code true} once the Shot Range, Camera Authoring and Subject Framing
     *  sections have all rendered since the last reset. */
    public static boolean hasRuntimeSmokeRenderedDirectorSections() {
        // Subject Framing is included even though it starts collapsed, because its marker is set
        // before the collapsed check.
        return runtimeSmokeRenderedDirectorShotRange
                && runtimeSmokeRenderedDirectorCameraAuthoring
                && runtimeSmokeRenderedDirectorSubjectFraming;
    }

    /** @return {@code true} once a pose status badge rendered since the last reset. */
    public static boolean hasRuntimeSmokeRenderedDirectorPoseBadges() {
        return runtimeSmokeRenderedDirectorPoseBadges;
    }

    /** Shot-range round-trip check: sets the start at a third and the end at two thirds
     *  of the source through {@link ShotRangeAuthority}, then reads the active range back.
     *
     *  @return a failure description, or {@code null} when the range round-trips. */
    public static @Nullable String runtimeSmokeShotRangeRoundTrip(
            CinematicRuntimeEditor editor, int totalTicks) {
        // With 300 ticks the start goes to the cursor at 100 and the end to 200; the check then
        // expects the authority to read back endRange's start and end.
        if (editor == null || editor.activeShot() == null) {
            return "no active shot";
        }
        if (totalTicks < 2) {
            return "source too short: " + totalTicks + " ticks";
        }
        CinematicDirectorActions.ShotRange startRange = ShotRangeAuthority.startAtCursor(
                editor.activeShot(), totalTicks / 3, totalTicks);
        String startError = ShotRangeAuthority.apply(editor, startRange);
        if (startError != null) {
            return "set-start failed: " + startError;
        }
        CinematicDirectorActions.ShotRange endRange = ShotRangeAuthority.endAtCursor(
                editor.activeShot(), totalTicks * 2 / 3, totalTicks);
        String endError = ShotRangeAuthority.apply(editor, endRange);
        if (endError != null) {
            return "set-end failed: " + endError;
        }
        int[] activeRange = ShotRangeAuthority.activeRange(editor);
        if (activeRange == null) {
            return "no active range after apply";
        }
        if (activeRange[0] != endRange.startTick() || activeRange[1] != endRange.endTick()) {
            return "range did not round-trip: expected " + endRange.startTick()
                    + "-" + endRange.endTick() + " but authority reads "
                    + activeRange[0] + "-" + activeRange[1];
        }
        return null;
    }

    private static void renderShotBoard(CinematicRuntimeEditor editor) {
        ImGui.spacing();
        CinematicProject project = editor.project();
        // A new board model is built each frame from the project, both cached catalog indices and
        // the health resolver; only the derived graph and grouping are memoized.
        CinematicProjectBoardModel.Board board = CinematicProjectBoardModel.fromProject(
                project,
                currentDeliverableIndex(),
                currentCaptureClipIndex(),
                currentSourceHealthResolver(project));
        ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, I18n.get(
                "flashreplay.cinematic_project_summary",
                board.sceneCount(),
                board.shotCount(),
                board.takeCount()));
        // Marks that the board body rendered, for runtime smoke probes.
        runtimeSmokeRenderedInspectorBody = true;
        // When the rebuilt board equals the previous one, the graph and per-scene grouping are
        // reused instead of recomputed.
        BoardDerivedModel derived = boardDerivedModel(board);
        CinematicShotGraphModel.Graph graph = derived.graph();
        CinematicShotGraphRenderer.ShotSelection selectedShot = CinematicShotGraphRenderer.render(graph);
        // A shot clicked in the graph becomes the active shot through the editor.
        if (selectedShot != null) {
            runUiAction(() -> editor.switchActiveShot(selectedShot.sceneId(), selectedShot.shotId()));
        }
        if (ImGui.beginChild("##CinematicShotBoard", 0, 0, true)) {
            if (ImGui.beginTable("##CinematicShotBoardTable",
                    SHOT_BOARD_COLUMN_COUNT,
                    8256)) {
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_scene_shot"), ImGuiTableColumnFlags.WidthStretch);
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_range"));
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_take"), ImGuiTableColumnFlags.WidthStretch);
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_status"));
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_export"), ImGuiTableColumnFlags.WidthStretch);
                ImGui.tableSetupColumn(I18n.get("flashreplay.cinematic_board_clip"));
                ImGui.tableHeadersRow();

                // Rows are drawn in the scene order of the board, with the six columns set up
                // above.
                renderShotBoardRows(editor, board, derived.shotsByScene());
                ImGui.endTable();
            }
        }
        ImGui.endChild();
    }

    private static void renderShotBoardRows(
            CinematicRuntimeEditor editor,
            CinematicProjectBoardModel.Board board,
            Map<UUID, List<CinematicProjectBoardModel.ShotRow>> shotsByScene) {
        // Scenes are drawn in board order. Shots whose scene id is not among board.scenes() are
        // grouped by boardShotsByScene but never reached by this loop.
        for (CinematicProjectBoardModel.SceneRow scene : board.scenes()) {
            List<CinematicProjectBoardModel.ShotRow> sceneShots = shotsByScene.getOrDefault(scene.sceneId(), List.of());
            for (CinematicProjectBoardModel.ShotRow shot : sceneShots) {
                renderShotBoardRow(editor, shot);
            }
            // A scene without shots still gets one row, so it stays visible on the board.
            if (sceneShots.isEmpty()) {
                renderEmptyShotBoardSceneRow(scene);
            }
        }
    }

    /** Preserves the table renderer's scene order while avoiding one linear shot scan per scene. */
    static Map<UUID, List<CinematicProjectBoardModel.ShotRow>> boardShotsByScene(
            CinematicProjectBoardModel.Board board) {
        // LinkedHashMap keeps board scene order. Every scene is entered first, so empty scenes map
        // to an empty list; shots with an unknown scene id are appended after them.
        Map<UUID, List<CinematicProjectBoardModel.ShotRow>> grouped = new LinkedHashMap<>();
        if (board == null) {
            return Map.of();
        }
        for (CinematicProjectBoardModel.SceneRow scene : board.scenes()) {
            grouped.putIfAbsent(scene.sceneId(), new ArrayList<>());
        }
        for (CinematicProjectBoardModel.ShotRow shot : board.shots()) {
            grouped.computeIfAbsent(shot.sceneId(), ignored -> new ArrayList<>()).add(shot);
        }
        Map<UUID, List<CinematicProjectBoardModel.ShotRow>> immutable = new LinkedHashMap<>();
        // Lists and map are wrapped as unmodifiable, so the cached derived model cannot be changed
        // through the map it hands out.
        grouped.forEach((sceneId, shots) -> immutable.put(sceneId, List.copyOf(shots)));
        return Collections.unmodifiableMap(immutable);
    }

    /** Reuses the derived graph and grouping while the board stays equal to the cached one. */
    static BoardDerivedModel boardDerivedModel(
            @Nullable CinematicProjectBoardModel.Board board) {
        BoardDerivedModel cached = cachedBoardDerivedModel;
        // Compares by Objects.equals, so an equal board rebuilt on a later frame reuses the model.
        // A null board is cached as well: a second null call reuses the result.
        if (cached != null && Objects.equals(cachedBoardForDerivedModel, board)) {
            return cached;
        }
        BoardDerivedModel computed = new BoardDerivedModel(
                CinematicShotGraphModel.fromBoard(board),
                boardShotsByScene(board));
        // Counts only real recomputations, never cache hits.
        boardDerivedModelRecomputeCount++;
        cachedBoardForDerivedModel = board;
        cachedBoardDerivedModel = computed;
        return computed;
    }

    static void resetBoardDerivedModelCacheForTest() {
        // Empties the memo and zeroes the counter so a check can start from a known state.
        cachedBoardForDerivedModel = null;
        cachedBoardDerivedModel = null;
        boardDerivedModelRecomputeCount = 0;
    }

    /** Shot graph and per-scene shot rows derived from one board snapshot. */
    record BoardDerivedModel(CinematicShotGraphModel.Graph graph,
            Map<UUID, List<CinematicProjectBoardModel.ShotRow>> shotsByScene) {}

    private static void renderEmptyShotBoardSceneRow(CinematicProjectBoardModel.SceneRow scene) {
        // Pushes the scene UUID, or its name when the id is null, so cells in different scenes do
        // not share ImGui ids.
        ImGui.pushID(scene.sceneId() == null ? scene.sceneName() : scene.sceneId().toString());
        ImGui.tableNextColumn();
        renderShotBoardText((scene.activeScene() ? "* " : "") + scene.sceneName()
                        + "\n" + I18n.get("flashreplay.cinematic_board_empty_scene"),
                scene.sceneName(),
                ReplayUIPalette.TEXT_DISABLED);
        ImGui.tableNextColumn();
        renderShotBoardText("-", "", ReplayUIPalette.TEXT_DISABLED);
        // Starts at 2 because the name and range columns are already filled; the rest are padded
        // with "-" up to SHOT_BOARD_COLUMN_COUNT.
        for (int column = 2; column < SHOT_BOARD_COLUMN_COUNT; column++) {
            ImGui.tableNextColumn();
            renderShotBoardText("-", "", ReplayUIPalette.TEXT_DISABLED);
        }
        ImGui.popID();
    }

    private static void renderShotBoardRow(CinematicRuntimeEditor editor, CinematicProjectBoardModel.ShotRow shot) {
        // Same id scoping as empty scene rows, keyed by the shot id or its name.
        ImGui.pushID(shot.shotId() == null ? shot.shotName() : shot.shotId().toString());
        ImGui.tableNextColumn();
        renderShotBoardIdentityCell(editor, shot);

        ImGui.tableNextColumn();
        renderShotBoardText(shot.sourceStartTick() + "-" + shot.sourceEndTick(),
                "Range: " + shot.sourceStartTick() + "-" + shot.sourceEndTick()
                        + "\nDuration: " + shot.durationTicks() + " ticks");

        ImGui.tableNextColumn();
        // Example: active take "Take 2" of 3, marked as selected, reads "Take 2 (3) *".
        String takeLabel = shot.activeTakeName() + " (" + shot.takeCount() + ")";
        if (shot.activeTakeSelected()) {
            takeLabel += " *";
        }
        // Clicking switches only when the row is not already the active shot and all three ids
        // exist.
        if (ImGui.selectable(boardSelectableLabel(takeLabel, "Take"), shot.activeShot())
                && !shot.activeShot()
                && shot.sceneId() != null
                && shot.shotId() != null
                && shot.activeTakeId() != null) {
            runUiAction(() -> editor.switchActiveTake(shot.sceneId(), shot.shotId(), shot.activeTakeId()));
        }
        renderShotBoardTooltip(boardTakeTooltip(shot));

        ImGui.tableNextColumn();
        // Workflow text combines shot status, take status and note count; its colour follows the
        // shot status.
        renderShotBoardText(
                boardWorkflowLabel(shot.shotStatus(), shot.activeTakeStatus(), shot.noteCount()),
                boardWorkflowTooltip(shot),
                boardShotStatusColor(shot.shotStatus()));

        ImGui.tableNextColumn();
        renderShotBoardText(
                boardExportSummaryLabel(shot.exportSummary()),
                boardExportSummaryTooltip(shot.exportSummary()),
                boardExportSummaryColor(shot.exportSummary()));

        ImGui.tableNextColumn();
        // The clip column uses the default colour; its tooltip adds the source name to the clip
        // details.
        renderShotBoardText(
                boardCaptureSummaryLabel(shot.captureSummary()),
                boardCaptureAndSourceTooltip(shot));

        ImGui.popID();
    }

    /** Source-health warnings cannot be hidden behind the detailed identity tooltip. */
    private static void renderShotBoardIdentityCell(
            CinematicRuntimeEditor editor, CinematicProjectBoardModel.ShotRow shot) {
        // One tooltip string is used for the scene line, the shot selectable and any health alert.
        String identityTooltip = boardIdentityTooltip(shot);
        renderShotBoardText((shot.activeShot() ? "* " : "") + shot.sceneName(),
                identityTooltip, ReplayUIPalette.TEXT_MUTED);
        if (ImGui.selectable(boardSelectableLabel(shot.shotName(), "Shot"), shot.activeShot())
                && !shot.activeShot()
                && shot.sceneId() != null
                && shot.shotId() != null) {
            runUiAction(() -> editor.switchActiveShot(shot.sceneId(), shot.shotId()));
        }
        renderShotBoardTooltip(identityTooltip);
        // The health label appears only for states that cannot open without repair.
        if (isSourceHealthAlerting(shot.sourceHealth())) {
            renderShotBoardText(boardSourceHealthLabel(shot.sourceHealth()), identityTooltip,
                    boardSourceHealthColor(shot.sourceHealth()));
        }
    }

    /** Any health whose file cannot open directly deserves a persistent declarative alert. */
    static boolean isSourceHealthAlerting(@Nullable ReplayHealthState health) {
        // Null health means unknown and raises no alert.
        return health != null && !health.canOpenWithoutRepair();
    }

    private static void renderShotBoardText(String label, String tooltip) {
        // Uses the primary text colour.
        renderShotBoardText(label, tooltip, ReplayUIPalette.TEXT_PRIMARY);
    }

    private static void renderShotBoardText(String label, String tooltip, int color) {
        // A null or blank label is drawn as "-", so a cell is never empty.
        ImGui.textColored(color, label == null || label.isBlank() ? "-" : label);
        renderShotBoardTooltip(tooltip);
    }

    /** Shows the tooltip unless it is null, blank or "-". */
    private static void renderShotBoardTooltip(String tooltip) {
        // The "-" check lets callers pass the same placeholder they draw and get no tooltip.
        if (tooltip != null && !tooltip.isBlank() && !"-".equals(tooltip)) {
            ImGuiHelper.tooltip(tooltip);
        }
    }

    /** Prevents an empty column name from making the shared Selectable ID ambiguous. */
    static String boardSelectableLabel(String visibleText, String hiddenId) {
        String visible = visibleText == null || visibleText.isBlank() ? "Shot" : visibleText;
        String id = hiddenId == null || hiddenId.isBlank() ? "Row" : hiddenId;
        // Example: visible "A##B" with a blank hidden id gives "A# #B##Row"; breaking "##" in the
        // visible text keeps it from starting ImGui's hidden-id part early.
        return visible.replace("##", "# #") + "##" + id;
    }

    static String boardExportSummaryLabel(CinematicProjectBoardModel.ExportSummary summary) {
        // No summary or no latest export gives "-"; otherwise four tokens, for example "STALE /
        // UNREV / WARN / ok".
        if (summary == null || !summary.hasLatest()) {
            return "-";
        }
        String output = summary.latestOutputAvailable() ? "ok" : "missing";
        return exportStatusToken(summary.latestStatus())
                + " / " + reviewToken(summary.latestReviewStatus())
                + " / " + validationToken(summary.latestValidationStatus())
                + " / " + output;
    }

    static String boardExportSummaryTooltip(CinematicProjectBoardModel.ExportSummary summary) {
        // Raw enum names are used here, unlike the short tokens in the column label.
        if (summary == null || !summary.hasLatest()) {
            return "No export";
        }
        String output = summary.latestOutputAvailable() ? "available" : "missing";
        String path = summary.latestOutputPath() == null || summary.latestOutputPath().isBlank()
                ? "-"
                : summary.latestOutputPath();
        return "Export: " + summary.latestStatus()
                + "\nReview: " + summary.latestReviewStatus()
                + "\nQC: " + summary.latestValidationStatus()
                + "\nOutput: " + output
                + "\nPath: " + path;
    }

    static int boardExportSummaryColor(CinematicProjectBoardModel.ExportSummary summary) {
        if (summary == null || !summary.hasLatest()) {
            return ReplayUIPalette.TEXT_DISABLED;
        }
        // Error wins over warning, and warning over ready. Example: an APPROVED review with FAILED
        // validation is shown in the error colour.
        if (summary.latestStatus() == ExportDeliverableStatus.FAILED
                || summary.latestStatus() == ExportDeliverableStatus.CANCELLED
                || summary.latestStatus() == ExportDeliverableStatus.MISSING_SOURCE
                || summary.latestReviewStatus() == ExportReview.Status.REJECTED
                || summary.latestValidationStatus() == ExportValidationReport.Status.FAILED
                || !summary.latestOutputAvailable()) {
            return ReplayUIPalette.STATUS_ERROR;
        }
        if (summary.latestValidationStatus() == ExportValidationReport.Status.WARNING
                || summary.latestStatus() == ExportDeliverableStatus.STALE) {
            return ReplayUIPalette.STATUS_WARNING;
        }
        // Approved and selected exports with no error or warning show as ready; anything else is
        // muted.
        if (summary.latestReviewStatus() == ExportReview.Status.APPROVED
                || summary.latestReviewStatus() == ExportReview.Status.SELECTED) {
            return ReplayUIPalette.STATUS_READY;
        }
        return ReplayUIPalette.TEXT_MUTED;
    }

    static String boardCaptureSummaryLabel(CinematicProjectBoardModel.CaptureSummary summary) {
        if (summary == null || !summary.hasTakeClip()) {
            return "-";
        }
        // A missing clip type is shown as TAKE. Example: SAVE_LAST from 0 to 600 reads "SAVE LAST
        // 0-600".
        var type = summary.latestClipType() == null
                ? CaptureClipRecord.ClipType.TAKE
                : summary.latestClipType();
        return clipTypeLabel(type).toUpperCase(Locale.ROOT)
                + " " + summary.latestTakeClipStartTick()
                + "-" + summary.latestTakeClipEndTick();
    }

    static String boardCaptureSummaryTooltip(CinematicProjectBoardModel.CaptureSummary summary) {
        // "No clip" for a missing summary or one with no take clip; a blank output path is shown
        // as "-".
        if (summary == null || !summary.hasTakeClip()) {
            return "No clip";
        }
        var type = summary.latestClipType() == null
                ? CaptureClipRecord.ClipType.TAKE
                : summary.latestClipType();
        String output = summary.latestTakeClipOutputPath() == null
                || summary.latestTakeClipOutputPath().isBlank()
                ? "-"
                : summary.latestTakeClipOutputPath();
        return "Clip: " + clipTypeLabel(type)
                + "\nRange: " + summary.latestTakeClipStartTick()
                + "-" + summary.latestTakeClipEndTick()
                + "\nOutput: " + output;
    }

    static int boardShotStatusColor(ShotStatus status) {
        // Null status is treated as DRAFT; the switch is exhaustive over ShotStatus.
        ShotStatus safeStatus = status == null ? ShotStatus.DRAFT : status;
        return switch (safeStatus) {
            case READY -> ReplayUIPalette.STATUS_READY;
            case REJECTED -> ReplayUIPalette.STATUS_ERROR;
            case DRAFT -> ReplayUIPalette.TEXT_MUTED;
        };
    }

    static String boardWorkflowLabel(ShotStatus shotStatus, TakeStatus takeStatus, int noteCount) {
        // Null statuses default to DRAFT and WORKING. Example: DRAFT, WORKING, 2 notes gives
        // "Draft / Working / 2 notes"; one note says "note".
        String label = boardStatusName(shotStatus == null ? ShotStatus.DRAFT : shotStatus)
                + " / "
                + boardStatusName(takeStatus == null ? TakeStatus.WORKING : takeStatus);
        if (noteCount > 0) {
            label += " / " + noteCount + (noteCount == 1 ? " note" : " notes");
        }
        return label;
    }

    private static String boardStatusName(Enum<?> status) {
        // Title-cases the constant name: "MISSING_SOURCE" becomes "Missing Source".
        String raw = status.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = raw.split(" ");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1));
            }
        }
        return result.toString();
    }

    private static String exportStatusToken(ExportDeliverableStatus status) {
        // MISSING_SOURCE is shortened to "MISSING"; other statuses use their enum name, and null
        // gives "-".
        if (status == null) {
            return "-";
        }
        return switch (status) {
            case MISSING_SOURCE -> "MISSING";
            default -> status.name();
        };
    }

    private static String reviewToken(ExportReview.Status status) {
        // Null and UNREVIEWED both give "UNREV".
        if (status == null) {
            return "UNREV";
        }
        return switch (status) {
            case UNREVIEWED -> "UNREV";
            default -> status.name();
        };
    }

    private static String validationToken(ExportValidationReport.Status status) {
        // Null and NOT_RUN both give "QC-"; WARNING and PASSED get short tokens and other statuses
        // their enum names.
        if (status == null) {
            return "QC-";
        }
        return switch (status) {
            case NOT_RUN -> "QC-";
            case WARNING -> "WARN";
            case PASSED -> "PASS";
            default -> status.name();
        };
    }

    private static String boardIdentityTooltip(CinematicProjectBoardModel.ShotRow shot) {
        // Blank or null source names are shown as "-"; the health line uses the long description.
        return "Scene: " + shot.sceneName()
                + "\nShot: " + shot.shotName()
                + "\nSource: " + (shot.sourceName() == null || shot.sourceName().isBlank() ? "-" : shot.sourceName())
                + "\nSource health: " + boardSourceHealthDescription(shot.sourceHealth());
    }

    private static String boardTakeTooltip(CinematicProjectBoardModel.ShotRow shot) {
        // Null or blank take names show "-" and a null take status shows Working.
        String take = shot.activeTakeName() == null || shot.activeTakeName().isBlank()
                ? "-"
                : shot.activeTakeName();
        return "Take: " + take
                + "\nStatus: " + boardStatusName(shot.activeTakeStatus() == null
                ? TakeStatus.WORKING
                : shot.activeTakeStatus())
                + "\nTakes: " + shot.takeCount();
    }

    private static String boardWorkflowTooltip(CinematicProjectBoardModel.ShotRow shot) {
        String workflow = "Shot: " + boardStatusName(shot.shotStatus() == null
                ? ShotStatus.DRAFT
                : shot.shotStatus())
                + "\nTake: " + boardStatusName(shot.activeTakeStatus() == null
                ? TakeStatus.WORKING
                : shot.activeTakeStatus());
        // With notes present, the tooltip lists which of scene, shot and take have notes, as
        // reported by the row.
        if (shot.noteCount() == 0) {
            return workflow + "\nNotes: none";
        }
        List<String> notes = new ArrayList<>();
        if (shot.hasSceneNotes()) {
            notes.add("scene");
        }
        if (shot.hasShotNotes()) {
            notes.add("shot");
        }
        if (shot.hasTakeNotes()) {
            notes.add("take");
        }
        return workflow + "\nNotes: " + String.join(", ", notes);
    }

    private static String boardCaptureAndSourceTooltip(CinematicProjectBoardModel.ShotRow shot) {
        // Capture tooltip plus a source line, with "-" for a missing source name.
        return boardCaptureSummaryTooltip(shot.captureSummary())
                + "\nSource: " + (shot.sourceName() == null || shot.sourceName().isBlank()
                ? "-"
                : shot.sourceName());
    }

    /** Short source-health label for the board; {@code null} health yields {@code -}. */
    static String boardSourceHealthLabel(@Nullable ReplayHealthState health) {
        // Exhaustive over ReplayHealthState, so a new state without a label stops compilation.
        if (health == null) {
            return "-";
        }
        return switch (health) {
            case OK -> "OK";
            case WARNING -> "WARN";
            case RECOVERABLE -> "RECOVER";
            case DAMAGED -> "DAMAGED";
            case UNSUPPORTED -> "UNSUPP";
            case MISSING_SOURCE -> "MISSING";
        };
    }

    /** Color for the source-health label: ready on OK, warning on WARNING/RECOVERABLE,
     *  error on the states that cannot open, disabled on null health. */
    static int boardSourceHealthColor(@Nullable ReplayHealthState health) {
        // Same grouping as isSourceHealthAlerting: the error-coloured states are those that cannot
        // open without repair.
        if (health == null) {
            return ReplayUIPalette.TEXT_DISABLED;
        }
        return switch (health) {
            case OK -> ReplayUIPalette.STATUS_READY;
            case WARNING, RECOVERABLE -> ReplayUIPalette.STATUS_WARNING;
            case DAMAGED, UNSUPPORTED, MISSING_SOURCE -> ReplayUIPalette.STATUS_ERROR;
        };
    }

    /** Source-health description for the identity tooltip's "Source health: " line. */
    private static String boardSourceHealthDescription(@Nullable ReplayHealthState health) {
        // Null health means no source path was recorded, so the health is reported as unknown.
        if (health == null) {
            return "unknown (no source path on record)";
        }
        return switch (health) {
            case OK -> "OK \u2014 opens cleanly";
            case WARNING -> "Warning \u2014 opens, minor issues";
            case RECOVERABLE -> "Recoverable \u2014 opens via backup/repair";
            case DAMAGED -> "Damaged \u2014 cannot open without repair";
            case UNSUPPORTED -> "Unsupported \u2014 newer replay format";
            case MISSING_SOURCE -> "Missing \u2014 source file not found";
        };
    }

    static List<MarkerPromotionCandidate> markerPromotionCandidates(
            ReplayMetadata metadata,
            int defaultDurationTicks) {
        // No metadata, no marker map, or a non-positive duration gives an empty list.
        if (metadata == null || metadata.replayMarkers == null || defaultDurationTicks <= 0) {
            return List.of();
        }
        List<MarkerPromotionCandidate> candidates = new ArrayList<>();
        for (Map.Entry<Integer, ReplayMarker> entry : metadata.replayMarkers.entrySet()) {
            ReplayMarker marker = entry.getValue();
            if (marker == null) {
                continue;
            }
            // The map key is the marker's tick; fromMarker turns the marker and duration into a
            // named range, or nothing.
            int markerTick = entry.getKey();
            CinematicShotPromotion.fromMarker(marker, markerTick, defaultDurationTicks)
                    .filter(range -> rangeWithinReplay(range, metadata.totalTicks))
                    .ifPresent(range -> candidates.add(
                            new MarkerPromotionCandidate(markerTick, marker, range)));
        }
        // Returned as an immutable copy in the iteration order of the marker map.
        return List.copyOf(candidates);
    }

    static String markerPromotionCandidateLabel(MarkerPromotionCandidate candidate) {
        CinematicShotPromotion.PromotionRange range = candidate.range();
        // Example: a range named "Boss" from 1200 to 1300 gives "Boss 1200-1300".
        return range.name() + " " + range.startTick() + "-" + range.endTick();
    }

    static List<ClipPromotionCandidate> clipPromotionCandidates(
            CaptureClipCatalogIndex index,
            SourceReplayRef source) {
        // A missing index, source or replay UUID gives no candidates.
        if (index == null || source == null || source.replayUuid == null) {
            return List.of();
        }
        List<ClipPromotionCandidate> candidates = new ArrayList<>();
        // At most two candidates: the latest SAVE_LAST clip, then the latest HIGHLIGHT clip, for
        // this replay. TAKE and CUSTOM clips are never offered.
        addClipPromotionCandidate(candidates, index, source, CaptureClipRecord.ClipType.SAVE_LAST);
        addClipPromotionCandidate(candidates, index, source, CaptureClipRecord.ClipType.HIGHLIGHT);
        return List.copyOf(candidates);
    }

    static String clipPromotionCandidateLabel(ClipPromotionCandidate candidate) {
        CinematicShotPromotion.PromotionRange range = candidate.range();
        // Example: "Highlight: Ambush 400-520".
        return clipTypeLabel(candidate.clip().type()) + ": " + range.name()
                + " " + range.startTick() + "-" + range.endTick();
    }

    /** Promotes a saved clip to a shot and, when a shot was created, records the promotion
     *  in the capture catalog. Missing arguments or a failed promotion return
     *  {@code promoted == false} without touching the catalog. */
    static ClipPromotionTraceResult promoteClipToShotAndRecordTrace(
            CinematicRuntimeEditor editor,
            CaptureClipRecord clip,
            Path dataRoot) {
        // Any null argument returns promoted = false with a not-requested catalog result, and the
        // editor is not called.
        if (editor == null || clip == null || dataRoot == null) {
            return new ClipPromotionTraceResult(
                    false,
                    CaptureClipCatalogWriter.CatalogWriteResult.notRequested());
        }
        Optional<CinematicShot> shot = editor.promoteClipToShot(clip);
        if (shot.isEmpty()) {
            // Nothing was promoted, so no catalog trace is written.
            return new ClipPromotionTraceResult(
                    false,
                    CaptureClipCatalogWriter.CatalogWriteResult.notRequested());
        }
        // The catalog records the promoted clip together with the active export reference.
        CaptureClipCatalogWriter.CatalogWriteResult catalogResult =
                CaptureClipCatalogWriter.recordPromotedClip(
                        FlashReplayDataDirectories.captureCatalogFile(dataRoot),
                        clip,
                        editor.activeExportRef());
        // Only a persisted write invalidates the clip index, so the next frame reloads the catalog
        // with the trace.
        if (catalogResult.persisted()) {
            invalidateCaptureClipIndex();
        }
        return new ClipPromotionTraceResult(true, catalogResult);
    }

    private static void addClipPromotionCandidate(
            List<ClipPromotionCandidate> candidates,
            CaptureClipCatalogIndex index,
            SourceReplayRef source,
            CaptureClipRecord.ClipType type) {
        // Looks up the newest clip of this type for the replay UUID and adds it only if it yields
        // a range that fits within the source's total ticks.
        index.findLatestBySourceAndType(source.replayUuid, type)
                .flatMap(clip -> CinematicShotPromotion.fromClip(clip)
                        .filter(range -> rangeWithinReplay(range, source.totalTicks))
                        .map(range -> new ClipPromotionCandidate(clip, range)))
                .ifPresent(candidates::add);
    }

    private static String clipTypeLabel(CaptureClipRecord.ClipType type) {
        // Exhaustive over ClipType; used for board labels and for promotion labels.
        return switch (type) {
            case SAVE_LAST -> "Save Last";
            case HIGHLIGHT -> "Highlight";
            case TAKE -> "Take";
            case CUSTOM -> "Custom";
        };
    }

    private static String markerPromotionCandidateHiddenId(MarkerPromotionCandidate candidate) {
        UUID markerId = candidate.marker().markerId();
        // Falls back to the tick when the marker has no UUID, so the selectable id is still set.
        return markerId == null
                ? Integer.toString(candidate.markerTick())
                : markerId.toString();
    }

    private static String clipPromotionCandidateHiddenId(ClipPromotionCandidate candidate) {
        // Example: a SAVE_LAST clip gives "clip:save_last:" followed by its clip id, so it can
        // never match a marker id.
        return "clip:" + candidate.clip().type().name().toLowerCase(Locale.ROOT)
                + ":" + candidate.clip().clipId();
    }

    private static Optional<SourceReplayRef> activeSourceRef(CinematicProject project, CinematicShot shot) {
        // Any null input, or a shot without a source id, gives empty; otherwise the first project
        // source with the same id.
        if (project == null || shot == null || shot.sourceId == null) {
            return Optional.empty();
        }
        return project.sources.stream()
                .filter(source -> shot.sourceId.equals(source.sourceId))
                .findFirst();
    }

    static CinematicSourceIdentitySummary sourceIdentitySummary(
            CinematicProject project,
            CinematicShot shot,
            ReplayMetadata metadata) {
        // The comparison itself is done by CinematicSourceIdentitySummary; a missing source ref or
        // metadata is passed through as null.
        return CinematicSourceIdentitySummary.compare(
                activeSourceRef(project, shot).orElse(null),
                metadata);
    }

    static String sourceIdentityLabel(CinematicSourceIdentitySummary summary) {
        // Both kinds of mismatch share one label; the colour switch treats them the same way.
        return switch (summary.status()) {
            case TRUSTED -> "Identity: current";
            case VERSION_MISMATCH -> "Identity: version warning";
            case MISSING_STORED_FINGERPRINT -> "Identity: unverified";
            case LIVE_SOURCE_UNTRUSTED -> "Identity: live untrusted";
            case MISSING_SOURCE -> "Identity: missing source";
            case REPLAY_UUID_MISMATCH, FINGERPRINT_MISMATCH -> "Identity: mismatch";
        };
    }

    private static String sourceIdentityTooltip(CinematicSourceIdentitySummary summary) {
        String base = "Checked against replay UUID and content fingerprint. "
                + "Path and display name are labels only.";
        // The tooltip adds the live trust blocker in lowercase only when there is one.
        if (summary.liveTrustRejection() == ReplaySourceTrustRejection.NONE) {
            return base;
        }
        return base + " Live trust blocker: "
                + summary.liveTrustRejection().name().toLowerCase(Locale.ROOT);
    }

    private static boolean rangeWithinReplay(CinematicShotPromotion.PromotionRange range, int totalTicks) {
        // Example: with 1000 total ticks, a range ending at 1000 is kept and one ending at 1001 is
        // dropped; a negative total accepts any range.
        return totalTicks < 0 || range.endTick() <= totalTicks;
    }

    /**
     * A marker with the tick it came from and the range it would be promoted to.
     */
    record MarkerPromotionCandidate(
            int markerTick,
            ReplayMarker marker,
            CinematicShotPromotion.PromotionRange range) {
    }

    /**
     * A saved clip with the range its promotion would create.
     */
    record ClipPromotionCandidate(
            CaptureClipRecord clip,
            CinematicShotPromotion.PromotionRange range) {
    }

    /** Result of {@link #promoteClipToShotAndRecordTrace}: whether a shot was promoted,
     *  and the outcome of the catalog write ({@code notRequested()} when nothing was promoted). */
    record ClipPromotionTraceResult(
            boolean promoted,
            CaptureClipCatalogWriter.CatalogWriteResult catalogResult) {
    }

    private static EditorState.StartAndEnd currentTimelineRange() {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            // The (-1, -1) sentinel makes hasTimelineRange false, which disables the range-based
            // buttons.
            return new EditorState.StartAndEnd(-1, -1);
        }
        return editorState.getExportStartAndEnd();
    }

    private static String sourceName(CinematicProject project, CinematicShot shot) {
        // Falls back to the shot's source id when no project source matches.
        return project.sources.stream()
                .filter(source -> source.sourceId.equals(shot.sourceId))
                .map(CinematicProjectWindow::displayName)
                .findFirst()
                .orElse(shot.sourceId.toString());
    }

    private static String displayName(SourceReplayRef source) {
        // Display name first, then the last known path, then the source id.
        if (source.displayName != null && !source.displayName.isBlank()) {
            return source.displayName;
        }
        if (source.lastKnownPath != null && !source.lastKnownPath.isBlank()) {
            return source.lastKnownPath;
        }
        return source.sourceId.toString();
    }

    private static String nextTakeName(CinematicShot shot) {
        // Counts existing takes: no takes gives "Take 1".
        return "Take " + (shot.takes.size() + 1);
    }

    private static ShotStatus shotStatusComboInline(ShotStatus current) {
        ShotStatus[] values = ShotStatus.values();
        // A null status is shown as DRAFT. When the combo reports no change, the method returns
        // the value passed in, so the caller's inequality test sees no change.
        int[] selected = new int[] { indexOf(values, current == null ? ShotStatus.DRAFT : current) };
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = shotStatusLabel(values[i]);
        }
        if (ReplayUICombo.combo("##CinematicShotStatus", selected, labels)) {
            // The combo writes the chosen index into the array; the enum value at that index is
            // returned.
            return values[selected[0]];
        }
        return current;
    }

    private static TakeStatus takeStatusComboInline(TakeStatus current) {
        TakeStatus[] values = TakeStatus.values();
        // Same pattern as the shot combo, with null shown as WORKING.
        int[] selected = new int[] { indexOf(values, current == null ? TakeStatus.WORKING : current) };
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = takeStatusLabel(values[i]);
        }
        if (ReplayUICombo.combo("##CinematicTakeStatus", selected, labels)) {
            return values[selected[0]];
        }
        return current;
    }

    private static String shotStatusLabel(ShotStatus status) {
        // Builds a translation key from the lowercase enum name, with null treated as DRAFT.
        return I18n.get("flashreplay.cinematic_status.shot."
                + (status == null ? ShotStatus.DRAFT : status).name().toLowerCase(Locale.ROOT));
    }

    private static String takeStatusLabel(TakeStatus status) {
        // Same key pattern for take statuses, with null treated as WORKING.
        return I18n.get("flashreplay.cinematic_status.take."
                + (status == null ? TakeStatus.WORKING : status).name().toLowerCase(Locale.ROOT));
    }

    private static <T> int indexOf(T[] values, T value) {
        for (int i = 0; i < values.length; i++) {
            // Compares by identity, which is correct for enum constants; an absent value gives
            // index 0.
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private static boolean runUiAction(Runnable action) {
        // Runs the action at once on the render thread. Success clears lastError and returns true.
        // A RuntimeException is caught and its message, or the exception's simple class name when
        // the message is null, becomes lastError; checked exceptions have to be wrapped by the
        // action.
        try {
            action.run();
            lastError = null;
            return true;
        } catch (RuntimeException e) {
            lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return false;
        }
    }
}
