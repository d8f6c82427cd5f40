package com.mivefen.flashreplay.cinematic.camera.duel;

/**
 * Per-bake configuration for the duel framer. Lives as a single immutable value
 * the solver and bake-window planner consume — the caller builds it once and
 * hands it down.
 *
 * Distance model:
 *
 * ```
 * distance = clamp(baseDistance + separation * separationFactor, min, max)
 * ```
 *
 * `separation` comes from `DuelCameraTargetPair.horizontalSeparation`. `baseDistance`
 * is a flat offset the caller picks to set "shot tightness" — bigger =
 * pull-out. `separationFactor` scales the influence of the gap (1.0 adds
 * 1.0 block of distance per 1.0 block of separation).
 *
 * Anchor model:
 *
 * - `AVERAGE` — camera looks at the midpoint 50/50 between targets.
 * - `TARGET_A` / `TARGET_B` — camera centres on one target; useful when the
 * duel has a clear protagonist.
 * - `BIAS` — weighted midpoint via `bias ∈ [0..1]` (`0.5` = average,
 * `0.0` = centre on A, `1.0` = centre on B).
 *
 * Vertical mode:
 *
 * - `AVERAGE` — look at the average Y of both targets.
 * - `GROUND` — use `min(target.y)` of both targets.
 * - `TARGET_A` / `TARGET_B` — pin the look-at Y to one of them.
 *
 * `rightSide` mirrors the screen-side: `true` = camera on the +perp-axis side
 * of the A→B line, `false` mirrors it.
 *
 * @param anchorMode which target the look-at anchor leans toward
 * @param verticalMode vertical-axis policy of the look-at anchor
 * @param baseDistance flat camera distance offset (blocks)
 * @param separationFactor multiplier applied to `DuelCameraTargetPair.horizontalSeparation()`
 * @param minDistance lower clamp for the final distance
 * @param maxDistance upper clamp for the final distance
 * @param heightOffset added to the look-at Y where the camera itself sits
 * @param bias weighted midpoint factor, clamped to [0..1] (only consulted when anchorMode == BIAS)
 * @param rightSide camera is on the +perp side when true, mirrored when false
 */
public record DuelCameraFraming(
        AnchorMode anchorMode,
        VerticalMode verticalMode,
        double baseDistance,
        double separationFactor,
        double minDistance,
        double maxDistance,
        double heightOffset,
        double bias,
        boolean rightSide
) {

    /**
     * Which target the look-at anchor prefers in the X/Z plane. `BIAS` uses
     * the `bias` field of `DuelCameraFraming`; `AVERAGE` ignores it; the
     * `TARGET_*` modes pin to one target exclusively.
     */
    public enum AnchorMode {
        /**
         * The solver's default branch also serves AVERAGE, so a constant without its own case
         * frames like AVERAGE.
         */
        AVERAGE,
        TARGET_A,
        TARGET_B,
        BIAS
    }

    /**
     * Vertical-axis policy of the look-at anchor. `TARGET_A`/`TARGET_B` reuse
     * the matching target's Y as-is.
     */
    public enum VerticalMode {
        /**
         * The solver's default branch also serves AVERAGE, so a constant without its own case uses
         * the average Y.
         */
        AVERAGE,
        GROUND,
        TARGET_A,
        TARGET_B
    }

    /**
     * Zero minDistance is allowed, and equal min and max pin the distance to one value. An
     * out-of-range bias is clamped, not rejected: 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    public DuelCameraFraming {
        if (anchorMode == null || verticalMode == null) {
            throw new IllegalArgumentException("anchor + vertical mode must not be null");
        }
        if (minDistance < 0.0 || maxDistance < minDistance) {
            throw new IllegalArgumentException("invalid distance clamp range");
        }
        bias = Math.max(0.0, Math.min(1.0, bias));
    }

    /**
     * Default framing: 4 blocks flat distance, 0.9 separation factor, 4..40
     * clamp, avg look-at + height 1.2, centred bias, right-side camera.
     */
    public static DuelCameraFraming defaults() {
        // With these values, separation 0 gives distance 4, separation 10 gives 4 + 9 = 13, and
        // the 40 cap is reached at separation 40 (4 + 36).
        return new DuelCameraFraming(
                AnchorMode.AVERAGE,
                VerticalMode.AVERAGE,
                4.0,
                0.9,
                4.0,
                40.0,
                1.2,
                0.5,
                true);
    }
}
