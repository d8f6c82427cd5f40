package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityGate;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityPreflight;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The compatibility preflight of the replay open for export: the environment it was recorded in
 * against the running game. The Start Export modal asks every frame, so the result is kept for the
 * replay's metadata and only worked out again for another replay.
 */
final class StartExportCompatibilityPreflight {
	private StartExportCompatibilityPreflight() {}

	private static @Nullable ReplayMetadata cachedMetadata;
	private static @Nullable ReplayCompatibilityPreflight.Result cachedResult;

	/** Null when no replay is open. */
	static synchronized @Nullable ReplayCompatibilityPreflight.Result forActiveReplayExport() {
		ReplayServer replayServer = FlashReplay.getReplayServer();
		ReplayMetadata metadata = replayServer == null ? null : replayServer.getMetadata();
		if (metadata == null) {
			cachedMetadata = null;
			cachedResult = null;
			return null;
		}
		if (metadata != cachedMetadata) {
			cachedResult = ReplayCompatibilityPreflight.forReplay(
				metadata.environment,
				metadata.namespacesForRegistries == null ? Map.of() : metadata.namespacesForRegistries,
				metadata.dataVersion,
				metadata.protocolVersion,
				ReplayCompatibilityGate.Operation.EXPORT);
			cachedMetadata = metadata;
		}
		return cachedResult;
	}
}
