package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.ReplaySourceTrustKey;
import com.mivefen.flashreplay.record.ReplaySourceTrustRejection;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Whether the replay open now is the recording a project source was made from: checked by replay
 * UUID and content fingerprint (path and display name are labels only), then by game versions.
 */
public record CinematicSourceIdentitySummary(Status status, ReplaySourceTrustRejection liveTrustRejection) {

    public enum Status {
        TRUSTED,
        VERSION_MISMATCH,
        MISSING_STORED_FINGERPRINT,
        LIVE_SOURCE_UNTRUSTED,
        MISSING_SOURCE,
        REPLAY_UUID_MISMATCH,
        FINGERPRINT_MISMATCH
    }

    /**
     * The first failing check decides: a missing side, another replay UUID, no stored
     * fingerprint, live metadata that cannot be trusted, another fingerprint, other versions.
     */
    public static CinematicSourceIdentitySummary compare(@Nullable SourceReplayRef source, @Nullable ReplayMetadata metadata) {
        ReplaySourceTrustKey.TrustDecision decision = ReplaySourceTrustKey.trustDecision(metadata);
        ReplaySourceTrustRejection rejection = decision.rejection();
        if (source == null || metadata == null) {
            return new CinematicSourceIdentitySummary(Status.MISSING_SOURCE, rejection);
        }
        if (!Objects.equals(source.replayUuid, metadata.replayIdentifier)) {
            return new CinematicSourceIdentitySummary(Status.REPLAY_UUID_MISMATCH, rejection);
        }
        if (source.contentFingerprint == null || source.contentFingerprint.isBlank()) {
            return new CinematicSourceIdentitySummary(Status.MISSING_STORED_FINGERPRINT, rejection);
        }
        if (!decision.trusted()) {
            return new CinematicSourceIdentitySummary(Status.LIVE_SOURCE_UNTRUSTED, rejection);
        }
        ReplaySourceTrustKey key = decision.key().orElseThrow();
        if (!source.contentFingerprint.equals(key.contentFingerprint())) {
            return new CinematicSourceIdentitySummary(Status.FINGERPRINT_MISMATCH, rejection);
        }
        if (source.dataVersion != key.dataVersion() || source.protocolVersion != key.protocolVersion()) {
            return new CinematicSourceIdentitySummary(Status.VERSION_MISMATCH, rejection);
        }
        return new CinematicSourceIdentitySummary(Status.TRUSTED, rejection);
    }
}
