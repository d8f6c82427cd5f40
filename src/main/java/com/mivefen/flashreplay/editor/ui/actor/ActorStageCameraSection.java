/*
 * Renders the actor panel's stage-camera rail. It shows a list of the current scene's saved stage
 * cameras, a toolbar that captures the live view as a new camera or opens the still-batch planner,
 * and a read-only inspector for the selected camera. Each render call copies the camera list under
 * the editor state's read lock. It then checks the static selection id against that copy and draws
 * list, toolbar, optional planner and inspector in that order. Selection, planner-open, validation
 * and pass-mode state live in static fields that persist across frames. Scene changes go through
 * ActorSceneAccess.mutate and StageCameraService, and queued stills become ExportSettings jobs in
 * ExportJobQueue.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.exporting.AsyncFileDialogs;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableBgTarget;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3d;

public final class ActorStageCameraSection {
    /**
     * Icon-font code points. iconLabel and iconOrFallback pass them through
     * ImGuiHelper.iconOrEmpty, so a font without the glyph yields plain text or a fallback
     * instead.
     */
    private static final String GLYPH_SCHEDULE = "\uE8B5";
    private static final String GLYPH_FOLDER_OPEN = "\uE3C2";
    private static final String GLYPH_FACT_CHECK = "\uE86C";
    private static final String GLYPH_PHOTO_CAMERA = "\uE412";
    private static final String GLYPH_HELP = "\uE8FD";
    private static final String GLYPH_PAUSE = "\uE034";
    private static final String GLYPH_VIDEOCAM = "\uE04B";
    private static final String GLYPH_EYE = "\uE8F4";
    private static final String GLYPH_LOCK_OPEN = "\uE898";
    private static final String GLYPH_PREVIEW = "\uE8F4";
    /**
     * Choices for the disabled Guide combo in the inspector; renderDesignStageCameraGuide always
     * shows index 0 as the selection.
     */
    private static final String[] DESIGN_STAGE_CAMERA_GUIDES = {
            "off", "thirds", "center", "golden"
    };
    /**
     * Per-camera-id text buffers, created on first use by renameBuffer. delete removes the entry
     * because ids can be reused: with camera-1 and camera-2, deleting camera-2 leaves size 1, so
     * nextCameraId hands out camera-2 again and would otherwise find the old buffer.
     */
    private static final Map<String, ImString> renameBuffers = new LinkedHashMap<String, ImString>();
    /**
     * Id of the camera shown highlighted and in the inspector. ensureSelectedStageCamera re-checks
     * it against every frame's snapshot, so an id that vanished through deletion or a scene switch
     * falls back to the first camera.
     */
    private static String selectedStageCameraId = "";
    /**
     * Set when render runs at all, even with no cameras. Read through
     * hasRuntimeSmokeRenderedStageCameraRail and cleared by
     * resetRuntimeSmokeRenderedStageCameraRail.
     */
    private static boolean runtimeSmokeRenderedStageCameraRail;
    /**
     * Set only when the inspector section actually opens for a selected camera.
     */
    private static boolean runtimeSmokeRenderedStageCameraInspector;
    /**
     * Whether render draws the planner. It is set by both open paths and cleared by queueing, Open
     * Output, or an empty camera list.
     */
    private static boolean stillBatchPreviewOpen;
    /**
     * Drives the validation badge. Every planner input change (pass mask, folder, resolution) and
     * every reopen clears it, so the badge never describes settings other than the ones on screen.
     */
    private static boolean stillBatchValidated;
    /**
     * Pass mask for queued jobs. It is reseeded from export settings by defaultStillBatchPassMode
     * each time the planner opens.
     */
    private static StageStillBatchPlanner.PassMode stillBatchPassMode = StageStillBatchPlanner.PassMode.BEAUTY;

    private ActorStageCameraSection() {}

    // True when the current scene holds saved stage cameras.
    public static boolean hasSavedCameras(EditorState editorState) {
        // Copies the list under the read lock through snapshotCameras; a missing scene counts as
        // no cameras.
        return !snapshotCameras(editorState).isEmpty();
    }

    // Opens the still-batch planner with the resolution and pass state reset to the
    // export defaults.
    public static void openStillBatchPlanner(EditorState editorState) {
        List<StageCameraPreset> cameras = snapshotCameras(editorState);
        // With no cameras the planner stays closed; render would force it closed anyway.
        if (cameras.isEmpty()) {
            return;
        }
        // The same reset sequence runs from the toolbar's Queue Stills button, so both entry
        // points open the planner in the same state.
        stillBatchPassMode = defaultStillBatchPassMode(editorState);
        StageStillBatchResolutionControls.resetFromExportDefaults();
        // Cleared so a badge from an earlier validation does not appear against the freshly reset
        // settings.
        stillBatchValidated = false;
        stillBatchPreviewOpen = true;
    }

    public static void render(EditorState editorState) {
        // Set first so the flag records the rail being drawn even when the early return below is
        // taken.
        runtimeSmokeRenderedStageCameraRail = true;
        // One snapshot per frame. A camera created by the toolbar this frame appears in the list
        // only on the next frame's snapshot.
        List<StageCameraPreset> cameras = snapshotCameras(editorState);
        // Must run before the list and inspector so both use an id that exists in this snapshot.
        ensureSelectedStageCamera(cameras);
        renderDesignCameraList(editorState, cameras);
        // The pose is empty when Minecraft has no camera entity, which disables the Capture View
        // button.
        renderDesignCameraToolbar(editorState, cameras, currentCameraPose(editorState));
        if (cameras.isEmpty()) {
            // Closing here means cameras added later do not bring back a planner built for an
            // earlier list.
            stillBatchPreviewOpen = false;
            return;
        }
        if (stillBatchPreviewOpen) {
            renderStillBatchPlanner(editorState, cameras);
        }
        // selectedStageCamera is empty only if the snapshot has no matching non-null entry; the
        // inspector then draws nothing.
        renderDesignStageCameraInspector(editorState, selectedStageCamera(cameras));
    }

    private static void renderDesignCameraToolbar(EditorState editorState, List<StageCameraPreset> cameras, Optional<CameraPose> pose) {
        // The disabled bracket must close after the button in both cases. ifPresent still guards
        // the capture, because a disabled button reports no click.
        if (pose.isEmpty()) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.stage_camera.capture_view"))) {
            pose.ifPresent(cameraPose -> createFromPose(editorState, cameras, cameraPose));
        }
        if (pose.isEmpty()) {
            ImGui.endDisabled();
            // AllowWhenDisabled is needed because ImGui does not report hover over disabled items
            // by default, so the tooltip explaining why the button is off would never show.
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.stage_camera.no_view"));
            }
        }
        // Measured with the button's own label, so the button wraps to a new line only when it
        // would not fit beside Capture View.
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.stage_camera.queue_stills"));
        if (cameras.isEmpty()) {
            ImGui.beginDisabled();
        }
        // Opens the still-batch planner; the jobs themselves are queued from inside it.
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.stage_camera.queue_stills")) && !cameras.isEmpty()) {
            stillBatchPassMode = defaultStillBatchPassMode(editorState);
            StageStillBatchResolutionControls.resetFromExportDefaults();
            stillBatchValidated = false;
            stillBatchPreviewOpen = true;
        }
        if (cameras.isEmpty()) {
            ImGui.endDisabled();
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.stage_camera.queue_stills_empty"));
            }
        }
    }

    private static void renderDesignCameraList(EditorState editorState, List<StageCameraPreset> cameras) {
        // Worked example at a UI scale where scaleUi returns its argument: 3 cameras give 3*25+34
        // = 109, inside the 58..124 clamp. 0 cameras give 34, raised to 58. 4 cameras give 134,
        // capped at 124, so the child scrolls.
        float rowHeight = ReplayUI.scaleUi(24);
        float listHeight = Math.min(ReplayUI.scaleUi(124), Math.max(ReplayUI.scaleUi(58), cameras.size() * (rowHeight + 1.0F) + ReplayUI.scaleUi(34)));
        ImGui.pushStyleColor(ImGuiCol.ChildBg, ReplayUIPalette.PANEL_DEEP);
        ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
        // endChild and the two-colour pop run whatever beginChild returns, matching ImGui's
        // pairing rule for child windows and the two pushes above.
        if (ImGui.beginChild("##ActorStageCameraReferenceList", ImGui.getContentRegionAvailX(), listHeight, true, ImGuiWindowFlags.NoSavedSettings)) {
            ImGui.setCursorPosY(ImGui.getCursorPosY() + ReplayUI.scaleUi(2));
            // Slot numbers come from the list index, so null entries still use a number: [A, null,
            // B] shows "1 - A" and "3 - B".
            for (int i = 0; i < cameras.size(); i++) {
                StageCameraPreset camera = cameras.get(i);
                if (camera != null) {
                    renderDesignCameraRow(editorState, camera, i + 1, rowHeight);
                }
            }
            if (cameras.isEmpty()) {
                ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.empty"));
            }
            ImGui.textDisabled("Select a camera, then use View Through in the inspector");
        }
        ImGui.endChild();
        ImGui.popStyleColor(2);
    }

    /**
     * Draws one row by hand over an invisible button. The button supplies click and hover; the
     * draw list supplies background, accent, decorative glyphs, clipped name and FOV. The cursor
     * is then placed manually below the row.
     */
    private static void renderDesignCameraRow(EditorState editorState, StageCameraPreset camera, int slot, float rowHeight) {
        // Scoping by camera id keeps the shared "##StageCameraDesignRow" label unique per row.
        ImGui.pushID("StageCameraDesign_" + camera.id());
        float rowWidth = Math.max(ReplayUI.scaleUi(120), ImGui.getContentRegionAvailX());
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        boolean selected = camera.id().equals(selectedStageCameraId);
        boolean clicked = ImGui.invisibleButton("##StageCameraDesignRow", rowWidth, rowHeight);
        boolean hovered = ImGui.isItemHovered();
        ImDrawList drawList = ImGui.getWindowDrawList();
        // Selected wins over hovered, and hovered wins over the plain panel colour. The hover
        // border below is drawn only on unselected rows, and the thin accent bar only on the
        // selected one.
        int fill = selected ? ReplayUIPalette.FRAME_BG_ACTIVE : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.PANEL_DEEP;
        drawList.addRectFilled(x, y, x + rowWidth, y + rowHeight, fill, ReplayUI.scaleUi(2));
        if (hovered && !selected) {
            drawList.addRect(x, y, x + rowWidth, y + rowHeight, ReplayUIPalette.BORDER, ReplayUI.scaleUi(2));
        }
        if (selected) {
            drawList.addRectFilled(x, y, x + ReplayUI.scaleUi(2), y + rowHeight, ReplayUIPalette.HEADER_ACTIVE, ReplayUI.scaleUi(2));
        }
        // Centres text vertically. A 24-unit row with a 13-unit font gives an offset of 5.5; a
        // font taller than the row clamps the offset to 0 instead of moving text above the row.
        float textY = y + Math.max(0.0F, (rowHeight - ImGui.getFontSize()) * 0.5F);
        drawList.addText(x + ReplayUI.scaleUi(6), textY, ReplayUIPalette.TEXT_DISABLED, "::");
        drawList.addText(x + ReplayUI.scaleUi(28), textY, ReplayUIPalette.TEXT_DISABLED, iconOrFallback(GLYPH_EYE, "v"));
        drawList.addText(x + ReplayUI.scaleUi(50), textY, ReplayUIPalette.TEXT_DISABLED, iconOrFallback(GLYPH_LOCK_OPEN, "u"));
        // Rounded to whole degrees with a locale-independent format, e.g. 70.4 becomes "70 deg".
        String meta = String.format(Locale.ROOT, "%.0f deg", camera.fov());
        float metaWidth = ImGui.calcTextSizeX(meta);
        float metaX = x + rowWidth - metaWidth - ReplayUI.scaleUi(8);
        // The name ends 6 units before the FOV text. Its right edge is floored at x+118, so on
        // very narrow rows the name keeps some width even if it runs into the FOV label.
        drawClippedText(drawList, slot + " - " + camera.name(), x + ReplayUI.scaleUi(72), textY, Math.max(x + ReplayUI.scaleUi(118), metaX - ReplayUI.scaleUi(6)), ReplayUIPalette.TEXT_PRIMARY);
        drawList.addText(metaX, textY, ReplayUIPalette.TEXT_MUTED, meta);
        // Applied after drawing, so the new highlight appears on the next frame.
        if (clicked) {
            selectedStageCameraId = camera.id();
        }
        // Positions the next row one unit below this one, the same gap counted by the +1 in the
        // list height formula.
        ImGui.setCursorScreenPos(x, y + rowHeight + ReplayUI.scaleUi(1));
        ImGui.popID();
    }

    private static void renderDesignStageCameraInspector(EditorState editorState, Optional<StageCameraPreset> selectedCamera) {
        if (selectedCamera.isEmpty()) {
            return;
        }
        StageCameraPreset camera = selectedCamera.orElseThrow();
        // Every property field here is a disabled display. Roll is always shown as "0 deg",
        // whatever the preset holds.
        if (ImGuiHelper.beginBrandedSection("ActorStageCamera_Inspector", "Stage Camera", ImGuiHelper.iconOrEmpty(GLYPH_VIDEOCAM), true)) {
            runtimeSmokeRenderedStageCameraInspector = true;
            renderDesignStageCameraPromoteHeader(camera);
            renderDesignStageCameraProperty("Position X", formatFixed(camera.x()), "pos_x");
            renderDesignStageCameraProperty("Position Y", formatFixed(camera.y()), "pos_y");
            renderDesignStageCameraProperty("Position Z", formatFixed(camera.z()), "pos_z");
            renderDesignStageCameraProperty("FOV", String.format(Locale.ROOT, "%.0f deg", camera.fov()), "fov");
            renderDesignStageCameraProperty("Roll", "0 deg", "roll");
            renderDesignStageCameraGuide(camera);
            renderDesignStageCameraOverlay(camera);
            renderDesignStageCameraViewThroughAction(editorState, camera);
        }
    }

    // Promote is a small trailing button in the section header.
    private static void renderDesignStageCameraPromoteHeader(StageCameraPreset camera) {
        String promoteLabel = iconLabel(GLYPH_PHOTO_CAMERA, "Promote") + "##StageCameraPromote_" + camera.id();
        if (ImGuiHelper.brandedSectionTrailingSmallButton(promoteLabel)) {
            // A click only shows the camera name in the info overlay; no scene or editor state
            // changes.
            ReplayUI.setInfoOverlayShort(camera.name());
        }
    }

    private static void renderDesignStageCameraProperty(String label, String value, String id) {
        // The label column takes 45% of the available width, with at least 86 scaled units. The
        // value field takes what remains, with at least 72.
        float labelWidth = Math.max(ReplayUI.scaleUi(86), ImGui.getContentRegionAvailX() * 0.45F);
        ImGui.alignTextToFramePadding();
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, label);
        ImGui.sameLine(labelWidth);
        ImGui.setNextItemWidth(Math.max(ReplayUI.scaleUi(72), ImGui.getContentRegionAvailX()));
        ImGui.beginDisabled();
        // A new buffer is built from the value on every frame, so the disabled field always shows
        // the preset's current numbers.
        ImString display = ImGuiHelper.createResizableImString(value);
        ImGui.inputText("##StageCamera_" + id, display);
        ImGui.endDisabled();
    }

    private static void renderDesignStageCameraGuide(StageCameraPreset camera) {
        float labelWidth = Math.max(ReplayUI.scaleUi(86), ImGui.getContentRegionAvailX() * 0.45F);
        ImGui.alignTextToFramePadding();
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, "Guide");
        ImGui.sameLine(labelWidth);
        ImGui.setNextItemWidth(Math.max(ReplayUI.scaleUi(72), ImGui.getContentRegionAvailX()));
        ImGui.beginDisabled();
        // Index 0 is passed every frame, so the combo always shows the first guide entry.
        ReplayUICombo.render("##StageCameraGuide_" + camera.id(), DESIGN_STAGE_CAMERA_GUIDES, 0);
        ImGui.endDisabled();
    }

    private static void renderDesignStageCameraOverlay(StageCameraPreset camera) {
        float labelWidth = Math.max(ReplayUI.scaleUi(86), ImGui.getContentRegionAvailX() * 0.45F);
        ImGui.alignTextToFramePadding();
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, "Image overlay");
        ImGui.sameLine(labelWidth);
        float buttonWidth = ReplayUI.scaleUi(24);
        float gap = ReplayUI.scaleUi(4);
        // Leaves room on the same line for the folder button and its gap, with the field never
        // narrower than 56 scaled units.
        ImGui.setNextItemWidth(Math.max(ReplayUI.scaleUi(56), ImGui.getContentRegionAvailX() - buttonWidth - gap));
        ImGui.beginDisabled();
        ImString overlay = ImGuiHelper.createResizableImString("none");
        ImGui.inputText("##StageCameraOverlay_" + camera.id(), overlay);
        ImGui.endDisabled();
        ImGui.sameLine(0.0F, gap);
        ImGui.beginDisabled();
        // Small tool button (folder pick -- not the primary action).
        ReplayUIButtons.secondarySmallButton(iconLabel(GLYPH_FOLDER_OPEN, "") + "##StageCameraOverlayPick_" + camera.id());
        ImGui.endDisabled();
    }

    private static void renderDesignStageCameraViewThroughAction(EditorState editorState, StageCameraPreset camera) {
        // Scopes the fixed "##StageCameraViewThrough" id to this camera.
        ImGui.pushID("StageCameraInspector_" + camera.id());
        if (ReplayUIButtons.secondarySmallButton(iconLabel(GLYPH_EYE, "View Through") + "##StageCameraViewThrough")) {
            viewThrough(editorState, camera);
        }
        ImGui.popID();
    }

    private static void createFromPose(EditorState editorState, List<StageCameraPreset> existing, CameraPose pose) {
        // Id and name numbers can differ. With ids camera-2 and camera-3, size 2 gives name number
        // 3, while nextCameraId skips the taken camera-3 and returns camera-4.
        String id = nextCameraId(existing);
        String name = I18n.get("flashreplay.actor.stage_camera.default_name", existing.size() + 1);
        ActorSceneAccess.mutate(editorState, scene -> StageCameraService.createFromPoseInScene(scene, id, name, pose));
        // Selected right away. Next frame's snapshot holds the new camera, so
        // ensureSelectedStageCamera keeps it; if the mutation added nothing, the selection falls
        // back to the first camera.
        selectedStageCameraId = id;
        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.stage_camera.created"));
    }

    private static void rename(EditorState editorState, String id, String name) {
        ActorSceneAccess.mutate(editorState, scene -> StageCameraService.renameCameraInScene(scene, id, name));
    }

    private static void delete(EditorState editorState, String id) {
        // The scene change goes through ActorSceneAccess like creation, then the local buffer and
        // the selection are cleaned up for the removed id.
        ActorSceneAccess.mutate(editorState, scene -> StageCameraService.deleteCameraInScene(scene, id));
        renameBuffers.remove(id);
        if (id.equals(selectedStageCameraId)) {
            // Clearing lets ensureSelectedStageCamera pick the first remaining camera on the next
            // frame.
            selectedStageCameraId = "";
        }
    }

    private static void viewThrough(EditorState editorState, StageCameraPreset camera) {
        // Moves the live camera entity to the preset's position, yaw and pitch, then applies its
        // FOV and clears roll. Without a camera entity only the FOV and overlay steps run.
        Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
        if (cameraEntity != null) {
            cameraEntity.snapTo(camera.x(), camera.y(), camera.z(), camera.yaw(), camera.pitch());
        }
        if (editorState != null) {
            editorState.replayVisuals.setFov(camera.fov());
            // Roll counts as active if the override flag is on or a leftover amount is non-zero.
            // Both are cleared so the view matches the inspector's zero roll.
            boolean rollWasActive = editorState.replayVisuals.overrideRoll || editorState.replayVisuals.overrideRollAmount != 0.0F;
            editorState.replayVisuals.overrideRoll = false;
            editorState.replayVisuals.overrideRollAmount = 0.0F;
            // The level renderer is asked to update only when roll actually changed, avoiding a
            // refresh on every View Through.
            if (rollWasActive) {
                Minecraft.getInstance().levelRenderer.needsUpdate();
            }
            // Marks the editor state changed after the FOV and roll writes.
            editorState.markDirty();
        }
        ReplayUI.setInfoOverlayShort(camera.name());
    }

    private static void ensureSelectedStageCamera(List<StageCameraPreset> cameras) {
        if (cameras.isEmpty()) {
            selectedStageCameraId = "";
            return;
        }
        // Keeps the current selection if any non-null camera still has that id; otherwise the
        // first camera becomes selected.
        for (StageCameraPreset camera : cameras) {
            if (camera != null && camera.id().equals(selectedStageCameraId)) {
                return;
            }
        }
        selectedStageCameraId = cameras.get(0).id();
    }

    private static Optional<StageCameraPreset> selectedStageCamera(List<StageCameraPreset> cameras) {
        // Linear search over the same snapshot ensureSelectedStageCamera just checked.
        for (StageCameraPreset camera : cameras) {
            if (camera != null && camera.id().equals(selectedStageCameraId)) {
                return Optional.of(camera);
            }
        }
        return Optional.empty();
    }

    private static String formatFixed(double value) {
        // Locale.ROOT keeps '.' as the decimal separator in every locale, e.g. -3.14159 becomes
        // "-3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String iconOrFallback(String glyph, String fallback) {
        String icon = ImGuiHelper.iconOrEmpty(glyph);
        return icon.isEmpty() ? fallback : icon;
    }

    private static void drawClippedText(ImDrawList drawList, String text, float x, float y, float right, int color) {
        // The width is floored at 24 scaled units, so a right edge left of x still yields a small
        // positive width for clipToWidth.
        drawList.addText(x, y, color, clipToWidth(text, Math.max(ReplayUI.scaleUi(24), right - x)));
    }

    private static String clipToWidth(String text, float width) {
        // Measures in rendered pixels, not characters, so proportional fonts clip correctly.
        if (ImGui.calcTextSizeX(text) <= width) {
            return text;
        }
        String suffix = "...";
        float suffixWidth = ImGui.calcTextSizeX(suffix);
        // Shortens one char at a time from the end until prefix plus "..." fits. If even one char
        // plus the suffix is too wide, only "..." is returned, though that may itself exceed the
        // width.
        for (int len = text.length(); len > 0; len--) {
            String candidate = text.substring(0, len);
            if (ImGui.calcTextSizeX(candidate) + suffixWidth <= width) {
                return candidate + suffix;
            }
        }
        return suffix;
    }

    // === Still Batch Planner ===
    //
    // Tick chip, selectors, preview matrix, validation counts and the queue controls.
    // Queuing creates the output directory and enqueues one export job per ready camera.
    private static void renderStillBatchPlanner(EditorState editorState, List<StageCameraPreset> cameras) {
        // Pro mode only adds the disabled planned extras; the core planner is the same in both
        // modes.
        boolean pro = FlashReplay.getConfig().interfaceOptions.studioMode() == StudioMode.PRO;
        // Options, preview rows and summary are computed once per frame before any widget draws,
        // so the matrix, counts and Queue button all use the same rows.
        StageStillBatchPlanner.Options options = stillBatchOptions(editorState);
        List<StageStillBatchPlanner.PreviewRow> rows = StageStillBatchPlanner.previewCameraRows(cameras, options);
        StageStillBatchPlanner.ReviewSummary summary = StageStillBatchPlanner.reviewSummary(rows);
        // Read before the selector strip, which can change the resolution this frame; the Queue
        // button therefore uses the value from before that edit.
        boolean resolutionInvalid = StageStillBatchResolutionControls.outOfRange();

        renderDeterministicTickChip(options.tick());
        renderSelectorStrip(editorState, options, pro);
        renderMatrixTable(rows, pro);
        renderValidationPanel(summary);
        renderControls(editorState, cameras, options, summary, resolutionInvalid, pro);
        renderHelpSection();
    }

    // Shows the replay tick the stills are taken at.
    private static void renderDeterministicTickChip(int tick) {
        String label = iconLabel(GLYPH_SCHEDULE,
                I18n.get("flashreplay.actor.stage_camera.tick_chip", tick));
        ImGui.textDisabled(label);
        ImGuiHelper.tooltip(I18n.get("flashreplay.actor.stage_camera.tick_chip_tooltip"));
    }

    // Two-column selector strip: Source / Actor groups / Look profile on the left,
    // Pass mask / Template / Output folder / Resolution on the right, with an accent bar
    // down its left edge.
    private static void renderSelectorStrip(EditorState editorState, StageStillBatchPlanner.Options options, boolean pro) {
        // The strip origin is captured before the table so the accent bar below can span from its
        // top to the table's end.
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        float tickW = Math.max(2.0F, ReplayUI.scaleUi(3));
        if (ImGui.beginTable("##StillBatchSelectors", 2, 2121744)) {
            ImGui.tableSetupColumn("##SbSelLeft", ImGuiTableColumnFlags.WidthStretch, 1.0F);
            // Stretch weights 1.0 and 1.3 give the right column 1.3/2.3, about 57%, of the stretch
            // width.
            ImGui.tableSetupColumn("##SbSelRight", ImGuiTableColumnFlags.WidthStretch, 1.3F);
            ImGui.tableNextRow();
            ImGui.tableNextColumn();
            renderSelectorColumnLeft();
            ImGui.tableNextColumn();
            renderSelectorColumnRight(options, pro);
            ImGui.endTable();
        }
        float endY = ImGui.getCursorScreenPosY();
        // Drawn after the table so the bar spans the strip's final height.
        ImGui.getWindowDrawList().addRectFilled(originX, originY, originX + tickW, endY,
                ReplayUIPalette.HEADER, 0.0F);
    }

    private static void renderSelectorColumnLeft() {
        selectorLabel(I18n.get("flashreplay.actor.stage_camera.source_label"));
        // Planning-only: the still source is always the selected saved stage cameras.
        ImGui.beginDisabled();
        ImGui.setNextItemWidth(selectorControlWidth());
        // Index 1 is passed every frame, matching the source that is actually used.
        ReplayUICombo.render("##StillBatchSource", new String[]{
                I18n.get("flashreplay.actor.stage_camera.source_current_shot"),
                I18n.get("flashreplay.actor.stage_camera.source_selected_cameras"),
                I18n.get("flashreplay.actor.stage_camera.source_camera_group")
        }, 1);
        ImGui.endDisabled();
        // plannedTooltip checks the last item, here the disabled combo, which is why it runs right
        // after endDisabled.
        plannedTooltip();

        selectorLabel(I18n.get("flashreplay.actor.stage_camera.actor_groups_label"));
        ImGui.beginDisabled();
        ImGui.setNextItemWidth(selectorControlWidth());
        ReplayUICombo.render("##StillBatchActorGroups", new String[]{
                I18n.get("flashreplay.actor.stage_camera.group_all"),
                I18n.get("flashreplay.actor.stage_camera.group_selected"),
                I18n.get("flashreplay.actor.stage_camera.group_tag"),
                I18n.get("flashreplay.actor.stage_camera.group_inverse")
        }, 0);
        ImGui.endDisabled();
        plannedTooltip();

        selectorLabel(I18n.get("flashreplay.actor.stage_camera.look_profile_label"));
        ImGui.beginDisabled();
        ImGui.setNextItemWidth(selectorControlWidth());
        ReplayUICombo.render("##StillBatchLook", new String[]{
                I18n.get("flashreplay.actor.stage_camera.look_current"),
                I18n.get("flashreplay.actor.stage_camera.look_profile_a"),
                I18n.get("flashreplay.actor.stage_camera.look_profile_b")
        }, 0);
        ImGui.endDisabled();
        plannedTooltip();
    }

    private static void renderSelectorColumnRight(StageStillBatchPlanner.Options options, boolean pro) {
        selectorLabel(I18n.get("flashreplay.actor.stage_camera.pass_mask_label"));
        // Live selector: sets the pass composition of the queued jobs.
        ImGui.setNextItemWidth(selectorControlWidth());
        StageStillBatchPlanner.PassMode[] passModes = StageStillBatchPlanner.PassMode.values();
        // The current ordinal is the combo index. passModeLabels builds labels in values() order,
        // so each index maps back to the enum constant at the same position.
        int picked = ReplayUICombo.render("##StillBatchPassMask", passModeLabels(passModes),
                stillBatchPassMode.ordinal());
        // Any returned index outside the array is ignored, and picking the current mode leaves
        // validation untouched.
        if (picked >= 0 && picked < passModes.length && passModes[picked] != stillBatchPassMode) {
            stillBatchPassMode = passModes[picked];
            stillBatchValidated = false;
        }
        if (pro) {
            plannedRow(I18n.get("flashreplay.actor.stage_camera.planned_masks"));
        }

        selectorLabel(I18n.get("flashreplay.actor.stage_camera.template_label"));
        // The file name template is fixed; shown disabled so it does not read as editable.
        ImGui.beginDisabled();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.stage_camera.template_value"));
        ImGui.endDisabled();
        plannedTooltip();

        selectorLabel(I18n.get("flashreplay.actor.stage_camera.folder_label"));
        // Shows the resolved still directory, not the configured base: a base of "/exports" shows
        // "/exports/stage-stills".
        String folder = options.outputDirectory().toString();
        ImGui.textDisabled(folder);
        ImGuiHelper.tooltip(folder);
        ReplayUIButtons.sameLineIfFits(iconLabel(GLYPH_FOLDER_OPEN, ""));
        // Picks the folder the queued stills land in. The dialog runs asynchronously so
        // the render thread never blocks on it.
        if (ReplayUIButtons.secondarySmallButton(iconLabel(GLYPH_FOLDER_OPEN, "") + "##StillBatchFolderPick")) {
            FlashReplayConfigV1 config = FlashReplay.getConfig();
            // The picker sets the base export path; the displayed folder picks it up through
            // stillBatchOptions on the next frame. The callback runs when the future completes,
            // not necessarily on the render thread.
            AsyncFileDialogs.openFolderDialog(config.internalExport.defaultExportPath).thenAccept(chosen -> {
                if (chosen != null) {
                    config.internalExport.defaultExportPath = chosen;
                    config.delayedSaveToDefaultFolder();
                    stillBatchValidated = false;
                }
            }).exceptionally(t -> {
                FlashReplay.LOGGER.error("Async still-batch folder picker failed", t);
                return null;
            });
        }
        // Attached to the folder button, the last item drawn.
        plannedTooltip(I18n.get("flashreplay.actor.stage_camera.folder_pick_tooltip"));

        selectorLabel(I18n.get("flashreplay.actor.stage_camera.resolution_label"));
        // Any resolution change invalidates the last validation.
        if (StageStillBatchResolutionControls.render()) {
            stillBatchValidated = false;
        }
        ImGui.sameLine();
        ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.resolution_hint"));
        // The same range check blocks Queue Selected in renderControls.
        if (StageStillBatchResolutionControls.outOfRange()) {
            ImGui.sameLine();
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.ERROR,
                    I18n.get("flashreplay.actor.stage_camera.resolution_out_of_range"), null);
        }

        if (pro) {
            plannedRow(I18n.get("flashreplay.actor.stage_camera.planned_warmup"));
        }
    }

    // Preview matrix, one row per camera. Actor group and look cells are not implemented
    // yet and show a disabled planned placeholder.
    private static void renderMatrixTable(List<StageStillBatchPlanner.PreviewRow> rows, boolean pro) {
        // Seven columns. Only the number column is fixed-width; the others share the rest by
        // weight, output widest at 1.8.
        int flags = 24784;
        if (ImGui.beginTable("##StillBatchMatrix", 7, flags)) {
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_num"),
                    ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(30));
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_camera"),
                    ImGuiTableColumnFlags.WidthStretch, 1.1F);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_actor_group"),
                    ImGuiTableColumnFlags.WidthStretch, 0.9F);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_look"),
                    ImGuiTableColumnFlags.WidthStretch, 0.8F);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_pass"),
                    ImGuiTableColumnFlags.WidthStretch, 1.0F);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_output"),
                    ImGuiTableColumnFlags.WidthStretch, 1.8F);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.stage_camera.matrix_status"),
                    ImGuiTableColumnFlags.WidthStretch, 1.2F);
            ImGui.tableHeadersRow();
            for (StageStillBatchPlanner.PreviewRow row : rows) {
                renderMatrixRow(row);
            }
            ImGui.endTable();
        }
        if (rows.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.matrix_empty"));
        }
        if (pro) {
            plannedRow(I18n.get("flashreplay.actor.stage_camera.planned_matrix"));
        }
    }

    private static void renderMatrixRow(StageStillBatchPlanner.PreviewRow row) {
        ImGui.tableNextRow();
        MatrixStatus status = matrixStatus(row);
        // Only blocked and overwrite rows get a tint; ready rows keep the table's normal row
        // colour.
        if (status == MatrixStatus.BLOCKED) {
            ImGui.tableSetBgColor(ImGuiTableBgTarget.RowBg1, ReplayUIPalette.SESSION_ERROR_TINT);
        } else if (status == MatrixStatus.OVERWRITE) {
            ImGui.tableSetBgColor(ImGuiTableBgTarget.RowBg1, ReplayUIPalette.SESSION_WARN_TINT);
        }

        ImGui.tableNextColumn();
        // Zero-padded to two digits: 3 shows "03", 12 shows "12", 123 shows "123".
        ImGui.textUnformatted(String.format(Locale.ROOT, "%02d", row.row()));
        ImGui.tableNextColumn();
        // Blank or whitespace-only names fall back to a localized placeholder.
        ImGui.textUnformatted(row.cameraName().isBlank()
                ? I18n.get("flashreplay.actor.stage_camera.matrix_unnamed_camera") : row.cameraName());
        ImGui.tableNextColumn();
        ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.matrix_planned_cell"));
        ImGuiHelper.tooltip(I18n.get("flashreplay.actor.stage_camera.planned_tooltip"));
        ImGui.tableNextColumn();
        ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.matrix_planned_cell"));
        ImGuiHelper.tooltip(I18n.get("flashreplay.actor.stage_camera.planned_tooltip"));
        ImGui.tableNextColumn();
        // Pass composition this camera will render, from the shared pass mask.
        ImGui.textDisabled(row.passMode());
        ImGui.tableNextColumn();
        ImGui.textDisabled(row.output().toString());
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(row.output().toString());
        }
        ImGui.tableNextColumn();
        // The row message becomes the badge's extra text only when non-blank; otherwise null is
        // passed.
        ReplayUIStatusBadge.draw(status.badge(), I18n.get(status.labelKey()),
                row.message().isBlank() ? null : row.message());
    }

    // Counts row (total, ready, blocked, overwrite) plus a badge reflecting the last
    // Validate click.
    private static void renderValidationPanel(StageStillBatchPlanner.ReviewSummary summary) {
        ImGui.alignTextToFramePadding();
        coloredCount(ReplayUIPalette.TEXT_PRIMARY,
                I18n.get("flashreplay.actor.stage_camera.count_total", summary.totalRows()));
        validationSeparator();
        coloredCount(ReplayUIPalette.STATUS_OK,
                I18n.get("flashreplay.actor.stage_camera.count_ready", summary.readyRows()));
        validationSeparator();
        coloredCount(ReplayUIPalette.STATUS_ERROR,
                I18n.get("flashreplay.actor.stage_camera.count_blocked", summary.blockedRows()));
        validationSeparator();
        coloredCount(ReplayUIPalette.STATUS_WARNING,
                I18n.get("flashreplay.actor.stage_camera.count_overwrite", summary.overwriteRows()));
        // The badge appears only after Validate. It is OK when no row is blocked, even if some
        // rows will overwrite files.
        if (stillBatchValidated) {
            ImGui.sameLine();
            boolean clean = summary.blockedRows() == 0;
            ReplayUIStatusBadge.draw(
                    clean ? ReplayUIStatusBadge.Kind.OK : ReplayUIStatusBadge.Kind.WARN,
                    I18n.get(clean ? "flashreplay.actor.stage_camera.validated_clean"
                            : "flashreplay.actor.stage_camera.validated_blocked"), null);
        }
    }

    private static void renderControls(EditorState editorState, List<StageCameraPreset> cameras,
                                       StageStillBatchPlanner.Options options,
                                       StageStillBatchPlanner.ReviewSummary summary,
                                       boolean resolutionInvalid, boolean pro) {
        // Validate only sets the flag and shows a toast; the counts are already recomputed every
        // frame from the live preview rows.
        if (ReplayUIButtons.secondaryButton(iconLabel(GLYPH_FACT_CHECK,
                I18n.get("flashreplay.actor.stage_camera.validate")))) {
            stillBatchValidated = true;
            ReplayUI.setInfoOverlayShort(
                    I18n.get("flashreplay.actor.stage_camera.validated_toast", summary.totalRows()));
        }

        // Queue Selected is enabled only with ready rows and a valid resolution; the
        // tooltip says why it is disabled otherwise.
        int queueable = summary.readyRows();
        String queueLabel = iconLabel(GLYPH_PHOTO_CAMERA,
                I18n.get("flashreplay.actor.stage_camera.queue_selected", queueable));
        ReplayUIButtons.sameLineIfFits(queueLabel);
        // Example: 3 ready rows and a valid resolution enable the button labelled with 3. 0 ready
        // rows disable it, and an invalid resolution disables it with the resolution tooltip
        // taking priority.
        boolean canQueue = queueable > 0 && !resolutionInvalid;
        if (!canQueue) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primaryButton(queueLabel) && canQueue) {
            queueStillBatch(editorState, cameras, options);
            // The planner closes after queueing, so the next open starts again from export
            // defaults.
            stillBatchPreviewOpen = false;
        }
        if (!canQueue) {
            ImGui.endDisabled();
            plannedTooltip(resolutionInvalid
                    ? I18n.get("flashreplay.actor.stage_camera.queue_disabled_resolution")
                    : I18n.get("flashreplay.actor.stage_camera.queue_disabled_blocked"));
        }

        if (pro) {
            // Pause, Abort and progress are not implemented yet and stay disabled.
            ReplayUIButtons.sameLineIfFits(iconLabel(GLYPH_PAUSE,
                    I18n.get("flashreplay.actor.stage_camera.pause")));
            ImGui.beginDisabled();
            ReplayUIButtons.secondarySmallButton(
                    iconLabel(GLYPH_PAUSE, I18n.get("flashreplay.actor.stage_camera.pause")) + "##StillBatchPause");
            ImGui.endDisabled();
            plannedTooltip(I18n.get("flashreplay.actor.stage_camera.pause_planned"));
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.stage_camera.abort"));
            ImGui.beginDisabled();
            ReplayUIButtons.secondarySmallButton(
                    I18n.get("flashreplay.actor.stage_camera.abort") + "##StillBatchAbort");
            ImGui.endDisabled();
            plannedTooltip(I18n.get("flashreplay.actor.stage_camera.abort_planned"));
            ImGui.sameLine();
            ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.planned_progress"));
        }

        // Open Output only closes the planner.
        ReplayUIButtons.sameLineIfFits(iconLabel(GLYPH_FOLDER_OPEN,
                I18n.get("flashreplay.actor.stage_camera.open_output")));
        if (ReplayUIButtons.secondaryButton(iconLabel(GLYPH_FOLDER_OPEN,
                I18n.get("flashreplay.actor.stage_camera.open_output")))) {
            stillBatchPreviewOpen = false;
        }
    }

    // Collapsible help section.
    private static void renderHelpSection() {
        if (ImGuiHelper.beginBrandedSection("StillBatch_Help",
                I18n.get("flashreplay.actor.stage_camera.help_header"),
                ImGuiHelper.iconOrEmpty(GLYPH_HELP), false)) {
            ImGui.textWrapped(I18n.get("flashreplay.actor.stage_camera.help_cameras"));
            ImGui.textWrapped(I18n.get("flashreplay.actor.stage_camera.help_deterministic"));
            ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.help_reference_link"));
        }
    }

    // Selector label; the control that follows starts at a fixed column.
    private static void selectorLabel(String label) {
        ImGui.alignTextToFramePadding();
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, label);
        ImGui.sameLine(selectorLabelWidth());
    }

    private static float selectorLabelWidth() {
        return ReplayUI.scaleUi(96);
    }

    // Width for the selector row's control -- the remaining content width of its column,
    // floored so a collapsed strip never emits a zero-width item.
    private static float selectorControlWidth() {
        return Math.max(ReplayUI.scaleUi(60), ImGui.getContentRegionAvailX());
    }

    // Count text in its status color.
    private static void coloredCount(int color, String text) {
        ImGui.textColored(color, text);
    }

    private static void validationSeparator() {
        ImGui.sameLine();
        ImGui.textColored(ReplayUIPalette.DIVIDER, "|");
        ImGui.sameLine();
    }

    // Disabled "planned" badge followed by the feature it refers to.
    private static void plannedRow(String label) {
        ImGui.textDisabled(I18n.get("flashreplay.actor.stage_camera.planned_badge"));
        ImGuiHelper.tooltip(I18n.get("flashreplay.actor.stage_camera.planned_tooltip"));
        ImGui.sameLine();
        ImGui.textDisabled(label);
    }

    private static void plannedTooltip() {
        // Default overload used after disabled placeholder controls.
        plannedTooltip(I18n.get("flashreplay.actor.stage_camera.planned_tooltip"));
    }

    private static void plannedTooltip(String message) {
        // Must be called right after the item it describes, because ImGui hover queries refer to
        // the last item drawn.
        if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
            ImGui.setTooltip(message);
        }
    }

    // Localized labels for the pass mask combo.
    private static String[] passModeLabels(StageStillBatchPlanner.PassMode[] modes) {
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = I18n.get(passModeLabelKey(modes[i]));
        }
        return labels;
    }

    private static String passModeLabelKey(StageStillBatchPlanner.PassMode mode) {
        // A switch expression over the enum with no default, so adding a PassMode constant without
        // a key here is a compile error.
        return switch (mode) {
            case BEAUTY -> "flashreplay.actor.stage_camera.pass_beauty";
            case TRANSPARENT -> "flashreplay.actor.stage_camera.pass_transparent";
            case NO_GUI -> "flashreplay.actor.stage_camera.pass_no_gui";
            case TRANSPARENT_NO_GUI -> "flashreplay.actor.stage_camera.pass_transparent_no_gui";
        };
    }

    // Row status shown in the matrix: blocked, will overwrite, or ready.
    private enum MatrixStatus {
        READY(ReplayUIStatusBadge.Kind.OK, "flashreplay.actor.stage_camera.status_ready"),
        OVERWRITE(ReplayUIStatusBadge.Kind.WARN, "flashreplay.actor.stage_camera.status_overwrite"),
        BLOCKED(ReplayUIStatusBadge.Kind.ERROR, "flashreplay.actor.stage_camera.status_blocked");

        private final ReplayUIStatusBadge.Kind badge;
        private final String labelKey;

        MatrixStatus(ReplayUIStatusBadge.Kind badge, String labelKey) {
            this.badge = badge;
            this.labelKey = labelKey;
        }

        ReplayUIStatusBadge.Kind badge() {
            return badge;
        }

        String labelKey() {
            return labelKey;
        }
    }

    private static MatrixStatus matrixStatus(StageStillBatchPlanner.PreviewRow row) {
        // Blocked takes precedence, so a blocked row that would also overwrite shows as blocked.
        if (row.status() == StageStillBatchPlanner.PreviewStatus.BLOCKED) {
            return MatrixStatus.BLOCKED;
        }
        return row.outputState() == StageStillBatchPlanner.OutputState.WILL_OVERWRITE
                ? MatrixStatus.OVERWRITE : MatrixStatus.READY;
    }

    // Prefixes the label with the icon glyph when the icon font provides it.
    private static String iconLabel(String glyph, String label) {
        String icon = ImGuiHelper.iconOrEmpty(glyph);
        if (icon.isEmpty()) {
            return label;
        }
        // Two spaces separate icon and label. An empty label gives the icon alone; a missing icon
        // gives the label alone.
        return label.isEmpty() ? icon : icon + "  " + label;
    }

    // Ensures the output directory exists, then enqueues every job compiled from the
    // cameras and planner options.
    private static void queueStillBatch(EditorState editorState, List<StageCameraPreset> cameras,
                                        StageStillBatchPlanner.Options options) {
        Path outputDirectory = options.outputDirectory();
        try {
            // A failure is logged but does not stop queueing; the jobs are enqueued either way.
            Files.createDirectories(outputDirectory);
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("Cannot create stage still output directory {}", outputDirectory, e);
        }
        List<ExportSettings> jobs = StageStillBatchPlanner.compileCameraJobs(editorState, cameras, options);
        for (ExportSettings job : jobs) {
            ExportJobQueue.enqueue(job);
        }
        // The toast reports how many jobs compileCameraJobs returned, which is what was enqueued.
        ReplayUI.setInfoOverlayShort(
                I18n.get("flashreplay.actor.stage_camera.queued_stills", jobs.size()));
    }

    // Planner options: the still-batch resolution, the current replay tick, the export
    // SSAA, the still output folder and the selected pass mask.
    private static StageStillBatchPlanner.Options stillBatchOptions(EditorState editorState) {
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        // Forced export defaults are applied and the resolution validated before SSAA is read, so
        // the planner uses the same effective values as a normal export. This writes to the shared
        // config on every frame the planner is open.
        config.forceDefaultExportSettings.apply(config.internalExport);
        config.internalExport.validateResolution();
        return new StageStillBatchPlanner.Options(
                StageStillBatchResolutionControls.width(), StageStillBatchResolutionControls.height(),
                currentReplayTick(), config.internalExport.ssaa, stageStillOutputDirectory(config),
                null, null, null, null, stillBatchPassMode);
    }

    // Seeds the pass mask from the export settings; transparent only when the sky is not
    // rendered.
    private static StageStillBatchPlanner.PassMode defaultStillBatchPassMode(EditorState editorState) {
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        config.forceDefaultExportSettings.apply(config.internalExport);
        // Transparent only when both hold: with a transparent background set but the sky rendered,
        // the flag passed on is false.
        boolean transparent = config.internalExport.transparentBackground && !editorState.replayVisuals.renderSky;
        return StageStillBatchPlanner.PassMode.fromExportFlags(transparent, config.internalExport.noGui);
    }

    private static Path stageStillOutputDirectory(FlashReplayConfigV1 config) {
        String configured = config.internalExport.defaultExportPath;
        try {
            if (configured != null && !configured.isBlank()) {
                // e.g. a configured "D:/renders" resolves to "D:/renders/stage-stills". A null or
                // blank path skips straight to the game directory.
                return Path.of(configured).resolve("stage-stills");
            }
        } catch (RuntimeException ignored) {
            // Malformed config path -- fall back to the game directory below.
        }
        return FMLPaths.GAMEDIR.get().resolve("stage-stills");
    }

    private static int currentReplayTick() {
        ReplayServer replayServer = FlashReplay.getReplayServer();
        // Uses the replay server's tick when a server exists, otherwise the actor panel's own
        // tick.
        return replayServer == null ? ActorPanelState.currentTick() : replayServer.getReplayTick();
    }

    private static boolean hasCamera(EditorState editorState, String id) {
        // The stamp from acquireRead must go back to release; the finally block does that even if
        // the lookup throws.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene != null && StageCameraService.find(scene, id).isPresent();
        } finally {
            editorState.release(stamp);
        }
    }

    private static List<StageCameraPreset> snapshotCameras(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // Returns a new list, so callers iterate it after the lock is released, and a missing
            // scene yields an empty mutable list.
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.stageCameraPresets());
        } finally {
            editorState.release(stamp);
        }
    }

    private static Optional<CameraPose> currentCameraPose(EditorState editorState) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            return Optional.empty();
        }
        // Roll is taken only while the roll override is on; otherwise the pose records 0.
        float roll = editorState != null && editorState.replayVisuals.overrideRoll ? editorState.replayVisuals.overrideRollAmount : 0.0F;
        return Optional.of(new CameraPose(new Vector3d(camera.getX(), camera.getY(), camera.getZ()),
                camera.getYRot(), camera.getXRot(), roll, currentFov(editorState)));
    }

    private static float currentFov(EditorState editorState) {
        // The override applies only when enabled and at least 1, capped at 110: 130 gives 110,
        // while 0.5 falls back to the game's FOV option.
        if (editorState != null && editorState.replayVisuals.overrideFov && editorState.replayVisuals.overrideFovAmount >= 1.0F) {
            return Math.min(110.0F, editorState.replayVisuals.overrideFovAmount);
        }
        return Minecraft.getInstance().options.fov().get();
    }

    private static String nextCameraId(List<StageCameraPreset> existing) {
        // Starts at size+1 and counts up past taken ids, e.g. ids camera-1 and camera-3 give index
        // 3, which is taken, so camera-4.
        int index = existing.size() + 1;
        while (containsId(existing, "camera-" + index)) {
            index++;
        }
        return "camera-" + index;
    }

    private static boolean containsId(List<StageCameraPreset> cameras, String id) {
        for (StageCameraPreset camera : cameras) {
            if (camera != null && id.equals(camera.id())) {
                return true;
            }
        }
        return false;
    }

    private static ImString renameBuffer(StageCameraPreset camera) {
        // Seeded from the name only when first created; later calls return the same buffer even if
        // the camera is renamed.
        return renameBuffers.computeIfAbsent(camera.id(), id -> ImGuiHelper.createResizableImString(camera.name()));
    }

    public static void resetRuntimeSmokeRenderedStageCameraRail() {
        // Clears both smoke flags together; the next render sets the rail flag again, and the
        // inspector flag only if the section opens.
        runtimeSmokeRenderedStageCameraRail = false;
        runtimeSmokeRenderedStageCameraInspector = false;
    }

    public static boolean hasRuntimeSmokeRenderedStageCameraRail() {
        return runtimeSmokeRenderedStageCameraRail;
    }

    public static boolean hasRuntimeSmokeRenderedStageCameraInspector() {
        return runtimeSmokeRenderedStageCameraInspector;
    }
}
