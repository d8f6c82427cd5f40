/*
 * Lists the timeline transport buttons and picks the single action to run this frame from
 * per-button click and hover flags.
 */
package com.mivefen.flashreplay.editor.ui.windows;

enum TimelineTransportAction {
  NONE,
  SKIP_BACKWARD,
  SLOW_DOWN,
  PLAY_PAUSE,
  FAST_FORWARD,
  SKIP_FORWARD;

  static TimelineTransportAction fromClicked(
      boolean skipBackward,
      boolean slowDown,
      boolean playPause,
      boolean fastForward,
      boolean skipForward) {
    // When several flags are true, the first one in this fixed order wins.
    if (skipBackward) return SKIP_BACKWARD;
    if (slowDown) return SLOW_DOWN;
    if (playPause) return PLAY_PAUSE;
    if (fastForward) return FAST_FORWARD;
    if (skipForward) return SKIP_FORWARD;
    return NONE;
  }

  static TimelineTransportAction fromClickedOrHovered(
      boolean skipBackwardClicked,
      boolean slowDownClicked,
      boolean playPauseClicked,
      boolean fastForwardClicked,
      boolean skipForwardClicked,
      boolean skipBackwardHovered,
      boolean slowDownHovered,
      boolean playPauseHovered,
      boolean fastForwardHovered,
      boolean skipForwardHovered,
      boolean mouseClicked) {
    TimelineTransportAction clicked = fromClicked(
        skipBackwardClicked,
        slowDownClicked,
        playPauseClicked,
        fastForwardClicked,
        skipForwardClicked);
    // Hover flags are used only when no button reported a click but a mouse click happened this
    // frame. That lets a click over a button still count.
    if (clicked != NONE || !mouseClicked) {
      return clicked;
    }
    return fromClicked(
        skipBackwardHovered,
        slowDownHovered,
        playPauseHovered,
        fastForwardHovered,
        skipForwardHovered);
  }
}
