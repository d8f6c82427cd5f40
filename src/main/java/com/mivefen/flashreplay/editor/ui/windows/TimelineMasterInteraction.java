/*
 * Hit-tests and converts pointer positions on the master overview strip. contains checks whether
 * the pointer lies inside the timeline rectangle, and tickAt turns an x position into a tick.
 */
package com.mivefen.flashreplay.editor.ui.windows;

final class TimelineMasterInteraction {

    private TimelineMasterInteraction() {
    }

    static boolean contains(DetailTimelineRenderer.OverviewGeometry geometry, float mouseX, float mouseY) {
        return geometry != null
                && mouseX >= geometry.timelineLeft()
                && mouseX <= geometry.timelineRight()
                && mouseY >= geometry.top()
                && mouseY <= geometry.bottom();
    }

    static int tickAt(DetailTimelineRenderer.OverviewGeometry geometry, int totalTicks, float mouseX) {
        // A null geometry, or one with zero or negative width, gives tick 0 and avoids dividing by
        // zero.
        if (geometry == null || geometry.timelineRight() <= geometry.timelineLeft()) {
            return 0;
        }
        int clampedTotalTicks = Math.max(0, totalTicks);
        if (clampedTotalTicks == 0) {
            return 0;
        }

        // Example: with left 100, right 300 and mouseX 250, amount is 0.75, which gives tick 150
        // of 200. Positions past either edge clamp to 0 or totalTicks.
        float amount = (mouseX - geometry.timelineLeft()) / (geometry.timelineRight() - geometry.timelineLeft());
        amount = Math.max(0f, Math.min(1f, amount));
        return Math.round(amount * clampedTotalTicks);
    }
}
