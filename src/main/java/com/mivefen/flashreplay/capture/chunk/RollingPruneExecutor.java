/*
 * Prunes old chunks of a rolling recording. It indexes chunks from metadata, gets a plan from
 * RollingRetentionManager, trims that plan so the first surviving chunk has a snapshot, rewrites
 * the metadata and then deletes the segment files. Metadata is written before any deletion, so a
 * failed delete leaves a file without an entry rather than an entry without a file. The public
 * overloads use real deletion and the current clock, while the package-private ones take a
 * ChunkDeleter and a timestamp. The given ReplayMetadata object is changed in place.
 */
package com.mivefen.flashreplay.capture.chunk;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Rolling prune executor.
 *
 * <p>Removes prunable chunks from the replay metadata, writes the updated metadata, then deletes the
 * stale segment files. Payload shards are not touched here.</p>
 */
public final class RollingPruneExecutor {
    private RollingPruneExecutor() {
    }

    public static PruneResult prune(
            Path recordFolder,
            RollingRetentionManager.RetentionPolicy policy,
            Set<String> pinnedChunkNames,
            @Nullable String currentChunkName
    ) {
        // An unreadable or invalid metadata file ends the call with IllegalStateException before
        // anything is planned or touched.
        ReplayMetadata metadata = readMetadata(recordFolder.resolve("metadata.json"));
        return prune(recordFolder, metadata, policy, pinnedChunkNames, currentChunkName,
                (chunkName, chunkFile) -> Files.deleteIfExists(chunkFile), System.currentTimeMillis());
    }

    public static PruneResult prune(
            Path recordFolder,
            ReplayMetadata metadata,
            RollingRetentionManager.RetentionPolicy policy,
            Set<String> pinnedChunkNames,
            @Nullable String currentChunkName
    ) {
        return prune(recordFolder, metadata, policy, pinnedChunkNames, currentChunkName,
                (chunkName, chunkFile) -> Files.deleteIfExists(chunkFile), System.currentTimeMillis());
    }

    static PruneResult prune(
            Path recordFolder,
            RollingRetentionManager.RetentionPolicy policy,
            Set<String> pinnedChunkNames,
            @Nullable String currentChunkName,
            ChunkDeleter chunkDeleter,
            long computedAtEpochMs
    ) {
        ReplayMetadata metadata = readMetadata(recordFolder.resolve("metadata.json"));
        return prune(recordFolder, metadata, policy, pinnedChunkNames, currentChunkName, chunkDeleter, computedAtEpochMs);
    }

    static PruneResult prune(
            Path recordFolder,
            ReplayMetadata metadata,
            RollingRetentionManager.RetentionPolicy policy,
            Set<String> pinnedChunkNames,
            @Nullable String currentChunkName,
            ChunkDeleter chunkDeleter,
            long computedAtEpochMs
    ) {
        List<CaptureChunkRef> chunks = CaptureChunkIndex.fromMetadata(metadata);
        RollingRetentionManager.RetentionPlan plan = RollingRetentionManager.plan(
                chunks,
                policy,
                pinnedChunkNames,
                currentChunkName
        );
        // The plan may name chunks whose removal would leave a head without a snapshot, so it is
        // trimmed first.
        List<CaptureChunkRef> prunable = safePrunablePrefix(metadata, plan.prunableChunks());
        // With nothing to prune, neither metadata nor files are touched, and the result reports
        // the plan's retained range and size with metadataUpdated false.
        if (prunable.isEmpty()) {
            return new PruneResult(
                    false,
                    List.of(),
                    List.of(),
                    List.of(),
                    plan.retainedStartTick(),
                    plan.retainedEndTick(),
                    plan.retainedBytes(),
                    plan.blockedByPins()
            );
        }

        LinkedHashSet<String> prunedNames = new LinkedHashSet<>();
        for (CaptureChunkRef chunk : prunable) {
            prunedNames.add(chunk.chunkName());
        }

        // The head's start is computed before the pruned entries are dropped, because a head
        // without a stored start is derived from the durations of the chunks before it.
        applyMetadataPrune(metadata, prunedNames, retainedStartTick(metadata, prunedNames), computedAtEpochMs);
        writeMetadata(recordFolder.resolve("metadata.json"), metadata);

        List<String> deletedChunks = new ArrayList<>();
        List<String> deleteFailures = new ArrayList<>();
        for (String chunkName : prunedNames) {
            // Each failure is recorded and the loop goes on. The metadata no longer lists the
            // chunk, so its file is left on disk without an entry.
            try {
                chunkDeleter.delete(chunkName, recordFolder.resolve(chunkName));
                deletedChunks.add(chunkName);
            } catch (IOException | RuntimeException e) {
                deleteFailures.add(chunkName + ": " + e.getMessage());
            }
        }

        // Retained figures are recomputed from the updated metadata rather than taken from the
        // plan, since trimming may have kept more chunks.
        List<CaptureChunkRef> retained = CaptureChunkIndex.fromMetadata(metadata);
        long retainedBytes = retained.stream().mapToLong(CaptureChunkRef::byteSize).sum();
        int retainedStart = retained.stream().mapToInt(CaptureChunkRef::startTick).min().orElse(0);
        int retainedEnd = retained.stream().mapToInt(CaptureChunkRef::endTick).max().orElse(0);
        return new PruneResult(
                true,
                List.copyOf(prunedNames),
                List.copyOf(deletedChunks),
                List.copyOf(deleteFailures),
                retainedStart,
                retainedEnd,
                retainedBytes,
                plan.blockedByPins()
        );
    }

    private static List<CaptureChunkRef> safePrunablePrefix(ReplayMetadata metadata, List<CaptureChunkRef> planPrunable) {
        ArrayList<CaptureChunkRef> prunable = new ArrayList<>(planPrunable);
        // Drops chunks from the end of the list one at a time until the first chunk left in the
        // metadata has a snapshot. For example, if pruning A, B and C would leave a head without
        // one but C has one, C is dropped and only A and B are pruned. If no prefix works, nothing
        // is pruned.
        while (!prunable.isEmpty() && !retainedHeadIsSafe(metadata, prunable)) {
            prunable.removeLast();
        }
        return List.copyOf(prunable);
    }

    private static boolean retainedHeadIsSafe(ReplayMetadata metadata, List<CaptureChunkRef> prunable) {
        Set<String> prunedNames = new LinkedHashSet<>();
        for (CaptureChunkRef chunk : prunable) {
            prunedNames.add(chunk.chunkName());
        }
        ReplayChunkMetadata firstRetained = null;
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            if (!prunedNames.contains(entry.getKey())) {
                firstRetained = entry.getValue();
                break;
            }
        }
        // If everything would be pruned there is no head and the answer is false, so at least one
        // chunk always survives. Only a hasSnapshot value of TRUE counts; false or null does not.
        return firstRetained != null && firstRetained.hasSnapshot == Boolean.TRUE;
    }

    private static int retainedStartTick(ReplayMetadata metadata, Set<String> prunedNames) {
        int cumulativeStart = 0;
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            ReplayChunkMetadata chunk = entry.getValue();
            // Uses the same start derivation as CaptureChunkIndex, so the head's start matches the
            // range the index gave it.
            int startTick = chunk.startTick >= 0 ? chunk.startTick : cumulativeStart;
            if (!prunedNames.contains(entry.getKey())) {
                return startTick;
            }
            cumulativeStart = Math.addExact(startTick, chunk.duration);
        }
        return 0;
    }

    private static void applyMetadataPrune(
            ReplayMetadata metadata,
            Set<String> prunedNames,
            int retainedStartTick,
            long computedAtEpochMs
    ) {
        LinkedHashMap<String, ReplayChunkMetadata> retainedChunks = new LinkedHashMap<>();
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            if (!prunedNames.contains(entry.getKey())) {
                retainedChunks.put(entry.getKey(), entry.getValue());
            }
        }

        if (!retainedChunks.isEmpty()) {
            // The head becomes the new starting point of playback, so its snapshot is forced to be
            // played.
            retainedChunks.firstEntry().getValue().forcePlaySnapshot = true;
            // The head keeps its original start so later chunks and markers stay on the same ticks.
            retainedChunks.firstEntry().getValue().startTick = retainedStartTick;
        }
        metadata.chunks = retainedChunks;

        // Markers at ticks strictly before the new start are removed, and a marker exactly at the
        // start is kept. Example: start 200 with markers at 150 and 200 keeps only the one at 200.
        metadata.replayMarkers.headMap(retainedStartTick, false).clear();
        // The derived manifest is rebuilt after the chunk map is replaced, so it reflects only the
        // retained chunks.
        metadata.refreshDerivedTrustManifest(computedAtEpochMs);
    }

    private static ReplayMetadata readMetadata(Path metadataPath) {
        try {
            ReplayMetadata metadata = ReplayMetadata.read(metadataPath);
            // The IllegalStateException thrown here is also caught below and wrapped as a read
            // failure.
            if (metadata == null) {
                throw new IllegalStateException("Invalid replay metadata: " + metadataPath);
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read replay metadata: " + metadataPath, e);
        }
    }

    private static void writeMetadata(Path metadataPath, ReplayMetadata metadata) {
        try {
            String metadataJson = FlashReplayGson.COMPRESSED.toJson(metadata.toJson());
            DurableFiles.writeTextAtomically(metadataPath, metadataJson);
            // The same JSON also goes to a sibling ".old" file, and each file is written
            // atomically.
            DurableFiles.writeTextAtomically(metadataPath.resolveSibling(metadataPath.getFileName() + ".old"), metadataJson);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot update replay metadata: " + metadataPath, e);
        }
    }

    @FunctionalInterface
    interface ChunkDeleter {
        /**
         * Receives the chunk name and its resolved file. Either a checked IOException or a runtime
         * exception counts as a delete failure.
         */
        void delete(String chunkName, Path chunkFile) throws IOException;
    }

    public record PruneResult(
            boolean metadataUpdated,
            List<String> prunedChunkNames,
            List<String> deletedChunkNames,
            List<String> deleteFailures,
            int retainedStartTick,
            int retainedEndTick,
            long retainedBytes,
            List<String> blockedByPins
    ) {
        /**
         * Copies every list so a result is never affected by later changes to the caller's lists.
         * List.copyOf also throws on null lists or elements.
         */
        public PruneResult {
            prunedChunkNames = List.copyOf(prunedChunkNames);
            deletedChunkNames = List.copyOf(deletedChunkNames);
            deleteFailures = List.copyOf(deleteFailures);
            blockedByPins = List.copyOf(blockedByPins);
        }
    }
}
