package com.mivefen.flashreplay.playback.seek;

import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.ReplaySourceTrustKey;
import com.mivefen.flashreplay.record.ReplaySourceTrustRejection;

import java.util.Optional;
import java.util.UUID;

/**
 * Identity of the source replay for fast-seek sidecars.
 *
 * <p>Fast-seek caches are <strong>data hints only</strong>: the cache is
 * rejected when any field drifts. The key is part of every persisted keyframe
 * so a stale {@code .kfr} is not reused across replay identities, content
 * fingerprints, data versions, or protocol versions.</p>
 *
 * <p>{@link #trustDecision(ReplayMetadata)} provides a deterministic rejection
 * reason when the replay header cannot be trusted.</p>
 */
public record FastSeekSourceKey(
        UUID replayIdentifier,
        String contentFingerprint,
        int dataVersion,
        int protocolVersion
) {
    /**
     * Only the identifier and fingerprint are constrained. Either version may hold any int,
     * including a negative one.
     */
    public FastSeekSourceKey {
        if (replayIdentifier == null) {
            throw new IllegalArgumentException("Fast seek source replayIdentifier must not be null");
        }
        if (contentFingerprint == null || contentFingerprint.isBlank()) {
            throw new IllegalArgumentException("Fast seek source contentFingerprint must not be blank");
        }
    }

    /** Builds a trusted key from a replay header, or empty if metadata is missing/incomplete. */
    public static Optional<FastSeekSourceKey> fromMetadata(ReplayMetadata metadata) {
        // The Optional is empty for every rejection; the reason is available only from
        // trustDecision.
        return trustDecision(metadata).key();
    }

    /** Builds a trusted key from a replay header or returns the rejection reason of the source trust check. */
    public static TrustDecision trustDecision(ReplayMetadata metadata) {
        ReplaySourceTrustKey.TrustDecision sourceDecision = ReplaySourceTrustKey.trustDecision(metadata);
        if (!sourceDecision.trusted()) {
            return TrustDecision.rejected(mapRejection(sourceDecision.rejection()));
        }

        // This is reached only for a trusted source decision. A trusted decision without a key
        // throws NoSuchElementException here.
        ReplaySourceTrustKey sourceKey = sourceDecision.key().orElseThrow();
        return TrustDecision.trusted(new FastSeekSourceKey(
                sourceKey.replayIdentifier(),
                sourceKey.contentFingerprint(),
                sourceKey.dataVersion(),
                sourceKey.protocolVersion()
        ));
    }

    /**
     * The switch has no default, so adding a constant to ReplaySourceTrustRejection fails
     * compilation until it is mapped here.
     */
    private static FastSeekTrustRejection mapRejection(ReplaySourceTrustRejection rejection) {
        return switch (rejection) {
            case NONE -> FastSeekTrustRejection.NONE;
            case MISSING_METADATA -> FastSeekTrustRejection.MISSING_METADATA;
            case MISSING_REPLAY_IDENTIFIER -> FastSeekTrustRejection.MISSING_REPLAY_IDENTIFIER;
            case MISSING_REPLAY_HEALTH -> FastSeekTrustRejection.MISSING_REPLAY_HEALTH;
            case REPLAY_HEALTH_NOT_OK -> FastSeekTrustRejection.REPLAY_HEALTH_NOT_OK;
            case MISSING_SOURCE_FINGERPRINT -> FastSeekTrustRejection.MISSING_SOURCE_FINGERPRINT;
            case MISSING_CONTENT_HASH -> FastSeekTrustRejection.MISSING_CONTENT_HASH;
            case BLANK_CONTENT_HASH -> FastSeekTrustRejection.BLANK_CONTENT_HASH;
        };
    }

    /** Result of trusting or rejecting a replay header for fast-seek caching. */
    public record TrustDecision(Optional<FastSeekSourceKey> key, FastSeekTrustRejection rejection) {
        /**
         * Null arguments are normalised, so trusted() depends only on whether a key is present.
         */
        public TrustDecision {
            key = key == null ? Optional.empty() : key;
            rejection = rejection == null ? FastSeekTrustRejection.NONE : rejection;
        }

        public boolean trusted() {
            return key.isPresent();
        }

        public static TrustDecision trusted(FastSeekSourceKey key) {
            return new TrustDecision(Optional.of(key), FastSeekTrustRejection.NONE);
        }

        public static TrustDecision rejected(FastSeekTrustRejection rejection) {
            return new TrustDecision(Optional.empty(), rejection);
        }
    }
}
