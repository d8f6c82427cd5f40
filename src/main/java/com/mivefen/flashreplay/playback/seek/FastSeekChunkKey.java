/*
 * Identifies an archive chunk by name, start tick, byte size and SHA-256 text, and turns chunk
 * metadata into either such a key or one rejection reason. Record equality over all four fields is
 * what lets a keyframe match only identical chunk bytes. The TrustDecision factories yield either
 * a present key with NONE or an empty key with a reason.
 */
package com.mivefen.flashreplay.playback.seek;

import com.mivefen.flashreplay.record.ReplayChunkMetadata;

import java.util.Optional;

/**
 * Identity of the archive chunk (segment) a keyframe was captured in. A keyframe is only restored
 * into the same chunk bytes it was captured from.
 */
public record FastSeekChunkKey(String chunkName, int startTick, long byteSize, String sha256) {
    /**
     * Only name and hash are null-checked here; tick, size and blank strings are screened by
     * trustDecision, so a key built directly may hold values trustDecision would reject.
     */
    public FastSeekChunkKey {
        if (chunkName == null) {
            throw new IllegalArgumentException("Fast seek chunk name must not be null");
        }
        if (sha256 == null) {
            throw new IllegalArgumentException("Fast seek chunk sha256 must not be null");
        }
    }

    /** Builds a trusted key from a chunk's metadata or returns why the chunk cannot be trusted. */
    public static TrustDecision trustDecision(String chunkName, ReplayChunkMetadata metadata) {
        // Checks run in a fixed order and the first failure wins: metadata with health "BAD" and a
        // null hash reports CHUNK_HEALTH_NOT_OK, not MISSING_CHUNK_HASH.
        if (metadata == null) {
            return TrustDecision.rejected(FastSeekTrustRejection.MISSING_CHUNK_METADATA);
        }
        if (chunkName == null || chunkName.isBlank()) {
            return TrustDecision.rejected(FastSeekTrustRejection.MISSING_CHUNK_NAME);
        }
        if (metadata.startTick < 0) {
            return TrustDecision.rejected(FastSeekTrustRejection.NEGATIVE_CHUNK_START_TICK);
        }
        if (metadata.byteSize <= 0) {
            return TrustDecision.rejected(FastSeekTrustRejection.INVALID_CHUNK_SIZE);
        }
        if (metadata.health == null) {
            return TrustDecision.rejected(FastSeekTrustRejection.MISSING_CHUNK_HEALTH);
        }
        // Health must equal "OK" exactly; the comparison is case-sensitive, so "ok" is rejected.
        if (!"OK".equals(metadata.health)) {
            return TrustDecision.rejected(FastSeekTrustRejection.CHUNK_HEALTH_NOT_OK);
        }
        if (metadata.sha256 == null) {
            return TrustDecision.rejected(FastSeekTrustRejection.MISSING_CHUNK_HASH);
        }
        if (metadata.sha256.isBlank()) {
            return TrustDecision.rejected(FastSeekTrustRejection.BLANK_CHUNK_HASH);
        }
        return TrustDecision.trusted(new FastSeekChunkKey(chunkName, metadata.startTick, metadata.byteSize, metadata.sha256));
    }

    public record TrustDecision(Optional<FastSeekChunkKey> key, FastSeekTrustRejection rejection) {
        public TrustDecision {
            // Null parts are normalised here, so trusted() and rejection() never throw and never
            // return null.
            key = key == null ? Optional.empty() : key;
            rejection = rejection == null ? FastSeekTrustRejection.NONE : rejection;
        }

        public boolean trusted() {
            return key.isPresent();
        }

        public static TrustDecision trusted(FastSeekChunkKey key) {
            return new TrustDecision(Optional.of(key), FastSeekTrustRejection.NONE);
        }

        public static TrustDecision rejected(FastSeekTrustRejection rejection) {
            return new TrustDecision(Optional.empty(), rejection);
        }
    }
}
