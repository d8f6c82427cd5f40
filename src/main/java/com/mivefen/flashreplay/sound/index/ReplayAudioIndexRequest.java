/*
 * Describes one audio index job for a replay and gives it an identity string. The canonical
 * constructor null-checks the references, clamps the counts and takes immutable copies of both
 * lists. create builds the same record, but first sets requestIdentity to the digest of a
 * ReplayAudioIndexFingerprint built from the other fields.
 */
package com.mivefen.flashreplay.sound.index;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ReplayAudioIndexRequest(
        String requestIdentity,
        Path replayArchive,
        UUID replayId,
        int totalTicks,
        int waveformBins,
        List<ReplayAudioIndexFingerprint.Chunk> chunks,
        List<ImportedTrack> importedTracks
) {
    public ReplayAudioIndexRequest {
        requestIdentity = Objects.requireNonNull(requestIdentity, "requestIdentity");
        replayArchive = Objects.requireNonNull(replayArchive, "replayArchive");
        replayId = Objects.requireNonNull(replayId, "replayId");
        // Negative tick counts become 0 and waveformBins is at least 1, so a request with -5 ticks
        // and 0 bins is stored as 0 ticks and 1 bin.
        totalTicks = Math.max(0, totalTicks);
        waveformBins = Math.max(1, waveformBins);
        chunks = chunks == null ? List.of() : List.copyOf(chunks);
        importedTracks = importedTracks == null ? List.of() : List.copyOf(importedTracks);
    }

    public static ReplayAudioIndexRequest create(
            Path replayArchive,
            UUID replayId,
            int totalTicks,
            int waveformBins,
            List<ReplayAudioIndexFingerprint.Chunk> chunks,
            List<ImportedTrack> importedTracks
    ) {
        // The lists are copied here as well, so the fingerprint and the record see the same
        // contents even if the caller changes its lists afterwards.
        List<ReplayAudioIndexFingerprint.Chunk> safeChunks = chunks == null ? List.of() : List.copyOf(chunks);
        List<ImportedTrack> safeTracks = importedTracks == null ? List.of() : List.copyOf(importedTracks);
        // Each track enters the fingerprint with its id, start tick and absolute normalized path,
        // plus -1, -1 and "pending" for the remaining three fields. Two paths that normalize to
        // the same absolute path therefore give the same fingerprint fields.
        List<ReplayAudioIndexFingerprint.ImportedTrack> unresolvedTracks = safeTracks.stream()
                .map(track -> new ReplayAudioIndexFingerprint.ImportedTrack(
                        track.id(),
                        track.startTick(),
                        track.path().toAbsolutePath().normalize().toString(),
                        -1L,
                        -1L,
                        "pending"
                ))
                .toList();
        String identity = new ReplayAudioIndexFingerprint(
                ReplayAudioIndexFingerprint.CURRENT_SCHEMA_VERSION,
                replayId,
                totalTicks,
                waveformBins,
                safeChunks,
                unresolvedTracks
        ).digest();
        return new ReplayAudioIndexRequest(
                identity,
                replayArchive,
                replayId,
                totalTicks,
                waveformBins,
                safeChunks,
                safeTracks
        );
    }

    public record ImportedTrack(
            String id,
            int startTick,
            Path path
    ) {
        public ImportedTrack {
            id = Objects.requireNonNull(id, "id");
            // A negative start tick is clamped to 0.
            startTick = Math.max(0, startTick);
            path = Objects.requireNonNull(path, "path");
        }
    }
}
