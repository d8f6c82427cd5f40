/*
 * Draws a single centered row of small header buttons, each of which opens a popup. The CAMERA,
 * KEYS and AUDIO popups create timeline tracks by resolving an entry's type ids against the
 * keyframe registry and pushing an undoable history entry. RATIO writes the aspect ratio into the
 * editor state and overwrites the export resolution in the global config. FRAME toggles guides,
 * some of which are stored in the editor state and others in FlashReplayExtrasConfig. RULER edits
 * static fields that renderViewportOverlays reads later, when it draws a meter grid over the
 * viewport frame. The editor state and scene are fetched from TimelineWindow each time they are
 * needed rather than being held here.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.AspectRatio;
import com.mivefen.flashreplay.combo_options.Sizing;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.keyframe.KeyframeRegistry;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

/**
 * Compact camera/key palette for the timeline header. Track creation is
 * delegated to TimelineTrackActions.planCreateTrack.
 */
public final class TimelineActionPalette {
    /**
     * Each entry pairs a menu label with candidate type ids; an entry whose ids match no creatable
     * registered type is shown disabled with "(unavailable)" instead of being hidden.
     */
    private static final PaletteEntry[] CAMERA_ENTRIES = new PaletteEntry[]{
            PaletteEntry.track("Camera", "CAMERA"),
            PaletteEntry.track("Camera Fov", "FOV"),
            PaletteEntry.track("Camera Orbit", "CAMERA_ORBIT"),
            PaletteEntry.track("Camera Shake", "CAMERA_SHAKE"),
            PaletteEntry.track("Tracking Subject", "TRACK_ENTITY")
    };
    private static final PaletteEntry[] KEY_ENTRIES = new PaletteEntry[]{
            PaletteEntry.track("Speed ramp", "SPEED"),
            PaletteEntry.track("Time of days", "TIME_OF_DAY"),
            PaletteEntry.track("Weather", "WEATHER"),
            PaletteEntry.track("Freeze", "FREEZE"),
            PaletteEntry.track("Fog", "FOG")
    };
    private static final PaletteEntry[] AUDIO_ENTRIES = new PaletteEntry[]{
            PaletteEntry.track("Import audio", "AUDIO")
    };
    /**
     * Array order is the order the ratios appear in the popup.
     */
    private static final RatioEntry[] RATIO_ENTRIES = new RatioEntry[]{
            new RatioEntry("16:9 (Monitor frame)", AspectRatio.ASPECT_16_9),
            new RatioEntry("9:16 (Phone frame)", AspectRatio.ASPECT_9_16),
            new RatioEntry("21:9 (Ultra wide)", AspectRatio.ASPECT_21_9),
            new RatioEntry("1.89:1 (DCI cinema)", AspectRatio.ASPECT_189_1),
            new RatioEntry("2.40:1 (Cinema wide)", AspectRatio.ASPECT_240_1),
            new RatioEntry("1:1 (Square frame)", AspectRatio.ASPECT_1_1),
            new RatioEntry("4:3 (Classic frame)", AspectRatio.ASPECT_4_3),
            new RatioEntry("3:2 (Photo frame)", AspectRatio.ASPECT_3_2)
    };
    private static final FrameEntry[] FRAME_ENTRIES = new FrameEntry[]{
            new FrameEntry("Rule of third", FrameControl.RULE_OF_THIRDS),
            new FrameEntry("Center crosshair", FrameControl.CENTER_CROSSHAIR),
            new FrameEntry("Export safe frame", FrameControl.EXPORT_SAFE_FRAME),
            new FrameEntry("Safe area", FrameControl.SAFE_AREA),
            new FrameEntry("Dim outside crop", FrameControl.DIM_OUTSIDE_CROP)
    };
    /**
     * The ruler state lives only in these static fields, so it is shared by every caller, is never
     * marked dirty on the editor state, and starts disabled at offset zero each time the class
     * loads.
     */
    private static boolean rulerEnabled = false;
    private static float rulerOffsetX = 0F;
    private static float rulerOffsetY = 0F;

    private TimelineActionPalette() {
    }

    static void render(float fullWidth) {
        float y = ImGui.getCursorScreenPosY();
        float rowHeight = ReplayUI.scaleUi(28);
        float buttonGap = ReplayUI.scaleUi(6);
        float estimatedWidth = ReplayUI.scaleUi(500);
        // Centers a row assumed to be 500 scaled pixels wide; at scale 1 with fullWidth 800 the
        // row starts 150 px in, and any width below 500 clamps the offset to 0 so the row starts
        // at the left edge.
        float startX = ImGui.getCursorScreenPosX() + Math.max(0F, (fullWidth - estimatedWidth) * 0.5F);

        ImGui.setCursorScreenPos(startX, y);
        renderTrackGroup("CAMERA", "##TimelinePaletteCamera", CAMERA_ENTRIES);
        ImGui.sameLine(0F, buttonGap);
        renderTrackGroup("KEYS", "##TimelinePaletteKeys", KEY_ENTRIES);
        ImGui.sameLine(0F, buttonGap);
        renderTrackGroup("AUDIO", "##TimelinePaletteAudio", AUDIO_ENTRIES);
        ImGui.sameLine(0F, buttonGap);
        renderRatioGroup();
        ImGui.sameLine(0F, buttonGap);
        renderFrameGroup();
        ImGui.sameLine(0F, buttonGap);
        renderRulerGroup();
        // Moves the cursor a fixed 28 + 4 scaled pixels below the row's top, whatever the buttons'
        // real height, so content below always starts at the same offset.
        ImGui.setCursorScreenPos(ImGui.getCursorScreenPosX(), y + rowHeight + ReplayUI.scaleUi(4));
    }

    private static void renderTrackGroup(String label, String popupId, PaletteEntry[] entries) {
        if (ReplayUIButtons.secondarySmallButton(label)) {
            ImGui.openPopup(popupId);
        }
        if (ImGui.beginPopup(popupId)) {
            for (PaletteEntry entry : entries) {
                // The type is looked up again on every frame while the popup is open, so a type
                // registered later becomes available without reopening.
                KeyframeType<?> type = findType(entry.typeIds());
                if (type == null) {
                    ImGui.textDisabled(entry.label() + " (unavailable)");
                    continue;
                }
                if (ImGui.selectable(entry.label())) {
                    createTrack(type);
                    ImGui.closeCurrentPopup();
                }
            }
            ImGui.endPopup();
        }
    }

    private static void renderRatioGroup() {
        if (ReplayUIButtons.secondarySmallButton("RATIO")) {
            ImGui.openPopup("##TimelinePaletteRatio");
        }
        if (ImGui.beginPopup("##TimelinePaletteRatio")) {
            for (RatioEntry ratio : RATIO_ENTRIES) {
                // The currently active ratio is marked with a leading "* ".
                String label = isActiveRatio(ratio.aspectRatio()) ? "* " + ratio.label() : ratio.label();
                if (ImGui.selectable(label)) {
                    applyRatio(ratio.aspectRatio());
                    ImGui.closeCurrentPopup();
                }
            }
            ImGui.endPopup();
        }
    }

    private static void renderFrameGroup() {
        if (ReplayUIButtons.secondarySmallButton("FRAME")) {
            ImGui.openPopup("##TimelinePaletteFrame");
        }
        if (ImGui.beginPopup("##TimelinePaletteFrame")) {
            // editorState may be null here; both helpers below accept null and then skip only the
            // guides stored in the editor state.
            EditorState editorState = TimelineWindow.editorState();
            for (FrameEntry entry : FRAME_ENTRIES) {
                String label = isFrameEnabled(editorState, entry.control()) ? "* " + entry.label() : entry.label();
                // No closeCurrentPopup is called here, so the popup stays open and several guides
                // can be toggled in one visit.
                if (ImGui.selectable(label)) {
                    toggleFrame(editorState, entry.control());
                }
            }
            ImGui.endPopup();
        }
    }

    private static void renderRulerGroup() {
        String label = rulerEnabled ? "RULER *" : "RULER";
        if (ReplayUIButtons.secondarySmallButton(label)) {
            ImGui.openPopup("##TimelinePaletteRuler");
        }
        if (ImGui.beginPopup("##TimelinePaletteRuler")) {
            if (ImGui.selectable(rulerEnabled ? "* Meter frame" : "Meter frame")) {
                rulerEnabled = !rulerEnabled;
            }
            // Each move step is 10 scaled pixels and accumulates without bounds;
            // renderViewportOverlays clamps the drawn position instead.
            if (ImGui.selectable("Move left")) rulerOffsetX -= ReplayUI.scaleUi(10);
            if (ImGui.selectable("Move right")) rulerOffsetX += ReplayUI.scaleUi(10);
            if (ImGui.selectable("Move up")) rulerOffsetY -= ReplayUI.scaleUi(10);
            if (ImGui.selectable("Move down")) rulerOffsetY += ReplayUI.scaleUi(10);
            if (ImGui.selectable("Reset position")) {
                rulerOffsetX = 0F;
                rulerOffsetY = 0F;
            }
            ImGui.endPopup();
        }
    }

    public static void renderViewportOverlays(float frameX, float frameY, float frameWidth, float frameHeight) {
        // Returning here, before the draw-list flag is removed, means no path leaves that flag
        // cleared.
        if (!rulerEnabled || frameWidth <= 0F || frameHeight <= 0F) {
            return;
        }

        ImDrawList drawList = ImGui.getBackgroundDrawList();
        // Anti-aliased lines are disabled while the ruler is drawn
        drawList.removeFlags(1);
        float scale = ReplayUI.scaleUi(1);
        float originX = frameX + ReplayUI.scaleUi(14) + rulerOffsetX;
        float originY = frameY + ReplayUI.scaleUi(14) + rulerOffsetY;
        float maxX = frameX + frameWidth - ReplayUI.scaleUi(12);
        float maxY = frameY + frameHeight - ReplayUI.scaleUi(12);
        // Clamps the corner so that at least 40 scaled pixels of ruler remain and it never leaves
        // the frame; with frameX 0, width 400 and scale 1, maxX is 388, so an offset of 500 pins
        // startX at 348 and an offset of -100 pins it at 4.
        float startX = Math.max(frameX + ReplayUI.scaleUi(4), Math.min(originX, maxX - ReplayUI.scaleUi(40)));
        float startY = Math.max(frameY + ReplayUI.scaleUi(4), Math.min(originY, maxY - ReplayUI.scaleUi(40)));
        float endX = maxX;
        float endY = maxY;
        // Ticks are 16 scaled pixels apart, and every fifth one is a major tick labeled index / 5
        // followed by "m", so at scale 1 the label "2m" sits 160 px from the corner.
        float spacing = ReplayUI.scaleUi(16);
        // Each color is white with a different alpha in the top byte: bright for the axes and
        // major ticks, fainter for minor ticks, and brightest for labels.
        int rulerColor = 0xAAFFFFFF;
        int minorColor = 0x59FFFFFF;
        int label = 0xCCFFFFFF;

        drawList.addLine(startX, startY, endX, startY, rulerColor, scale);
        drawList.addLine(startX, startY, startX, endY, rulerColor, scale);

        int index = 0;
        for (float x = startX; x <= endX; x += spacing) {
            boolean major = index % 5 == 0;
            float tick = major ? ReplayUI.scaleUi(12) : ReplayUI.scaleUi(6);
            drawList.addLine(x, startY, x, startY + tick, major ? rulerColor : minorColor, scale);
            if (major) {
                drawList.addText(x + ReplayUI.scaleUi(3), startY + ReplayUI.scaleUi(14), label, (index / 5) + "m");
            }
            index++;
        }

        index = 0;
        for (float y = startY; y <= endY; y += spacing) {
            boolean major = index % 5 == 0;
            float tick = major ? ReplayUI.scaleUi(12) : ReplayUI.scaleUi(6);
            drawList.addLine(startX, y, startX + tick, y, major ? rulerColor : minorColor, scale);
            // The vertical axis skips the label at index 0 because the horizontal loop already
            // prints "0m" at the shared corner.
            if (major && index > 0) {
                drawList.addText(startX + ReplayUI.scaleUi(14), y - ReplayUI.scaleUi(5), label, (index / 5) + "m");
            }
            index++;
        }
        // Restores the flag removed before drawing so that later users of the background draw list
        // get anti-aliased lines again.
        drawList.addFlags(1);
    }

    private static boolean isActiveRatio(AspectRatio aspectRatio) {
        EditorState editorState = TimelineWindow.editorState();
        // A ratio counts as active only when sizing is in CHANGE_ASPECT_RATIO mode; a matching
        // ratio under another sizing mode is not marked.
        return editorState != null
                && editorState.replayVisuals.sizing == Sizing.CHANGE_ASPECT_RATIO
                && editorState.replayVisuals.changeAspectRatio == aspectRatio;
    }

    private static void applyRatio(AspectRatio aspectRatio) {
        EditorState editorState = TimelineWindow.editorState();
        if (editorState != null) {
            // changed is computed before the writes, so markDirty fires only on a real change and
            // reselecting the active ratio leaves the state clean.
            boolean changed = editorState.replayVisuals.sizing != Sizing.CHANGE_ASPECT_RATIO
                    || editorState.replayVisuals.changeAspectRatio != aspectRatio;
            editorState.replayVisuals.sizing = Sizing.CHANGE_ASPECT_RATIO;
            editorState.replayVisuals.changeAspectRatio = aspectRatio;
            if (changed) {
                editorState.markDirty();
            }
        }

        FlashReplayConfigV1 config = FlashReplay.getConfig();
        if (config != null && config.internalExport != null) {
            // The export resolution is overwritten with the ratio's default on every selection,
            // even when the editor state is null or unchanged.
            int[] resolution = aspectRatio.defaultResolution();
            // An existing array of length two or more is updated in place, which keeps the same
            // array instance for any other holder of it; otherwise the returned default array is
            // assigned directly.
            if (config.internalExport.resolution != null && config.internalExport.resolution.length >= 2) {
                config.internalExport.resolution[0] = resolution[0];
                config.internalExport.resolution[1] = resolution[1];
            } else {
                config.internalExport.resolution = resolution;
            }
            config.delayedSaveToDefaultFolder();
        }
    }

    private static boolean isFrameEnabled(EditorState editorState, FrameControl control) {
        return switch (control) {
            case RULE_OF_THIRDS -> editorState != null && editorState.replayVisuals.ruleOfThirdsGuide;
            case CENTER_CROSSHAIR -> editorState != null && editorState.replayVisuals.centerGuide;
            // The export safe frame and dim-outside settings come from FlashReplayExtrasConfig
            // rather than the editor state, so they work without an editor state and toggling them
            // never marks it dirty.
            case EXPORT_SAFE_FRAME -> FlashReplayExtrasConfig.isSafeFrameOverlayEnabled();
            case SAFE_AREA -> editorState != null && editorState.replayVisuals.safeAreaGuide;
            case DIM_OUTSIDE_CROP -> FlashReplayExtrasConfig.isSafeFrameDimOutsideEnabled();
        };
    }

    private static void toggleFrame(EditorState editorState, FrameControl control) {
        switch (control) {
            case RULE_OF_THIRDS -> {
                if (editorState != null) {
                    editorState.replayVisuals.ruleOfThirdsGuide = !editorState.replayVisuals.ruleOfThirdsGuide;
                    editorState.markDirty();
                }
            }
            case CENTER_CROSSHAIR -> {
                if (editorState != null) {
                    editorState.replayVisuals.centerGuide = !editorState.replayVisuals.centerGuide;
                    editorState.markDirty();
                }
            }
            case EXPORT_SAFE_FRAME ->
                    FlashReplayExtrasConfig.setSafeFrameOverlayEnabled(!FlashReplayExtrasConfig.isSafeFrameOverlayEnabled());
            case SAFE_AREA -> {
                if (editorState != null) {
                    editorState.replayVisuals.safeAreaGuide = !editorState.replayVisuals.safeAreaGuide;
                    editorState.markDirty();
                }
            }
            case DIM_OUTSIDE_CROP -> {
                boolean enabled = !FlashReplayExtrasConfig.isSafeFrameDimOutsideEnabled();
                FlashReplayExtrasConfig.setSafeFrameDimOutsideEnabled(enabled);
                // Turning dimming on also forces the safe-frame overlay on, but turning it off
                // leaves the overlay as it is.
                if (enabled && !FlashReplayExtrasConfig.isSafeFrameOverlayEnabled()) {
                    FlashReplayExtrasConfig.setSafeFrameOverlayEnabled(true);
                }
            }
        }
    }

    /**
     * Ids are tried in the order given and the first creatable match wins; null is returned only
     * when every id misses.
     */
    private static KeyframeType<?> findType(String... typeIds) {
        for (String typeId : typeIds) {
            KeyframeType<?> type = findTypeById(typeId);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    private static KeyframeType<?> findTypeById(String typeId) {
        for (KeyframeType<?> type : KeyframeRegistry.getTypes()) {
            // Types that cannot be created normally are skipped even when their id matches, and
            // the id comparison is exact and case-sensitive.
            if (type.canBeCreatedNormally() && type.id().equals(typeId)) {
                return type;
            }
        }
        return null;
    }

    private static void createTrack(KeyframeType<?> type) {
        EditorScene editorScene = TimelineWindow.editorScene();
        EditorState editorState = TimelineWindow.editorState();
        // Write access is requested before the scene's track list is read.
        TimelineWindow.upgradeToSceneWrite();
        // Using the current track count as the index places the new track after all existing ones.
        int index = editorScene.keyframeTracks.size();
        TimelineTrackActions.TrackHistory history = TimelineTrackActions.planCreateTrack(index, type);
        // The history entry carries the planned undo/redo pair and a localized label built from
        // the type's name.
        editorScene.push(new EditorSceneHistoryEntry(
                history.undo(),
                history.redo(),
                I18n.get("flashreplay.create_named_track", type.name())
        ));
        editorState.markDirty();
    }

    private record PaletteEntry(String label, String[] typeIds) {
        /**
         * The varargs form lets an entry list fallback ids in priority order for findType.
         */
        static PaletteEntry track(String label, String... typeIds) {
            return new PaletteEntry(label, typeIds);
        }
    }

    private record RatioEntry(String label, AspectRatio aspectRatio) {
    }

    private record FrameEntry(String label, FrameControl control) {
    }

    /**
     * Each constant is handled in both switches below, so adding one means adding a case to
     * isFrameEnabled and to toggleFrame.
     */
    private enum FrameControl {
        RULE_OF_THIRDS,
        CENTER_CROSSHAIR,
        EXPORT_SAFE_FRAME,
        SAFE_AREA,
        DIM_OUTSIDE_CROP
    }
}
