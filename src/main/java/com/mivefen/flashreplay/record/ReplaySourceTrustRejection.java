/*
 * Reasons trustDecision gives for refusing a replay; NONE accompanies a trusted decision.
 */
package com.mivefen.flashreplay.record;

public enum ReplaySourceTrustRejection {
	NONE,
	MISSING_METADATA,
	MISSING_REPLAY_IDENTIFIER,
	MISSING_REPLAY_HEALTH,
	REPLAY_HEALTH_NOT_OK,
	MISSING_SOURCE_FINGERPRINT,
	MISSING_CONTENT_HASH,
	BLANK_CONTENT_HASH
}
