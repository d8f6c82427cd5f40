/*
 * Draws every keyframe track on the timeline, once per visible row that the row model gives the
 * track. Selected keyframes in a track are drawn where the active drag or scale would place them,
 * so the user sees a preview before anything is written. Other keyframes are drawn at their stored
 * tick. Timelapse tracks also get warning colours and hover tooltips. Between each timelapse
 * keyframe and the one before it, they get a duration label and a connector line. Scene, selection
 * and row data all come from static TimelineWindow accessors, and grab state comes from
 * TimelineDragHandler.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.state.RealTimeMapping;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.resources.language.I18n;

/**
 * Draws keyframe tracks on the timeline, including timelapse duration labels and connectors.
 */
final class TimelineKeyframeRenderer {
	private TimelineKeyframeRenderer() {}

	/** Draws the visible keyframes of every track on each of its visible rows. */
	static void renderKeyframes(TimelineWindowFrameContext ctx, float trackRowY, int timeInTicks, float visibleTimeInTicks, int maxTimeInTicks, RealTimeMapping realTimeMapping) {
		float windowX = ctx.x();
		float mouseX = ctx.mouseX();
		float mouseY = ctx.mouseY();
		int timelineGridOffsetX = ctx.middleX();
		float windowUsableWidth = ctx.width();
		int timelineKeyframeSize = ctx.keyframeSize();

		float keyframeBarHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
		ImDrawList drawList = ImGui.getWindowDrawList();
		TimelineDragHandler.GrabMovementInfo grabMovementInfo = null;
		// Stays null unless a grab is active, and in that case selected keyframes are drawn at
		// their stored tick.
		if (TimelineDragHandler.isGrabbed()) grabMovementInfo = TimelineDragHandler.calculateGrabMovementInfo(maxTimeInTicks);

		// Ticks per timeline pixel, which drawOnTimeline uses for anything that spans time.
		float timeInTicksPerIncrement = visibleTimeInTicks / TimelineWindow.timelineWidth();

		float leftRectPoint = windowX + timelineGridOffsetX;
		float rightRectPoint = windowX + windowUsableWidth;

		EditorScene editorScene = TimelineWindow.editorScene();
		List<SelectedKeyframes> selectedKeyframesList = TimelineWindow.selectedKeyframesList();

		float headerHeight = TimelineWindow.headerHeight(keyframeBarHeight);
		TimelineRowModel rowModel = TimelineRowModel.buildGroupedCached(editorScene, editorScene.collapsedActorIds(), keyframeBarHeight, headerHeight, TimelineWindow.editorState().modCount);

		for (int t = 0; t < editorScene.keyframeTracks.size(); t++) {
			List<TimelineRow> visibleKeyframeRows = rowModel.keyframeRows(t);
			if (visibleKeyframeRows.isEmpty()) continue;

			KeyframeTrack keyframeTrack = editorScene.keyframeTracks.get(t);
			boolean trackIsSelectedKeyframes = false;

			TreeMap<Integer, Keyframe> keyframeTimes = keyframeTrack.keyframesByTick;
			SelectedKeyframes selectedKeyframesForTrack = null;

			// Only the first selection entry for this track index is used.
			for (SelectedKeyframes kf : selectedKeyframesList) {
				if (kf.trackIndex() == t) {
					trackIsSelectedKeyframes = true;
					selectedKeyframesForTrack = kf;
					break;
				}
			}

			// A 10-tick margin on each side keeps keyframes near the view edges from popping out.
			// For example, timeInTicks 200 and a visible span of 400 scans ticks 190 to 610.
			int lowerTimeBound = timeInTicks - 10;
			float upperTimeBound = timeInTicks + visibleTimeInTicks + 10.0f;

			boolean cullKeyframesInTimelineToTheLeft = keyframeTrack.keyframeType.cullKeyframesInTimelineToTheLeft();
			// Types that do not cull to the left scan from the smallest int, so every keyframe
			// before the view is still drawn.
			if (!cullKeyframesInTimelineToTheLeft) lowerTimeBound = Integer.MIN_VALUE;

			// The loop jumps from keyframe to keyframe rather than stepping tick by tick.
			// ceilingEntry finds the next key at or after h, h is set to that key, and h++ then
			// moves past it.
			for (int h = lowerTimeBound; h <= upperTimeBound; h++) {
				Map.Entry<Integer, Keyframe> entry = keyframeTimes.ceilingEntry(h);
				if (entry == null || entry.getKey() > upperTimeBound) break;
				h = entry.getKey();
				Keyframe keyframe = entry.getValue();

				// The first visible row is used for the tooltip hit tests and for placing the
				// timelapse label and connector.
				float rectMiddleY = trackRowY + rowModel.laneCenterOfRow(visibleKeyframeRows.getFirst());

				if (trackIsSelectedKeyframes && selectedKeyframesForTrack.keyframeTicks().contains(h)) {
					int effectiveTime = h;

					// The drag delta is applied first. If the pivot is non-negative, this is a
					// scale, and the scaled position replaces the delta.
					if (grabMovementInfo != null) {
						effectiveTime = h + grabMovementInfo.grabbedDelta();
						// Apply scaling if grabMovementInfo is a scaling
						if (grabMovementInfo.grabbedScalePivotTick() >= 0) {
							// Example: pivot 100, tick 140, factor 1.5 gives 100 + round(60) =
							// 160, which is then clamped to the range 0 to maxTimeInTicks.
							int relativeToPivot = h - grabMovementInfo.grabbedScalePivotTick();
							int scaledOffset = Math.round((float) relativeToPivot * grabMovementInfo.grabbedScaleFactor());
							effectiveTime = grabMovementInfo.grabbedScalePivotTick() + scaledOffset;
						}

						effectiveTime = Math.max(0, Math.min(maxTimeInTicks, effectiveTime));
					}

					int viewX = TimelineZoom.replayTickToTimelineX(effectiveTime);
					float centerX = windowX + viewX;
					for (TimelineRow keyframeRow : visibleKeyframeRows) {
						float rowMiddleY = trackRowY + rowModel.laneCenterOfRow(keyframeRow);
						TimelineWindow.recordRuntimeSmokeKeyframeProbe(t, h, centerX, rowMiddleY, timelineKeyframeSize);
						keyframe.drawOnTimeline(drawList, timelineKeyframeSize, centerX, rowMiddleY, keyframeTrack.enabled ? ReplayUIPalette.TIMELINE_KEYFRAME_SELECTED : ReplayUIPalette.TIMELINE_KEYFRAME_DISABLED_SELECTED, timeInTicksPerIncrement, leftRectPoint, rightRectPoint, h, keyframeTimes, realTimeMapping);
					}
				} else {
					int viewX = TimelineZoom.replayTickToTimelineX(h);
					float centerX = windowX + viewX;

					int packedColor = -1;

					// A timelapse keyframe turns the warning colour when it is the track's only
					// keyframe, or when the previous keyframe's ticks value is at least its own.
					if (keyframeTrack.keyframeType == TimelapseKeyframeType.INSTANCE) {
						if (keyframeTrack.keyframesByTick.size() == 1) {
							packedColor = ReplayUIPalette.TIMELINE_WARNING;

							if (Math
									.abs(mouseX - centerX) < timelineKeyframeSize && Math
									.abs(mouseY - rectMiddleY) < timelineKeyframeSize) {
								ImGuiHelper.drawTooltip(I18n.get("flashreplay.timelapse_requires_two_keyframes"));
							}
						} else {
							// floorEntry(h - 1) finds the nearest keyframe strictly before h.
							Map.Entry<Integer, Keyframe> lowerEntry = keyframeTrack.keyframesByTick.floorEntry(h - 1);
							if (lowerEntry != null && lowerEntry.getValue() instanceof TimelapseKeyframe key && key.ticks >= ((TimelapseKeyframe) keyframe).ticks) {
								packedColor = ReplayUIPalette.TIMELINE_WARNING;

								if (Math
										.abs(mouseX - centerX) < timelineKeyframeSize && Math
										.abs(mouseY - rectMiddleY) < timelineKeyframeSize)
									ImGuiHelper.drawTooltip(I18n.get("flashreplay.timelapse_explanation"));
							}
						}
					}

					// With the default -1, a disabled track draws as half-transparent white,
					// 0x80FFFFFF.
					packedColor = dimColourIfDisabled(packedColor, keyframeTrack.enabled);

					for (TimelineRow keyframeRow : visibleKeyframeRows) {
						float rowMiddleY = trackRowY + rowModel.laneCenterOfRow(keyframeRow);
						TimelineWindow.recordRuntimeSmokeKeyframeProbe(t, h, centerX, rowMiddleY, timelineKeyframeSize);
						keyframe.drawOnTimeline(drawList, timelineKeyframeSize, centerX, rowMiddleY, packedColor, timeInTicksPerIncrement, leftRectPoint, rightRectPoint, h, keyframeTimes, realTimeMapping);
					}

				}

				// The label and connector are skipped only while this track has a selection and a
				// grab is in progress. The casts rely on timelapse tracks holding only
				// TimelapseKeyframe values.
				if ((selectedKeyframesForTrack == null || grabMovementInfo == null) && keyframeTrack.keyframeType == TimelapseKeyframeType.INSTANCE) {
					Map.Entry<Integer, Keyframe> lowerEntry = keyframeTrack.keyframesByTick.floorEntry(h - 1);
					if (lowerEntry != null) {
						TimelapseKeyframe prevKeyframe = (TimelapseKeyframe) lowerEntry.getValue();
						TimelapseKeyframe currentKeyframe = (TimelapseKeyframe) keyframe;

						int lower, upper;
						{
							int xPos = TimelineZoom.replayTickToTimelineX(lowerEntry.getKey());
							lower = xPos;
						}
						{
							int xPos = TimelineZoom.replayTickToTimelineX(h);
							upper = xPos;
						}

						// A zero or negative difference shows the localized "invalid" text in red
						// instead of a duration.
						int diff = currentKeyframe.ticks - prevKeyframe.ticks;
						int packedColor = -1;
						String timeFormat;
						if (diff <= 0) {
							timeFormat = I18n.get("flashreplay.invalid").toUpperCase(Locale.ROOT);
							packedColor = -15376385; // red
						} else {
							timeFormat = Utils.timeInTicksToString(diff);
						}

						// The label sits slightly above the lane centre, offset by 0.3 of the bar
						// height.
						float yPos = rectMiddleY - keyframeBarHeight * 0.3f;
						float middle = (lower + upper) / 2.0f;
						String durationStr = I18n.get("flashreplay.select_replay.duration", timeFormat);
						float textWidth = ImGuiHelper.calcTextWidth(durationStr);
						float strWidth = ImGuiHelper.calcTextWidth(timeFormat);
						float space = upper - lower;

						// The label's connectorWidth is used both to centre the text and to size
						// the gap in the connector.
						TimelapseLabel label = chooseTimelapseLabel(textWidth, strWidth, space, durationStr, timeFormat);
						if (label.text() != null) {
							drawList.addText(windowX + middle - label.connectorWidth() / 2, yPos, packedColor, label.text());
						}
						ConnectorSegments c = planConnectorSegments(windowX, lower, upper, middle, label.connectorWidth(), timelineKeyframeSize);
						if (c.visible1()) {
							drawList.addLine(c.start1(), rectMiddleY, c.end1(), rectMiddleY, -2130706433);
						}

						if (c.visible2()) {
							drawList.addLine(c.start2(), rectMiddleY, c.end2(), rectMiddleY, -2130706433);
						}
					}
				}
			}
		}
	}

	/** Disabled tracks keep their colour but at ~50% opacity. */
	static int dimColourIfDisabled(int packedColor, boolean enabled) {
		// Keeps the RGB bits and sets the alpha byte to 0x80, so 0xFF00FF00 becomes 0x8000FF00.
		return enabled ? packedColor : (packedColor & 0x00FFFFFF) | 0x80000000;
	}

	record TimelapseLabel(String text, float connectorWidth) {}

	/** The duration label is drawn only if it fits the space between the keyframes; failing
	 * that the raw time, failing that nothing (the connector still leaves room for the raw time). */
	static TimelapseLabel chooseTimelapseLabel(float durationWidth, float timeWidth, float spaceWidth, String durationText, String timeText) {
		// Example: with space 60, a duration width of 80 and a time width of 30, the raw time is
		// drawn at width 30.
		if (durationWidth <= spaceWidth) return new TimelapseLabel(durationText, durationWidth);
		if (timeWidth <= spaceWidth) return new TimelapseLabel(timeText, timeWidth);
		// With no text, the connector still leaves a gap the width of the raw time.
		return new TimelapseLabel(null, timeWidth);
	}

	record ConnectorSegments(float start1, float end1, boolean visible1, float start2, float end2, boolean visible2) {}

	/** Horizontal connector between the two keyframes, split in two around the label centre
	 * with a gap of `connectorWidth` plus 5px on each side. Each end is inset by `keyframeSize`.
	 * A segment is kept only when start < end; it is never clamped. */
	static ConnectorSegments planConnectorSegments(float windowX, int lowerViewX, int upperViewX, float labelCenterX, float connectorWidth, int keyframeSize) {
		// Example: windowX 10, lower 100, upper 200, centre 150, width 30, keyframe size 6. The
		// first segment runs 116 to 140 and the second runs 180 to 204, so both are visible.
		float start1 = windowX + lowerViewX + keyframeSize;
		float end1 = windowX + labelCenterX - connectorWidth / 2 - 5;
		float start2 = windowX + labelCenterX + connectorWidth / 2 + 5;
		float end2 = windowX + upperViewX - keyframeSize;
		// When the keyframes are close together, either segment can come out inverted, and it is
		// then dropped rather than drawn.
		return new ConnectorSegments(start1, end1, start1 < end1, start2, end2, start2 < end2);
	}
}
