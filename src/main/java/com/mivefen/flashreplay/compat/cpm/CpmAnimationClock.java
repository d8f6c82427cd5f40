package com.mivefen.flashreplay.compat.cpm;

/**
 * Pure, Minecraft-free animation-tick math for the CPM bridge.
 *
 * <p>Converts a replay tick (and optionally a partial tick) into animation
 * seconds relative to an avatar's base tick. This class owns the conversion
 * only; it never touches reflection or mutates CPM objects.</p>
 */
public final class CpmAnimationClock {

    /** Game-tick rate used to convert ticks → animation seconds. */
    private final double ticksPerSecond;

    /**
     * Create a clock converting replay ticks to animation seconds at the given
     * tick rate.
     *
     * @param ticksPerSecond ticks per second (must be &gt; 0)
     */
    public CpmAnimationClock(double ticksPerSecond) {
        // Rejecting zero and negatives keeps the divisor in animationSeconds finite and the result
        // non-negative.
        if (ticksPerSecond <= 0.0) {
            throw new IllegalArgumentException("ticksPerSecond must be positive");
        }
        this.ticksPerSecond = ticksPerSecond;
    }

    /** A clock at the vanilla 20 ticks/second rate. */
    public static CpmAnimationClock vanilla() {
        return new CpmAnimationClock(20.0D);
    }

    /**
     * Animation time in seconds for the current replay tick + partial tick.
     *
     * @param replayTick     current replay scheduler tick
     * @param partialTick    interpolation fraction within the tick, clamped to {@code [0,1]}
     * @param avatarBaseTick the replay tick at which this avatar's animation
     *                       starts
     * @return animation seconds
     */
    public double animationSeconds(int replayTick, float partialTick, int avatarBaseTick) {
        // Ticks since the avatar's base, floored at 0. Example: replayTick 45, base 40 and partial
        // 0.5 give (5 + 0.5) / 20 = 0.275 s at the vanilla rate.
        double ticks = Math.max(0, replayTick - avatarBaseTick);
        double frac = partialTick < 0.0f ? 0.0D : Math.min(1.0D, partialTick);
        // No partial interpolation before the avatar's base tick.
        if (replayTick < avatarBaseTick) {
            frac = 0.0D;
        }
        return (ticks + frac) / ticksPerSecond;
    }

    /**
     * Animation time in seconds ignoring partial ticks (whole-tick resolution),
     * never negative.
     */
    public double animationSeconds(int replayTick, int avatarBaseTick) {
        // Example: replayTick 30 with base 40 gives 0; replayTick 50 with base 40 gives 0.5 s at
        // 20 ticks/second.
        return Math.max(0, replayTick - avatarBaseTick) / ticksPerSecond;
    }
}
