/*
 * Converts between replay ticks and timeline x positions, and formats ticks as timestamps. When
 * the editor state has a valid zoom window, ticks in that window map linearly across the timeline
 * width starting at middleX. Otherwise the mapping falls back to TimelineWindow's offset, minTicks
 * and availableTicks. The zoom bounds are fractions of the total replay length, accepted in either
 * order.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.state.EditorState;

final class TimelineZoom {
  private TimelineZoom() {
  }

  static int replayTickToTimelineX(int tick) {
    EditorState editorState = currentEditorStateForMapping();
    // In the zoom path a reversed or empty window gives a duration of 0, which the overloads below
    // treat as degenerate.
    if (editorState != null) {
      int totalTicks = TimelineWindow.totalReplayTicks();
      int zoomStartTick = zoomStartTick(editorState, totalTicks);
      int zoomDurationTicks = Math.max(0, zoomEndTick(editorState, totalTicks) - zoomStartTick);
      return replayTickToTimelineX(
          tick, zoomStartTick, zoomDurationTicks, TimelineWindow.middleX(),
          TimelineWindow.timelineWidth());
    }

    // Fallback: minTicks through minTicks plus availableTicks span timelineWidth, starting at
    // timelineOffset.
    return TimelineWindow.timelineOffset()
        + (int) ((tick - TimelineWindow.minTicks()) / TimelineWindow.availableTicks()
            * TimelineWindow.timelineWidth());
  }

  static int timelineXToReplayTick(float x) {
    EditorState editorState = currentEditorStateForMapping();
    if (editorState != null) {
      int totalTicks = TimelineWindow.totalReplayTicks();
      int zoomStartTick = zoomStartTick(editorState, totalTicks);
      int zoomDurationTicks = Math.max(0, zoomEndTick(editorState, totalTicks) - zoomStartTick);
      return timelineXToReplayTick(x, zoomStartTick, zoomDurationTicks, TimelineWindow.middleX(),
          TimelineWindow.timelineWidth());
    }

    float relativeX = x - TimelineWindow.timelineOffset();
    // The position is clamped, so x values left or right of the timeline map to the first or last
    // tick.
    float amount = Math.max(0.0F, Math.min(1.0F, relativeX / TimelineWindow.timelineWidth()));
    int numTicks = Math.round(amount * TimelineWindow.availableTicks());
    return TimelineWindow.minTicks() + numTicks;
  }

  static int timelineDeltaToReplayTickDelta(float x) {
    EditorState editorState = currentEditorStateForMapping();
    if (editorState != null) {
      int totalTicks = TimelineWindow.totalReplayTicks();
      int zoomDurationTicks = Math.max(0, zoomEndTick(editorState, totalTicks)
          - zoomStartTick(editorState, totalTicks));
      // A delta only scales and has no offset. Example: width 400, a 200-tick zoom and a 100-pixel
      // drag give 50 ticks.
      return Math.round((x / TimelineWindow.timelineWidth()) * zoomDurationTicks);
    }

    return Math.round((x / TimelineWindow.timelineWidth()) * TimelineWindow.availableTicks());
  }

  static int replayTickToTimelineX(
      int tick,
      int zoomStartTick,
      int zoomDurationTicks,
      float editorLeft,
      float editorWidth) {
    // With no width or no duration there is nothing to divide by, so every tick maps to the left
    // edge.
    if (editorWidth <= 0.0F || zoomDurationTicks <= 0) {
      return Math.round(editorLeft);
    }

    // Example: start 100, duration 200, left 50 and width 400 put tick 200 at 250. Ticks outside
    // the window are not clamped and land off-screen.
    float amount = (float) (tick - zoomStartTick) / zoomDurationTicks;
    return Math.round(editorLeft + (amount * editorWidth));
  }

  static int timelineXToReplayTick(
      float x,
      int zoomStartTick,
      int zoomDurationTicks,
      float editorLeft,
      float editorWidth) {
    if (editorWidth <= 0.0F || zoomDurationTicks <= 0) {
      return zoomStartTick;
    }

    // Unlike the forward mapping, this clamps to the window. x 250 maps back to 200, and x 0 gives
    // 100.
    float amount = (x - editorLeft) / editorWidth;
    amount = Math.max(0.0F, Math.min(1.0F, amount));
    return zoomStartTick + Math.round(amount * zoomDurationTicks);
  }

  private static EditorState currentEditorStateForMapping() {
    EditorState editorState = TimelineWindow.editorState();
    // Returning null selects the fallback mapping. This happens with no editor state, no width, or
    // a zoom span that is empty after clamping both bounds to [0,1].
    if (editorState == null || TimelineWindow.timelineWidth() <= 0.0F) {
      return null;
    }

    double zoomMin =
        Math.max(0.0, Math.min(1.0, Math.min(editorState.zoomMin, editorState.zoomMax)));
    double zoomMax =
        Math.max(0.0, Math.min(1.0, Math.max(editorState.zoomMin, editorState.zoomMax)));
    double zoomSpan = zoomMax - zoomMin;
    if (zoomSpan <= 0.0) {
      return null;
    }
    return editorState;
  }

  private static int zoomStartTick(EditorState editorState, int totalTicks) {
    return zoomBoundaryTick(Math.min(editorState.zoomMin, editorState.zoomMax), totalTicks);
  }

  private static int zoomEndTick(EditorState editorState, int totalTicks) {
    return zoomBoundaryTick(Math.max(editorState.zoomMin, editorState.zoomMax), totalTicks);
  }

  /**
   * Example: boundary 0.25 of 1000 ticks gives 250. The result is always within [0, totalTicks],
   * and negative totals count as 0.
   */
  private static int zoomBoundaryTick(double zoomBoundary, int totalTicks) {
    int clampedTotalTicks = Math.max(0, totalTicks);
    double clampedBoundary = Math.max(0.0, Math.min(1.0, zoomBoundary));
    long tick = Math.round(clampedBoundary * clampedTotalTicks);
    if (tick <= 0L) {
      return 0;
    }
    if (tick >= clampedTotalTicks) {
      return clampedTotalTicks;
    }
    return (int) tick;
  }

  static String ticksToTimestamp(int ticks) {
    // Twenty ticks make a second. Example: 74500 ticks are 3725 s, or 62 min, giving "01:02:05".
    // The hour field appears only from one hour up.
    int seconds = ticks / 20;

    int minutes = seconds / 60;
    int hours = minutes / 60;

    if (hours == 0)
      return String.format("%02d:%02d", minutes, seconds % 60);

    return String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60);
  }

  static String ticksToTimestampMillis(int ticks) {
    // Each tick past the whole second adds 50 ms. Example: 74510 ticks leave 10, giving
    // "01:02:05.500".
    int millis = (ticks % 20) * 50;

    return ticksToTimestamp(ticks) + String.format(".%03d", millis);
  }
}
