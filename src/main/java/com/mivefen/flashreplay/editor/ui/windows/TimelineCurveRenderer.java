/*
 * Draws the timeline's audio overview band and the per-lane value curves into an ImGui draw list.
 * The audio row is drawn first, clipped to its row, as either a status label or PCM waveforms plus
 * a sound-activity strip. Then each curve lane finds its row in the row model and plots its points
 * as joined line segments. Ticks map to pixels through TimelineZoom plus the frame context's x.
 * The visible window from minTicks to minTicks plus availableTicks is used to skip off-screen
 * layers, bins and segments.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndex;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/** Paints the read-only animation curves and the audio overview visible in the timeline body. */
final class TimelineCurveRenderer {
	private TimelineCurveRenderer() {}

	/**
	 * Passes a null overview, so the audio row is skipped and only lanes are drawn.
	 */
	static void renderCurves(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			TimelineCurveModel model,
			TimelineRowModel rowModel,
			float contentY,
			int minTicks,
			float availableTicks) {
		renderCurves(drawList, ctx, model, rowModel, contentY, minTicks, availableTicks, null);
	}

	static void renderCurves(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			TimelineCurveModel model,
			TimelineRowModel rowModel,
			float contentY,
			int minTicks,
			float availableTicks,
			@Nullable ReplayAudioOverview audioOverview) {
		// Any missing input turns the whole call into a no-op instead of a partial draw.
		if (drawList == null || ctx == null || model == null || rowModel == null) return;
		// The audio band goes first, so lanes drawn afterwards paint over it wherever they
		// overlap.
		renderAudioOverview(drawList, ctx, rowModel, contentY, minTicks, availableTicks, audioOverview);
		for (TimelineCurveModel.Lane lane : model.lanes()) {
			renderLane(
					drawList,
					ctx,
					rowModel,
					contentY,
					minTicks,
					availableTicks,
					lane,
					fallbackRowOffset(lane));
		}
	}

	private static void renderAudioOverview(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			TimelineRowModel rowModel,
			float contentY,
			int minTicks,
			float availableTicks,
			@Nullable ReplayAudioOverview audioOverview) {
		TimelineRow.AudioOverviewRow row = rowModel.audioOverviewRow();
		if (row == null || audioOverview == null) return;
		// Starts one pixel right of middleX, the split between the label column and the tick area.
		float timelineLeft = ctx.x() + ctx.middleX() + 1.0f;
		float timelineRight = ctx.x() + ctx.width();
		// A window too narrow to show any tick area draws nothing.
		if (timelineRight <= timelineLeft) return;
		float rowTop = contentY + 2.0f + row.yTop();
		float rowBottom = rowTop + row.height();
		float rowCenterY = rowTop + row.height() * 0.5f;
		// The inset is 22% of row height, bounded to scaleUi(2)..scaleUi(5). At scale 1, a 20 px
		// row gives 4.4 px and a 40 px row is capped at 5 px.
		float rowInset = Math.min(ReplayUI.scaleUi(5), Math.max(ReplayUI.scaleUi(2), row.height() * 0.22f));
		float bandTop = rowTop + rowInset;
		float bandBottom = rowBottom - rowInset;
		// The clip keeps waveforms and labels inside the row. The finally block pops it on every
		// exit, including the early return below, so the clip stack stays balanced.
		drawList.pushClipRect(timelineLeft, rowTop, timelineRight, rowBottom, true);
		try {
			drawList.addRectFilled(
					timelineLeft,
					bandTop,
					timelineRight,
					bandBottom,
					ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_DEEP, 152),
					ReplayUI.scaleUi(2));
			drawList.addRect(
					timelineLeft,
					bandTop,
					timelineRight,
					bandBottom,
					ReplayUIPalette.withAlpha(ReplayUIPalette.BORDER, 184),
					ReplayUI.scaleUi(2));
			drawList.addLine(
					timelineLeft,
					rowCenterY,
					timelineRight,
					rowCenterY,
					ReplayUIPalette.withAlpha(ReplayUIPalette.TEXT_DISABLED, 64));
			// A READY overview with neither PCM layers nor sound activity still shows its status
			// label rather than an empty band.
			if (audioOverview.state() != ReplayAudioOverview.State.READY
					|| (audioOverview.pcmLayers().isEmpty() && audioOverview.soundActivity().isEmpty())) {
				renderAudioStatus(drawList, timelineLeft, timelineRight, rowCenterY, audioOverview);
				return;
			}
			// Fills are translucent, so overlapping layers stay visible through each other.
			for (ReplayAudioIndex.PcmLayer layer : audioOverview.pcmLayers()) {
				renderAudioWaveform(
						drawList,
						ctx,
						timelineLeft,
						timelineRight,
						rowCenterY,
						bandTop,
						bandBottom,
						minTicks,
						availableTicks,
						layer);
			}
			renderSoundActivity(
					drawList,
					ctx,
					timelineLeft,
					timelineRight,
					bandTop,
					bandBottom,
					minTicks,
					availableTicks,
					TimelineWindow.totalReplayTicks(),
					audioOverview.soundActivity());
		} finally {
			drawList.popClipRect();
		}
	}

	private static void renderAudioStatus(
			ImDrawList drawList,
			float timelineLeft,
			float timelineRight,
			float rowCenterY,
			ReplayAudioOverview audioOverview) {
		int color =
				switch (audioOverview.state()) {
					case FAILED -> ReplayUIPalette.STATUS_ERROR;
					case ANALYZING, UNSUPPORTED -> ReplayUIPalette.STATUS_WARNING;
					default -> ReplayUIPalette.TEXT_DISABLED;
				};
		String label = localize(audioOverview.labelKey());
		float textWidth = ImGui.calcTextSize(label).x;
		// The label is centred but never starts closer than scaleUi(8) to the left edge. A label
		// wider than the band starts there and is clipped on the right.
		float textX = timelineLeft + Math.max(ReplayUI.scaleUi(8), (timelineRight - timelineLeft - textWidth) * 0.5f);
		drawList.addText(
				textX,
				rowCenterY - ImGui.getTextLineHeight() * 0.5f,
				color,
				label);
	}

	private static void renderAudioWaveform(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			float timelineLeft,
			float timelineRight,
			float rowCenterY,
			float bandTop,
			float bandBottom,
			int minTicks,
			float availableTicks,
			ReplayAudioIndex.PcmLayer layer) {
		int startTick = layer.startTick();
		int endTick = startTick + layer.durationTicks();
		// A negative availableTicks is treated as zero, so the window collapses to minTicks.
		float visibleEndTick = minTicks + Math.max(0.0f, availableTicks);
		// The overlap test is inclusive: a layer ending exactly at minTicks is still drawn.
		if (endTick < minTicks || startTick > visibleEndTick) return;
		float audioLeft = clamp(tickToX(ctx, startTick), timelineLeft, timelineRight);
		float audioRight = clamp(tickToX(ctx, endTick), timelineLeft, timelineRight);
		// A layer narrower than a pixel is widened to one pixel, but never past timelineRight.
		if (audioRight <= audioLeft) audioRight = Math.min(timelineRight, audioLeft + 1.0f);
		int layerColor = pcmLayerColor(layer.source());
		drawList.addRectFilled(
				audioLeft,
				bandTop,
				audioRight,
				bandBottom,
				ReplayUIPalette.withAlpha(layerColor, 32),
				ReplayUI.scaleUi(2));
		drawList.addRect(
				audioLeft,
				bandTop,
				audioRight,
				bandBottom,
				ReplayUIPalette.withAlpha(layerColor, 120),
				ReplayUI.scaleUi(2));
		byte[] bins = layer.waveformBins();
		float height = Math.max(1.0f, bandBottom - bandTop);
		for (int i = 0; i < bins.length; i++) {
			// Bytes are signed, so subtracting Byte.MIN_VALUE maps -128..127 onto 0..255. A stored
			// 0 becomes 128, an amount of about 0.5.
			int level = bins[i] - Byte.MIN_VALUE;
			float amount = level / 255.0f;
			// Bins are spread evenly over audioLeft..audioRight; for example, 100 bins over 200 px
			// give 2 px columns.
			float columnX = audioLeft + (audioRight - audioLeft) * ((float) i / bins.length);
			float nextX = audioLeft + (audioRight - audioLeft) * ((float) (i + 1) / bins.length);
			if (nextX < timelineLeft || columnX > timelineRight) continue;
			float halfHeight = height * 0.5f * amount;
			// Each column is at least one pixel wide and extends equally above and below the
			// centre line.
			drawList.addRectFilled(
					Math.max(timelineLeft, columnX),
					rowCenterY - halfHeight,
					Math.min(timelineRight, Math.max(columnX + 1.0f, nextX)),
					rowCenterY + halfHeight,
					ReplayUIPalette.withAlpha(layerColor, 168));
		}
	}

	private static void renderSoundActivity(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			float timelineLeft,
			float timelineRight,
			float bandTop,
			float bandBottom,
			int minTicks,
			float availableTicks,
			int totalTicks,
			ReplayAudioIndex.SoundActivity activity) {
		int[] bins = activity.bins();
		// An empty histogram or unknown replay length leaves the strip blank.
		if (bins.length == 0 || totalTicks <= 0) return;
		int max = 0;
		for (int count : bins) max = Math.max(max, count);
		// The tallest bin scales every height; an all-zero histogram draws nothing and avoids
		// dividing by zero below.
		if (max <= 0) return;
		float visibleEnd = minTicks + Math.max(0.0f, availableTicks);
		// The strip uses the bottom 24% of the band, with a minimum of scaleUi(2).
		float stripHeight = Math.max(ReplayUI.scaleUi(2), (bandBottom - bandTop) * 0.24f);
		for (int index = 0; index < bins.length; index++) {
			if (bins[index] <= 0) continue;
			// Bins divide the whole replay evenly. With 1000 ticks and 50 bins, bin 3 covers ticks
			// 60 to 80.
			float tickStart = (float) (totalTicks * index) / bins.length;
			float tickEnd = (float) (totalTicks * (index + 1)) / bins.length;
			if (tickEnd < minTicks || tickStart > visibleEnd) continue;
			float left = clamp(tickToX(ctx, Math.round(tickStart)), timelineLeft, timelineRight);
			float right = clamp(tickToX(ctx, Math.round(tickEnd)), timelineLeft, timelineRight);
			// Heights are proportional to count over max; a count of 3 with max 12 fills a quarter
			// of the strip.
			float height = stripHeight * bins[index] / max;
			drawList.addRectFilled(
					left,
					bandBottom - height,
					Math.max(left + 1.0f, right),
					bandBottom,
					ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 224));
		}
	}

	/**
	 * With no default branch, the switch must list every PcmSource constant.
	 */
	private static int pcmLayerColor(ReplayAudioIndex.PcmSource source) {
		return switch (source) {
			case IMPORTED -> ReplayUIPalette.ACCENT;
			case SIMPLE_VOICE_CHAT -> ReplayUIPalette.STATUS_INFO;
			case PLASMO_VOICE -> ReplayUIPalette.STATUS_READY;
		};
	}

	/**
	 * When lanes share their track row, POSITION is shifted up and ROLL down by 26% of row height,
	 * since screen y grows downward. Other kinds stay centred.
	 */
	private static float fallbackRowOffset(TimelineCurveModel.Lane lane) {
		return switch (lane.kind()) {
			case POSITION -> -0.26f;
			case ROLL -> 0.26f;
			default -> 0.0f;
		};
	}

	private static void renderLane(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			TimelineRowModel rowModel,
			float contentY,
			int minTicks,
			float availableTicks,
			TimelineCurveModel.Lane lane,
			float rowOffset) {
		// A segment needs at least two points; a negative track index means the lane has no track
		// row.
		if (lane == null || !lane.visible() || lane.points().size() < 2 || lane.trackIndex() < 0)
			return;
		TimelineRow.TrackRow trackRow = rowModel.trackRow(lane.trackIndex());
		if (trackRow == null) return;
		TimelineRow.CurveLaneRow curveLaneRow = rowModel.curveLaneRow(lane.trackIndex(), lane.id());
		// A dedicated curve row is preferred, and the fallback offset applies only to the shared
		// track row.
		TimelineRow renderRow = curveLaneRow != null ? curveLaneRow : trackRow;
		float rowHeight = Math.max(ReplayUI.scaleUi(8), renderRow.height());
		float rowCenterY =
				contentY
						+ rowModel.laneCenterOfRow(renderRow)
						+ (curveLaneRow == null ? rowHeight * rowOffset : 0.0f);
		// At scale 1, a 30 px row gives an amplitude of 4.8 px, so the curve spans 9.6 px
		// vertically.
		float amplitude = Math.max(ReplayUI.scaleUi(2), rowHeight * 0.16f);
		drawLaneCurve(drawList, ctx, lane, rowCenterY, amplitude, minTicks, availableTicks);
	}

	private static void drawLaneCurve(
			ImDrawList drawList,
			TimelineWindowFrameContext ctx,
			TimelineCurveModel.Lane lane,
			float rowCenterY,
			float amplitude,
			int minTicks,
			float availableTicks) {
		List<TimelineCurveModel.Point> points = lane.points();
		// The range is taken over every point, not just visible ones, so the vertical scale does
		// not change while scrolling.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (TimelineCurveModel.Point point : points) {
			min = Math.min(min, point.value());
			max = Math.max(max, point.value());
		}
		float rightTick = minTicks + availableTicks;
		float previousX = Float.NaN;
		float previousY = Float.NaN;
		int previousTick = Integer.MIN_VALUE;
		int colour = ReplayUIPalette.withAlpha(lane.color(), 216);
		for (TimelineCurveModel.Point point : points) {
			float x = ctx.x() + TimelineZoom.replayTickToTimelineX(point.tick());
			float y = curveY(point.value(), min, max, rowCenterY, amplitude);
			// The first point only seeds the previous values. Later segments are drawn whole
			// whenever their tick span touches the visible window, even if one end lies off
			// screen.
			if (!Float.isNaN(previousX)
					&& segmentCanBeVisible(previousTick, point.tick(), minTicks, rightTick))
				drawList.addLine(previousX, previousY, x, y, colour);
			previousX = x;
			previousY = y;
			previousTick = point.tick();
		}
	}

	private static float curveY(
			double value,
			double min,
			double max,
			float centerY,
			float amplitude) {
		// Non-finite values, or a lane whose values are all equal, draw flat on the centre line.
		if (!Double.isFinite(value) || !Double.isFinite(min) || !Double.isFinite(max)
				|| max <= min) return centerY;
		double amount = (value - min) / (max - min);
		// The value range maps to centre ± amplitude, highest values at the top. With min 0 and
		// max 10, a value of 10 lands at centreY minus amplitude, 5 at centreY, and 0 at centreY
		// plus amplitude.
		return centerY + (float) ((0.5 - amount) * 2.0 * amplitude);
	}

	private static boolean segmentCanBeVisible(
			int leftTick,
			int rightTick,
			int minTicks,
			float maxTicks) {
		// The test accepts the two ticks in either order.
		return Math.max(leftTick, rightTick) >= minTicks
				&& Math.min(leftTick, rightTick) <= maxTicks;
	}

	private static float tickToX(TimelineWindowFrameContext ctx, int tick) {
		return ctx.x() + TimelineZoom.replayTickToTimelineX(tick);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String localize(String key) {
		// A missing translation shows the raw key instead of failing.
		return I18n.exists(key) ? I18n.get(key) : key;
	}
}
