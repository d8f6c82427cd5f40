/*
 * Computes the x positions of three action buttons placed left of the column's middle, and how
 * wide the track label may be drawn before it reaches them.
 */
package com.mivefen.flashreplay.editor.ui.windows;

final class TimelineTrackColumnLayout {
  private static final float MIN_LABEL_CLIP_WIDTH = 24.0F;

  private TimelineTrackColumnLayout() {
  }

  record ActionSlots(
      float optionsX,
      float enabledX,
      float addX,
      float labelClipMaxX) {
  }

  static ActionSlots actionSlots(
      float columnX, int middleX, float buttonSize, float spacingX) {
    // Example: buttonSize 16 and spacing 4 give step 20. With columnX 0 and middleX 200, the
    // buttons sit at 140, 160 and 180, and labels clip at 136.
    float step = buttonSize + spacingX;
    float optionsX = columnX + middleX - step * 3.0F;
    return new ActionSlots(
        optionsX,
        optionsX + step,
        optionsX + step * 2.0F,
        optionsX - spacingX);
  }

  static float labelClipWidth(float cursorScreenX, ActionSlots slots) {
    // The 24-pixel floor keeps part of the label visible even when the cursor has already passed
    // the clip edge.
    return Math.max(MIN_LABEL_CLIP_WIDTH, slots.labelClipMaxX() - cursorScreenX);
  }
}
