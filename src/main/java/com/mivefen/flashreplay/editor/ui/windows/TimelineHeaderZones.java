package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiMouseButton;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the fixed zones of the timeline window: the context line above the
 * canvas, the transport controls in the ruler's left gutter, the shot range
 * buttons at the ruler's right, the detail timeline toggle and the bottom
 * zone with status line, zoom controls and help.
 */
final class TimelineHeaderZones {

    /**
     * Code points passed to ImGuiHelper.iconOrEmpty; when the icon font lacks one, callers fall
     * back to translated text or show the label alone.
     */
    static final String GLYPH_UNDO = "\ue166";
    static final String GLYPH_REDO = "\ue15a";
    static final String GLYPH_EXPORT_RANGE = "\ue02c";
    static final String GLYPH_HELP = "\ue8fd";
    static final String GLYPH_LOCK = "\ue897";
    static final String GLYPH_OPEN_IN_NEW = "\ue89e";
    static final String GLYPH_USE_SHOT_RANGE = "\ue89a";
    static final String GLYPH_SAVE_SHOT_RANGE = "\uebbf";

    /** Number of text lines in the help section. */
    private static final int HELP_LINES = 4;

    private TimelineHeaderZones() {}

    // ---- zone 1: scope context line (slim, above the canvas; invisible when empty) ----

    /**
     * Renders the slim context line above the canvas, or nothing when there is
     * no active context line. Clicking the context text or the open glyph opens
     * and focuses {@code ###CinematicProject}.
     */
    static void renderContextLine() {
        // A null line means no context: nothing is drawn and no vertical space or spacing is used.
        String contextLine = ReplayUIBreadcrumb.activeLine();
        if (contextLine == null) {
            return; // nothing to show
        }
        ImDrawList drawList = ImGui.getWindowDrawList();
        float cursorX = ImGui.getWindowPosX() + ImGui.getWindowContentRegionMinX();
        float windowMaxX = ImGui.getWindowPosX() + ImGui.getWindowContentRegionMaxX();
        // Captured before any text so the accent bar and divider line up with this row.
        float top = ImGui.getCursorScreenPosY();

        boolean focusProject = false;
        ImGui.textDisabled(I18n.get("flashreplay.timeline.editing"));
        ImGui.sameLine();
        ImGui.textDisabled(contextLine);
        // Only the context text is clickable here; the preceding "editing" label does not focus
        // the project.
        focusProject |= ImGui.isItemClicked(ImGuiMouseButton.Left);
        ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.focus_project_tooltip"));

        // The open glyph is optional; without it, the context text is the only click target.
        String openWindowGlyph = ImGuiHelper.iconOrEmpty(GLYPH_OPEN_IN_NEW);
        if (!openWindowGlyph.isEmpty()) {
            ImGui.sameLine();
            ImGui.textDisabled(openWindowGlyph);
            focusProject = focusProject || ImGui.isItemClicked(ImGuiMouseButton.Left);
        }

        // A 3-pixel scaled accent bar one text line tall, then a divider 2 scaled pixels below it
        // across the content width.
        float rowBottom = top + ImGui.getTextLineHeight();
        drawList.addRectFilled(cursorX, top, cursorX + ReplayUI.scaleUi(3), rowBottom,
            ReplayUIPalette.HEADER);
        float lineY = rowBottom + ReplayUI.scaleUi(2);
        drawList.addLine(cursorX, lineY, windowMaxX, lineY, ReplayUIPalette.DIVIDER);

        // Saving is scheduled only when add reports a change, so repeated clicks on an already
        // recorded window do not trigger saves; focusing still happens on every click.
        if (focusProject && FlashReplay.getConfig().internal.openedWindows
                .add(WindowType.CINEMATIC_PROJECT.windowId())) {
            FlashReplay.getConfig().delayedSaveToDefaultFolder();
        }
        if (focusProject) {
            // Targets the window by its "###" ID, so it matches whatever label that window shows.
            ImGui.setWindowFocus("###CinematicProject");
        }

        ImGui.spacing();
    }

    // ---- zone 2: transport sub-row (ruler left gutter) ----

    /**
     * Renders the undo and redo buttons side by side in the ruler's left
     * gutter, followed on the same row by the timecode readout, which is
     * vertically centered in the ruler row. Disabled buttons explain that
     * there is nothing to undo/redo; enabled ones name the pending change.
     * The cursor position is restored afterwards.
     */
    static void renderTransportSubRow(EditorScene editorScene, EditorState editorState,
                                      int rulerStart, int rulerTop,
                                      int rulerHeight, int cursorTick) {
        // Save the cursor so drawing in the gutter leaves the layout untouched.
        float savedCursorX = ImGui.getCursorScreenPosX();
        float savedCursorY = ImGui.getCursorScreenPosY();
        // Draws in the gutter at the ruler's origin rather than at the layout cursor.
        ImGui.setCursorScreenPos(rulerStart, rulerTop);

        String undoIcon = iconOrText(GLYPH_UNDO, "flashreplay.timeline.undo");
        String redoIcon = iconOrText(GLYPH_REDO, "flashreplay.timeline.redo");

        // The "##" suffix keeps the ImGui ID fixed while the visible label switches between glyph
        // and text.
        renderHistoryButton(editorScene, editorState, undoIcon + "##TimelineUndo", true);

        ImGui.sameLine();
        renderHistoryButton(editorScene, editorState, redoIcon + "##TimelineRedo", false);

        ImGui.sameLine();
        String timecode = TimelineZoom.ticksToTimestampMillis(cursorTick);
        // Centres the timecode in the ruler row; the max clamps it to the row top when the ruler
        // is shorter than a text line. Example: height 24, line 16 gives an offset of 4.
        float timecodeY = rulerTop + Math.max(0.0f,
            (rulerHeight - ImGui.getTextLineHeight()) / 2.0f);
        ImGui.setCursorScreenPos(ImGui.getCursorScreenPosX(), timecodeY);
        ImGui.textDisabled(timecode);
        ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.timecode_tooltip"));
        // Restores the cursor so the caller's layout continues as if nothing was drawn.
        ImGui.setCursorScreenPos(savedCursorX, savedCursorY);
    }

    private static void renderHistoryButton(EditorScene editorScene, EditorState editorState,
                                            String fixedId, boolean undo) {
        // A null description means an empty history; the same string later fills the enabled
        // tooltip.
        String description = undo ? editorScene.peekUndoDescription() : editorScene.peekRedoDescription();
        // Computed once before the click, so beginDisabled and endDisabled stay paired even if
        // this click empties the history.
        boolean enabled = description != null;
        if (!enabled) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondarySmallButton(fixedId)) {
            // Called before mutating the scene, as every scene write in this class does.
            TimelineWindow.upgradeToSceneWrite();
            if (undo) {
                editorScene.undo(ReplayUI::setInfoOverlayShort);
            } else {
                editorScene.redo(ReplayUI::setInfoOverlayShort);
            }
            editorState.markDirty();
        }
        if (!enabled) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get(undo
                ? "flashreplay.timeline.nothing_to_undo" : "flashreplay.timeline.nothing_to_redo"), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            // Names the change described before this frame's click, not the one now pending.
            ImGuiHelper.tooltip(I18n.get(undo
                ? "flashreplay.timeline.undo_tooltip" : "flashreplay.timeline.redo_tooltip", description));
        }
    }

    // ---- zone 2b: ruler-right controls ----

    /**
     * Renders the Use shot range and Save shot range buttons right-aligned at
     * the top of the canvas and reports to the timeline window whether the
     * mouse hovers them. Each button is disabled, with the reason as tooltip,
     * when its action is not available.
     */
    static void renderRulerRightButtons(EditorScene editorScene, EditorState editorState,
                                        int canvasX, int canvasY, int canvasWidth, int totalTicks) {
        // Null when the active backend is not a cinematic editor; both shot buttons are then
        // disabled.
        CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        int[] shotRange = ShotRangeAuthority.activeRange(editor);
        // Clamped only when a shot exists; the use button applies this clamped range, never the
        // raw one.
        int[] clampedShotRange = shotRange == null ? null : TimelineRangeSync.clampShotRangeForExport(
            shotRange[0], shotRange[1], totalTicks);
        boolean hasShot = shotRange != null;
        boolean rangeSet = TimelineRangeSync.rangeSet(editorScene.exportStartTicks, editorScene.exportEndTicks);

        String useLabel = shotRangeButtonLabel(GLYPH_USE_SHOT_RANGE, "flashreplay.timeline.use_shot_range");
        String saveLabel = shotRangeButtonLabel(GLYPH_SAVE_SHOT_RANGE, "flashreplay.timeline.save_shot_range");

        float spacingX = ImGui.getStyle().getItemSpacingX();
        // Same sum as rulerRightButtonsWidth; the two must stay in step or the reserved space and
        // drawn buttons diverge.
        float innerWidth = smallTimelineButtonWidth(useLabel) + spacingX
            + smallTimelineButtonWidth(saveLabel);

        // Right-aligned inside the right padding, just below the canvas top.
        float rightPad = ReplayUI.scaleUi(8);
        float buttonsX = canvasX + canvasWidth - rightPad - innerWidth;
        float buttonsY = canvasY + ReplayUI.scaleUi(2);
        float frameHeight = ImGui.getFrameHeight();

        float mx = ReplayUI.getIO().getMousePosX();
        float my = ReplayUI.getIO().getMousePosY();
        // Hit-tested by hand on the whole strip, gap included, before the buttons are drawn.
        boolean hovered = mx >= buttonsX && mx <= canvasX + canvasWidth - rightPad
            && my >= buttonsY && my <= buttonsY + frameHeight;
        // ORs into the flag instead of overwriting it, so a hover reported earlier this frame
        // survives; renderDetailTimelineToggle assigns it outright and must run first.
        TimelineWindow.setRulerRightHovered(TimelineWindow.rulerRightHovered() || hovered);
        if (hovered) {
            // Tells ImGui to claim the mouse next frame so the hover is not also treated as input
            // outside the UI.
            ImGui.setNextFrameWantCaptureMouse(true);
        }

        // Save the cursor; it is restored once the buttons are drawn.
        float savedCursorX = ImGui.getCursorScreenPosX();
        float savedCursorY = ImGui.getCursorScreenPosY();
        ImGui.setCursorScreenPos(buttonsX, buttonsY);

        renderUseShotRangeButton(editorScene, editorState, editor, clampedShotRange, hasShot,
            totalTicks, useLabel, smallTimelineButtonWidth(useLabel));

        ImGui.sameLine();
        renderSaveShotRangeButton(editorScene, editor, hasShot, rangeSet,
            saveLabel, smallTimelineButtonWidth(saveLabel));

        ImGui.setCursorScreenPos(savedCursorX, savedCursorY);
    }

    private static String shotRangeButtonLabel(String materialIcon, String textKey) {
        String glyph = ImGuiHelper.iconOrEmpty(materialIcon);
        String text = I18n.get(textKey);
        return glyph.isEmpty() ? text : glyph + " " + text;
    }

    private static void renderUseShotRangeButton(EditorScene editorScene, EditorState editorState,
                                                 @Nullable CinematicRuntimeEditor editor,
                                                 int @Nullable [] clampedShotRange,
                                                 boolean hasShot, int totalTicks,
                                                 String label, float width) {
        String disabledReason = TimelineRangeSync.useShotRangeDisabledReasonKey(hasShot, clampedShotRange);
        // Needs both a null disabled reason and an editor.
        boolean enabled = disabledReason == null && editor != null;
        if (!enabled) {
            ImGui.beginDisabled();
        }
        // The click is acted on only when enabled, so the clamped range is used only when the
        // button was enabled.
        if (ReplayUIButtons.secondaryButton(label + "##TimelineUseShotRange", width, ReplayUI.scaleUi(20)) && enabled) {
            TimelineWindow.upgradeToSceneWrite();
            // The shot range was already clamped to the timeline length.
            editorScene.setExportTicks(clampedShotRange[0], clampedShotRange[1], totalTicks);
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.timeline.range_from_shot",
                TimelineZoom.ticksToTimestamp(clampedShotRange[0]),
                TimelineZoom.ticksToTimestamp(clampedShotRange[1])));
        }
        if (!enabled) {
            ImGui.endDisabled();
            // A null reason here means only the editor is missing; the tooltip falls back to the
            // no-active-shot message.
            ImGuiHelper.tooltip(I18n.get(disabledReason == null
                ? "flashreplay.timeline.range.no_active_shot" : disabledReason), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.use_shot_range_tooltip"));
        }
    }

    private static void renderSaveShotRangeButton(EditorScene editorScene,
                                                  @Nullable CinematicRuntimeEditor editor,
                                                  boolean hasShot, boolean rangeSet,
                                                  String label, float width) {
        String disabledReason = TimelineRangeSync.saveShotRangeDisabledReasonKey(hasShot, rangeSet);
        boolean enabled = disabledReason == null && editor != null;
        if (!enabled) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondaryButton(label + "##TimelineSaveShotRange", width, ReplayUI.scaleUi(20)) && enabled) {
            // Writes the export range into the active shot; a non-null result is an error message.
            String outcome = ShotRangeAuthority.apply(editor, new CinematicDirectorActions.ShotRange(
                editorScene.exportStartTicks, editorScene.exportEndTicks));
            ReplayUI.setInfoOverlayShort(outcome == null
                ? I18n.get("flashreplay.timeline.range_saved_to_shot") : outcome);
        }
        if (!enabled) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get(disabledReason == null
                ? "flashreplay.timeline.range.no_active_shot" : disabledReason), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.save_shot_range_tooltip"));
        }
    }

    private static void renderClearRangeButton(EditorScene editorScene, EditorState editorState,
                                               boolean rangeSet) {
        if (!rangeSet) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.timeline.range_clear") + "##TimelineClearRange") && rangeSet) {
            TimelineWindow.upgradeToSceneWrite();
            // -1 on both ends is what this class writes to clear the export range.
            editorScene.exportStartTicks = -1;
            editorScene.exportEndTicks = -1;
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.timeline.range_cleared"));
        }
        if (!rangeSet) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.range.no_export_range"), ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.range_clear_tooltip"));
        }
    }

    // ---- zone 4: bottom zone (status line + zoom slider + help) ----

    /** Reused zoom-span slider value, so no array is allocated per frame. */
    private static final float[] zoomSliderScratch = new float[1];

    private static void renderInlineZoomControls(EditorState editorState) {
        // Shows the zoom span as a percentage; slider limits of 1 to 100 correspond to a span of
        // 0.01 to 1.0.
        zoomSliderScratch[0] = TimelineRangeSync.zoomSpan(editorState.zoomMin, editorState.zoomMax) * 100.0f;
        ImGui.setNextItemWidth(ReplayUI.scaleUi(100));
        if (ImGui.sliderFloat("##TimelineZoomSpan", zoomSliderScratch, 1.0f, 100.0f, "%.0f%%")) {
            // Rescales the span while keeping the current view centre.
            double[] z = TimelineRangeSync.zoomSpanAroundCenter(editorState.zoomMin, editorState.zoomMax, zoomSliderScratch[0] / 100.0);
            editorState.zoomMin = z[0];
            editorState.zoomMax = z[1];
            editorState.markDirty();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.zoom_tooltip"));
        ImGui.sameLine();
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.timeline.fit_all") + "##TimelineFitAll")) {
            // 0 to 1 is the full timeline in the normalized zoom range.
            editorState.zoomMin = 0.0;
            editorState.zoomMax = 1.0;
            editorState.markDirty();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.fit_all_tooltip"));
    }

    static boolean renderDetailTimelineToggle(float rightX, float y) {
        float savedX = ImGui.getCursorScreenPosX();
        float savedY = ImGui.getCursorScreenPosY();
        float width = detailTimelineToggleWidth();
        float height = ReplayUI.scaleUi(20);
        // Clamped so the toggle never starts left of screen x 0.
        float x = Math.max(0.0f, rightX - width);
        float mx = ReplayUI.getIO().getMousePosX();
        float my = ReplayUI.getIO().getMousePosY();
        boolean hovered = mx >= x && mx <= rightX && my >= y && my <= y + height;
        // Assigns rather than ORs, resetting the ruler-right hover flag for this frame.
        TimelineWindow.setRulerRightHovered(hovered);
        if (hovered) {
            ImGui.setNextFrameWantCaptureMouse(true);
        }

        ImGui.setCursorScreenPos(x, y);
        String label = I18n.get("flashreplay.timeline.detail_timeline_short") + "##TimelineDetailTimelineToggle";
        // Primary style while the detail timeline is open; the caller acts on the returned click.
        boolean toggled = TimelineWindow.detailTimelineOpen()
            ? ReplayUIButtons.primaryButton(label, width, height)
            : ReplayUIButtons.secondaryButton(label, width, height);
        ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.detail_timeline_tooltip"));
        ImGui.setCursorScreenPos(savedX, savedY);
        return toggled;
    }

    static float detailTimelineToggleWidth() {
        // At least 56 scaled pixels wide, otherwise the label width plus frame padding on both
        // sides.
        return Math.max(ReplayUI.scaleUi(56),
            ImGuiHelper.calcTextWidth(I18n.get("flashreplay.timeline.detail_timeline_short"))
                + ImGui.getStyle().getFramePaddingX() * 2.0f);
    }

    /**
     * Width taken by the buttons drawn in
     * {@link #renderRulerRightButtons(EditorScene, EditorState, int, int, int, int)}.
     */
    static float rulerRightButtonsWidth() {
        String useLabel = shotRangeButtonLabel(GLYPH_USE_SHOT_RANGE, "flashreplay.timeline.use_shot_range");
        String saveLabel = shotRangeButtonLabel(GLYPH_SAVE_SHOT_RANGE, "flashreplay.timeline.save_shot_range");
        float spacingX = ImGui.getStyle().getItemSpacingX();
        return smallTimelineButtonWidth(useLabel) + spacingX
            + smallTimelineButtonWidth(saveLabel);
    }

    private static float smallTimelineButtonWidth(String label) {
        // The label width plus 18 scaled pixels of horizontal padding.
        return ImGuiHelper.calcTextWidth(label) + ReplayUI.scaleUi(18);
    }

    /**
     * Height reserved at the bottom for the status line, the zoom controls and
     * the collapsible help, measured from the same style metrics
     * {@link #renderBottomZones} uses. The help lines are included when the
     * help was open last frame ({@link TimelineWindow#helpOpenLastFrame()}).
     */
    static float bottomZoneReserve() {
        float spacingY = ImGui.getStyle().getItemSpacingY();
        // Matches the rows rendered below: the status line, the zoom row, then the help header
        // with spacing on each side.
        float reserve = ImGui.getTextLineHeightWithSpacing() + spacingY
            + ImGui.getFrameHeight() + spacingY
            + spacingY + ImGui.getFrameHeight() + spacingY;
        // Uses last frame's help state because the section's open state is known only after
        // beginBrandedSection runs, after space is reserved.
        if (TimelineWindow.helpOpenLastFrame()) {
            reserve += spacingY + HELP_LINES * ImGui.getTextLineHeightWithSpacing() + spacingY;
        }
        return reserve;
    }

    /**
     * Renders the bottom zone: the position readout, the Clear-range button,
     * the export range, the selected keyframe count and the hints on the first
     * line; the zoom slider and Fit-all button on the second; then the
     * collapsible help section.
     */
    static void renderBottomZones(EditorScene editorScene, EditorState editorState,
                                  float sceneSpeed, int cursorTick, int totalTicks) {
        boolean rangeSet = TimelineRangeSync.rangeSet(editorScene.exportStartTicks, editorScene.exportEndTicks);

        // The 8-pixel left inset matches the right inset of the hints.
        ImGui.setCursorPosX(ReplayUI.scaleUi(8));
        ImGui.textDisabled(I18n.get("flashreplay.timeline.status.position", cursorTick, totalTicks,
            TimelineZoom.ticksToTimestampMillis(cursorTick), TimelineZoom.ticksToTimestamp(totalTicks)));
        ImGui.sameLine();
        ImGui.textDisabled("  ·  ");
        ImGui.sameLine();

        renderClearRangeButton(editorScene, editorState, rangeSet);

        // Null when no export range is set; entries 0 and 1 are the ends and entry 2 feeds only
        // the tooltip.
        String[] rangeTexts = TimelineRangeSync.describeRange(editorScene.exportStartTicks, editorScene.exportEndTicks);
        if (rangeTexts != null) {
            ImGui.sameLine();
            ImGui.textDisabled(rangeTexts[0] + " → " + rangeTexts[1]);
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.range_status", rangeTexts[0], rangeTexts[1], rangeTexts[2]));
        }

        // Sums keyframes across every selection in the list.
        int selectedKeyframes = 0;
        for (SelectedKeyframes selection : TimelineWindow.selectedKeyframesList()) {
            selectedKeyframes += selection.keyframeTicks().size();
        }
        if (selectedKeyframes > 0) {
            ImGui.sameLine();
            ImGui.textDisabled("  ·  " + I18n.get("flashreplay.timeline.status.selected", selectedKeyframes));
        }

        String hints = I18n.get("flashreplay.timeline.status.hints");
        // Positions the hints at an absolute x so they end 8 scaled pixels from the window's right
        // edge.
        ImGui.sameLine(ImGui.getWindowWidth() - ReplayUI.scaleUi(8) - ImGuiHelper.calcTextWidth(hints));
        ImGui.textDisabled(hints);

        ImGui.setCursorPosX(ReplayUI.scaleUi(8));
        ImGui.textDisabled(I18n.get("flashreplay.timeline.zoom_label"));
        ImGui.sameLine();
        renderInlineZoomControls(editorState);

        boolean helpOpen = ImGuiHelper.beginBrandedSection("Timeline_Help", I18n.get("flashreplay.timeline.help"),
            ImGuiHelper.iconOrEmpty(GLYPH_HELP), false);
        // Stored so the next frame's bottomZoneReserve includes the help lines.
        TimelineWindow.setHelpOpenLastFrame(helpOpen);
        if (helpOpen) {
            ImGui.textWrapped(I18n.get("flashreplay.timeline.help.scrub"));
            ImGui.textWrapped(I18n.get("flashreplay.timeline.help.range"));
            ImGui.textWrapped(I18n.get("flashreplay.timeline.help.keys"));
            ImGui.textWrapped(I18n.get("flashreplay.timeline.help.zoom"));
        }
    }

    // ---- shared glyph services ----

    /** Spec icon or {@code i18n} text when the icon font lacks the glyph. */
    static String iconOrText(String materialName, String i18nKey) {
        String icon = ImGuiHelper.iconOrEmpty(materialName);
        return icon.isEmpty() ? I18n.get(i18nKey) : icon;
    }
}
