package com.mivefen.flashreplay.playback.seek;

/** Deterministic reason a replay was not eligible for fast-seek side hints. */
public enum FastSeekTrustRejection {
    /**
     * NONE goes with trusted decisions and is also the default when a rejection is null.
     */
    NONE,
    MISSING_METADATA,
    MISSING_REPLAY_IDENTIFIER,
    MISSING_REPLAY_HEALTH,
    REPLAY_HEALTH_NOT_OK,
    MISSING_SOURCE_FINGERPRINT,
    MISSING_CONTENT_HASH,
    BLANK_CONTENT_HASH,
    /**
     * FastSeekSourceKey.mapRejection never produces this constant or the ones after it.
     */
    MISSING_CHUNK_METADATA,
    MISSING_CHUNK_NAME,
    NEGATIVE_CHUNK_START_TICK,
    INVALID_CHUNK_SIZE,
    MISSING_CHUNK_HEALTH,
    CHUNK_HEALTH_NOT_OK,
    MISSING_CHUNK_HASH,
    BLANK_CHUNK_HASH
}
