package com.mivefen.flashreplay.editor.ui.windows;

import java.math.BigDecimal;

/**
 * Interaction math for the cinematic curve graph: tick-from-X rounding,
 * nearest point hit-testing, the per-curve Y bounds, value formatting,
 * and the boundary predicate.
 *
 * <p>Plotted values are FOV in degrees and speed as a factor of 20 ticks
 * per second (1.0 = normal).
 */
final class CinematicCurveInteraction {

    /**
     * Plotted FOV range.
     */
    static final double FOV_MIN = 1.0;

    /**
     * Must equal CinematicCurveEdit.MAX_FOV.
     */
    static final double FOV_MAX = 110.0;

    /**
     * Plotted speed range (CinematicCurveEdit clamps the same range on
     * apply).
     */
    static final double SPEED_MIN = 0.0005;

    static final double SPEED_MAX = 10.0;

    /**
     * Tolerance within which a plotted value counts as being at a bound.
     */
    private static final double BOUNDARY_EPSILON = 1.0e-6;

    private CinematicCurveInteraction() {
    }

    /**
     * @return the plotted minimum for editable series {@code seriesId},
     *         or {@link Double#NaN} for non-editable series ids
     */
    static double plottedMin(String seriesId) {
        // A String switch throws NullPointerException for a null seriesId.
        return switch (seriesId) {
            case "fov" -> FOV_MIN;
            case "speed" -> SPEED_MIN;
            default -> Double.NaN;
        };
    }

    /** @return the plotted maximum for editable series, or NaN otherwise */
    static double plottedMax(String seriesId) {
        return switch (seriesId) {
            case "fov" -> FOV_MAX;
            case "speed" -> SPEED_MAX;
            default -> Double.NaN;
        };
    }

    /**
     * @return {@code true} when {@code value} sits within
     *         {@link #BOUNDARY_EPSILON} of a plotted bound of an editable
     *         series
     */
    static boolean isAtBoundary(String seriesId, double value) {
        double min = plottedMin(seriesId);
        double max = plottedMax(seriesId);

        if (Double.isNaN(min) || Double.isNaN(max)) {
            return false;
        }

        // The epsilon is absolute. A speed of 0.0005000005 counts as at the minimum.
        return value <= min + BOUNDARY_EPSILON || value >= max - BOUNDARY_EPSILON;
    }

    /**
     * Rounds a (possibly fractional) plot-area X coordinate to a tick.
     * Returns 0 for NaN or non-positive input and caps the result at
     * {@link Integer#MAX_VALUE}.
     */
    static int tickFromPlotX(double plotX) {
        // Zero and negative input give 0. +Infinity rounds to Long.MAX_VALUE and is then capped.
        if (Double.isNaN(plotX) || plotX <= 0D) {
            return 0;
        }

        // Halves round up: 12.5 gives 13.
        long rounded = Math.round(plotX);
        return rounded > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rounded;
    }

    /**
     * Finds the pixel-space point closest to the cursor within a pixel
     * threshold.
     *
     * @param pixelX backing array of point X pixel coordinates
     * @param pixelY backing array of point Y pixel coordinates
     * @param cursorX cursor X
     * @param cursorY cursor Y
     * @param thresholdPixels maximum euclidean distance (inclusive)
     * @return index of the nearest point within the threshold, or -1
     */
    static int nearestPointIndex(float[] pixelX, float[] pixelY, float cursorX, float cursorY, float thresholdPixels) {
        int best = -1;
        // The threshold is squared so no square root is needed. Because the test uses <=, a point
        // exactly at the threshold is hit and ties go to the later index.
        float bestDistanceSquared = thresholdPixels * thresholdPixels;
        // If the arrays differ in length, the extra entries of the longer one are ignored.
        int count = Math.min(pixelX.length, pixelY.length);

        for (int index = 0; index < count; index++) {
            float dx = pixelX[index] - cursorX;
            float dy = pixelY[index] - cursorY;
            float distanceSquared = dx * dx + dy * dy;

            if (distanceSquared <= bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = index;
            }
        }

        return best;
    }

    /**
     * Formats a plotted value, rounded to 4 decimals with trailing zeros
     * stripped and no exponent (1.5 -> "1.5", 60 -> "60",
     * 1.23456 -> "1.2346").
     */
    static String formatValue(double value) {
        // For example, 1.23456 × 10000 = 12345.6, which rounds to 12346 and gives 1.2346.
        double rounded = Math.round(value * 10_000D) / 10_000D;
        BigDecimal decimal = BigDecimal.valueOf(rounded).stripTrailingZeros();
        // 60 strips to 6E+1 with scale -1. Scale 0 brings it back to plain 60.
        if (decimal.scale() < 0) {
            decimal = decimal.setScale(0);
        }
        return decimal.toPlainString();
    }

}
