package com.mivefen.flashreplay.keyframe.handler;

/**
 * Collects the tick rate and freeze a timeline sets at one tick, without touching the game. Used to
 * pace export frames and replay playback.
 */
public class TickrateKeyframeCapture implements KeyframeHandler {

    private static final float NORMAL_TICKRATE = 20.0F;

    private float tickrate = NORMAL_TICKRATE;
    private boolean frozen;
    private int frozenDelay;

    /**
     * Back to normal speed: 20 ticks per second, not frozen.
     */
    public void resetPlaybackState() {
        this.tickrate = NORMAL_TICKRATE;
        this.frozen = false;
        this.frozenDelay = 0;
    }

    public float tickrate() {
        return tickrate;
    }

    public boolean frozen() {
        return frozen;
    }

    public int frozenDelay() {
        return frozenDelay;
    }

    @Override
    public boolean alwaysApplyLastKeyframe() {
        // The speed and freeze of the last keyframe hold after it, as in the real-time mapping.
        return true;
    }

    @Override
    public void applyTickrate(float tickrate) {
        this.tickrate = tickrate;
    }

    @Override
    public void applyFreeze(boolean frozen, int frozenDelay) {
        this.frozen = frozen;
        this.frozenDelay = frozenDelay;
    }
}
