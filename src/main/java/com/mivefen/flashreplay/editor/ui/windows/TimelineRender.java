package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.state.EditorScene;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

/**
 * Draw passes of the timeline ruler band: the export range bar, the tick separators with their
 * timestamps, and the playhead.
 */
final class TimelineRender {
	private TimelineRender() {}

	/**
	 * The export range as a tinted band across the ruler, below the timestamps, with its two
	 * edges drawn as handles. Nothing is drawn while no range is set.
	 */
	static void renderExportBar(ImDrawList drawList, EditorScene editorScene, float x, float y, float mouseX, float mouseY,
		int timestampHeight, int middleY) {
		// A negative start or end means no export range is set.
		if (editorScene.exportStartTicks < 0 || editorScene.exportEndTicks < 0) return;
		float startX = x + TimelineZoom.replayTickToTimelineX(editorScene.exportStartTicks);
		float endX = x + TimelineZoom.replayTickToTimelineX(editorScene.exportEndTicks);
		float top = y + timestampHeight;
		float bottom = y + middleY;
		boolean hovered = mouseY > top && mouseY < bottom && mouseX >= startX - 5 && mouseX <= endX + 5;
		boolean grabbed = TimelineWindow.grabbedExportBarMove() || TimelineWindow.grabbedExportBarResizeLeft()
			|| TimelineWindow.grabbedExportBarResizeRight();
		int fill = hovered || grabbed ? ReplayUIPalette.TIMELINE_EXPORT_FILL_PROMINENT : ReplayUIPalette.TIMELINE_EXPORT_FILL;
		drawList.addRectFilled(startX, top, endX, bottom, fill);
		// The edges use the same 5 px grab margin as the ruler click handling.
		float handleWidth = Math.max(2, ReplayUI.scaleUi(2));
		drawList.addRectFilled(startX - handleWidth / 2f, top, startX + handleWidth / 2f, bottom, ReplayUIPalette.TIMELINE_EXPORT_EDGE);
		drawList.addRectFilled(endX - handleWidth / 2f, top, endX + handleWidth / 2f, bottom, ReplayUIPalette.TIMELINE_EXPORT_EDGE);
	}

	/**
	 * The ruler: a major separator with its timestamp every {@code minorsPerMajor} minors, minor
	 * separators between them, and faint grid lines down through the track rows.
	 */
	static void renderSeparators(int minorsPerMajor, float x, int middleX, float minorSeparatorWidth, int errorOffset, float width,
		ImDrawList drawList, float y, int timestampHeight, int primaryRowsOffsetY, int minTicks, int ticksPerMinor,
		boolean showSubSeconds, int majorSeparatorHeight, int minorSeparatorHeight) {
		// A zero or non-finite spacing would never advance the loop.
		if (!(minorSeparatorWidth > 0f) || Float.isInfinite(minorSeparatorWidth)) return;
		float rulerBottom = y + timestampHeight + majorSeparatorHeight;
		float rowsTop = y + primaryRowsOffsetY;
		float rowsBottom = y + TimelineWindow.height();
		int index = 0;
		for (float separatorX = x + middleX + errorOffset; separatorX <= x + width; separatorX += minorSeparatorWidth, index++) {
			boolean major = index % minorsPerMajor == 0;
			int tick = minTicks + index * ticksPerMinor;
			if (major) {
				drawList.addLine(separatorX, rulerBottom - majorSeparatorHeight, separatorX, rulerBottom, ReplayUIPalette.TIMELINE_GRID_MAJOR);
				drawList.addLine(separatorX, rowsTop, separatorX, rowsBottom, ReplayUIPalette.withAlpha(ReplayUIPalette.TIMELINE_GRID_MAJOR, 0x60));
				String label = showSubSeconds ? TimelineZoom.ticksToTimestampMillis(tick) : TimelineZoom.ticksToTimestamp(tick);
				drawList.addText(separatorX + ReplayUI.scaleUi(3), y + (timestampHeight - ImGui.getTextLineHeight()) / 2f,
					ReplayUIPalette.TEXT_PRIMARY, label);
			} else {
				drawList.addLine(separatorX, rulerBottom - minorSeparatorHeight, separatorX, rulerBottom, ReplayUIPalette.TIMELINE_GRID_MINOR);
			}
		}
	}

	/**
	 * The playhead: a line from the ruler down to the zoom bar, topped by a handle holding the
	 * cursor timestamp. It is dimmed while the shown tick differs from the replay's own tick (a
	 * pending seek) and brightened while hovered or dragged.
	 */
	static void renderPlaybackHead(int cursorX, float x, int middleX, float width, int cursorTicks, int currentReplayTick,
		ImDrawList drawList, float y, int primaryRowsOffsetY, int timestampHeight, float primaryTimelineHeight,
		int zoomBarHeight, boolean hovered) {
		float lineX = x + cursorX;
		// Off-screen playheads are not drawn; the track list column covers the left side.
		if (lineX < x + middleX || lineX > x + width) return;
		int colour;
		if (cursorTicks != currentReplayTick) colour = ReplayUIPalette.TIMELINE_PLAYHEAD_STALE;
		else colour = hovered ? ReplayUIPalette.TIMELINE_PLAYHEAD : ReplayUIPalette.TIMELINE_PLAYHEAD_IDLE;
		float lineTop = y + timestampHeight;
		float lineBottom = y + primaryTimelineHeight - zoomBarHeight;
		drawList.addLine(lineX, lineTop, lineX, lineBottom, colour, hovered ? 2f : 1f);

		String label = TimelineZoom.ticksToTimestampMillis(cursorTicks);
		float padX = ReplayUI.scaleUi(4);
		float labelWidth = ImGuiHelper.calcTextWidth(label) + padX * 2f;
		// The handle is kept inside the ruler so it is never clipped at either end.
		float handleLeft = Math.max(x + middleX, Math.min(x + width - labelWidth, lineX - labelWidth / 2f));
		drawList.addRectFilled(handleLeft, y, handleLeft + labelWidth, y + timestampHeight, colour, ReplayUI.scaleUi(3));
		drawList.addText(handleLeft + padX, y + (timestampHeight - ImGui.getTextLineHeight()) / 2f,
			ReplayUIPalette.PANEL_BG, label);
		// A small triangle joins the handle to the line.
		float tip = ReplayUI.scaleUi(4);
		drawList.addTriangleFilled(lineX - tip, y + timestampHeight, lineX + tip, y + timestampHeight, lineX,
			y + timestampHeight + tip, colour);
	}
}
