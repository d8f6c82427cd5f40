package com.mivefen.flashreplay.editor.ui.timeline;

/**
 * Pure timeline pan policy: shifts a view by a delta while keeping it inside
 * {@code [0, totalTicks]}. Has no LWJGL/Minecraft dependency, so it is testable in isolation.
 */
public final class TimelinePanInputPolicy {
    public record View(double start, double end) {
        public View {
            if (end < start) throw new IllegalArgumentException("view end must be >= start");
        }

        public double width() {
            return end - start;
        }
    }

    private TimelinePanInputPolicy() {}

    public static View pan(View view, double deltaTicks, double totalTicks) {
        double width = view.width();
        // If the width exceeds totalTicks, maxStart is 0 and the view keeps its width, ending past
        // totalTicks.
        double maxStart = Math.max(0.0d, totalTicks - width);
        // Example: view [0.9, 1.0], delta +0.05, total 1 gives maxStart 0.9, so the start stays at
        // 0.9.
        double newStart = Math.max(0.0d, Math.min(view.start() + deltaTicks, maxStart));
        return new View(newStart, newStart + width);
    }

    // A clamped delta can collapse to the current origin.
    public static boolean wouldMove(View view, double deltaTicks, double totalTicks) {
        // Only the start is compared, since pan always preserves the width.
        return pan(view, deltaTicks, totalTicks).start() != view.start();
    }
}
