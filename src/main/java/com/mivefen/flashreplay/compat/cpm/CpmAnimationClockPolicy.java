package com.mivefen.flashreplay.compat.cpm;

/**
 * Pure, Minecraft-free decision logic for how the CPM animation clock is driven
 * during replay.
 *
 * <ul>
 *   <li>At replay, the tick counter is PINNED to a value derived from the
 *       replay tick rather than advancing on its own.</li>
 *   <li>While the replay is paused, the partial tick is held at 0.</li>
 *   <li>Outside replay every decision is a pass-through.</li>
 * </ul>
 *
 * <p>Stateless, side-effect-free, no Minecraft references.</p>
 */
public final class CpmAnimationClockPolicy {

    /**
     * Sentinel meaning "do not override the tick counter" — i.e. live play. A
     * real replay value is always {@code replayTick - 1} clamped to &ge; 0,
     * never this.
     */
    public static final long DO_NOT_OVERRIDE = -1L;

    private CpmAnimationClockPolicy() {
        // static policy helpers only
    }

    /**
     * The pinned tick-counter value to report to CPM, or
     * {@link #DO_NOT_OVERRIDE} when not replaying (pass-through).
     *
     * <p>During replay this is a pure function of the replay tick:
     * {@code max(0, replayTick - 1)}.</p>
     *
     * @param replaying whether a replay is active
     * @param replayTick the current replay tick (meaningful only when
     *                   {@code replaying} is true)
     * @return the pinned tick-counter value, or {@link #DO_NOT_OVERRIDE} in live play
     */
    public static long pinnedTickCounter(boolean replaying, int replayTick) {
        // In live play the sentinel tells the caller to leave CPM's own counter alone.
        if (!replaying) {
            return DO_NOT_OVERRIDE;
        }
        // The tick is widened to long before subtracting, so Integer.MIN_VALUE cannot wrap. Ticks
        // 0 and 1 both pin to 0, and tick 100 pins to 99. The floor at 0 also means a replay value
        // can never equal the -1 sentinel.
        return Math.max(0L, (long) replayTick - 1L);
    }

    /**
     * Whether the pinned replay tick should be applied (ON) or the live CPM
     * value passed through (OFF).
     *
     * @param pinnedTickCounterValue the value from
     *        {@link #pinnedTickCounter(boolean, int)}
     */
    public static boolean shouldOverrideTickCounter(long pinnedTickCounterValue) {
        // This relies on -1 being reserved: pinnedTickCounter returns either -1 or a value of at
        // least 0.
        return pinnedTickCounterValue != DO_NOT_OVERRIDE;
    }

    /**
     * Whether the partial-tick update should be frozen this frame.
     *
     * @param replaying whether a replay is active
     * @param replayPaused whether the replay is paused
     *        ({@code ReplayServer.replayPaused})
     * @return true when replaying and paused
     */
    public static boolean shouldFreezePartialUpdate(boolean replaying, boolean replayPaused) {
        return replaying && replayPaused;
    }

    /**
     * The partial tick CPM should use: 0 while the update is frozen, otherwise
     * the live value.
     *
     * @param cpmPartialTick the live partial tick
     * @return 0 when frozen, the live partial tick otherwise
     */
    public static float effectivePartial(boolean replaying, boolean replayPaused,
                                         float cpmPartialTick) {
        // A paused replay reports a zero fraction, so the pose stays on the whole tick. Live play
        // and a running replay pass the value through unchanged.
        if (shouldFreezePartialUpdate(replaying, replayPaused)) {
            return 0.0f;
        }
        return cpmPartialTick;
    }
}
