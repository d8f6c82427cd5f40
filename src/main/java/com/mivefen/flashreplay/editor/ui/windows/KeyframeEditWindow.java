/*
 * Renders a single floating ImGui editor for one keyframe, identified by the track index and tick
 * pinned through open and held in static fields. Each frame, render looks up the pinned keyframe
 * under the editor state's read lock, then draws a disabled rail of keyframe types beside an
 * inspector with when, what and how sections and an actions row. Edits, moves and deletes take the
 * write lock, hand one undo/redo entry to the scene through the package-visible scene-level
 * methods, then mark the state dirty and ask the replay server to re-apply keyframes. Camera and
 * orbit keyframes can also be applied to the live view or copied to the clipboard as JSON,
 * optionally relative to the local player's position, yaw or pitch. The scene-level methods read
 * the same static pin, so it must be set before they are called.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.editor.CopiedKeyframes;
import com.mivefen.flashreplay.editor.SavedTrack;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeRegistry;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraOrbitKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraShakeKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FogKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FreezeKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimeOfDayKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TrackEntityKeyframeType;
import com.mivefen.flashreplay.keyframe.types.WeatherKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Editor window for a single pinned keyframe: a read-only rail of keyframe types next to an inspector for the
 * pinned keyframe's tick, values and interpolation. Every edit is applied immediately as an undoable history entry.
 */
public final class KeyframeEditWindow {
    /**
     * Passed to ImGui.begin, so the window's close button writes false into it; render reads it
     * afterwards to clear the pin.
     */
    private static final ImBoolean OPEN = new ImBoolean(false);
    /**
     * Sentinel for both pin fields; hasPinnedKeyframe rejects any negative value.
     */
    private static final int NONE = -1;
    /**
     * Width of the type rail in unscaled units; ReplayUI.scaleUi converts it where the child is
     * begun.
     */
    private static final int KEYFRAME_TYPES_RAIL_WIDTH = 170;
    /**
     * Horizontal gap between the rail and the inspector, also scaled at use.
     */
    private static final int KEYFRAME_TYPES_RAIL_GAP = 16;
    private static final int KEYFRAME_EDITOR_PANEL_WIDTH = 360;
    /**
     * Default size, applied each time the window appears through ImGuiCond.Appearing.
     */
    private static final int WINDOW_DEFAULT_WIDTH = 546;
    private static final int WINDOW_DEFAULT_HEIGHT = 640;
    /**
     * Lower bound of the size constraints; the user can resize down to this but not below.
     */
    private static final int WINDOW_MIN_WIDTH = 446;
    private static final int WINDOW_MIN_HEIGHT = 120;
    /**
     * Upper bound for both axes of the size constraints.
     */
    private static final int WINDOW_MAX = 5000;
    // Built-in types shown first in the rail, in this order.
    private static final List<RailType> DESIGN_TYPE_RAIL_ORDER = List.of(
            new RailType(CameraKeyframeType.INSTANCE, "Camera", "videocam"),
            new RailType(CameraOrbitKeyframeType.INSTANCE, "Camera Orbit", "3d_rotation"),
            new RailType(CameraShakeKeyframeType.INSTANCE, "Camera Shake", "vibration"),
            new RailType(FOVKeyframeType.INSTANCE, "FOV", "crop_free"),
            new RailType(FogKeyframeType.INSTANCE, "Fog", "cloud"),
            new RailType(AudioKeyframeType.INSTANCE, "Audio", "audiotrack"),
            new RailType(TimeOfDayKeyframeType.INSTANCE, "Time of Day", "schedule"),
            new RailType(WeatherKeyframeType.INSTANCE, "Weather", "thunderstorm"),
            new RailType(SpeedKeyframeType.INSTANCE, "Speed", "speed"),
            new RailType(FreezeKeyframeType.INSTANCE, "Freeze", "ac_unit"),
            new RailType(TimelapseKeyframeType.INSTANCE, "Timelapse", "timelapse"),
            new RailType(TrackEntityKeyframeType.INSTANCE, "Track Entity", "person_pin"),
            new RailType(ActorPoseKeyframeType.INSTANCE, "Actor Pose", "accessibility"),
            new RailType(ActorActionKeyframeType.INSTANCE, "Actor Action", "play_arrow")
    );
    // -1/-1 means nothing pinned.
    private static int pinnedTrack = NONE;
    /**
     * Key of the pinned keyframe in the pinned track's keyframesByTick; it changes when the
     * keyframe is moved or the pin is navigated to another tick.
     */
    private static int pinnedTick = NONE;
    // Set once the editor body has rendered; read and reset by consumeRuntimeSmokeRendered.
    private static boolean runtimeSmokeRendered;

    /**
     * One rail row: the type it stands for, the visible label and an icon name resolved through
     * ImGuiHelper.iconOrEmpty.
     */
    private record RailType(KeyframeType<?> type, String label, String iconName) {
    }

    // Rail items are rebuilt only when the number of registered types changes.
    private static final IntKeyedMemo<List<RailType>> RAIL_MEMO = new IntKeyedMemo<>();

    // Caches a value built from an int key; the value is rebuilt only when the key changes.
    static final class IntKeyedMemo<V> {
        /**
         * Last built value; null before the first build and after reset.
         */
        @Nullable
        private V value;
        /**
         * Key the current value was built for; only meaningful once primed is true.
         */
        private int key;
        /**
         * Separates "never built" from "built for key 0", since key defaults to 0 and a first call
         * with 0 must still build.
         */
        private boolean primed;
        /**
         * Number of builder calls since creation or the last reset, read through buildCount().
         */
        private int buildCount;

        /**
         * Calls the builder on the first call or when the key differs from the stored one,
         * otherwise returns the cached value. Example: get(14) builds, a second get(14) returns
         * the same object with buildCount still 1, and get(15) builds again, raising buildCount to
         * 2.
         */
        V get(int key, IntFunction<V> builder) {
            if (!primed || key != this.key) {
                this.value = builder.apply(key);
                this.key = key;
                this.primed = true;
                this.buildCount++;
            }
            return this.value;
        }

        int buildCount() {
            return this.buildCount;
        }

        /**
         * Clearing primed forces the next get to build even if it passes the same key as before;
         * key itself is left as is.
         */
        void reset() {
            this.value = null;
            this.primed = false;
            this.buildCount = 0;
        }
    }

    /**
     * Produces the fixed design list in its declared order, followed by every given type not
     * already in that list, labelled with its name minus a trailing " Key".
     */
    private static List<RailType> buildRailItems(List<KeyframeType<?>> registryTypes) {
        // Capacity covers the worst case where no registry type matches a design entry.
        List<RailType> items = new ArrayList<>(DESIGN_TYPE_RAIL_ORDER.size() + registryTypes.size());
        Set<KeyframeType<?>> rendered = new HashSet<>();
        // Marks the design types so the registry pass below skips them instead of listing them
        // twice.
        for (RailType railType : DESIGN_TYPE_RAIL_ORDER) {
            rendered.add(railType.type());
            items.add(railType);
        }
        for (KeyframeType<?> type : registryTypes) {
            if (rendered.contains(type)) {
                continue;
            }
            // Registry types outside the design list take their label from type.name() and their
            // icon from type.icon().
            items.add(new RailType(type, trimKeySuffix(type.name()), type.icon()));
        }
        return items;
    }

    /**
     * The registry size is the memo key, and the builder ignores that key and re-reads the
     * registry; List.copyOf makes the cached list unmodifiable.
     */
    private static List<RailType> railItems() {
        return RAIL_MEMO.get(
                KeyframeRegistry.getTypes().size(),
                ignoredKey -> List.copyOf(buildRailItems(KeyframeRegistry.getTypes()))
        );
    }

    // Axes a pinned camera keyframe can be copied relative to; each remembers whether it is enabled.
    private enum CopyRelativeAxis {
        POSITION("flashreplay.copy_relative_to_position", "##PinnedCopyRelativeToPos"),
        YAW("flashreplay.copy_relative_to_yaw", "##PinnedCopyRelativeToYaw"),
        PITCH("flashreplay.copy_relative_to_pitch", "##PinnedCopyRelativeToPitch");

        /**
         * Translation key for the checkbox text; the "##" id suffix keeps the ImGui id fixed
         * whatever language the text is in.
         */
        private final String labelKey;
        private final String idSuffix;
        /**
         * Mutable state on the enum constant, so the choice is shared by every use and kept for as
         * long as the class is loaded.
         */
        private boolean enabled;

        CopyRelativeAxis(String labelKey, String idSuffix) {
            this.labelKey = labelKey;
            this.idSuffix = idSuffix;
        }

        String checkboxLabel() {
            return I18n.get(this.labelKey) + this.idSuffix;
        }
    }

    private KeyframeEditWindow() {
    }

    /**
     * Sets the pin and opens the window without checking that a keyframe exists there; render
     * shows the empty state if it does not.
     */
    public static void open(int track, int tick) {
        pinnedTrack = track;
        pinnedTick = tick;
        OPEN.set(true);
    }

    /**
     * Whether the window is open with a keyframe pinned.
     */
    public static boolean hasPinnedKeyframe() {
        return pinnedTrack >= 0 && pinnedTick >= 0 && OPEN.get();
    }

    public static int pinnedTrack() {
        return pinnedTrack;
    }

    public static int pinnedTick() {
        return pinnedTick;
    }

    /**
     * Clears both pin fields and the open flag, so the next render returns at once.
     */
    public static void close() {
        pinnedTrack = NONE;
        pinnedTick = NONE;
        OPEN.set(false);
    }

    /**
     * Called once per frame; returns without drawing anything unless a keyframe is pinned and the
     * window is open.
     */
    public static void render() {
        if (!hasPinnedKeyframe()) {
            return;
        }
        ImGui.setNextWindowSize(WINDOW_DEFAULT_WIDTH, WINDOW_DEFAULT_HEIGHT, ImGuiCond.Appearing);
        // Constraints are set every frame, while the default size is only applied on appearing.
        ImGui.setNextWindowSizeConstraints(WINDOW_MIN_WIDTH, WINDOW_MIN_HEIGHT, WINDOW_MAX, WINDOW_MAX);
        // May be null when no editor state exists; renderBody then shows the empty state.
        EditorState editorState = EditorStateManager.getCurrent();
        Pinned pinned = null;
        if (editorState != null) {
            pinned = resolvePinned(editorState);
        }
        // A missing keyframe, for example after its track was removed, falls back to the generic
        // title rather than closing the window.
        String title = pinned != null
                ? typeKeyframeTitle(pinned.keyframe)
                : I18n.get("flashreplay.kfe.window_title_generic");
        // "###" keeps the window id stable while the visible title changes with the keyframe type.
        if (ImGui.begin(title + "###fr_keyframe_edit", OPEN, ImGuiWindowFlags.NoFocusOnAppearing)) {
            renderBody(editorState, pinned);
            runtimeSmokeRendered = true;
        }
        // ImGui requires end to follow begin even when begin returned false, so this sits outside
        // the if.
        ImGui.end();
        // Closing with the window's X clears the pin.
        if (!OPEN.get()) {
            pinnedTrack = NONE;
            pinnedTick = NONE;
        }
    }

    /**
     * Formats the localized title with the type name, dropping a trailing " Key".
     */
    private static String typeKeyframeTitle(Keyframe keyframe) {
        return I18n.get("flashreplay.kfe.window_title", trimKeySuffix(keyframe.keyframeType().name()));
    }

    /**
     * Snapshot of the looked-up keyframe together with its type's flags for editing interpolation
     * and timeline tick.
     */
    private record Pinned(Keyframe keyframe, boolean allowInterpolation, boolean allowTimelineTick) {
    }

    /**
     * False for a null scene or any index outside the scene's track list, including the -1
     * sentinel.
     */
    private static boolean isTrackInRange(@Nullable EditorScene scene, int index) {
        return scene != null && index >= 0 && index < scene.keyframeTracks.size();
    }

    /**
     * Returns null when the track is out of range or no keyframe is stored at pinnedTick in that
     * track.
     */
    @Nullable
    private static Keyframe pinnedKeyframeIn(@Nullable EditorScene scene) {
        if (!isTrackInRange(scene, pinnedTrack)) {
            return null;
        }
        return scene.keyframeTracks.get(pinnedTrack).keyframesByTick.get(pinnedTick);
    }

    /**
     * Holds the read lock only for the lookup; the lock is released in finally even when the
     * lookup throws.
     */
    @Nullable
    private static Pinned resolvePinned(EditorState editorState) {
        long readStamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(readStamp);
            Keyframe keyframe = pinnedKeyframeIn(scene);
            if (keyframe == null) {
                return null;
            }
            // The flags are read from the keyframe's type here, so the inspector sections follow
            // the type of the keyframe actually stored at the pin.
            return new Pinned(
                    keyframe,
                    keyframe.keyframeType().allowChangingInterpolationType(),
                    keyframe.keyframeType().allowChangingTimelineTick()
            );
        } finally {
            editorState.release(readStamp);
        }
    }

    /**
     * Shows an empty state when there is no editor state or the pinned keyframe is missing,
     * otherwise the rail and the inspector side by side.
     */
    private static void renderBody(@Nullable EditorState editorState, @Nullable Pinned pinned) {
        if (editorState == null || pinned == null) {
            ReplayUIEmptyState.render(
                    ImGuiHelper.iconOrEmpty("touch_app"),
                    I18n.get("flashreplay.kfe.empty.title"),
                    I18n.get("flashreplay.kfe.empty.desc")
            );
            return;
        }
        // Type rail on the left, inspector beside it.
        renderTypeRail(pinned.keyframe());
        ImGui.sameLine(0.0f, ReplayUI.scaleUi(KEYFRAME_TYPES_RAIL_GAP));
        ImGui.beginGroup();
        renderPinnedEditor(editorState, pinned);
        ImGui.endGroup();
    }

    /**
     * Registers the built-in types before railItems reads the registry size, so that size, which
     * is the memo key, counts them.
     */
    private static void renderTypeRail(Keyframe activeKeyframe) {
        KeyframeRegistry.registerBuiltInTypes();
        KeyframeType<?> activeType = activeKeyframe.keyframeType();
        ImGui.pushStyleColor(ImGuiCol.ChildBg, ReplayUIPalette.PANEL_BG);
        ImGui.pushStyleColor(ImGuiCol.Header, ReplayUIPalette.FRAME_BG_ACTIVE);
        ImGui.pushStyleColor(ImGuiCol.HeaderHovered, ReplayUIPalette.FRAME_BG_HOVERED);
        ImGui.pushStyleColor(ImGuiCol.HeaderActive, ReplayUIPalette.FRAME_BG_ACTIVE);
        // The child has scaled fixed width, zero height (fill the remaining height) and a border.
        if (ImGui.beginChild("##KfeTypeRail", ReplayUI.scaleUi(KEYFRAME_TYPES_RAIL_WIDTH), 0.0f, true)) {
            ImGui.textColored(ReplayUIPalette.TEXT_DISABLED, "KEYFRAME TYPES");
            for (RailType railType : railItems()) {
                renderTypeRailItem(railType, railType.type() == activeType);
            }
        }
        // endChild and popStyleColor run whatever beginChild returned; the count 4 matches the
        // four colours pushed above.
        ImGui.endChild();
        ImGui.popStyleColor(4);
    }

    /**
     * Draws one row; the active flag highlights the row whose type equals the pinned keyframe's
     * type.
     */
    private static void renderTypeRailItem(RailType railType, boolean active) {
        String icon = ImGuiHelper.iconOrEmpty(railType.iconName());
        String label = (icon.isEmpty() ? "" : icon + "  ") + railType.label()
                + "##KfeTypeRail" + railType.type().id();
        // Rows are drawn disabled, so clicking them does nothing and the rail only shows which
        // type is pinned.
        ImGui.beginDisabled();
        ImGui.selectable(label, active);
        ImGui.endDisabled();
        // AllowWhenDisabled lets the hint tooltip appear even though the row is disabled.
        ImGuiHelper.tooltip(I18n.get("flashreplay.kfe.type_rail_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
    }

    /**
     * Example: "Camera Key" becomes "Camera"; a label that is just "Key" is kept because the check
     * needs the leading space.
     */
    private static String trimKeySuffix(String label) {
        return label.endsWith(" Key") ? label.substring(0, label.length() - 4) : label;
    }

    // Returns true when the pin moved or the window was closed, so the rest of this frame is skipped.
    private static boolean renderPinnedEditor(EditorState editorState, Pinned pinned) {
        renderHeaderRow(pinned.keyframe());
        if (pinned.allowTimelineTick()) {
            zoneLabel(I18n.get("flashreplay.kfe.when"));
            // A move changes pinnedTick, so the keyframe in pinned belongs to the old tick and the
            // rest of the inspector is skipped until the next frame.
            if (renderWhenSection(editorState)) {
                return true;
            }
        }
        zoneLabel(I18n.get("flashreplay.kfe.what"));
        renderWhatBox(editorState, pinned.keyframe());
        if (pinned.allowInterpolation()) {
            zoneLabel(I18n.get("flashreplay.kfe.how"));
            renderMotionSection(editorState, pinned.keyframe());
        }
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        return renderActionsRow(editorState, pinned.keyframe());
    }

    // Accent bar, type icon and uppercase title.
    private static void renderHeaderRow(Keyframe keyframe) {
        // The accent bar is drawn straight onto the window draw list at the cursor, so it takes no
        // layout space and does not move the cursor.
        float tickX = ImGui.getCursorScreenPosX();
        float tickY = ImGui.getCursorScreenPosY();
        // The bar is one text line plus 4 scaled units tall, slightly taller than the title it
        // sits beside.
        float tickH = ImGui.getTextLineHeight() + ReplayUI.scaleUi(4);
        ImGui.getWindowDrawList().addRectFilled(
                tickX,
                tickY,
                tickX + ReplayUI.scaleUi(3),
                tickY + tickH,
                ReplayUIPalette.HEADER
        );
        // Indenting 8 scaled units moves the icon and title past the 3-unit bar; the matching
        // unindent restores the margin.
        ImGui.indent(ReplayUI.scaleUi(8));
        String icon = ImGuiHelper.iconOrEmpty(keyframe.keyframeType().icon());
        String title = typeKeyframeTitle(keyframe).toUpperCase(Locale.ROOT);
        if (!icon.isEmpty()) {
            ImGui.textUnformatted(icon);
            ImGui.sameLine();
        }
        ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, title);
        ImGui.unindent(ReplayUI.scaleUi(8));
        ImGui.spacing();
    }

    // Uppercase faint section label.
    private static void zoneLabel(String text) {
        ImGui.spacing();
        ImGui.textColored(ReplayUIPalette.TEXT_DISABLED, text.toUpperCase(Locale.ROOT));
    }

    // The widgets are drawn on channel 1 first, so the framing box can be drawn behind them on channel 0
    // once their height is known.
    private static void renderWhatBox(EditorState editorState, Keyframe keyframe) {
        // Records the box's top-left corner and right edge before any widget is drawn; the bottom
        // is known only after the widgets are laid out.
        ImDrawList drawList = ImGui.getWindowDrawList();
        float left = ImGui.getCursorScreenPosX();
        float top = ImGui.getCursorScreenPosY();
        float right = left + ImGui.getContentRegionAvailX();
        float pad = ReplayUI.scaleUi(6);
        // Splitting into two channels must be paired with channelsMerge below, or the draw list is
        // left split.
        drawList.channelsSplit(2);
        drawList.channelsSetCurrent(1);
        ImGui.dummy(0.0f, pad);
        ImGui.indent(pad);
        // A negative item width makes each widget end pad units before the right edge, matching
        // the indent on the left.
        ImGui.pushItemWidth(-pad);
        renderPerKeyframeWidgets(editorState, keyframe);
        renderCopyRelativeButton(editorState, keyframe);
        ImGui.popItemWidth();
        ImGui.unindent(pad);
        ImGui.dummy(0.0f, pad);
        // The cursor after the bottom padding gives the box's lower edge.
        float bottom = ImGui.getCursorScreenPosY();
        float rounding = ReplayUI.scaleUi(3);
        drawList.channelsSetCurrent(0);
        drawList.addRectFilled(left, top, right, bottom, ReplayUIPalette.PANEL_BG, rounding);
        drawList.addRect(left, top, right, bottom, ReplayUIPalette.BORDER, rounding, 0, ReplayUI.scaleUi(1));
        drawList.channelsMerge();
    }

    // Each edit from the keyframe's own widgets is applied as one undoable history entry.
    private static void renderPerKeyframeWidgets(EditorState editorState, Keyframe keyframe) {
        // The keyframe's own widgets pass an update function, and applyEdit applies it to the
        // pinned keyframe looked up again under the write lock, described as one modified
        // keyframe.
        keyframe.renderEditKeyframe(update -> applyEdit(editorState, I18n.get("flashreplay.modified_n_keyframes", 1), update));
    }

    // Quick-pick buttons shown below the interpolation combo and curve preview.
    private static final InterpolationType[] QUICK_INTERPOLATIONS = {
            InterpolationType.LINEAR, InterpolationType.SMOOTH,
            InterpolationType.EASE_IN, InterpolationType.EASE_OUT,
            InterpolationType.EASE_IN_OUT, InterpolationType.HOLD
    };

    /**
     * Collects a choice from the combo or a quick button and applies it as a single edit when it
     * differs from the keyframe's current type.
     */
    private static void renderMotionSection(EditorState editorState, Keyframe keyframe) {
        InterpolationType previous = keyframe.interpolationType();
        ImGui.setNextItemWidth(-1.0f);
        // The curve preview shows the combo's choice; a quick-button click this frame shows in the
        // preview on the next frame, after the edit is applied.
        InterpolationType chosen = ImGuiHelper.interpolationCombo(
                I18n.get("flashreplay.type"), previous
        );
        KeyframeEditorChrome.curvePreview(chosen, ImGui.getContentRegionAvailX(), ReplayUI.scaleUi(96));
        // The currently chosen option is shown as a disabled primary button.
        for (int i = 0; i < QUICK_INTERPOLATIONS.length; i++) {
            InterpolationType quick = QUICK_INTERPOLATIONS[i];
            if (i > 0) {
                // Wraps the next button to a new line when it would not fit beside the previous
                // one.
                ReplayUIButtons.sameLineIfFits(quick.text());
            }
            boolean active = chosen == quick;
            if (active) {
                ImGui.beginDisabled();
                ReplayUIButtons.primarySmallButton(quick.text() + "##KfeQuick" + i);
                ImGui.endDisabled();
            } else if (ReplayUIButtons.secondarySmallButton(quick.text() + "##KfeQuick" + i)) {
                chosen = quick;
            }
        }
        // With no click and no combo change, chosen stays equal to previous and no history entry
        // is pushed.
        if (chosen != previous) {
            final InterpolationType target = chosen;
            applyEdit(
                    editorState,
                    I18n.get("flashreplay.changed_interpolation_type_to", target.text()),
                    keyframeValue -> keyframeValue.interpolationType(target)
            );
        }
    }

    // Prev/next jump between the track's stored ticks, -/+ step one tick, the field sets the tick directly and
    // the last button moves the keyframe to the playhead. Returns true when the pin moved.
    private static boolean renderWhenSection(EditorState editorState) {
        // Each move below is guarded by !moved, so at most one move happens per frame, and once
        // one has, the later buttons in the row are not drawn that frame.
        boolean moved = false;
        // "<" / ">" are shown when the icon glyph is missing.
        if (ReplayUIButtons.secondarySmallButton(navLabel("navigate_before", "<", "##KfeWhenPrev"))) {
            moved = navigatePinned(editorState, false);
        }
        ImGui.sameLine();
        // The minus button is disabled at tick 0; the pinnedTick > 0 check below also guards
        // against a negative target.
        ImGui.beginDisabled(pinnedTick <= 0);
        // Pressing minus at tick 5 tries to move the keyframe to tick 4.
        if (!moved && ReplayUIButtons.secondarySmallButton(navLabel("remove", "-", "##KfeTickMinus"))
                && pinnedTick > 0) {
            moved = tryRelocate(editorState, pinnedTick - 1);
        }
        ImGui.endDisabled();
        ImGui.sameLine();
        // The field edits a copy of the tick; the pin only changes through tryRelocate, never by
        // the field writing back.
        int[] tickField = new int[]{pinnedTick};
        ImGui.setNextItemWidth(ReplayUI.scaleUi(70));
        ImGuiHelper.inputInt(I18n.get("flashreplay.tick"), tickField);
        // The typed tick is committed only when the field loses focus after an edit and the value
        // differs, so partial typing does not move the keyframe.
        boolean tickEdited = ImGui.isItemDeactivatedAfterEdit() && tickField[0] != pinnedTick;
        ImGui.sameLine();
        if (!moved && ReplayUIButtons.secondarySmallButton(navLabel("add", "+", "##KfeTickPlus"))) {
            moved = tryRelocate(editorState, pinnedTick + 1);
        }
        ImGui.sameLine();
        if (!moved && ReplayUIButtons.secondarySmallButton(navLabel("navigate_next", ">", "##KfeWhenNext"))) {
            moved = navigatePinned(editorState, true);
        }
        // m:ss.cc readout of the pinned tick (20 ticks per second).
        ImGui.sameLine();
        // Example: tick 1234 gives 61 seconds, shown as "1:01", and 1234 % 20 = 14 ticks, times 5
        // hundredths, shown as ".70", for "1:01.70".
        int seconds = Math.max(0, pinnedTick) / 20;
        ImGui.textColored(
                ReplayUIPalette.TEXT_MUTED,
                String.format(
                        Locale.ROOT,
                        "%d:%02d.%02d",
                        seconds / 60,
                        seconds % 60,
                        (Math.max(0, pinnedTick) % 20) * 5
                )
        );
        // The typed tick is applied after the plus and next buttons, so a button press in the same
        // frame takes priority.
        if (!moved && tickEdited) {
            moved = tryRelocate(editorState, tickField[0]);
        }
        // The empty fallback is never used here, because the label text is the non-empty
        // translated string.
        if (!moved && ReplayUIButtons.secondarySmallButton(navLabel(
                "my_location", "", I18n.get("flashreplay.kfe.use_playhead") + "##KfeUsePlayhead"))) {
            int playhead = TimelineWindow.getCursorTick();
            // Pressing the button when the playhead is already on the pinned tick does nothing and
            // shows no message.
            if (playhead != pinnedTick) {
                moved = tryRelocate(editorState, playhead);
            }
        }
        return moved;
    }

    /**
     * Example: pinned at 10, moving to -3 clamps to 0; if tick 0 is occupied, the occupied message
     * is shown because 0 differs from 10. Moving to 10 fails because the keyframe itself occupies
     * that tick, and stays silent.
     */
    private static boolean tryRelocate(EditorState editorState, int newTick) {
        boolean moved = movePinnedKeyframe(editorState, newTick);
        // An occupied target tick is reported; a move onto the current tick stays silent.
        if (!moved && Math.max(0, newTick) != pinnedTick) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.kfe.tick_occupied"));
        }
        return moved;
    }

    // Puts the icon in front of the visible text and keeps the "##" id part at the end; falls back to
    // the given fallback text when nothing would be visible.
    private static String navLabel(String icon, String fallback, String labelWithKey) {
        // Example: navLabel("delete", "", "Delete##RemovePinned") gives the glyph, two spaces and
        // "Delete##RemovePinned" when the icon exists, and just "Delete##RemovePinned" when it
        // does not.
        String glyph = ImGuiHelper.iconOrEmpty(icon);
        int hash = labelWithKey.indexOf("##");
        String text = hash < 0 ? labelWithKey : labelWithKey.substring(0, hash);
        String key = hash < 0 ? "" : labelWithKey.substring(hash);
        // The glyph alone is shown when there is no visible text, as for the id-only prev/next
        // labels.
        String shown = glyph.isEmpty() ? text
                : (text.isEmpty() ? glyph : glyph + "  " + text);
        // Example: navLabel("navigate_before", "<", "##KfeWhenPrev") with no icon available gives
        // "<##KfeWhenPrev".
        if (shown.isEmpty()) {
            shown = fallback;
        }
        return shown + key;
    }

    // Moves the pin to the track's next or previous stored tick and seeks playback there.
    private static boolean navigatePinned(EditorState editorState, boolean forward) {
        // The track is not changed; only the tick moves, to the strictly next or previous key in
        // that track.
        Integer target = null;
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene != null && pinnedTrack >= 0 && pinnedTrack < scene.keyframeTracks.size()) {
                TreeMap<Integer, Keyframe> byTick =
                        scene.keyframeTracks.get(pinnedTrack).keyframesByTick;
                // higherKey and lowerKey exclude pinnedTick itself and return null at either end
                // of the track.
                target = forward ? byTick.higherKey(pinnedTick) : byTick.lowerKey(pinnedTick);
            }
        } finally {
            editorState.release(stamp);
        }
        // At the first or last keyframe nothing changes and false is returned.
        if (target == null) {
            return false;
        }
        // The pin is updated after the read lock is released; the server calls below also run
        // outside the lock.
        pinnedTick = target;
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer != null) {
            // Seeks the replay to the new keyframe and forces keyframes to be applied so the view
            // matches it.
            replayServer.goToReplayTick(target);
            replayServer.forceApplyKeyframes.set(true);
        }
        return true;
    }

    // Returns true when the window was closed this frame.
    private static boolean renderActionsRow(EditorState editorState, Keyframe keyframe) {
        // Apply View is offered only for camera and orbit keyframes.
        boolean canApplyView = keyframe instanceof CameraKeyframe || keyframe instanceof CameraOrbitKeyframe;
        // Delete is drawn first, at the left of the row; its rect size is what the gap calculation
        // below subtracts.
        if (ReplayUIButtons.dangerButton(navLabel(
                "delete", "", I18n.get("flashreplay.kfe.delete") + "##RemovePinned"))) {
            // The delete is recorded as an undoable entry before the window is closed and the pin
            // cleared.
            removePinnedKeyframe(editorState);
            close();
            return true;
        }
        // Close and Apply View are right-aligned on the same row.
        String closeLabel = navLabel("close", "", I18n.get("flashreplay.kfe.close") + "##KfeClose");
        String applyLabel = navLabel("preview", "", I18n.get("flashreplay.kfe.apply_view") + "##KfeApplyView");
        // Item spacing is counted only when both right buttons are drawn, since it separates Close
        // from Apply View.
        float spacing = ImGui.getStyle().getItemSpacingX();
        float rightWidth = ReplayUIButtons.defaultButtonWidth(closeLabel);
        if (canApplyView) {
            rightWidth += spacing + ReplayUIButtons.defaultButtonWidth(applyLabel);
        }
        // Suppose 300 units are available, Close is 80 wide, Apply View is 100 wide and spacing is
        // 8. The gap is then 300 − 188 = 112, less the Delete button's width, which puts both
        // buttons flush right. When the row is too narrow, the buttons follow at normal spacing.
        float gap = ImGui.getContentRegionAvailX() - ImGui.getItemRectSizeX() - rightWidth;
        if (gap > 0.0f) {
            ImGui.sameLine(0.0f, gap);
        } else {
            ImGui.sameLine();
        }
        // Closing returns true so the caller stops drawing this frame.
        if (ReplayUIButtons.secondaryButton(closeLabel)) {
            close();
            return true;
        }
        if (canApplyView) {
            ImGui.sameLine();
            if (ReplayUIButtons.primaryButton(applyLabel)) {
                // Applies the keyframe's change straight to the game through a handler for the
                // Minecraft instance; no history entry is pushed and the scene is not changed.
                KeyframeChange viewChange = keyframe.createChange();
                if (viewChange != null) {
                    viewChange.apply(new MinecraftKeyframeHandler(Minecraft.getInstance()));
                }
            }
        }
        return false;
    }

    /**
     * Only camera and orbit keyframes get the button; other types return before any widget is
     * drawn.
     */
    private static void renderCopyRelativeButton(EditorState editorState, Keyframe keyframe) {
        if (!(keyframe instanceof CameraKeyframe) && !(keyframe instanceof CameraOrbitKeyframe)) {
            return;
        }
        // Clicking opens the popup; the popup's content is drawn below on every frame while it
        // stays open.
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.copy_relative") + "##CopyRelativePinned")) {
            ImGui.openPopup("##PinnedCopyOptions");
        }
        // The popup stays open while the checkboxes are toggled and closes once Copy is clicked.
        if (ImGui.beginPopup("##PinnedCopyOptions")) {
            for (CopyRelativeAxis axis : CopyRelativeAxis.values()) {
                // checkbox returns true on a click, so the stored flag is flipped by hand because
                // it is a plain boolean.
                if (ImGui.checkbox(axis.checkboxLabel(), axis.enabled)) {
                    axis.enabled = !axis.enabled;
                }
            }
            // Copies with the axis choices as they stand now, then closes the popup.
            if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.do_copy_relative") + "##PinnedDoCopyRelative")) {
                copyPinnedKeyframe(editorState);
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }
    }

    /**
     * Puts a JSON copy of the pinned keyframe on the system clipboard, with optional offsets taken
     * from the local player.
     */
    private static void copyPinnedKeyframe(EditorState editorState) {
        // Returns null when the pinned keyframe is missing, in which case nothing is copied and no
        // message appears.
        SavedTrack savedTrack = snapshotPinnedKeyframeUnderLock(editorState);
        if (savedTrack == null) {
            return;
        }
        CopiedKeyframes copiedKeyframes = new CopiedKeyframes();
        // Offsets are taken from the player's current position and view, not from the keyframe.
        populateRelativeOffsets(copiedKeyframes, Minecraft.getInstance().player);
        copiedKeyframes.savedTracks = List.of(savedTrack);
        // The whole CopiedKeyframes object, holding one saved track, is serialized with the
        // compressed Gson instance.
        Minecraft.getInstance().keyboardHandler.setClipboard(FlashReplayGson.COMPRESSED.toJson(copiedKeyframes));
        ReplayUI.setInfoOverlay(I18n.get("flashreplay.copied_n_keyframes_to_clipboard", 1));
    }

    @Nullable
    private static SavedTrack snapshotPinnedKeyframeUnderLock(EditorState editorState) {
        // The snapshot is taken under the read lock so the keyframe is copied from a stable scene.
        long readStamp = editorState.acquireRead();
        try {
            return snapshotPinnedKeyframe(editorState.getCurrentScene(readStamp));
        } finally {
            editorState.release(readStamp);
        }
    }

    // The copied keyframe is stored at tick 0 of the saved track.
    @Nullable
    static SavedTrack snapshotPinnedKeyframe(@Nullable EditorScene scene) {
        // The pinned keyframe is looked up the same way as for editing; a missing one yields null.
        Keyframe keyframe = pinnedKeyframeIn(scene);
        if (keyframe == null) {
            return null;
        }
        // scene is not null here, because pinnedKeyframeIn returned a keyframe only for a scene
        // with the track in range.
        KeyframeTrack track = scene.keyframeTracks.get(pinnedTrack);
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        // A copy is stored so later edits to the scene's keyframe do not change what was copied.
        keyframes.put(0, keyframe.copy());
        // Passes the track's type, its index and the negation of its enabled flag along with the
        // single-entry map.
        return new SavedTrack(track.keyframeType, pinnedTrack, !track.enabled, keyframes);
    }

    /**
     * Without a player, none of the relative fields is set and they keep their initial values.
     */
    private static void populateRelativeOffsets(CopiedKeyframes copiedKeyframes, @Nullable LocalPlayer player) {
        if (player == null) {
            return;
        }
        // Position is set only when enabled; otherwise relativePosition is not assigned here.
        if (CopyRelativeAxis.POSITION.enabled) {
            copiedKeyframes.relativePosition = new Vector3d(player.getX(), player.getY(), player.getZ());
        }
        // null means the axis is not copied relative.
        copiedKeyframes.relativeYaw = armedFloat(CopyRelativeAxis.YAW, player, p -> p.getViewYRot(1f));
        copiedKeyframes.relativePitch = armedFloat(CopyRelativeAxis.PITCH, player, p -> p.getViewXRot(1f));
    }

    /**
     * Reads the player value through the projector and narrows it to a boxed float, or returns
     * null when the axis is off.
     */
    @Nullable
    private static Float armedFloat(CopyRelativeAxis axis, LocalPlayer player, ToDoubleFunction<LocalPlayer> projector) {
        return axis.enabled ? (float) projector.applyAsDouble(player) : null;
    }

    // Makes the replay server re-apply keyframes so edits show up right away.
    private static void requestImmediateReapply() {
        // Does nothing when there is no replay server.
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer != null) {
            replayServer.forceApplyKeyframes.set(true);
        }
    }

    // Applies the edit under the write lock as one undoable history entry; the state is marked dirty only
    // when the pinned keyframe was found.
    private static void applyEdit(EditorState editorState, String description, Consumer<Keyframe> updateFunction) {
        // The history entry and the keyframe update both happen inside applyEditToScene while the
        // write lock is held.
        boolean changed;
        long writeStamp = editorState.acquireWrite();
        try {
            changed = applyEditToScene(editorState.getCurrentScene(writeStamp), description, updateFunction);
        } finally {
            editorState.release(writeStamp);
        }
        // Marking dirty and requesting the re-apply happen after the lock is released.
        if (changed) {
            editorState.markDirty();
            requestImmediateReapply();
        }
    }

    // Returns false when the target tick is occupied or the pinned keyframe is missing.
    private static boolean movePinnedKeyframe(EditorState editorState, int newTick) {
        // Negative targets are clamped to 0, so pressing minus or typing a negative tick never
        // asks for a negative tick.
        int clampedTick = Math.max(0, newTick);
        String description = I18n.get("flashreplay.moved_n_keyframes", 1);
        boolean moved;
        long writeStamp = editorState.acquireWrite();
        try {
            // Moves the keyframe from the current pinned tick to the clamped tick within the
            // pinned track.
            moved = relocateKeyframeInScene(editorState.getCurrentScene(writeStamp), pinnedTick, clampedTick, description);
        } finally {
            editorState.release(writeStamp);
        }
        // The pin follows the keyframe only when the move succeeded, so the window keeps showing
        // the same keyframe.
        if (moved) {
            editorState.markDirty();
            pinnedTick = clampedTick;
            requestImmediateReapply();
        }
        return moved;
    }

    /**
     * Records the removal as one history entry under the write lock; a missing keyframe changes
     * nothing.
     */
    private static void removePinnedKeyframe(EditorState editorState) {
        String description = I18n.get("flashreplay.remove");
        boolean removed;
        long writeStamp = editorState.acquireWrite();
        try {
            // The description is the translated "remove" text.
            removed = deleteKeyframeInScene(editorState.getCurrentScene(writeStamp), description);
        } finally {
            editorState.release(writeStamp);
        }
        if (removed) {
            editorState.markDirty();
            requestImmediateReapply();
        }
    }

    // Scene-level logic behind the edit, move and delete actions, callable with a detached scene in tests.
    // Records copies of the pinned keyframe before and after the update as one history entry.
    static boolean applyEditToScene(
            @Nullable EditorScene scene,
            String description,
            Consumer<Keyframe> updateFunction
    ) {
        // Returns false without touching the scene when the track is out of range or no keyframe
        // is at pinnedTick.
        Keyframe keyframe = pinnedKeyframeIn(scene);
        if (keyframe == null) {
            return false;
        }
        KeyframeTrack track = scene.keyframeTracks.get(pinnedTrack);
        // Copies taken before and after the update capture the two states; the update itself
        // mutates the scene's own keyframe.
        Keyframe before = keyframe.copy();
        updateFunction.accept(keyframe);
        Keyframe after = keyframe.copy();
        // Undo puts the before copy back at the same tick and redo puts the after copy there, each
        // as a single SetKeyframe action.
        scene.push(new EditorSceneHistoryEntry(
                List.of(setAction(track, pinnedTick, before)),
                List.of(setAction(track, pinnedTick, after)),
                description
        ));
        return true;
    }

    /**
     * Builds the move as undo and redo action lists and hands them to scene.push; this method does
     * not itself change keyframesByTick.
     */
    static boolean relocateKeyframeInScene(
            @Nullable EditorScene scene,
            int fromTick,
            int toTick,
            String description
    ) {
        // Guards direct callers; movePinnedKeyframe already clamps to 0 before calling.
        if (toTick < 0) {
            return false;
        }
        if (!isTrackInRange(scene, pinnedTrack)) {
            return false;
        }
        KeyframeTrack track = scene.keyframeTracks.get(pinnedTrack);
        Keyframe keyframe = track.keyframesByTick.get(fromTick);
        // The target must be empty, so moving onto fromTick itself also fails because the keyframe
        // occupies it.
        if (keyframe == null || track.keyframesByTick.get(toTick) != null) {
            return false;
        }
        // Example: moving from tick 40 to 45, redo removes 40 then sets 45, and undo removes 45
        // then sets 40. Undo and redo get separate copies so they never share one keyframe object.
        List<EditorSceneHistoryAction> undo = List.of(
                removeAction(track, toTick),
                setAction(track, fromTick, keyframe.copy())
        );
        List<EditorSceneHistoryAction> redo = List.of(
                removeAction(track, fromTick),
                setAction(track, toTick, keyframe.copy())
        );
        scene.push(new EditorSceneHistoryEntry(undo, redo, description));
        return true;
    }

    /**
     * Undo restores a copy of the keyframe at the pinned tick; redo removes whatever is at that
     * tick.
     */
    static boolean deleteKeyframeInScene(@Nullable EditorScene scene, String description) {
        Keyframe keyframe = pinnedKeyframeIn(scene);
        if (keyframe == null) {
            return false;
        }
        KeyframeTrack track = scene.keyframeTracks.get(pinnedTrack);
        // The copy is taken before the entry is pushed, so undo restores the keyframe as it was at
        // deletion.
        List<EditorSceneHistoryAction> undo = List.of(setAction(track, pinnedTick, keyframe.copy()));
        List<EditorSceneHistoryAction> redo = List.of(removeAction(track, pinnedTick));
        scene.push(new EditorSceneHistoryEntry(undo, redo, description));
        return true;
    }

    /**
     * The track index comes from the pinnedTrack field, not from the track argument, which
     * supplies only the keyframe type.
     */
    private static EditorSceneHistoryAction setAction(KeyframeTrack track, int tick, Keyframe keyframe) {
        return new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, pinnedTrack, tick, keyframe);
    }

    /**
     * Like setAction, uses pinnedTrack as the track index and the track's keyframe type.
     */
    private static EditorSceneHistoryAction removeAction(KeyframeTrack track, int tick) {
        return new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, pinnedTrack, tick);
    }

    // Sets the pin without opening the window, for tests of the scene-level logic.
    static void setPinForTest(int track, int tick) {
        // Unlike open, this leaves OPEN unchanged, so render still draws nothing.
        pinnedTrack = track;
        pinnedTick = tick;
    }

    static int pinnedTrackForTest() {
        return pinnedTrack;
    }

    static int pinnedTickForTest() {
        return pinnedTick;
    }

    /**
     * Returns whether the editor body has rendered since the last call, and resets the flag.
     */
    public static boolean consumeRuntimeSmokeRendered() {
        // Reading and clearing in one call means each render is reported at most once.
        boolean rendered = runtimeSmokeRendered;
        runtimeSmokeRendered = false;
        return rendered;
    }

    /**
     * Returns a fresh memo separate from RAIL_MEMO, so its build count starts at zero.
     */
    static IntKeyedMemo<List<String>> newRailMemoForTest() {
        return new IntKeyedMemo<>();
    }

    /**
     * The given list stands in for the registry types, with the design list prepended as in
     * buildRailItems.
     */
    static List<String> buildRailItemKeysForTest(List<KeyframeType<?>> extraTypes) {
        return projectRail(buildRailItems(extraTypes));
    }

    /**
     * Turns each rail row into one string so rail contents can be compared as plain text.
     */
    private static List<String> projectRail(List<RailType> rail) {
        List<String> keys = new ArrayList<>(rail.size());
        for (RailType item : rail) {
            // Format is iconName|label|type id, for example "videocam|Camera|" followed by the
            // camera type's id.
            keys.add(item.iconName() + "|" + item.label() + "|" + item.type().id());
        }
        return keys;
    }

    /**
     * Sets the flag directly so consumeRuntimeSmokeRendered can be exercised without rendering.
     */
    static void markRuntimeSmokeRenderedForTest() {
        runtimeSmokeRendered = true;
    }
}
