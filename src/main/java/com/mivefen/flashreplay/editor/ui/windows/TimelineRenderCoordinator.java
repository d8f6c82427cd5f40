/*
 * Draws the replay editor's timeline every frame and turns mouse and keyboard input on it into
 * seeks, zoom changes, track and actor reordering and export-range edits. renderInner runs top to
 * bottom in a fixed order. It lays out the header band and transport buttons, then resolves the
 * tick the playhead shows. Next it draws the optional overview strip, track rows, curves,
 * keyframes, markers, playhead and zoom bar, then the popups, and last it dispatches input. Frame
 * geometry and interaction state go through TimelineWindow's static setters and getters, so
 * helpers called later in the frame read values that earlier steps stored. tickSpacing supplies
 * the ruler arithmetic, a static memo keeps the real-time mapping between frames, and the format
 * helpers build the fast-seek diagnostics text appended to transport tooltips.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.timeline.TimelinePanHandler;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekPlan;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.FastSeekTrustRejection;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.state.RealTimeMapping;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiMouseCursor;
import imgui.lordbanana.flag.ImGuiPopupFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

/**
 * Orchestrates the per-frame rendering of the timeline inner content — layout, transport,
 * keyframe / curve rendering, and input dispatch.
 */
final class TimelineRenderCoordinator {

	/**
	 * These glyph strings go through ImGuiHelper.iconOrEmpty in drawTransportGlyph. When that
	 * returns an empty string, the button keeps its background but draws no icon.
	 */
	private static final String GLYPH_SKIP_BACK   = "\ue045";
	private static final String GLYPH_SLOW        = "\ue020";
	private static final String GLYPH_PLAY        = "\ue037";
	private static final String GLYPH_PAUSE       = "\ue034";
	private static final String GLYPH_FAST        = "\ue01f";
	private static final String GLYPH_SKIP_NEXT   = "\ue044";

	/**
	 * Holds only static helpers, so no instance is ever created.
	 */
	private TimelineRenderCoordinator() {}

	/**
	 * Must run inside an open ImGui window, because it reads that window's draw list, content
	 * region and cursor. It returns early in three cases: when the body collapses below one pixel,
	 * after a transport click is handled, and whenever the transport owns the mouse. The layout
	 * and drawing above those points still happen in all three cases.
	 */
	static void renderInner(ReplayServer replayServer, ReplayMetadata metadata) {
		ImDrawList drawList = ImGui.getWindowDrawList();
		float contentMinX = ImGui.getWindowContentRegionMinX();
		float contentMaxX = ImGui.getWindowContentRegionMaxX();
		// Screen x of the content area's left edge. Every later x coordinate in this method is
		// offset from it.
		float winX = ImGui.getWindowPosX() + contentMinX;
		float fullWidth = contentMaxX - contentMinX;
		EditorScene editorScene = TimelineWindow.editorScene();
		EditorState editorState = TimelineWindow.editorState();
		float mouseX = ReplayUI.getIO().getMousePosX();
		float mouseY = ReplayUI.getIO().getMousePosY();
		// Published before any helper runs, so helpers that read the mouse position through
		// TimelineWindow see this frame's value.
		TimelineWindow.setMousePos(mouseX, mouseY);
		int currentReplayTick = replayServer.getReplayTick();
		int totalTicks = replayServer.getTotalReplayTicks();
		TimelineWindow.setTotalReplayTicks(totalTicks);
		// The manual rate is in ticks per second. The code treats 20 as normal speed, so a rate of
		// 40 is shown as 2.00 and lights the fast button.
		float manualTickRate = replayServer.getDesiredTickRate(true);
		float currentTickRate = manualTickRate;

		// === Active take line ======================================================
		TimelineHeaderZones.renderContextLine();

		// === Transport / tools bar =================================================
		TimelineActionPalette.render(fullWidth);

		// === Header Split 3 Columns: [Transport] | [Timestamps] | [Tool Groups] =======
		int minorSeparatorHeight = ReplayUI.scaleUi(10);
		// Major ruler separators are twice the height of minor ones, so both scale together with
		// the UI scale.
		int majorSeparatorHeight = minorSeparatorHeight * 2;
		int timestampHeight = ReplayUI.scaleUi(20);
		int middleX = ReplayUI.scaleUi(240);
		int controlSize = ReplayUI.scaleUi(22);
		int playControlSize = ReplayUI.scaleUi(28);
		int controlGap = ReplayUI.scaleUi(6);
		// Transport carries a sub-row below the primary row, so the header band takes the
		// taller of (ruler + timestamps) vs (transport).
		int transportRowGap = ReplayUI.scaleUi(4);  // gap between the primary and sub-row controls
		int subRowHeight = ReplayUI.scaleUi(18);    // height of the transport sub-row
		int rulerBandHeight = timestampHeight + majorSeparatorHeight;
		// In unscaled units the transport band is 4 + 28 + 4 + 18 + 4 = 58, against a ruler band
		// of 20 + 2 * 10 = 40, so middleY normally comes from the transport band.
		int transportBandHeight = ReplayUI.scaleUi(4) + playControlSize + transportRowGap + subRowHeight + ReplayUI.scaleUi(4);
		int middleY = Math.max(rulerBandHeight, transportBandHeight);
		// Stays null while the detail timeline is closed. The cursor-tick and drag code below
		// checks for null before using the master geometry.
		DetailTimelineRenderer.OverviewGeometry timelineMasterGeometry = null;
		TimelineMasterModel timelineMasterModel = null;
		ReplayAudioOverview audioOverview = null;
		float timelineMasterTop = 0f, timelineMasterEditorHeaderTop = 0f;
		// The overview strip is laid out above the header band. The ImGui cursor is then moved
		// past the strip and its section header, so the header, rows and zoom bar drawn below all
		// shift down by that amount.
		if (TimelineWindow.detailTimelineOpen()) {
			audioOverview = TimelineAudioOverviewResolver.fromScene(editorScene, totalTicks, replayServer);
			timelineMasterModel = TimelineMasterModel.fromScene(editorScene, totalTicks, currentReplayTick, audioOverview);
			// Captured before the cursor moves, because the overview is later drawn at this top
			// edge.
			timelineMasterTop = ImGui.getCursorScreenPosY();
			float overviewHeight = DetailTimelineRenderer.overviewHeight(timelineMasterModel);
			timelineMasterGeometry = DetailTimelineRenderer.overviewGeometry(winX, timelineMasterTop, fullWidth, middleX, timelineMasterModel);
			timelineMasterEditorHeaderTop = timelineMasterTop + overviewHeight;
			ImGui.setCursorScreenPos(winX, timelineMasterEditorHeaderTop + DetailTimelineRenderer.sectionHeaderHeight());
		}

		// Center the transport rows vertically within the header band.
		float cornerTop = ImGui.getCursorScreenPosY();
		int rowsTotalHeight = playControlSize + transportRowGap + subRowHeight;
		// Centres the two transport rows inside the band. For example, with cornerTop 100, middleY
		// 58 and rows of 28 + 4 + 18 = 50, row1Top = 100 + 4 = 104.
		int row1Top = (int) (cornerTop + (middleY - rowsTotalHeight) / 2f);
		// Small buttons sit vertically centred on the taller play button. With 28 and 22, they
		// start 3 px below row1Top.
		int controlsY = row1Top + (playControlSize - controlSize) / 2;
		int playControlsY = row1Top;
		int subRowY = row1Top + playControlSize + transportRowGap;
		// Converts ticks per second to a speed multiplier; for example, a rate of 10 reads "0.50".
		String speedReadout = I18n.get("flashreplay.timeline.speed_readout", String.format("%.2f", currentTickRate / 20.0f));
		// Transport cluster: skip-back, slow, play, fast, skip-forward.
		int transportLeftPad = ReplayUI.scaleUi(8);
		// Buttons are chained left to right with 6 px gaps, using 22 px for small buttons and 28
		// px for play. Unscaled, the offsets from winX are 8, 36, 64, 98 and 126, and the speed
		// text starts at 154.
		int skipBackwardsX = (int) (winX + transportLeftPad);
		int slowDownX = skipBackwardsX + controlSize + controlGap;
		int pauseX = slowDownX + controlSize + controlGap;
		int fastForwardsX = pauseX + playControlSize + controlGap;
		int skipForwardsX = fastForwardsX + controlSize + controlGap;
		// Mouse buttons are sampled once so that all five buttons judge the same frame's press
		// state.
		boolean transportLeftMouseDown = ImGui.isMouseDown(ImGuiMouseButton.Left);
		boolean transportRightMouseDown = ImGui.isMouseDown(ImGuiMouseButton.Right);
		boolean transportAnyMouseDown = transportLeftMouseDown || transportRightMouseDown;
		// Queried before the buttons are registered and before recordTransportMouseDown stores
		// this frame's state. Keep that order, because the click-edge test depends on it.
		boolean transportMouseDownStarted = TimelineWindow.transportMouseDownStarted(transportAnyMouseDown);
		// Opened before any registerTransportButton call, because each registration goes through
		// consumeTransportClickPress.
		TimelineWindow.beginTransportClickFrame();
		TransportButtonInput skipBackwardsInput = registerTransportButton("##TransportSkipBackwards", skipBackwardsX, controlsY, controlSize, transportLeftMouseDown, transportRightMouseDown, transportAnyMouseDown, transportMouseDownStarted);
		TransportButtonInput slowDownInput = registerTransportButton("##TransportSlowDown", slowDownX, controlsY, controlSize, transportLeftMouseDown, transportRightMouseDown, transportAnyMouseDown, transportMouseDownStarted);
		TransportButtonInput pauseInput = registerTransportButton("##TransportPause", pauseX, playControlsY, playControlSize, transportLeftMouseDown, transportRightMouseDown, transportAnyMouseDown, transportMouseDownStarted);
		TransportButtonInput fastForwardsInput = registerTransportButton("##TransportFastForwards", fastForwardsX, controlsY, controlSize, transportLeftMouseDown, transportRightMouseDown, transportAnyMouseDown, transportMouseDownStarted);
		TransportButtonInput skipForwardsInput = registerTransportButton("##TransportSkipForwards", skipForwardsX, controlsY, controlSize, transportLeftMouseDown, transportRightMouseDown, transportAnyMouseDown, transportMouseDownStarted);
		// Runs only after all five buttons have been registered, so every button sees the same
		// stored state.
		TimelineWindow.recordTransportMouseDown(transportAnyMouseDown);
		TimelineWindow.releaseTransportClickIfNoMouseDown(transportAnyMouseDown);
		boolean hoveredSkipBackwards = skipBackwardsInput.hovered();
		boolean hoveredSlowDown = slowDownInput.hovered();
		boolean hoveredPause = pauseInput.hovered();
		boolean hoveredFastForwards = fastForwardsInput.hovered();
		boolean hoveredSkipForwards = skipForwardsInput.hovered();
		boolean hoveredControls = hoveredSkipBackwards || hoveredSlowDown || hoveredPause || hoveredFastForwards || hoveredSkipForwards;
		// Speed buttons light up whenever the manual replay speed is below or above normal speed.
		boolean slowDownActive = manualTickRate < 20.0f;
		boolean fastForwardsActive = manualTickRate > 20.0f;
		// While the replay runs, the play button shows the pause glyph, and the reverse while
		// paused.
		boolean playing = !replayServer.replayPaused;
		// Backgrounds are drawn before any glyph. The skip buttons never have an active state, so
		// they pass false and only light up on hover.
		drawTransportButtonBackground(drawList, skipBackwardsX, controlsY, controlSize, hoveredSkipBackwards, false, ReplayUIPalette.TEXT_PRIMARY);
		drawTransportButtonBackground(drawList, slowDownX, controlsY, controlSize, hoveredSlowDown, slowDownActive, ReplayUIPalette.TRANSPORT_SLOW_ACTIVE);
		// Unlike the other buttons, the play button always has a fill; hovering only swaps it to
		// the hovered accent.
		drawPlayButtonFill(drawList, pauseX, playControlsY, playControlSize, hoveredPause);
		drawTransportButtonBackground(drawList, fastForwardsX, controlsY, controlSize, hoveredFastForwards, fastForwardsActive, ReplayUIPalette.TRANSPORT_FAST_ACTIVE);
		drawTransportButtonBackground(drawList, skipForwardsX, controlsY, controlSize, hoveredSkipForwards, false, ReplayUIPalette.TEXT_PRIMARY);
		drawTransportGlyph(drawList, skipBackwardsX, controlsY, controlSize, GLYPH_SKIP_BACK, transportIconColour(hoveredSkipBackwards, false, ReplayUIPalette.TEXT_PRIMARY));
		drawTransportGlyph(drawList, slowDownX, controlsY, controlSize, GLYPH_SLOW, transportIconColour(hoveredSlowDown, slowDownActive, ReplayUIPalette.TRANSPORT_SLOW_ACTIVE));
		// Icons draw last so they render on top of any active-speed fill.
		drawTransportGlyph(drawList, pauseX, playControlsY, playControlSize, playing ? GLYPH_PAUSE : GLYPH_PLAY, PLAY_ON_GLYPH);
		drawTransportGlyph(drawList, fastForwardsX, controlsY, controlSize, GLYPH_FAST, transportIconColour(hoveredFastForwards, fastForwardsActive, ReplayUIPalette.TRANSPORT_FAST_ACTIVE));
		drawTransportGlyph(drawList, skipForwardsX, controlsY, controlSize, GLYPH_SKIP_NEXT, transportIconColour(hoveredSkipForwards, false, ReplayUIPalette.TEXT_PRIMARY));
		TimelineWindow.setHoveredControls(hoveredControls, hoveredSkipBackwards, hoveredSlowDown, hoveredPause, hoveredFastForwards, hoveredSkipForwards);
		// Speed readout is info text, not a value input — always non-interactive.
		// Tinted to convey state (slow / fast / normal speed) instead of
		// the interactive accent — that way it doesn't suggest "click to edit".
		int speedColour = slowDownActive ? ReplayUIPalette.TRANSPORT_SLOW_ACTIVE
			: (fastForwardsActive ? ReplayUIPalette.TRANSPORT_FAST_ACTIVE : ReplayUIPalette.TEXT_MUTED);
		// Speed text sits to the right of the main controls.
		int speedX = skipForwardsX + controlSize + controlGap;
		// Vertically centres one text line within the play button's row.
		drawList.addText(speedX, row1Top + (playControlSize - ImGui.getTextLineHeight()) / 2f, speedColour, speedReadout);

		// Holding F3 over the transport appends fast-seek diagnostics to the tooltips.
		String fastSeekDiagnostics = hoveredControls && !TimelineWindow.grabbedPlayback() && ImGui.isKeyDown(GLFW.GLFW_KEY_F3)
			? fastSeekDiagnosticsTooltip(replayServer, TimelineWindow.getCursorTick())
			: null;
		// No transport tooltip is drawn while scrubbing the playhead. At most one tooltip shows
		// per frame, taken from the first hovered button in this chain.
		if (!TimelineWindow.grabbedPlayback()) {
			if (hoveredSkipBackwards) {
				ImGuiHelper.drawTooltip(withFastSeekDiagnostics(skipTooltip(true), fastSeekDiagnostics));
			} else if (hoveredSlowDown) {
				ImGuiHelper.drawTooltip(withFastSeekDiagnostics(I18n.get("flashreplay.slow_down_with_current_speed", currentTickRate / 20.0f), fastSeekDiagnostics));
			} else if (hoveredPause) {
				if (replayServer.replayPaused) {
					ImGuiHelper.drawTooltip(withFastSeekDiagnostics(I18n.get("flashreplay.start_replay"), fastSeekDiagnostics));
				} else {
					ImGuiHelper.drawTooltip(withFastSeekDiagnostics(I18n.get("flashreplay.pause_replay"), fastSeekDiagnostics));
				}
			} else if (hoveredFastForwards) {
				ImGuiHelper.drawTooltip(withFastSeekDiagnostics(I18n.get("flashreplay.fast_forwards_with_current_speed", currentTickRate / 20.0f), fastSeekDiagnostics));
			} else if (hoveredSkipForwards) {
				ImGuiHelper.drawTooltip(withFastSeekDiagnostics(skipTooltip(false), fastSeekDiagnostics));
			}
		}

		float x = winX;
		float y = ImGui.getCursorScreenPosY();
		float contentBottom = ImGui.getWindowPosY() + ImGui.getWindowContentRegionMaxY();
		// The height stops short of the space reserved for the bottom zones, which
		// renderBottomZones fills later.
		float height = contentBottom - y - TimelineHeaderZones.bottomZoneReserve();
		float width = fullWidth;
		// Content area is below the header band.
		float availableTimelineHeight = Math.max(1f, height - middleY);
		float primaryRowsTop = y + middleY;
		int primaryRowsOffsetY = middleY;
		// Covers the header band as well as the rows. primaryRowsTop marks where the rows begin
		// inside it.
		float primaryTimelineHeight = height;
		float primaryTimelineBottom = y + primaryTimelineHeight;
		// Published before the zoom, selection and input helpers run, since they work in this
		// rectangle.
		TimelineWindow.setGeometryRect(x, y, width, primaryTimelineHeight);
		int keyframeSize = ReplayUI.scaleUi(10); // Size of the keyframe markers
		TimelineWindow.setLayoutMetrics(minorSeparatorHeight, majorSeparatorHeight, timestampHeight, primaryRowsOffsetY, middleX, keyframeSize);
		// One track row is a text line with spacing plus one more vertical item spacing. Scroll
		// steps and reorder thresholds below are measured in this unit.
		float rowLineHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
		float rowHeaderHeight = TimelineWindow.headerHeight(rowLineHeight);
		// Cached on the scene's modCount, so the row layout is rebuilt only after an edit.
		TimelineRowModel rowModel = TimelineRowModel.buildGroupedCached(editorScene, editorScene.collapsedActorIds(), rowLineHeight, rowHeaderHeight, editorState.modCount, audioOverview);
		float totalTrackHeight = rowModel.totalHeight();
		// The scrollbar appears only when the stacked rows are taller than the space below the
		// header band.
		boolean showTrackScroll = totalTrackHeight > availableTimelineHeight;
		if (showTrackScroll) {
			// Narrowing the width here keeps every later computation, including timeline width,
			// zoom bar and clip rects, clear of the scrollbar.
			width -= (ImGui.getStyle().getScrollbarSize() - 1f); // Stop the keyframes from rendering into the scroll area
			TimelineWindow.setWidth(width);
		}

		// Bailing here still leaves the transport buttons and their tooltips drawn, but skips the
		// body and all input handling for this frame.
		if (width < 1f || height < 1f) return;

		// === Packed ruler band - quick actions and panel expanders only ===
		float rulerRightPad = ReplayUI.scaleUi(8);
		float rulerRowY = y + ReplayUI.scaleUi(2);

		// Detail timeline toggle, to the left of the ruler's right-side buttons.
		TimelineWindow.setRulerRightHovered(false);
		float detailToggleGap = ReplayUI.scaleUi(10);
		// Measured leftward from the right edge: the ruler's right-hand buttons, one item spacing
		// and a gap all sit between this toggle and the edge.
		float detailToggleRightEdge = x + width - rulerRightPad - TimelineHeaderZones.rulerRightButtonsWidth()
			- ImGui.getStyle().getItemSpacingX() - detailToggleGap;
		// The layout for this frame was already chosen at the top of the method, so the toggle
		// takes effect on the next frame.
		if (TimelineHeaderZones.renderDetailTimelineToggle(detailToggleRightEdge, rulerRowY)) {
			boolean detailTimelineOpen = TimelineWindow.toggleDetailTimeline();
			ReplayUI.setInfoOverlayShort(I18n.get(detailTimelineOpen ? "flashreplay.timeline.detail_timeline_opened" : "flashreplay.timeline.detail_timeline_closed"));
		}

		// Remove any selected keyframes that have been deleted from the editor scene.
		// (The selected-keyframes set lives in TimelineWindow.)
		List<SelectedKeyframes> selectedKeyframesList = TimelineWindow.selectedKeyframesList();
		// Entries whose keyframes no longer exist in the scene are dropped before any code below
		// reads the selection.
		selectedKeyframesList.removeIf(k -> !k.checkValid(editorScene));
		// If the keyframe options popup is open on a keyframe that is no longer selected on its track, close it
		int editingKeyframeTrack = TimelineWindow.editingKeyframeTrack();
		int editingKeyframeTick = TimelineWindow.editingKeyframeTick();
		// A value of -1 in either field means no keyframe is being edited. The loop stops at the
		// first entry for the edited track, and the popup stays open if that track has no entry at
		// all.
		if (editingKeyframeTrack >= 0 && editingKeyframeTick >= 0) {
			for (SelectedKeyframes selectedKeyframes : selectedKeyframesList) {
				if (selectedKeyframes.trackIndex() == editingKeyframeTrack) {
					if (!selectedKeyframes.keyframeTicks().contains(editingKeyframeTick)) {
						TimelineWindow.setEditingKeyframe(-1, -1);
					}
					break;
				}
			}
		}

		// First, calculate how much time has passed since the last frame
		long currentTime = System.nanoTime();
		// Clamped to between 0 and one second, so a long gap such as a stall is recorded as
		// 1_000_000_000 ns instead of its full length.
		long renderDeltaNanos = Math.max(0, Math.min(1_000_000_000, currentTime - TimelineWindow.lastRenderNanos()));
		TimelineWindow.setRenderDeltaNanos(renderDeltaNanos);
		TimelineWindow.setLastRenderNanos(currentTime);

		// Helpers below (timestamps, ruler painter) expect timelineWidth already excludes the track list.
		float timelineWidth = width - middleX;
		TimelineWindow.setTimelineWidth(timelineWidth);

		// === Compute shared tick spacing (timestamps, ruler ticks, drag-snap all share these) ===
		TickSpacing spacing = tickSpacing(timelineWidth, editorState.zoomMin, editorState.zoomMax, totalTicks);
		spacing.shownTicks();
		int minorsPerMajor = spacing.minorsPerMajor();
		int ticksPerMinor = spacing.ticksPerMinor();
		boolean showSubSeconds = spacing.showSubSeconds();
		spacing.majorSnap();
		int minTicks = spacing.minTicks();
		TimelineWindow.setMinTicks(minTicks);
		float minorSeparatorWidth = spacing.minorSeparatorWidth();
		float availableTicks = spacing.availableTicks();
		TimelineWindow.setAvailableTicks(availableTicks);
		int errorOffset = spacing.errorOffset();
		// The timeline offset includes the error offset, so tick-to-x conversions line up with the
		// grid, which may start slightly left or right of the column edge.
		int timelineOffset = middleX + errorOffset;
		TimelineWindow.setTimelineOffset(timelineOffset);

		// === Resolve the displayed cursor tick ===
		int cursorTicks = currentReplayTick;
		int jumpToTick = replayServer.jumpToTick();
		if (TimelineWindow.grabbedTimelineMasterPlayback() && timelineMasterGeometry != null) {
			// While scrubbing the overview strip, the cursor follows the mouse mapped across the
			// whole replay rather than across the zoomed window.
			cursorTicks = TimelineMasterInteraction.tickAt(timelineMasterGeometry, totalTicks, mouseX);
		} else if (TimelineWindow.grabbedTimelineMasterPlayback()) {
			// No valid master geometry this frame; drop mode rather than scrubbing the detail ruler.
			TimelineWindow.setGrabbedTimelineMasterPlayback(false);
		} else if (TimelineWindow.grabbedPlayback()) {
			// The mouse is converted to timeline-relative x before being mapped through the
			// current zoom.
			cursorTicks = TimelineZoom.timelineXToReplayTick(mouseX - x);
		} else if (jumpToTick >= 0) {
			cursorTicks = jumpToTick;
		} else if (TimelineWindow.pendingStepBackwardsTicks() > 0) {
			// Show a pending step backwards, clamped to 0.
			cursorTicks = Math.max(0, cursorTicks - TimelineWindow.pendingStepBackwardsTicks());
		}

		// ---- While dragging the playhead: shift snaps to keyframes, ctrl previews them -----
		if (TimelineWindow.grabbedPlayback() && !editorScene.keyframeTracks.isEmpty()) {
			boolean isCtrlDown = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
			boolean isShiftDown = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
			if (isShiftDown) {
				// A return of -1 means no keyframe is near enough, so the unsnapped tick is kept.
				int closestTick = TimelineSelection.findClosestKeyframeForSnap(editorScene, mouseX, keyframeSize, x, cursorTicks);
				if (closestTick != -1) {
					cursorTicks = closestTick;
				}
			}
			if (isCtrlDown) {
				// While ctrl is held, keyframes are applied at the displayed tick on every frame
				// of the drag, each time through a new handler.
				TimelineWindow.applyPreviewKeyframes(new MinecraftKeyframeHandler(Minecraft.getInstance()), cursorTicks);
			}
			if (!isCtrlDown && !isShiftDown) {
				// Both hints are shown whenever neither modifier is held.
				ImGuiHelper.drawTooltip(I18n.get("flashreplay.hold_ctrl_to_apply_keyframes"));
				ImGuiHelper.drawTooltip(I18n.get("flashreplay.hold_shift_to_snap_to_keyframes"));
			}
		}
		// Stored only after snapping, so every later reader sees the snapped tick.
		TimelineWindow.setCursorTicks(cursorTicks);
		if (timelineMasterModel != null) {
			// The overview is drawn with the displayed tick rather than the server's tick, so its
			// marker follows the drag.
			TimelineMasterModel displayMasterModel = timelineMasterModel.withCurrentTick(cursorTicks);
			DetailTimelineRenderer.renderOverview(drawList, winX, timelineMasterTop, fullWidth, middleX, totalTicks,
				displayMasterModel, editorState.zoomMin, editorState.zoomMax);
			DetailTimelineRenderer.renderEditorHeader(drawList, winX, timelineMasterEditorHeaderTop, fullWidth);
		}
		// Timeline x of the playback head
		int cursorX = TimelineZoom.replayTickToTimelineX(cursorTicks);

		// === Sub-row in the transport band ===========
		TimelineHeaderZones.renderTransportSubRow(editorScene, editorState, (int) winX + transportLeftPad, subRowY, subRowHeight, cursorTicks);

		// === Zoom bar at the bottom of the timeline ===============================
		int zoomBarHeight = ReplayUI.scaleUi(12); // Height of the zoom bar
		float zoomBarWidth = width - (middleX + 1);
		// zoomMin and zoomMax are fractions of the replay between 0 and 1, mapped onto the bar.
		// For example, a 759 px bar with zoomMin 0.25 puts the thumb's left edge 189.75 px past
		// the column divider.
		float zoomBarMin = (float) (x + middleX + 1f + (editorState.zoomMin * zoomBarWidth));
		float zoomBarMax = (float) (x + middleX + 1f + (editorState.zoomMax * zoomBarWidth));
		// Always-visible - affordance lives in its position, not in a hover-collapse.
		boolean zoomBarExpanded = true;
		// Check for hover on the zoom bar
		boolean zoomBarHovered = (mouseY >= primaryTimelineBottom - zoomBarHeight && mouseY <= primaryTimelineBottom) &&
			(mouseX >= zoomBarMin && mouseX <= zoomBarMax);
		TimelineWindow.setZoomBarGeometry(zoomBarHeight, zoomBarMin, zoomBarMax, zoomBarExpanded, zoomBarHovered);

		// === Track-list left column ===============
		drawList.addRectFilled(x, primaryRowsTop, x + middleX, primaryTimelineBottom, ReplayUIPalette.TIMELINE_TRACKLIST_BG);
		// The vertical divider starts below the timestamp row, so timestamps run uninterrupted
		// across the column edge.
		drawList.addLine(x + middleX, y + timestampHeight, x + middleX, primaryTimelineBottom, ReplayUIPalette.DIVIDER);
		// Horizontal separator between the packed ruler band and the timeline content below.
		drawList.addLine(x, primaryRowsTop, x + width - 2, primaryRowsTop, ReplayUIPalette.DIVIDER);
		// === Scrollable track contents ======================================================
		ImGui.setCursorScreenPos(x, primaryRowsTop);
		// The child ignores the wheel on its own. Scrolling is done by hand below so that a
		// ctrl+wheel zoom does not also scroll the rows.
		int timelineContentsFlags = ImGuiWindowFlags.NoScrollWithMouse;
		if (showTrackScroll) timelineContentsFlags |= ImGuiWindowFlags.AlwaysVerticalScrollbar;
		else timelineContentsFlags |= ImGuiWindowFlags.NoScrollbar;
		float timelineChildHeight = Math.max(1f, primaryTimelineBottom - ImGui.getCursorScreenPosY());
		ImGui.beginChild("##TimelineContents", 0, timelineChildHeight, false, timelineContentsFlags);
		if (showTrackScroll) {
			// Running the cursor down by the full track height gives the child its scroll extent.
			// It is then reset to the top, since rows are positioned from contentY rather than by
			// the cursor.
			ImGui.dummy(1f, totalTrackHeight); // Dummy holds size but does not need to be rendered in
			ImGui.setCursorPosY(0f);
			// With ctrl held the wheel zooms instead; otherwise scroll the tracks by hand,
			// since the child ignores the mouse wheel.
			boolean ctrlForZoom = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
			float wheelY = ReplayUI.getIO().getMouseWheel();
			boolean overTimeline = mouseX >= x && mouseX <= x + width
				&& mouseY >= primaryRowsTop && mouseY <= primaryTimelineBottom;
			// For example, one notch up with 20 px rows scrolls the rows up by 60 px. Scrolling
			// happens only while the mouse is over the timeline area.
			if (!ctrlForZoom && wheelY != 0f && overTimeline) {
				// Three rows per wheel notch
				ImGui.setScrollY(ImGui.getScrollY() - wheelY * rowLineHeight * 3f);
			}
		}
		ImDrawList childDrawList = ImGui.getWindowDrawList();
		// Subtracting the scroll moves every row up together. Row drawing, curves, keyframes and
		// click handling all take this value.
		float contentY = primaryRowsTop - ImGui.getScrollY(); // Top of the scrollable track content area
		// Render the track rows and handle their input
		TimelineWindow.renderKeyframeElements(x, contentY, cursorTicks, middleX, audioOverview);

		// Render all the keyframes for every track
		childDrawList.pushClipRect(x + middleX + 1f, primaryRowsTop, x + width, primaryTimelineBottom);
		// The snapshot is taken after the rows have rendered, so it reflects any state they
		// changed this frame.
		TimelineWindowFrameContext keyframeCtx = TimelineWindowFrameContext.fromCurrentFrame();
		// Curves render before the keyframes so the keyframes stay on top.
		TimelineCurveModel curveModel = TimelineCurveModel.fromScene(editorScene, totalTicks);
		TimelineCurveRenderer.renderCurves(childDrawList, keyframeCtx, curveModel, rowModel, contentY, minTicks, availableTicks, audioOverview);
		// Memoised: same scene+modCount reuses the cached real-time mapping instead of recomputing it per frame.
		RealTimeMapping realTimeMapping = realtimeMappingCached(editorScene, editorState.modCount);
		TimelineWindow.beginRuntimeSmokeKeyframeProbeFrame();
		TimelineKeyframeRenderer.renderKeyframes(keyframeCtx, contentY, minTicks, availableTicks, totalTicks, realTimeMapping);
		childDrawList.popClipRect();
		// Everything after this point draws on the parent window's list, over the header and rows.
		ImGui.endChild();

		// Clip any label that goes under the track list panel
		drawList.pushClipRect(x + middleX, y, x + width, primaryTimelineBottom);

		TimelineRender.renderExportBar(drawList, editorScene, x, y, mouseX, mouseY, timestampHeight, middleY);
		TimelineRender.renderSeparators(minorsPerMajor, x, middleX, minorSeparatorWidth, errorOffset, width, drawList, y, timestampHeight, primaryRowsOffsetY, minTicks, ticksPerMinor, showSubSeconds, majorSeparatorHeight, minorSeparatorHeight);

		// Render all the markers
		ReplayMarker hoveredMarker = null;
		int hoveredMarkerTick = currentReplayTick;
		// ceilingEntry jumps straight to the next marker, and setting tick to it lets tick++ step
		// past it, so each marker is visited once. A 10-tick margin on each side draws partly
		// visible markers. For example, with markers at 5 and 120 and a window of 0 to 100, the
		// loop draws 5, then finds 120 > 110 and stops.
		for (int tick = minTicks - 10; tick <= minTicks + availableTicks + 10; tick++) {
			Map.Entry<Integer, ReplayMarker> entry = metadata.replayMarkers.ceilingEntry(tick);
			if (entry == null || entry.getKey() > minTicks + availableTicks + 10) break;
			int markerTick = entry.getKey();
			tick = markerTick;
			ReplayMarker marker = entry.getValue();
			float markerX = x + TimelineZoom.replayTickToTimelineX(markerTick);
			int colour = marker.colour();
			// Swaps the red and blue bytes and forces full alpha; for example, 0x112233 becomes
			// 0xFF332211.
			colour = ((colour >> 16) & 0xFF) | (colour & 0x00FF00) | ((colour << 16) & 0xFF0000) | 0xFF000000; // Rearrange into ImGui's format
			drawList.addCircleFilled(markerX, primaryRowsTop, ReplayUI.scaleUi(5), colour);
			// Only the first marker within 5 px of the pointer on both axes counts as hovered. Its
			// tick replaces the default of the current tick, which is used only if a marker is
			// hovered.
			if (hoveredMarker == null && Math.abs(markerX - mouseX) <= 5 && Math.abs(primaryRowsTop - mouseY) <= 5) {
				// The description tooltip is suppressed while any mouse button is held and when
				// the marker has no description.
				if (!ImGui.isAnyMouseDown() && marker.description() != null) {
					ImGuiHelper.drawTooltip(marker.description());
				}
				hoveredMarker = marker;
				hoveredMarkerTick = markerTick;
			}
		}

		// Render the playback cursor.

		// The playhead reaches up into the ruler row, so its hover zone starts at the top of
		// the timeline rather than at the track rows.
		boolean playheadHovered = TimelineWindow.grabbedPlayback()
			|| (mouseY > y && mouseY < primaryTimelineBottom
				&& TimelineInputProcessor.hitsPlayheadGrabZoneInCanvas(mouseX, x));
		TimelineRender.renderPlaybackHead(cursorX, x, middleX, width, cursorTicks, currentReplayTick, drawList, y, primaryRowsOffsetY, timestampHeight, primaryTimelineHeight, zoomBarHeight, playheadHovered);

		// Render the drag select box
		Vector2f dragSelectOrigin = TimelineWindow.dragSelectOrigin();
		// Corners are ordered with min and max, so the box draws the same whichever way the drag
		// runs. It gets its own tighter clip so it never covers the header band.
		if (dragSelectOrigin != null) {
			drawList.pushClipRect(x + middleX, primaryRowsTop, x + width, primaryTimelineBottom);
			drawList.addRectFilled(Math.min(mouseX, dragSelectOrigin.x), Math.min(mouseY, dragSelectOrigin.y), Math.max(mouseX, dragSelectOrigin.x), Math.max(mouseY, dragSelectOrigin.y), ReplayUIPalette.TIMELINE_SELECTION_FILL);
			drawList.addRect(Math.min(mouseX, dragSelectOrigin.x), Math.min(mouseY, dragSelectOrigin.y), Math.max(mouseX, dragSelectOrigin.x), Math.max(mouseY, dragSelectOrigin.y), ReplayUIPalette.TIMELINE_SELECTION_EDGE);
			drawList.popClipRect();
		}

		// Empty-state hint, chosen from whether the scene has tracks and whether any track has keyframes.
		String emptyStateKey = TimelineRangeSync.emptyStateKey(!editorScene.keyframeTracks.isEmpty(), sceneHasAnyKeyframe(editorScene));
		if (emptyStateKey != null) {
			drawList.addText(
				x + middleX + ReplayUI.scaleUi(14),
				primaryRowsTop + ReplayUI.scaleUi(10),
				ReplayUIPalette.TEXT_DISABLED,
				I18n.get(emptyStateKey)
			);
		}

		// Pops the clip pushed before the export bar.
		drawList.popClipRect();

		// === Right-side ruler buttons =================
		TimelineHeaderZones.renderRulerRightButtons(editorScene, editorState, (int) x, (int) y, (int) width, totalTicks);

		// Draw the vertical line to separate the zoom bar from the scrollbar
		if (editorState.zoomMax >= 1) drawList.addLine(x + width - 2, y + timestampHeight, x + width - 2, primaryTimelineBottom - zoomBarHeight, ReplayUIPalette.DIVIDER);

		// === Zoom bar: flat fill, no centre line ==========================
		if (zoomBarExpanded) drawList.addRectFilled(x + middleX + 1f, primaryTimelineBottom - zoomBarHeight, x + width, primaryTimelineBottom, ReplayUIPalette.ZOOM_BAR_BG, zoomBarHeight);
		// When idle the thumb fills its full span. When hovered or grabbed, it is inset by half
		// the bar height at each end to make room for the round handles.
		if (!zoomBarHovered && !TimelineWindow.grabbedZoomBar()) { // Not hovered
			drawList.addRectFilled(zoomBarMin, primaryTimelineBottom - zoomBarHeight, zoomBarMax, primaryTimelineBottom, ReplayUIPalette.ZOOM_BAR_TRACK, zoomBarHeight);
		} else { // Hovered or grabbed. Render handles at the ends.
			drawList.addRectFilled(zoomBarMin + zoomBarHeight / 2f, primaryTimelineBottom - zoomBarHeight, zoomBarMax - zoomBarHeight / 2f, primaryTimelineBottom, ReplayUIPalette.ZOOM_BAR_TRACK, zoomBarHeight);
			drawList.addCircleFilled(zoomBarMin + zoomBarHeight / 2f, primaryTimelineBottom - (zoomBarHeight / 2f), zoomBarHeight / 2f, ReplayUIPalette.ZOOM_BAR_HANDLE);
			drawList.addCircleFilled(zoomBarMax - zoomBarHeight / 2f, primaryTimelineBottom - (zoomBarHeight / 2f), zoomBarHeight / 2f, ReplayUIPalette.ZOOM_BAR_HANDLE);
		}
		// Leaves the cursor at the body's bottom edge, where renderBottomZones lays out its
		// content.
		ImGui.setCursorScreenPos(x, y + height); // Move to the right place

		// === Bottom zones ===
		TimelineHeaderZones.renderBottomZones(editorScene, editorState, currentTickRate, cursorTicks, totalTicks);

		// === Render the popups =====================================================
		if (ImGui.beginPopup("##KeyframePopup")) {
			TimelineContextMenu.renderKeyframeOptionsPopup(totalTicks);
			ImGui.endPopup();
		} else TimelineWindow.setEditingKeyframe(-1, -1); // Stopped editing

		// === Handle Input ============================================================
		// Don't take input from the timeline if a popup is open (transport clicks are gated separately)
		boolean popupOpen = ImGui.isPopupOpen("", ImGuiPopupFlags.AnyPopup);
		// Active text input also blocks timeline input.
		boolean textInputActive = ReplayUI.getIO().getWantTextInput();
		// Timeline input is gated on both open popups and text input, while transport clicks are
		// gated only on popups.
		boolean shouldProcessInput = TimelineInputGate.allowTimelineInput(popupOpen, textInputActive);
		boolean shouldProcessTransportClick = TimelineInputGate.allowTransportClick(popupOpen);
		// The RootAndChildWindows flag counts hover over the track child window as hover on the
		// timeline.
		boolean timelineBodyHovered = ImGui.isWindowHovered(ImGuiHoveredFlags.RootAndChildWindows);
		boolean leftClicked = ImGui.isMouseClicked(ImGuiMouseButton.Left);
		boolean rightClicked = ImGui.isMouseClicked(ImGuiMouseButton.Right);
		// The action is taken from the buttons' own click flags, with hover plus a click this
		// frame as a second source.
		TimelineTransportAction clickedTransportAction = TimelineTransportAction.fromClickedOrHovered(
			skipBackwardsInput.clicked(), slowDownInput.clicked(), pauseInput.clicked(), fastForwardsInput.clicked(), skipForwardsInput.clicked(),
			hoveredSkipBackwards, hoveredSlowDown, hoveredPause, hoveredFastForwards, hoveredSkipForwards,
			leftClicked || rightClicked
		);
		// The transport keeps the mouse for the rest of an ongoing press, or whenever a button is
		// under the pointer while it is pressed or clicked.
		boolean transportOwnsMouse = TimelineWindow.transportPressActive()
			|| (hoveredControls && (leftClicked || rightClicked || transportAnyMouseDown));

		// === Right click on the ruler band opens the export-range context menu ===
		if (rightClicked && shouldProcessInput && timelineBodyHovered && mouseY > y && mouseY < y + middleY && mouseX > x + middleX && mouseX < x + width)
			ImGui.openPopup("##ExportRangeMenu");
		// The export range menu is opened by a right click inside the ruler band, right of the
		// track list.
		if (ImGui.beginPopup("##ExportRangeMenu")) {
			TimelineContextMenu.renderExportRangeMenu(editorScene, totalTicks);
			ImGui.endPopup();
		}

		// Once a handled transport click returns, the timeline body skips this frame's input,
		// including the grab release at the end.
		if (clickedTransportAction != TimelineTransportAction.NONE && shouldProcessTransportClick) {
			if (TimelineInputProcessor.handleTransportClick(replayServer, clickedTransportAction)) return;
		}
		// Disarming first keeps a press that started on the transport from later becoming a
		// playhead grab. Returning here also skips the grab release below.
		if (transportOwnsMouse) {
			TimelineInputProcessor.disarmPlayheadGrabForTransportClick();
			return;
		}

		if (shouldProcessInput) {
			boolean isCtrlDown = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
			// Only the wheel's direction is used, so each frame zooms by a fixed step however far
			// the wheel moved.
			int scroll = (int) Math.signum(ReplayUI.getIO().getMouseWheel());

			// Zoom
			if (isCtrlDown && scroll != 0 && timelineBodyHovered && mouseX > x + middleX && mouseX < x + width && mouseY > y && mouseY < primaryTimelineBottom) {
				// Zooming in trims 5% of the visible range, shared by the mouse position. For
				// example, a range of 0 to 1 with the mouse at 50% becomes 0.025 to 0.975. Zooming
				// out grows the range by 5/90 of its width, clamped to 0 to 1.
				double mousePercentage = (mouseX - (x + middleX)) / (width - middleX);
				if (scroll > 0) { // Zoom in
					double zoomDelta = editorState.zoomMax - editorState.zoomMin;
					// Zooming in stops once the visible range is 0.001 of the replay or narrower.
					if (zoomDelta > 0.001) { // Don't zoom if we have zoomed in so far that we are at the minimum zoom level
						editorState.zoomMin = editorState.zoomMin + (5 * (zoomDelta * 0.01) * mousePercentage);
						editorState.zoomMax = editorState.zoomMax - (5 * (zoomDelta * 0.01) * (1f - mousePercentage));
						editorState.markDirty();
					}
				} else if (scroll < 0) { // Zoom out
					double zoomDelta = editorState.zoomMax - editorState.zoomMin;
					editorState.zoomMin = Math.max(0, editorState.zoomMin - (5 * ((zoomDelta * (1 / 90d)) * mousePercentage)));
					editorState.zoomMax = Math.min(1, editorState.zoomMax + (5 * ((zoomDelta * (1 / 90d)) * (1f - mousePercentage))));
					editorState.markDirty();
				}
			}
			// Horizontal panning only runs when the config enables it, and is told whether the
			// pointer is over the content area.
			if (FlashReplayExtrasConfig.isTimelinePanEnabled()) {
				float horizontalScroll = ReplayUI.getIO().getMouseWheelH();
				boolean mouseOverContent = timelineBodyHovered && mouseX > x + middleX && mouseX < x + width && mouseY > y && mouseY < primaryTimelineBottom;
				TimelinePanHandler.handleHorizontalPan(editorState, horizontalScroll, mouseOverContent);
			}

			// Key presses are handled on every frame that input is allowed, before any click
			// branch.
			TimelineInputProcessor.handleKeyPresses(replayServer, cursorTicks, totalTicks);

			// Called even when the master geometry is null.
			boolean timelineMasterHovered = timelineBodyHovered
				&& TimelineMasterInteraction.contains(timelineMasterGeometry, mouseX, mouseY);
			if (timelineMasterHovered) {
				ImGui.setMouseCursor(ImGuiMouseCursor.Hand);
			}
			// A click on the overview switches from a detail-playhead grab to an overview grab. It
			// re-centres the detail zoom on the clicked tick, seeks there, forces keyframes to
			// apply and pauses. The same sequence repeats on each drag frame below.
			if (leftClicked && timelineMasterHovered) {
				TimelineWindow.setGrabbedTimelineMasterPlayback(true);
				TimelineWindow.setGrabbedPlayback(false);
				TimelineWindow.setDraggingMouseButton(0);
				TimelineWindow.setDragStart(mouseX, mouseY);
				int desiredTick = TimelineMasterInteraction.tickAt(timelineMasterGeometry, totalTicks, mouseX);
				centerEditorZoomOnTick(editorState, totalTicks, desiredTick);
				replayServer.goToReplayTick(desiredTick);
				replayServer.forceApplyKeyframes.set(true);
				replayServer.replayPaused = true;

				} else if (leftClicked && hoveredMarker != null && timelineBodyHovered) { // Potential marker select
			// Clicking on a marker should skip the player to that marker's position.
				replayServer.goToReplayTick(hoveredMarkerTick);
				// The player is only moved when the marker has a stored position and the client's
				// current dimension matches it by string.
				if (hoveredMarker.position() != null) { //Move the player to this new position if able to
					ReplayMarker.MarkerPosition position = hoveredMarker.position();
					String dimension = Minecraft.getInstance().level.dimension().toString();
					if (dimension.equals(position.dimension())) {
						LocalPlayer player = Minecraft.getInstance().player;

					// Don't teleport to the exact position, give the player a little room to look around.
						Vec3 target = new Vec3(position.position());
						Vec3 playerEyes = player.getEyePosition();
						Vec3 delta = playerEyes.subtract(target);
						double distance = delta.length();
						// For example, eyes 10 blocks from the target are moved along the same
						// line to 3 blocks away, then lowered by the eye height so the eyes land
						// there. Within 3 blocks the player is not moved, only turned.
						if (distance > 3) { // Compress into a sphere of radius 3
							Vec3 repositioned = delta.normalize().scale(3).add(target).subtract(0, player.getEyeHeight(), 0);
							player.snapTo(repositioned);
						}

						// The player is turned toward the target and loses any momentum, even when
						// no move took place.
						player.lookAt(EntityAnchorArgument.Anchor.EYES, target);
						player.setDeltaMovement(Vec3.ZERO);
					}
				}
			} else if (timelineBodyHovered && mouseY > y && mouseY <= primaryTimelineBottom && mouseX < x + width - 2 && !TimelineWindow.rulerRightHovered() && (leftClicked || rightClicked)) { // Click
				// Clicks that land within 2 px of the right edge or on the ruler's right-hand
				// buttons are excluded. The button and start point are stored so that drag frames
				// know which button to track.
				TimelineInputProcessor.handleClick(replayServer, totalTicks, contentY);
				if (leftClicked) TimelineWindow.setDraggingMouseButton(0);
				else TimelineWindow.setDraggingMouseButton(1);
				TimelineWindow.setDragStart(mouseX, mouseY);
			} else if (TimelineWindow.grabbedTimelineMasterPlayback()
				&& ImGui.isMouseDragging(TimelineWindow.draggingMouseButton())
				&& timelineMasterGeometry != null) {
				// Overview scrubbing repeats the click sequence each frame. Re-centring keeps the
				// zoomed detail view following the dragged tick.
				ImGui.setMouseCursor(ImGuiMouseCursor.Hand);
				int desiredTick = TimelineMasterInteraction.tickAt(timelineMasterGeometry, totalTicks, mouseX);
				centerEditorZoomOnTick(editorState, totalTicks, desiredTick);
				replayServer.goToReplayTick(desiredTick);
				replayServer.forceApplyKeyframes.set(true);
				replayServer.replayPaused = true;
			} else if (ImGui.isMouseDragging(TimelineWindow.draggingMouseButton())) { // Drag
				// This branch runs for drags with whichever button was stored at press time.
				UUID repositioningActorId = TimelineWindow.repositioningActorId();
				// Actor-header repositioning — same half-row threshold as the track
				// repositioning below, but the moved unit is an actor and its bound
				// tracks + lanes move as one block with the header.
				if (repositioningActorId != null) {
					// An actor moves once the pointer is more than half a row from the stored
					// start; with 20 px rows, that is 10 px. The stored start then shifts by the
					// height of the actor block it crossed, in the direction of the move.
					float mouseDeltaY = mouseY - TimelineWindow.dragStartMouseY();
					int actorIndex = editorScene.actorIndex(repositioningActorId);
					if (mouseDeltaY > rowLineHeight / 2f) {
						// The last actor cannot move further down, and an actor missing from the
						// scene (index -1) does not move.
						if (actorIndex >= 0 && actorIndex < editorScene.actors().size() - 1) {
							UUID crossedActorId = editorScene.actors().get(actorIndex + 1).actorId;
							float crossedHeight = actorBlockHeight(rowModel, crossedActorId, rowLineHeight);
							// Selection and the editing keyframe are cleared before a reorder,
							// since the selection refers to tracks by index and the reorder
							// changes those indices.
							selectedKeyframesList.clear();
							TimelineWindow.setEditingKeyframe(-1, -1);
							TimelineWindow.setDragStartMouseY(TimelineWindow.dragStartMouseY() + crossedHeight);
							// Each scene mutation in this method is preceded by this call.
							TimelineWindow.upgradeToSceneWrite();
							// The editor state is marked dirty only when moveActor reports a
							// change.
							if (editorScene.moveActor(repositioningActorId, actorIndex + 1)) editorState.markDirty();
						}
					} else if (mouseDeltaY < -rowLineHeight / 2f) {
						if (actorIndex > 0) {
							UUID crossedActorId = editorScene.actors().get(actorIndex - 1).actorId;
							float crossedHeight = actorBlockHeight(rowModel, crossedActorId, rowLineHeight);
							selectedKeyframesList.clear();
							TimelineWindow.setEditingKeyframe(-1, -1);
							TimelineWindow.setDragStartMouseY(TimelineWindow.dragStartMouseY() - crossedHeight);
							TimelineWindow.upgradeToSceneWrite();
							if (editorScene.moveActor(repositioningActorId, actorIndex - 1)) editorState.markDirty();
						}
					}
				} else {
					int repositioningKeyframeTrack = TimelineWindow.repositioningKeyframeTrack();
					TimelineRow.TrackRow movingTrackRow = rowModel.trackRow(repositioningKeyframeTrack);
					// Only tracks with no owning actor are reordered here, and only when the index
					// is in range and has a row.
					if (repositioningKeyframeTrack >= 0 && repositioningKeyframeTrack < editorScene.keyframeTracks.size() && movingTrackRow != null && movingTrackRow.ownerActorId() == null) {
						float lineHeight = rowLineHeight;
						float mouseDeltaY = mouseY - TimelineWindow.dragStartMouseY();
						boolean moveUp = mouseDeltaY < -lineHeight / 2f;
						boolean moveDown = mouseDeltaY > lineHeight / 2f;
						if (moveUp || moveDown) {
							int from = repositioningKeyframeTrack;
							// A null result, or a target equal to the current index, means there
							// is nowhere to move.
							TimelineRowModel.LooseReorderMove move = TimelineRowModel.looseTrackReorderTarget(editorScene, rowModel.rows(), from, moveUp);
							if (move != null && move.targetIndex() != from) {
								// Crossing an actor moves the start by the whole actor block;
								// crossing a loose track moves it by one row.
								float crossedHeight = move.crossedActorId() != null ? actorBlockHeight(rowModel, move.crossedActorId(), lineHeight) : lineHeight;
								selectedKeyframesList.clear();
								TimelineWindow.setEditingKeyframe(-1, -1);
								TimelineWindow.setDragStartMouseY(TimelineWindow.dragStartMouseY() + (moveUp ? -crossedHeight : crossedHeight));
								TimelineWindow.upgradeToSceneWrite();
								editorScene.moveKeyframeTrack(from, move.targetIndex());
								editorState.markDirty();
								// The new index is stored, so the next drag frame continues from
								// the track's new position.
								repositioningKeyframeTrack = move.targetIndex();
								TimelineWindow.setRepositioningKeyframeTrack(repositioningKeyframeTrack);
							}
						}
					}
				}

				if (TimelineWindow.grabbedExportBarResizeLeft()) { // Adjusting the export bar (left)
					ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
					boolean shift = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
					int target = TimelineSelection.snappedCursorTick(editorScene, mouseX, x, keyframeSize, shift);
					TimelineWindow.upgradeToSceneWrite();
					// Passing -1 for the end leaves that edge unchanged while the start follows
					// the snapped pointer.
					editorScene.setExportTicks(target, -1, totalTicks);
					editorState.markDirty();
				}
				if (TimelineWindow.grabbedExportBarResizeRight()) { // Adjusting the export bar (right)
					ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
					boolean shift = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
					int target = TimelineSelection.snappedCursorTick(editorScene, mouseX, x, keyframeSize, shift);
					TimelineWindow.upgradeToSceneWrite();
					editorScene.setExportTicks(-1, target, totalTicks);
					editorState.markDirty();
				}
				if (TimelineWindow.grabbedExportBarMove()) { // Dragging the export bar (band move, not edge-resize)
					ImGui.setMouseCursor(ImGuiMouseCursor.Hand);
					int cursorTick = TimelineZoom.timelineXToReplayTick(mouseX - x);
					// The offset is measured from the tick grabbed at press time and applied to
					// the band's original edges, so the band keeps its start-to-end length while
					// moving.
					int delta = cursorTick - TimelineWindow.exportBarMoveGrabTick();
					int[] band = TimelineInputLogic.movedExportBand(TimelineWindow.exportBarGrabOrigStart(), TimelineWindow.exportBarGrabOrigEnd(), delta, totalTicks);
					// Shift snaps the band's start edge to the closest keyframe, keeping its duration.
					if (ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
						// After moving, the start edge's screen x is snapped, and the band is
						// rebuilt from the snapped tick with the same duration.
						int duration = band[1] - band[0];
						float startEdgeX = x + TimelineZoom.replayTickToTimelineX(band[0]);
						int closestTick = TimelineSelection.findClosestKeyframeForSnap(editorScene, startEdgeX, keyframeSize, x, band[0]);
						if (closestTick != -1) band = TimelineInputLogic.movedExportBand(closestTick, closestTick + duration, 0, totalTicks);
					}
					TimelineWindow.upgradeToSceneWrite();
					editorScene.setExportTicks(band[0], band[1], totalTicks);
					editorState.markDirty();
				}
				if (zoomBarWidth > 1 && TimelineWindow.grabbedZoomBar()) { // Dragging the zoom bar
					// Drag distance is a fraction of the bar's width; for example, 76 px on a 760
					// px bar gives 0.1. Applying it to the saved pre-drag values avoids drift from
					// adding it again every frame.
					float dx = mouseX - TimelineWindow.dragStartMouseX();
					float factor = dx / zoomBarWidth;
					double zoomMinBeforeDrag = TimelineWindow.zoomMinBeforeDrag();
					double zoomMaxBeforeDrag = TimelineWindow.zoomMaxBeforeDrag();
					if (TimelineWindow.grabbedZoomBarResizeLeft()) { // Dragging the left edge
						ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
						// The left edge stays at or above 0 and at least 0.01 left of zoomMax; the
						// right edge below has the same limits mirrored.
						editorState.zoomMin = Math.max(0, Math.min(editorState.zoomMax - 0.01f, zoomMinBeforeDrag + factor));
					} else if (TimelineWindow.grabbedZoomBarResizeRight()) { // Dragging the right edge
						ImGui.setMouseCursor(ImGuiMouseCursor.ResizeEW);
						editorState.zoomMax = Math.max(editorState.zoomMin + 0.01f, Math.min(1, zoomMaxBeforeDrag + factor));
					} else { // Dragging the centre of the zoom bar - implement a translation
						ImGui.setMouseCursor(ImGuiMouseCursor.Hand);
						double zoomSize = zoomMaxBeforeDrag - zoomMinBeforeDrag;
						// Translation keeps the window size. For example, 0.2 to 0.5 dragged by
						// -0.3 clamps to 0 to 0.3 at the left end.
						if (factor < 0) { // Dragging left - translate min
							editorState.zoomMin = Math.max(0, zoomMinBeforeDrag + factor);
							editorState.zoomMax = editorState.zoomMin + zoomSize;
						} else if (factor > 0) { // Dragging right - translate max
							editorState.zoomMax = Math.min(1, zoomMaxBeforeDrag + factor);
							editorState.zoomMin = editorState.zoomMax - zoomSize;
						}
					}
					editorState.markDirty();
				}
				if (TimelineWindow.grabbedPlayback()) { // Dragging the playhead
					boolean shift = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
					// Shift snaps the scrub target to keyframes.
					int desiredTick = TimelineSelection.snappedCursorTick(editorScene, mouseX, x, keyframeSize, shift);
					// Only forward targets are seeked here. A backward drag moves only the
					// displayed cursor during this branch.
					if (desiredTick > currentReplayTick) {
						replayServer.goToReplayTick(desiredTick); // Only seek instantly when dragging forward
					}
					replayServer.replayPaused = true; // Pause the replay when scrubbing
				}
			} else if (zoomBarWidth > 1 && mouseY > primaryRowsTop && mouseY < primaryTimelineBottom && mouseX > x + middleX && mouseX < x + width && ImGui.isMouseDown(ImGuiMouseButton.Middle)) { // Zoom bar via middle mouse
				// A middle-button press over the rows starts a zoom bar drag. It saves the button
				// and the pre-drag zoom, so the drag branch applies the zoom bar movement from
				// these values on the following frames.
				TimelineWindow.setGrabbedZoomBar(true);
				TimelineWindow.setDraggingMouseButton(2);
				TimelineWindow.setZoomMinBeforeDrag(editorState.zoomMin);
				TimelineWindow.setZoomMaxBeforeDrag(editorState.zoomMax);
				TimelineWindow.setDragStart(mouseX, mouseY);
			} else if (!ImGui.isAnyMouseDown()) {
				// With no button held, every grab is released.
				TimelineInputProcessor.releaseGrabbed(replayServer, totalTicks, contentY);
			}

		} else {
			// Let go of everything
			TimelineInputProcessor.releaseGrabbed(replayServer, totalTicks, contentY);
		}
	}

	/**
	 * A second line about cycling through shots is added only when there are shot boundaries.
	 */
	private static String skipTooltip(boolean backwards) {
		String base = I18n.get(backwards ? "flashreplay.skip_backwards" : "flashreplay.skip_forwards");
		if (TimelineInputProcessor.activeShotBoundaries().length > 0) {
			base += "\n" + I18n.get("flashreplay.timeline.skip_cycles_shots");
		}
		return base;
	}

	/**
	 * Returns false for a scene with no tracks, as well as one whose tracks are all empty.
	 */
	static boolean sceneHasAnyKeyframe(EditorScene editorScene) {
		for (KeyframeTrack track : editorScene.keyframeTracks) {
			if (!track.keyframesByTick.isEmpty()) return true;
		}
		return false;
	}

	/**
	 * The font is drawn at the button size rather than the current font size. The text width is
	 * measured at the current size and then scaled, for centring. For example, a 22 px button with
	 * a 16 px font uses a scale of 1.375.
	 */
	private static void drawTransportGlyph(ImDrawList drawList, int x, int y, int size, String glyph, int colour) {
		String icon = ImGuiHelper.iconOrEmpty(glyph);
		if (icon.isEmpty()) return;
		// Draw the icon at the button size, centred horizontally.
		int fontSize = ImGui.getFontSize();
		// A non-positive font size falls back to a scale of 1, which avoids dividing by zero.
		float scale = fontSize <= 0 ? 1f : (float) size / (float) fontSize;
		float glyphWidth = ImGuiHelper.calcTextWidth(icon) * scale;
		drawList.addText(ImGui.getFont(), size, x + (size - glyphWidth) / 2f, y, colour, icon);
	}

	/**
	 * Derived tick spacing for the timeline: tick/major counts and the error offset.
	 */
	record TickSpacing(
		// the error offset exists because we slide the start point to the nearest whole number of major units left of minVisible.
		// This means that the first visible major unit can slightly bleed into the track-list panel on the left. We have an error
		// offset corresponding to how many minor ticks of error we've introduced, which is used for an offset.
		float shownTicks,
		int minorsPerMajor,
		int ticksPerMinor,
		boolean showSubSeconds,
		int majorSnap,
		int minTicks,
		float minorSeparatorWidth,
		float availableTicks,
		int errorOffset
	) {}

	/**
	 * Derive tick spacing for the timeline.
	 */
	static TickSpacing tickSpacing(float timelineWidth, double zoomMin, double zoomMax, int totalTicks) {
		// For example, 600 px showing 1200 ticks is 0.5 px per tick, which aims at 120 ticks per
		// 60 px major. That gives 4 minors of 30 ticks and a 120-tick snap. With zoomMin at 156
		// ticks, the grid rounds to start at 120, and errorOffset = -(36 / 30 * 15) = -18 px.
		float shownTicks = Math.round((zoomMax - zoomMin) * totalTicks);
		int targetMajorSize = 60;
		float targetTicksPerMajor = 1 / ((timelineWidth / shownTicks) / targetMajorSize);
		int minorsPerMajor;
		int ticksPerMinor;
		boolean showSubSeconds;
		// When heavily zoomed in, for example 40 ticks across 600 px (15 px per tick), the target
		// is 4. That gives 5 minors of 1 tick, and sub-second labels are shown.
		if (targetTicksPerMajor < 5) {
			minorsPerMajor = 5;
			ticksPerMinor = 1;          // 5 ticks per major
			showSubSeconds = true;
		} else if (targetTicksPerMajor < 8) {
			minorsPerMajor = 5;
			ticksPerMinor = 2;          // 10 ticks per major
			showSubSeconds = true;
		} else {
			minorsPerMajor = 4;
			// The major length is rounded up to a multiple of 20 ticks, the unit this file shows
			// as one second. For example, a target of 45 ticks gives 60 ticks per major and 15 per
			// minor.
			ticksPerMinor = ((int) Math.ceil(targetTicksPerMajor / 20)) * 20 / minorsPerMajor;
			showSubSeconds = false;
		}
		int majorSnap = ticksPerMinor * minorsPerMajor;
		// Rounds to the nearest major, so the grid can start right of the visible edge; for
		// example, 204 ticks rounds to 240, giving a +18 px offset with the numbers above.
		int minTicks = (int) Math.round((zoomMin * totalTicks) / majorSnap) * majorSnap;
		float minorSeparatorWidth = (timelineWidth / shownTicks) * ticksPerMinor;
		// This equals shownTicks up to float rounding.
		float availableTicks = (timelineWidth / minorSeparatorWidth) * ticksPerMinor;

		double errorTicks = (zoomMin * totalTicks) - minTicks;
		int errorOffset = (int) (-errorTicks / ticksPerMinor * minorSeparatorWidth); // Flip the error so it slides in the right direction - right when we round up, left when we round down
		return new TickSpacing(shownTicks, minorsPerMajor, ticksPerMinor, showSubSeconds, majorSnap, minTicks, minorSeparatorWidth, availableTicks, errorOffset);
	}

	/**
	 * Keep a zoomed detail viewport centred while master playback scrubs it.
	 * @return {@code true} when the editor zoom state changed
	 */
	static boolean centerEditorZoomOnTick(EditorState editorState, int totalTicks, int targetTick) {
		// A null state is left alone. The 1e-9 tolerance avoids marking the state dirty on every
		// scrub frame that lands on the same window.
		if (editorState == null) return false;
		double[] window = TimelineRangeSync.zoomWindowCenteredOnTick(
			editorState.zoomMin, editorState.zoomMax, targetTick, totalTicks);
		if (Math.abs(editorState.zoomMin - window[0]) < 1.0e-9 && Math.abs(editorState.zoomMax - window[1]) < 1.0e-9) {
			return false;
		}
		editorState.zoomMin = window[0];
		editorState.zoomMax = window[1];
		editorState.markDirty();
		return true;
	}

	static int transportIconColour(boolean hovered, boolean active, int activeColour) {
		// An active colour takes precedence over the hover accent.
		if (active) return activeColour;
		return hovered ? ReplayUIPalette.ACCENT_HOVERED : ReplayUIPalette.TEXT_PRIMARY;
	}

	static int transportButtonBackgroundColour(boolean hovered, boolean active, int activeColour) {
		// Zero serves as "no background", and drawTransportButtonBackground skips drawing in that
		// case.
		if (active) return ReplayUIPalette.withAlpha(activeColour, 58);
		if (hovered) return ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 36);
		return 0;
	}

	/**
	 * Pairs the hover and click results of one registered transport button.
	 */
	private record TransportButtonInput(boolean hovered, boolean clicked) {}

	/** Geometry hit test shared by the hover check and the click fallback. */
	static boolean transportButtonGeometryHovered(int x, int y, int size, float mouseX, float mouseY) {
		// Edges are inclusive; for example, a 22 px button at x 100 is hit for any mouseX from 100
		// to 122.
		return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
	}

	static boolean transportButtonGeometryPressed(boolean hovered, boolean leftMouseDown, boolean rightMouseDown) {
		return hovered && (leftMouseDown || rightMouseDown);
	}

	/**
	 * Counts as a click only on the frame the press starts, so holding the button does not repeat
	 * it.
	 */
	static boolean transportButtonGeometryClickEdge(boolean geometryPressed, boolean mouseDownStarted) {
		return geometryPressed && mouseDownStarted;
	}

	/**
	 * Places an invisible button and combines ImGui's click report with a separate geometry test
	 * of the pointer. consumeTransportClickPress then decides whether the press counts as a click.
	 * The cursor is restored afterwards, so these buttons do not disturb the window's layout.
	 */
	private static TransportButtonInput registerTransportButton(
		String id,
		int x,
		int y,
		int size,
		boolean leftMouseDown,
		boolean rightMouseDown,
		boolean anyMouseDown,
		boolean mouseDownStarted
	) {
		float oldX = ImGui.getCursorScreenPosX();
		float oldY = ImGui.getCursorScreenPosY();
		ImGui.setCursorScreenPos(x, y);
		boolean rawPressed = ImGui.invisibleButton(id, size, size, 3); // left and right mouse buttons
		float mouseX = ReplayUI.getIO().getMousePosX();
		float mouseY = ReplayUI.getIO().getMousePosY();
		boolean geometryHovered = transportButtonGeometryHovered(x, y, size, mouseX, mouseY);
		// ImGui's click is accepted in any of three forms: the button's own return, a left click
		// on the item or a right click on it.
		boolean rawClicked = rawPressed || ImGui.isItemClicked(ImGuiMouseButton.Left) || ImGui.isItemClicked(ImGuiMouseButton.Right);
		boolean geometryPressed = transportButtonGeometryPressed(geometryHovered, leftMouseDown, rightMouseDown);
		boolean geometryClickEdge = transportButtonGeometryClickEdge(geometryPressed, mouseDownStarted);
		boolean clicked = TimelineWindow.consumeTransportClickPress(id, rawClicked || geometryClickEdge, anyMouseDown);
		// Hover is reported if either ImGui or the geometry test sees the pointer over the button.
		boolean hovered = ImGui.isItemHovered() || geometryHovered;
		// The probe receives every intermediate flag next to the final click result.
		TimelineWindow.recordRuntimeSmokeTransportProbe(
			id,
			x,
			y,
			size,
			mouseX,
			mouseY,
			hovered,
			rawClicked,
			geometryPressed,
			clicked,
			leftMouseDown,
			rightMouseDown
		);
		// While a button is hovered, ImGui is asked to keep capturing the mouse on the next frame.
		if (hovered) ImGui.setNextFrameWantCaptureMouse(true);
		ImGui.setCursorScreenPos(oldX, oldY);
		return new TransportButtonInput(hovered, clicked);
	}

	private static void drawTransportButtonBackground(ImDrawList drawList, int x, int y, int size,
		boolean hovered, boolean active, int activeColour) {
		int background = transportButtonBackgroundColour(hovered, active, activeColour);
		if (background == 0) return;
		// The background extends at least 2 px past the button on every side, even at small UI
		// scales.
		int padding = Math.max(2, ReplayUI.scaleUi(2));
		drawList.addRectFilled(x - padding, y - padding, x + size + padding, y + size + padding, background, ReplayUI.scaleUi(3));
	}

	private static final int PLAY_ON_GLYPH = ReplayUIPalette.abgr(255, 255, 255, 255);
	// Real-time mapping memo: recomputed only when the scene or its structural version
	// changes - every frame otherwise reuses the cached value.
	private static Object realtimeMemoScene;
	/**
	 * Compared with the caller's modCount. A change to either this or the scene identity forces
	 * the mapping to be recomputed.
	 */
	private static long realtimeMemoVersion;
	private static RealTimeMapping realtimeMemoResult;
	/**
	 * Incremented once for each recomputation; only the test accessor reads it.
	 */
	private static long realtimeMemoMissCount;
	/**
	 * Uses the same padding and corner rounding as drawTransportButtonBackground, so the play
	 * button lines up with the others.
	 */
	private static void drawPlayButtonFill(ImDrawList drawList, int x, int y, int size, boolean hovered) {
		int padding = Math.max(2, ReplayUI.scaleUi(2));
		int fill = hovered ? ReplayUIPalette.ACCENT_HOVERED : ReplayUIPalette.ACCENT;
		drawList.addRectFilled(x - padding, y - padding, x + size + padding, y + size + padding, fill, ReplayUI.scaleUi(3));
	}

	/**
	 * A null or blank diagnostics string leaves the tooltip exactly as it was.
	 */
	private static String withFastSeekDiagnostics(String tooltip, String diagnostics) {
		if (diagnostics == null || diagnostics.isBlank()) return tooltip;
		return tooltip + "\n" + diagnostics;
	}

	/**
	 * Sums the heights of the actor's header, its tracks and its curve lanes. A null id, or an
	 * actor with no rows, falls back to the given height so that a reorder still moves the start
	 * by a nonzero amount.
	 */
	private static float actorBlockHeight(TimelineRowModel rowModel, java.util.UUID actorId, float fallbackHeight) {
		if (actorId == null) return fallbackHeight;
		float height = 0f;
		for (TimelineRow row : rowModel.rows()) {
			if (row instanceof TimelineRow.ActorHeaderRow header && actorId.equals(header.actorId())) {
				height += header.height();
			} else if (row instanceof TimelineRow.TrackRow track && actorId.equals(track.ownerActorId())) {
				height += track.height();
			} else if (row instanceof TimelineRow.CurveLaneRow lane && actorId.equals(lane.ownerActorId())) {
				height += lane.height();
			}
		}
		return height > 0 ? height : fallbackHeight;
	}

	/** Memo: recompute {@link EditorState#computeRealtimeMapping} only when scene/modCount change. */
	private static synchronized RealTimeMapping realtimeMappingCached(EditorScene scene, long structuralVersion) {
		// A cache hit needs a stored result, the same scene instance by reference and the same
		// version. The method is synchronized, so the three fields are read and written together.
		if (realtimeMemoResult != null && realtimeMemoScene == scene && realtimeMemoVersion == structuralVersion) {
			return realtimeMemoResult;
		}
		RealTimeMapping mapping = EditorState.computeRealtimeMapping(scene);
		realtimeMemoScene = scene;
		realtimeMemoVersion = structuralVersion;
		realtimeMemoResult = mapping;
		// Counts only misses, so tests can check that repeated frames reuse the mapping.
		realtimeMemoMissCount++;
		return mapping;
	}

	/** Test seam: the memoised realtime mapping for a {@code {scene, modCount}} pair. */
	static RealTimeMapping realtimeMappingCachedForTest(EditorScene scene, long structuralVersion) {
		// Goes through the same synchronized memo as rendering, so test calls affect the cache
		// that rendering uses.
		return realtimeMappingCached(scene, structuralVersion);
	}

	/** Test seam: total memo recomputes this process. */
	static synchronized long realtimeMemoMissCountForTest() {
		return realtimeMemoMissCount;
	}

	/** Test seam: reset the memo to cold. */
	static synchronized void resetRealtimeMemoForTest() {
		// Clearing the result is enough to force a miss, because the hit test requires a non-null
		// result. The stored version is left as is.
		realtimeMemoScene = null;
		realtimeMemoResult = null;
	}

	/**
	 * Returns null when no diagnostics exist, or when nothing is retained and no capture has been
	 * recorded. The tooltip then stays plain.
	 */
	private static String fastSeekDiagnosticsTooltip(ReplayServer replayServer, int targetTick) {
		KeyframeWarmCache.Diagnostics diagnostics = replayServer.getFastSeekDiagnostics(targetTick);
		if (diagnostics == null) return null;
		if (diagnostics.retainedKeyframes() == 0 && diagnostics.lastMeaningfulCaptureStatus() == null) return null;
		return formatFastSeekDiagnostics(diagnostics);
	}

	/**
	 * Produces one line of comma-separated fields in a fixed order. The catch-up time is in whole
	 * seconds of 20 ticks; for example, 130 ticks reads "6s".
	 */
	static String formatFastSeekDiagnostics(KeyframeWarmCache.Diagnostics diagnostics) {
		int latestTick = diagnostics.latestTick();
		String latest = latestTick < 0 ? "-" : TimelineZoom.ticksToTimestamp(latestTick);
		// Zero bytes reads 0, any nonzero size below one MiB reads 1, and larger sizes round down;
		// for example, 3,500,000 bytes reads 3.
		long mib = diagnostics.estimatedFootprintBytes() == 0 ? 0 : Math.max(1, diagnostics.estimatedFootprintBytes() / (1024L * 1024L));
		return "KFR: warm " + diagnostics.retainedKeyframes() + "/" + diagnostics.capacity()
			+ ", latest " + latest
			+ ", base " + TimelineZoom.ticksToTimestamp(diagnostics.plan().baseTick())
			+ ", catch-up " + (diagnostics.plan().catchupTicks() / 20) + "s"
			+ ", reason " + diagnostics.plan().fallbackReason()
			+ formatRestoreReadiness(diagnostics)
			+ formatRestoreExecution(diagnostics.restoreResult())
			+ formatCaptureStatus(diagnostics)
			+ ", ~" + mib + " MB";
	}

	private static String formatRestoreReadiness(KeyframeWarmCache.Diagnostics diagnostics) {
		FastSeekPlan restoreReadinessPlan = diagnostics.restoreReadinessPlan();
		if (restoreReadinessPlan == null) return "";
		// Restore counts as ready only when the plan starts from a keyframe base with no fallback
		// reason. Otherwise the fallback reason is shown, and the saving is worded as "would
		// save".
		if (restoreReadinessPlan.baseKind() == FastSeekPlan.BaseKind.KEYFRAME && restoreReadinessPlan.fallbackReason() == FastSeekPlan.FallbackReason.NONE) {
			return ", restore ready" + formatRestoreCandidate(diagnostics, ", saves ");
		}
		return ", restore " + restoreReadinessPlan.fallbackReason() + formatRestoreCandidate(diagnostics, ", would save ");
	}

	private static String formatRestoreCandidate(KeyframeWarmCache.Diagnostics diagnostics, String savedPrefix) {
		int candidateTick = diagnostics.restoreCandidateTick();
		// A negative candidate tick means there is no candidate, so nothing is added.
		if (candidateTick < 0) return "";
		return " from " + TimelineZoom.ticksToTimestamp(candidateTick)
			+ ", catch-up " + formatDurationSeconds(diagnostics.restoreCandidateCatchupTicks())
			+ savedPrefix + formatDurationSeconds(diagnostics.restoreSavedTicks());
	}

	private static String formatDurationSeconds(int ticks) {
		// Whole seconds of 20 ticks, rounded down and never negative; for example, 39 ticks reads
		// "1s".
		return Math.max(0, ticks / 20) + "s";
	}

	private static String formatRestoreExecution(FastSeekRestoreResult restoreResult) {
		// Nothing is added when no restore result exists or no restore was attempted.
		if (restoreResult == null || restoreResult.status() == FastSeekRestoreResult.Status.NOT_ATTEMPTED) return "";
		// The timing part is left out when the base tick is negative.
		String timing = restoreResult.baseTick() < 0 ? "" :
			" from " + TimelineZoom.ticksToTimestamp(restoreResult.baseTick())
				+ ", catch-up " + formatDurationSeconds(restoreResult.catchupTicks());
		String failure = restoreResult.failureType().isBlank() ? "" : ", " + restoreResult.failureType();
		return ", last restore " + restoreResult.status() + timing + failure + formatRestoreParity(restoreResult.parityReport());
	}

	private static String formatRestoreParity(FastSeekParityReport parityReport) {
		if (parityReport == null) return "";
		// Only the first difference's path and the total count are shown, to keep the tooltip
		// short.
		String firstDifference = parityReport.differences().isEmpty() ? ""
			: ", " + parityReport.differences().getFirst().path();
		String count = parityReport.differences().isEmpty() ? "" : " (" + parityReport.differences().size() + ")";
		return ", parity " + parityReport.status() + count + firstDifference;
	}

	private static String formatCaptureStatus(KeyframeWarmCache.Diagnostics diagnostics) {
		// Without a recorded capture status, the capture fields and both trust rejections are left
		// out.
		if (diagnostics.lastMeaningfulCaptureStatus() == null) return "";
		int attemptTick = diagnostics.lastMeaningfulCaptureTick();
		// A negative attempt tick is shown as "-".
		String attempt = attemptTick < 0 ? "-" : TimelineZoom.ticksToTimestamp(attemptTick);
		return ", capture " + diagnostics.lastMeaningfulCaptureStatus()
			+ ", attempt " + attempt
			+ formatTrustRejection("source", diagnostics.sourceTrustRejection())
			+ formatTrustRejection("chunk", diagnostics.chunkTrustRejection());
	}

	private static String formatTrustRejection(String label, FastSeekTrustRejection rejection) {
		// A null or NONE rejection adds nothing, so only real rejections show up under their
		// label.
		if (rejection == null || rejection == FastSeekTrustRejection.NONE) return "";
		return ", " + label + " " + rejection;
	}
}
