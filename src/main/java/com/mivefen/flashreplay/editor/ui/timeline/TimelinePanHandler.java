package com.mivefen.flashreplay.editor.ui.timeline;

import com.mivefen.flashreplay.state.EditorState;

/**
 * Horizontal panning bridge for timeline wheel deltas: moves the visible timeline window
 * instead of zooming it.
 */
public final class TimelinePanHandler {

    // Fraction of the visible width moved per unit of horizontal scroll.
    static final double PAN_SCALE = 0.05;

    private TimelinePanHandler() {}

    // Pure delta so the scroll->shift sign is testable without an `EditorState`.
    // The shift is opposite in sign to the scroll value.
    static double panDelta(double zoomWidth, float horizontalScroll) {
        // Example: width 0.2 and scroll +1 give a shift of -0.01, toward 0. The shift scales with
        // the zoom width, so a zoomed-in view pans proportionally less.
        return zoomWidth * PAN_SCALE * -horizontalScroll;
    }

    public static TimelinePanInputPolicy.View pan(double zoomMin, double zoomMax, float horizontalScroll) {
        var current = new TimelinePanInputPolicy.View(zoomMin, zoomMax);
        // The total length is 1.0, so the view is clamped into [0, 1] and zoomMin/zoomMax act as
        // fractions of the timeline.
        return TimelinePanInputPolicy.pan(current, panDelta(current.width(), horizontalScroll), 1.0);
    }

    public static boolean wouldMove(double zoomMin, double zoomMax, float horizontalScroll) {
        var current = new TimelinePanInputPolicy.View(zoomMin, zoomMax);
        return TimelinePanInputPolicy.wouldMove(current, panDelta(current.width(), horizontalScroll), 1.0);
    }

    /**
     * A timeline horizontal-scroll event pans the visible window by a fraction of its width rather
     * than zooming. Returns whether the event was consumed.
     */
    public static boolean handleHorizontalPan(
        EditorState editorState,
        float horizontalScroll,
        boolean mouseOverTimeline
    ) {
        // Float 0 and -0 both compare equal here, so either one leaves the event unconsumed.
        if (editorState == null || horizontalScroll == 0) return false;
        if (!mouseOverTimeline) return false;
        if (!wouldMove(editorState.zoomMin, editorState.zoomMax, horizontalScroll)) {
            // A fully clamped pan leaves the event unconsumed.
            return false;
        }
        var panned = pan(editorState.zoomMin, editorState.zoomMax, horizontalScroll);
        editorState.zoomMin = panned.start();
        editorState.zoomMax = panned.end();
        // This is reached only when the start actually changed, so an event at an edge never marks
        // the state dirty.
        editorState.markDirty();
        return true;
    }
}
