package com.mivefen.flashreplay.playback.seek;

/** Rejects keyframe payloads that are missing or whose origin is not LIVE_WORLD. */
public final class KeyframeRestorePayloadGuard {
    private KeyframeRestorePayloadGuard() {}

    /**
     * Throws IllegalStateException for null and for every origin except LIVE_WORLD, including the
     * UNKNOWN that empty() and the shorter constructors produce.
     */
    public static void requireExecutable(KeyframePayloadV1 payload) {
        if (payload == null) throw new IllegalStateException("Cannot execute keyframe restore without a payload");
        if (payload.snapshotOrigin() != KeyframeSnapshotOrigin.LIVE_WORLD) {
            throw new IllegalStateException("Cannot execute keyframe restore from "
                    + payload.snapshotOrigin() + " snapshot payload");
        }
    }
}
