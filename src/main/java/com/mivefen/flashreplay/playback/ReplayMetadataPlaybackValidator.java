/*
 * Rejects replay metadata that cannot be played: the chunk map must be non-empty with every
 * duration at least 1, and the recorded data version must match the running game. Each check
 * returns normally on success and throws RuntimeException with a user-facing message on failure.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.util.Map;
import java.util.Objects;

import net.minecraft.SharedConstants;

final class ReplayMetadataPlaybackValidator {
    private ReplayMetadataPlaybackValidator() {}

    /**
     * Stops at the first chunk with a duration below 1 in the map's iteration order, so only that
     * chunk key appears in the message.
     */
    static void requirePlayableChunks(ReplayMetadata metadata) {
        Objects.requireNonNull(metadata, "metadata");
        if (metadata.chunks.isEmpty()) {
            throw new RuntimeException("Replay contains no chunks");
        }
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            if (entry.getValue().duration < 1) {
                throw new RuntimeException("Replay chunk '" + entry.getKey()
                        + "' has invalid duration " + entry.getValue().duration
                        + " (must be >= 1) — the archive is corrupt or was not produced by Flash Replay.");
            }
        }
    }

    static void requireCompatibleVersion(ReplayMetadata metadata) {
        Objects.requireNonNull(metadata, "metadata");
        checkVersionCompatibility(
                metadata.dataVersion,
                SharedConstants.getCurrentVersion().dataVersion().version(),
                metadata.versionString,
                SharedConstants.getCurrentVersion().name()
        );
    }

    /**
     * A recorded data version of 0 is accepted without comparison, as is an exact match; any other
     * difference throws. Example: recorded 100 against current 101 throws, with the recorded name
     * shown only when it is non-blank.
     */
    static void checkVersionCompatibility(
            int recordedDataVersion,
            int currentDataVersion,
            String recordedVersionName,
            String currentVersionName
    ) {
        if (recordedDataVersion == 0 || recordedDataVersion == currentDataVersion) {
            return;
        }
        String recorded = recordedVersionName == null || recordedVersionName.isBlank()
                ? "data version " + recordedDataVersion
                : recordedVersionName + " (data version " + recordedDataVersion + ")";
        throw new RuntimeException("This replay was recorded on " + recorded
                + " and cannot be played on this Minecraft version ("
                + currentVersionName + ", data version " + currentDataVersion
                + "). Open it with the Minecraft version it was recorded on.");
    }
}
