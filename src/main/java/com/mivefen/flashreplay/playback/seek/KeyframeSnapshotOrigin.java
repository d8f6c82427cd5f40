package com.mivefen.flashreplay.playback.seek;

/**
 * Producer origin recorded for a keyframe payload. Unrecognised ids map to
 * UNKNOWN.
 */
public enum KeyframeSnapshotOrigin {
    UNKNOWN(0),
    SEGMENT_START_REPLAY_SNAPSHOT(1),
    /** The only origin KeyframeRestorePayloadGuard accepts for restore. */
    LIVE_WORLD(2);

    /**
     * fromId matches on this id, so each constant must keep its number.
     */
    private final int id;

    KeyframeSnapshotOrigin(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Any unmatched id returns UNKNOWN rather than throwing, and the restore guard then rejects
     * it.
     */
    public static KeyframeSnapshotOrigin fromId(int id) {
        for (KeyframeSnapshotOrigin origin : values()) {
            if (origin.id == id) {
                return origin;
            }
        }
        return UNKNOWN;
    }
}
