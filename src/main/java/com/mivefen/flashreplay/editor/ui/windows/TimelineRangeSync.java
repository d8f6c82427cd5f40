package com.mivefen.flashreplay.editor.ui.windows;

import org.jetbrains.annotations.Nullable;

final class TimelineRangeSync {

    static final double MIN_ZOOM_SPAN = 0.01;

    private TimelineRangeSync() {
    }

    /**
     * A negative value on either end means no range is set. Tick 0 is a valid end.
     */
    static boolean rangeSet(int exportStartTicks, int exportEndTicks) {
        return exportStartTicks >= 0 && exportEndTicks >= 0;
    }

    /**
     * Returns the start, end and duration as timestamps. The duration is floored at 0 if end is
     * before start.
     */
    static String @Nullable [] describeRange(int exportStartTicks, int exportEndTicks) {
        if (!rangeSet(exportStartTicks, exportEndTicks)) {
            return null;
        }
        return new String[]{
                TimelineZoom.ticksToTimestamp(exportStartTicks),
                TimelineZoom.ticksToTimestamp(exportEndTicks),
                TimelineZoom.ticksToTimestamp(Math.max(0, exportEndTicks - exportStartTicks))
        };
    }

    /**
     * Clamps the active shot's absolute tick range to the replay bounds.
     *
     * @return the usable {@code {start, end}} range, or {@code null} when the shot
     * is zero/inverted-width so "Use shot range" should be disabled.
     */
    static int @Nullable [] clampShotRangeForExport(int shotStartTick, int shotEndTick, int totalTicks) {
        // Example: a shot from 50 to 300 with 200 total ticks gives {50, 200}.
        int start = Math.max(0, Math.min(totalTicks, shotStartTick));
        int end = Math.max(0, Math.min(totalTicks, shotEndTick));
        if (end <= start) {
            return null;
        }
        return new int[]{start, end};
    }

    /**
     * i18n key for why "Use shot range" is disabled, or {@code null} when enabled.
     */
    static @Nullable String useShotRangeDisabledReasonKey(boolean hasActiveShot, int @Nullable [] clampedShotRange) {
        if (!hasActiveShot) {
            return "flashreplay.timeline.range.no_active_shot";
        }
        if (clampedShotRange == null) {
            return "flashreplay.timeline.range.shot_range_empty";
        }
        return null;
    }

    /**
     * i18n key for why "Save shot range" is disabled, or {@code null} when enabled.
     */
    static @Nullable String saveShotRangeDisabledReasonKey(boolean hasActiveShot, boolean exportRangeSet) {
        if (!hasActiveShot) {
            return "flashreplay.timeline.range.no_active_shot";
        }
        if (!exportRangeSet) {
            return "flashreplay.timeline.range.no_export_range";
        }
        return null;
    }

    /**
     * The visible fraction is kept in [0.01, 1]. For example, 0.2..0.2005 still reports 0.01.
     */
    static float zoomSpan(double zoomMin, double zoomMax) {
        return (float) Math.max(MIN_ZOOM_SPAN, Math.min(1.0, zoomMax - zoomMin));
    }

    /**
     * Scale the visible span symmetrically around the current view center,
     * shifting the window back inside {@code [0, 1]} when it overflows.
     */
    static double[] zoomSpanAroundCenter(double zoomMin, double zoomMax, double newSpan) {
        // Example: the view 0.0..0.2 with newSpan 0.4 centres on 0.1, giving -0.1..0.3. It is then
        // shifted to 0.0..0.4.
        double span = Math.max(MIN_ZOOM_SPAN, Math.min(1.0, newSpan));
        double center = (zoomMin + zoomMax) / 2.0;
        double min = center - span / 2.0;
        double max = center + span / 2.0;
        if (min < 0.0) {
            max -= min;
            min = 0.0;
        }
        if (max > 1.0) {
            min -= (max - 1.0);
            max = 1.0;
        }
        // The span is at most 1, so one shift cannot push the other edge out. The final clamp only
        // trims rounding.
        return new double[]{Math.max(0.0, min), Math.min(1.0, max)};
    }

    // Current view width/span is preserved — only the centre changes to the clamped tick.
    static double[] zoomWindowCenteredOnTick(double zoomMin, double zoomMax, int targetTick, int totalTicks) {
        double span = Math.max(MIN_ZOOM_SPAN, Math.min(1.0, zoomMax - zoomMin));
        // With no ticks, the window is centred on the start.
        double normalizedTick = totalTicks <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, (double) targetTick / (double) totalTicks));
        double min = normalizedTick - span / 2.0;
        double max = normalizedTick + span / 2.0;

        if (min < 0.0) {
            max -= min;
            min = 0.0;
        }
        if (max > 1.0) {
            min -= (max - 1.0);
            max = 1.0;
        }

        return new double[]{Math.max(0.0, min), Math.min(1.0, max)};
    }

    /**
     * Tick range (ends included) covered by the current zoom window, rounded to the
     * nearest tick and clamped to {@code [0, totalTicks]}.
     */
    static int[] zoomWindowTicks(double zoomMin, double zoomMax, int totalTicks) {
        int clampedTotalTicks = Math.max(0, totalTicks);
        double min = Math.max(0.0, Math.min(1.0, Math.min(zoomMin, zoomMax)));
        double max = Math.max(0.0, Math.min(1.0, Math.max(zoomMin, zoomMax)));
        // Math.round(double) returns a long, and clampTick bounds it before narrowing to int.
        // Example: 0.25..0.5 of 200 ticks gives 50..100.
        int start = clampTick(Math.round(min * clampedTotalTicks), clampedTotalTicks);
        int end = clampTick(Math.round(max * clampedTotalTicks), clampedTotalTicks);
        if (end < start) {
            return new int[]{end, start};
        }
        return new int[]{start, end};
    }

    private static int clampTick(long tick, int totalTicks) {
        if (tick <= 0L) {
            return 0;
        }
        if (tick >= totalTicks) {
            return totalTicks;
        }
        return (int) tick;
    }

    /**
     * Mutually-exclusive empty state key for the editor strip, with "no tracks" taking
     * precedence over "no keyframes". {@code null} when keyframes exist and normal
     * rendering should run.
     */
    static @Nullable String emptyStateKey(boolean hasTracks, boolean hasAnyKeyframe) {
        if (!hasTracks) {
            return "flashreplay.timeline.empty.no_tracks";
        }
        if (!hasAnyKeyframe) {
            return "flashreplay.timeline.empty.no_keyframes";
        }
        return null;
    }
}
