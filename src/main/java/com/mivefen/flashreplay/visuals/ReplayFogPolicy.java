package com.mivefen.flashreplay.visuals;

/**
 * Pure replay-fog logic, independent of Minecraft's render state.
 */
public final class ReplayFogPolicy {
    public static final float MIN_SEPARATION = 1.0f;
    private static final float DEFAULT_START = 0.0f;
    private static final float DEFAULT_END = 1.0f;

    private ReplayFogPolicy() {}

    public record FogInterval(float start, float end) {}
    public record FogPlan(boolean apply, float start, float end) {}
    public record FogColor(float red, float green, float blue) {}

    /**
     * A non-finite start becomes 0 and a negative start is raised to 0. The end is kept only if it
     * lies at least one unit past the start; otherwise it becomes start + 1. Example: (5, 5.5)
     * gives (5, 6).
     */
    public static FogInterval normalize(float start, float end) {
        float safeStart = finiteNonNegativeOr(start, DEFAULT_START);
        if (isValidEnd(safeStart, end)) return new FogInterval(safeStart, end);
        return intervalFollowingStart(safeStart);
    }

    public static FogInterval editStart(float requestedStart, float currentEnd) {
        float safeStart = finiteNonNegativeOr(requestedStart, DEFAULT_START);
        if (isValidEnd(safeStart, currentEnd)) return new FogInterval(safeStart, currentEnd);
        // The current end is only replaced when it no longer fits after the new start.
        return intervalFollowingStart(safeStart);
    }

    /**
     * The end is floored at 1 so that a start of 0 still fits, and a non-finite end becomes 1. The
     * start moves down rather than the end moving up. Example: editEnd(5, 3) gives (2, 3).
     */
    public static FogInterval editEnd(float currentStart, float requestedEnd) {
        float safeEnd = finiteAtLeastOr(requestedEnd, 1.0f, DEFAULT_END);
        float safeStart = finiteNonNegativeOr(currentStart, DEFAULT_START);
        if (isValidEnd(safeStart, safeEnd)) return new FogInterval(safeStart, safeEnd);
        return new FogInterval(startPrecedingEnd(safeEnd), safeEnd);
    }

    /**
     * The interval is normalized even when the fog is not applied.
     */
    public static FogPlan plan(boolean enabled, boolean air, boolean thickFog, float start, float end) {
        FogInterval interval = normalize(start, end);
        boolean apply = enabled && air && !thickFog;
        return new FogPlan(apply, interval.start(), interval.end());
    }


    public static FogColor normalizeColor(float red, float green, float blue) {
        return new FogColor(normalizeColorComponent(red), normalizeColorComponent(green), normalizeColorComponent(blue));
    }

    /**
     * NaN and infinities become 0, and other values are clamped to [0, 1].
     */
    private static float normalizeColorComponent(float value) {
        if (!Float.isFinite(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }

    private static FogInterval intervalFollowingStart(float start) {
        float end = start + MIN_SEPARATION;
        // From 2^24 upward floats are spaced at least 2 apart, so start + 1 can round back to
        // start and fail the gap check.
        if (Float.isFinite(end) && end - start >= MIN_SEPARATION) return new FogInterval(start, end);

        // The start is too large for a full unit gap; fall back to the interval just below float-max.
        float safeEnd = Float.MAX_VALUE;
        float safeStart = Math.nextDown(safeEnd);
        return new FogInterval(safeStart, safeEnd);
    }

    private static float startPrecedingEnd(float end) {
        float start = end - MIN_SEPARATION;
        if (start >= 0f && end - start >= MIN_SEPARATION) return start;

        // Very large ends lack the precision for a full unit gap. Try the next float below the end,
        // otherwise fall back to zero.
        float previous = Math.nextDown(end);
        return previous >= 0f && end - previous >= MIN_SEPARATION ? previous : 0f;
    }

    /** An end must be finite, non-negative, and far enough after its start. */
    private static boolean isValidEnd(float start, float end) {
        return Float.isFinite(end) && end >= 0f && end - start >= MIN_SEPARATION;
    }

    /**
     * Finite negatives clamp to 0, while NaN and infinities take the fallback.
     */
    private static float finiteNonNegativeOr(float value, float fallback) {
        return Float.isFinite(value) ? Math.max(0f, value) : fallback;
    }

    private static float finiteAtLeastOr(float value, float minimum, float fallback) {
        return Float.isFinite(value) ? Math.max(minimum, value) : fallback;
    }
}
