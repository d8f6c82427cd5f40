/*
 * Captures the timeline window's geometry, mouse position and element sizes from TimelineWindow's
 * static accessors into one immutable value that one frame's layout code can pass around.
 */
package com.mivefen.flashreplay.editor.ui.windows;

record TimelineWindowFrameContext(
    float x,
    float y,
    float width,
    float height,
    float mouseX,
    float mouseY,
    int middleX,
    int middleY,
    int timestampHeight,
    int keyframeSize,
    int minorSeparatorHeight,
    int majorSeparatorHeight) {
  static TimelineWindowFrameContext fromCurrentFrame() {
    return new TimelineWindowFrameContext(
        TimelineWindow.x(),
        TimelineWindow.y(),
        TimelineWindow.width(),
        TimelineWindow.height(),
        TimelineWindow.mouseX(),
        TimelineWindow.mouseY(),
        TimelineWindow.middleX(),
        TimelineWindow.middleY(),
        TimelineWindow.timestampHeight(),
        TimelineWindow.keyframeSize(),
        TimelineWindow.minorSeparatorHeight(),
        TimelineWindow.majorSeparatorHeight());
  }
}
