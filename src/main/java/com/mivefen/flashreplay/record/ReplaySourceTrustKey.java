/*
 * Builds a trust key for a replay from its metadata: replay id, the fingerprint's contentHash, and
 * the data and protocol versions. trustDecision checks in a fixed order (metadata present, source
 * fingerprint present, health state OK, content hash present and non-blank, id present) and
 * returns either the first failing reason or a trusted decision carrying the key. fromMetadata
 * runs the same check and keeps only the Optional key.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.UUID;

public record ReplaySourceTrustKey(UUID replayIdentifier, String contentFingerprint, int dataVersion, int protocolVersion) {
	/**
	 * Enforces the non-null id and non-blank fingerprint that trustDecision checks first, so
	 * building a key directly from bad values throws IllegalArgumentException.
	 */
	public ReplaySourceTrustKey {
		if (replayIdentifier == null) {
			throw new IllegalArgumentException("Replay source trust replayIdentifier must not be null");
		}
		if (contentFingerprint == null || contentFingerprint.isBlank()) {
			throw new IllegalArgumentException("Replay source trust contentFingerprint must not be blank");
		}
	}

	public static Optional<ReplaySourceTrustKey> fromMetadata(ReplayMetadata metadata) {
		return trustDecision(metadata).key();
	}

	public static TrustDecision trustDecision(ReplayMetadata metadata) {
		if (metadata == null) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.MISSING_METADATA);
		}
		JsonObject fingerprint = metadata.sourceFingerprint;
		if (fingerprint == null) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.MISSING_SOURCE_FINGERPRINT);
		}
		// Health is checked before the content hash, so metadata with a fingerprint but no health
		// reports MISSING_REPLAY_HEALTH even when its hash is blank.
		ReplaySourceTrustRejection healthRejection = healthRejection(metadata.health);
		if (healthRejection != ReplaySourceTrustRejection.NONE) {
			return TrustDecision.rejected(healthRejection);
		}
		JsonElement contentHash = fingerprint.get("contentHash");
		// A JSON null, array or object value counts as missing.
		if (contentHash == null || !contentHash.isJsonPrimitive()) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.MISSING_CONTENT_HASH);
		}
		// A numeric or boolean primitive is accepted here and used in its string form.
		String hash = contentHash.getAsString();
		if (hash == null) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.MISSING_CONTENT_HASH);
		}
		if (hash.isBlank()) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.BLANK_CONTENT_HASH);
		}
		if (metadata.replayIdentifier == null) {
			return TrustDecision.rejected(ReplaySourceTrustRejection.MISSING_REPLAY_IDENTIFIER);
		}
		// dataVersion and protocolVersion are 0 when absent from the JSON, and a key with those
		// zeros is still trusted.
		return TrustDecision.trusted(new ReplaySourceTrustKey(metadata.replayIdentifier, hash, metadata.dataVersion, metadata.protocolVersion));
	}

	/**
	 * Absent health, absent state and a non-primitive state all map to MISSING_REPLAY_HEALTH; any
	 * state other than the exact, case-sensitive string "OK" is REPLAY_HEALTH_NOT_OK.
	 */
	private static ReplaySourceTrustRejection healthRejection(JsonObject health) {
		if (health == null) {
			return ReplaySourceTrustRejection.MISSING_REPLAY_HEALTH;
		}
		JsonElement state = health.get("state");
		if (state == null || !state.isJsonPrimitive()) {
			return ReplaySourceTrustRejection.MISSING_REPLAY_HEALTH;
		}
		return "OK".equals(state.getAsString()) ? ReplaySourceTrustRejection.NONE : ReplaySourceTrustRejection.REPLAY_HEALTH_NOT_OK;
	}

	/**
	 * trusted() looks only at the key, so the factory methods below pair a key with NONE and an
	 * empty key with a reason.
	 */
	public record TrustDecision(Optional<ReplaySourceTrustKey> key, ReplaySourceTrustRejection rejection) {
		public TrustDecision {
			// Null arguments are normalized, so key is never null and a null rejection becomes
			// NONE.
			key = key == null ? Optional.empty() : key;
			if (rejection == null) {
				rejection = ReplaySourceTrustRejection.NONE;
			}
		}

		public boolean trusted() {
			return key.isPresent();
		}

		public static TrustDecision trusted(ReplaySourceTrustKey key) {
			return new TrustDecision(Optional.of(key), ReplaySourceTrustRejection.NONE);
		}

		public static TrustDecision rejected(ReplaySourceTrustRejection rejection) {
			return new TrustDecision(Optional.empty(), rejection);
		}
	}
}
