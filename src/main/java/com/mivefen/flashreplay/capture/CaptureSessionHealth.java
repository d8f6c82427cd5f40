package com.mivefen.flashreplay.capture;

/**
 * Health of a capture session, {@link #classify classified} from the reported writer state:
 * dropped frames or a nearly full queue degrade the session, a write error makes it critical.
 */
public enum CaptureSessionHealth {
    HEALTHY,
    DEGRADED,
    CRITICAL;

    /** Queue-fill ratio at which a session counts as degraded even before the first drop. */
    public static final double DEGRADED_QUEUE_RATIO = 0.75;

    /** Whether the capture may keep recording in this health state. */
    public boolean isUsable() {
        return this != CRITICAL;
    }

    public static CaptureSessionHealth classify(long droppedFrames, double queueFillRatio,
            boolean writeError) {
        // A write error is checked first, so it outranks drops and queue fill. CRITICAL is the
        // only unusable state.
        if (writeError) {
            return CRITICAL;
        }
        // A single dropped frame is enough, and a fill ratio of exactly 0.75 already degrades the
        // session.
        if (droppedFrames > 0 || queueFillRatio >= DEGRADED_QUEUE_RATIO) {
            return DEGRADED;
        }
        return HEALTHY;
    }
}
