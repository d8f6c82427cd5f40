package com.mivefen.flashreplay.cinematic.vfx;

/**
 * Maps export frame indices back to source ticks, sampling at
 * {@code baseTick + frame * ticksPerFrame}.
 */
public final class VfxExportFrameSchedule {

    private final double ticksPerFrame;

    public VfxExportFrameSchedule(double tickRate, double fps) {
        if (tickRate <= 0D || fps <= 0D) {
            throw new IllegalArgumentException("tickRate + fps must be positive");
        }
        // Example: tickRate 20 and fps 40 give 0.5 ticks per frame.
        this.ticksPerFrame = tickRate / fps;
    }

    public double ticksPerFrame() {
        return ticksPerFrame;
    }

    /**
     * @param baseTick  source tick of frame zero
     * @param frameIndex zero-based output frame
     */
    public double tickAtFrame(int baseTick, int frameIndex) {
        if (frameIndex < 0) {
            throw new IllegalArgumentException("frameIndex must be non-negative");
        }
        // The multiplication is in double, so large frame indices do not overflow int.
        return baseTick + frameIndex * ticksPerFrame;
    }

    public int frameCount(int baseTick, int endTick) {
        if (endTick < baseTick) {
            return 0;
        }
        // Both endpoints count. Example: base 0, end 20, 0.5 ticks per frame gives floor(40) + 1 =
        // 41 frames.
        return (int) Math.floor((endTick - baseTick) / ticksPerFrame) + 1;
    }
}
