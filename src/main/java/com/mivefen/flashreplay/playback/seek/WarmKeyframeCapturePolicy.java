package com.mivefen.flashreplay.playback.seek;

/** Warm-keyframe capture policy. */
public final class WarmKeyframeCapturePolicy {
    private static final float NORMAL_PLAYBACK_TICK_RATE = 20.0f;

    private WarmKeyframeCapturePolicy() {}

    /**
     * Capture only during unpaused playback that is not fast-forwarding or processing a snapshot,
     * at no more than the normal tick rate.
     */
    public static boolean canCapture(boolean replayPaused, boolean fastForwarding,
                                     boolean processingSnapshot, float desiredTickRateManual) {
        // The rate limit is inclusive. Capture is allowed at normal speed or slower, never above
        // it.
        return !replayPaused && !fastForwarding && !processingSnapshot
                && desiredTickRateManual <= NORMAL_PLAYBACK_TICK_RATE;
    }
}
