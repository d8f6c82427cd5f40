/*
 * Assesses a replay, given as a directory or as a file opened through FileSystems.newFileSystem,
 * and returns a ReplayHealthReport with a severity state and a list of problems. classifyRoot
 * reads metadata.json, falling back to metadata.json.old and then metadata.json.new, checks format
 * versions, verifies each listed chunk against its payload manifest, scans the chunk-cache shards
 * for their intact frame counts, and last checks that each cache index a timeline chunk references
 * lies inside those intact frames. The shard scan must run before the reference check because it
 * fills the map the check reads. Each finding raises the state through ReplayHealthState.max, so
 * the result is the most severe finding.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonParser;
import com.mivefen.flashreplay.io.ReferencedShardCollector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ReplayHealthClassifier {
    /**
     * Each shard frame starts with a 4-byte big-endian length prefix.
     */
    private static final int CACHE_SHARD_LENGTH_PREFIX_BYTES = Integer.BYTES;
    /**
     * A frame claiming more than 64 MiB is treated as damage instead of being skipped.
     */
    private static final int CACHE_SHARD_MAX_PACKET_BYTES = 64 * 1024 * 1024;

    private ReplayHealthClassifier() {
    }

    public static ReplayHealthReport classify(Path replaySource) {
        if (!Files.exists(replaySource)) {
            return new ReplayHealthReport(
                    ReplayHealthState.MISSING_SOURCE,
                    List.of("Replay source does not exist: " + replaySource),
                    null,
                    false
            );
        }

        if (Files.isDirectory(replaySource)) {
            return classifyRoot(replaySource);
        }

        // Try-with-resources closes the file system once classifyRoot returns; any failure to open
        // it, or any exception from the classification, becomes a DAMAGED report with no metadata.
        try (FileSystem fileSystem = FileSystems.newFileSystem(replaySource)) {
            return classifyRoot(fileSystem.getPath("/"));
        } catch (IOException | RuntimeException e) {
            return new ReplayHealthReport(
                    ReplayHealthState.DAMAGED,
                    List.of("Replay archive cannot be opened: " + e.getMessage()),
                    null,
                    false
            );
        }
    }

    public static ReplayHealthReport classifyRoot(Path root) {
        List<String> problems = new ArrayList<>();
        MetadataRead metadataRead = readMetadata(root, problems);
        // Without readable metadata nothing else can be checked; the problems list then holds the
        // reason each of the three metadata files failed.
        if (metadataRead.metadata == null) {
            return new ReplayHealthReport(
                    ReplayHealthState.DAMAGED,
                    problems,
                    null,
                    metadataRead.usedFallback
            );
        }

        ReplayMetadata metadata = metadataRead.metadata;
        ReplayHealthState state = metadataRead.usedFallback ? ReplayHealthState.RECOVERABLE : ReplayHealthState.OK;
        if (metadataRead.usedFallback) {
            problems.add("Primary metadata was unavailable; fallback metadata was used");
        }
        // This reader supports format 1 only: a higher minimum reader version makes the replay
        // UNSUPPORTED, while a newer format alone, or v0, is only a WARNING.
        if (metadata.minReaderFormatVersion > 1) {
            problems.add("Replay requires metadata reader format " + metadata.minReaderFormatVersion + " but this reader supports 1");
            state = state.max(ReplayHealthState.UNSUPPORTED);
        }
        if (metadata.formatVersion > 1) {
            problems.add("Replay metadata format " + metadata.formatVersion + " is newer than this reader format 1");
            state = state.max(ReplayHealthState.WARNING);
        }
        if (metadata.formatVersion == 0) {
            problems.add("Metadata v0 has no replay trust manifest");
            state = state.max(ReplayHealthState.WARNING);
        }
        if (metadata.chunks.isEmpty()) {
            problems.add("Replay metadata has no chunks");
            state = state.max(ReplayHealthState.DAMAGED);
        }

        // A missing chunk alone is RECOVERABLE, but once one is missing, each chunk found present
        // later in the iteration order of metadata.chunks is DAMAGED, because the gap is then
        // followed by data.
        boolean missingChunk = false;
        for (var entry : metadata.chunks.entrySet()) {
            String chunkName = entry.getKey();
            ReplayChunkMetadata chunk = entry.getValue();
            Path chunkPath = root.resolve(chunkName);
            if (!Files.exists(chunkPath)) {
                missingChunk = true;
                problems.add("Missing replay chunk: " + chunkName);
                state = state.max(ReplayHealthState.RECOVERABLE);
                // A missing chunk has nothing to analyze, so the payload check is skipped.
                continue;
            }
            if (missingChunk) {
                problems.add("Replay chunk exists after a missing chunk: " + chunkName);
                state = state.max(ReplayHealthState.DAMAGED);
            }
            try {
                // A read or analysis failure is reported and marks the replay DAMAGED without
                // stopping the loop over the remaining chunks.
                ReplayChunkAnalyzer.PayloadInfo actual = ReplayChunkAnalyzer.analyze(chunkPath);
                state = comparePayloadManifest(chunkName, chunk, actual, problems, state);
            } catch (IOException | RuntimeException e) {
                problems.add("Replay chunk cannot be read: " + chunkName + " (" + e.getMessage() + ")");
                state = state.max(ReplayHealthState.DAMAGED);
            }
        }

        // Cross-reference the timeline against the chunk-cache shards: a timeline may only reference cached
        // chunks that are present in the intact part of their shard.
        Map<Integer, Integer> intactShardFrameCounts = new HashMap<>();
        // Must run first: the reference check treats a shard with no entry in the map as absent.
        state = validateChunkCacheShards(root, intactShardFrameCounts, problems, state);
        state = validateTimelineChunkCacheReferences(root, metadata, intactShardFrameCounts, problems, state);

        return new ReplayHealthReport(state, problems, metadata, metadataRead.usedFallback);
    }

    private static ReplayHealthState validateChunkCacheShards(
            Path root,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        // A missing shard is not reported here; it only becomes a problem once a timeline reference needs it.
        state = validateChunkCacheShard(root.resolve("level_chunk_cache"), "level_chunk_cache", 0, intactShardFrameCounts, problems, state);
        // Numbered shards are read from 0 upward. Shards the rolling buffer has collected leave
        // gaps, so a missing number is skipped; references into it report the shard as absent.
        Path shardDir = root.resolve("level_chunk_caches");
        if (!Files.isDirectory(shardDir)) {
            return state;
        }
        // With no matching names this is -1 and the loop does not run.
        int lastShard = highestShardId(shardDir);
        for (int shard = 0; shard <= lastShard; shard++) {
            Path shardPath = shardDir.resolve(Integer.toString(shard));
            if (!Files.exists(shardPath)) {
                continue;
            }
            state = validateChunkCacheShard(shardPath, "level_chunk_caches/" + shard, shard, intactShardFrameCounts, problems, state);
        }
        return state;
    }

    private static ReplayHealthState validateChunkCacheShard(
            Path shardPath,
            String shardName,
            int shardIndex,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        // No count is recorded for a missing shard, so any reference into it later reports the
        // shard as absent.
        if (!Files.exists(shardPath)) {
            return state;
        }
        // Counts frames read completely; it is recorded on every exit path, so references below a
        // tear or damage point are still accepted.
        int intactFrames = 0;
        try (InputStream input = Files.newInputStream(shardPath)) {
            while (true) {
                // readNBytes returns fewer bytes only at end of stream; zero bytes means the shard
                // ended exactly on a frame boundary.
                byte[] sizeBytes = input.readNBytes(CACHE_SHARD_LENGTH_PREFIX_BYTES);
                if (sizeBytes.length == 0) {
                    // Clean end of shard.
                    break;
                }
                // One to three header bytes mean a write stopped mid-header; the frames before it
                // remain usable, hence RECOVERABLE.
                if (sizeBytes.length < CACHE_SHARD_LENGTH_PREFIX_BYTES) {
                    problems.add("Torn chunk cache shard " + shardName + ": truncated frame header at frame " + intactFrames);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.RECOVERABLE);
                }
                // Big-endian decode: bytes 00 00 01 00 give 256; a first byte of 0x80 or above
                // sets the sign bit, giving a negative size that the next check rejects.
                int frameSize = ((sizeBytes[0] & 0xFF) << 24)
                        | ((sizeBytes[1] & 0xFF) << 16)
                        | ((sizeBytes[2] & 0xFF) << 8)
                        | (sizeBytes[3] & 0xFF);
                if (frameSize < 0 || frameSize > CACHE_SHARD_MAX_PACKET_BYTES) {
                    problems.add("Damaged chunk cache shard " + shardName + ": invalid frame size " + frameSize + " at frame " + intactFrames);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.DAMAGED);
                }
                // A shortfall means the file ended inside the frame body, which is a torn write
                // rather than a corrupt size.
                long skipped = skipFully(input, frameSize);
                if (skipped < (long) frameSize) {
                    problems.add("Torn chunk cache shard " + shardName + ": frame " + intactFrames + " needed " + frameSize + " bytes, had " + skipped);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.RECOVERABLE);
                }
                intactFrames++;
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure is DAMAGED, but the frames counted so far are still
            // recorded.
            problems.add("Chunk cache shard cannot be read: " + shardName + " (" + e.getMessage() + ")");
            recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
            return state.max(ReplayHealthState.DAMAGED);
        }
        recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
        return state;
    }

    /**
     * The largest canonical decimal file name in the shard directory ("7", not "007"), or -1.
     */
    private static int highestShardId(Path shardDir) {
        int highest = -1;
        try (Stream<Path> entries = Files.list(shardDir)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString().replace("/", "");
                // The pattern accepts "0" or one to nine digits without a leading zero, so
                // parseInt cannot overflow (at most 999999999) and names such as "007" are never
                // counted.
                if (name.matches("0|[1-9][0-9]{0,8}")) {
                    highest = Math.max(highest, Integer.parseInt(name));
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unlistable folder is scanned as far as it was listed.
        }
        return highest;
    }

    private static void recordIntactFrameCount(Map<Integer, Integer> intactShardFrameCounts, int shardIndex, int intactFrames) {
        // More than one file can map to shard 0; keep the largest intact frame count among them.
        intactShardFrameCounts.merge(shardIndex, intactFrames, Math::max);
    }

    private static ReplayHealthState validateTimelineChunkCacheReferences(
            Path root,
            ReplayMetadata metadata,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        // Chunks missing on disk are skipped here; they were already reported by the per-chunk
        // loop.
        for (String chunkName : metadata.chunks.keySet()) {
            Path chunkPath = root.resolve(chunkName);
            if (!Files.exists(chunkPath)) {
                continue;
            }
            try {
                state = validateChunkCacheReferences(chunkPath, chunkName, intactShardFrameCounts, problems, state);
            } catch (IOException | RuntimeException ignored) {
                // Best-effort reference walk; unreadable chunks are reported by the per-chunk check above.
            }
        }
        return state;
    }

    /**
     * The reference walk itself lives in ReferencedShardCollector. Implausible framing ends the
     * walk with the state unchanged, so only checkCacheReference raises it.
     */
    private static ReplayHealthState validateChunkCacheReferences(
            Path chunkPath,
            String chunkName,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) throws IOException {
        // The single-element array lets the lambda carry the state forward, since a lambda can
        // only capture effectively final locals.
        ReplayHealthState[] walked = {state};
        ReferencedShardCollector.forEachCacheReference(chunkPath, globalCacheIndex ->
                walked[0] = checkCacheReference(globalCacheIndex, chunkName, intactShardFrameCounts, problems, walked[0]));
        return walked[0];
    }

    private static ReplayHealthState checkCacheReference(
            int globalCacheIndex,
            String chunkName,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        if (globalCacheIndex < 0) {
            problems.add("Timeline chunk " + chunkName + " references a negative cache index " + globalCacheIndex);
            return state.max(ReplayHealthState.DAMAGED);
        }
        // The global index splits into shard and frame by CHUNK_CACHE_SIZE; if that size were
        // 1000, index 2005 would be shard 2, frame 5.
        int shard = globalCacheIndex / Recorder.CHUNK_CACHE_SIZE;
        int frame = globalCacheIndex % Recorder.CHUNK_CACHE_SIZE;
        Integer intactFrames = intactShardFrameCounts.get(shard);
        // A null count means no shard file for that index was scanned; otherwise the frame must be
        // below the intact count, so frame 3 of a shard with 3 intact frames fails.
        if (intactFrames == null || frame >= intactFrames) {
            problems.add("Timeline chunk " + chunkName + " references cache index " + globalCacheIndex
                    + " (shard " + shard + ", frame " + frame + ") past the last intact shard frame ("
                    + (intactFrames == null ? "shard absent" : intactFrames + " intact frames") + ")");
            return state.max(ReplayHealthState.DAMAGED);
        }
        return state;
    }

    private static long skipFully(InputStream input, int byteCount) throws IOException {
        long skipped = 0L;
        long remaining = byteCount;
        // The scratch buffer is at most 8192 bytes; a zero-byte frame gives an empty buffer, the
        // loop does not run, and 0 is returned.
        byte[] scratch = new byte[(int) Math.min(remaining, 8192L)];
        while (remaining > 0L) {
            // Bytes are read rather than skipped so the count reflects only bytes that are
            // actually present.
            int read = input.read(scratch, 0, (int) Math.min(remaining, (long) scratch.length));
            // read returns -1 at end of stream, leaving skipped below byteCount.
            if (read < 0) {
                break;
            }
            skipped += read;
            remaining -= read;
        }
        return skipped;
    }

    private static ReplayHealthState comparePayloadManifest(
            String chunkName,
            ReplayChunkMetadata metadata,
            ReplayChunkAnalyzer.PayloadInfo actual,
            List<String> problems,
            ReplayHealthState state
    ) {
        // Without a complete manifest there is nothing to compare, so the chunk only earns a
        // WARNING.
        if (!metadata.hasCompletePayloadManifest()) {
            problems.add("Replay chunk has no payload manifest: " + chunkName);
            return state.max(ReplayHealthState.WARNING);
        }
        // Every mismatch is reported, not only the first, and each raises the state to DAMAGED.
        if (metadata.byteSize != actual.byteSize()) {
            problems.add("Replay chunk byte size mismatch for " + chunkName + ": metadata=" + metadata.byteSize + ", actual=" + actual.byteSize());
            state = state.max(ReplayHealthState.DAMAGED);
        }
        if (!metadata.sha256.equals(actual.sha256())) {
            problems.add("Replay chunk SHA-256 mismatch for " + chunkName);
            state = state.max(ReplayHealthState.DAMAGED);
        }
        // A null hasSnapshot or a negative snapshotByteSize means the manifest did not record that
        // value, so the comparison is skipped.
        if (metadata.hasSnapshot != null && metadata.hasSnapshot != actual.hasSnapshot()) {
            problems.add("Replay chunk snapshot presence mismatch for " + chunkName);
            state = state.max(ReplayHealthState.DAMAGED);
        }
        if (metadata.snapshotByteSize >= 0 && metadata.snapshotByteSize != actual.snapshotByteSize()) {
            problems.add("Replay chunk snapshot byte size mismatch for " + chunkName + ": metadata=" + metadata.snapshotByteSize + ", actual=" + actual.snapshotByteSize());
            state = state.max(ReplayHealthState.DAMAGED);
        }
        return state;
    }

    private static MetadataRead readMetadata(Path root, List<String> problems) {
        // Problems from a failed primary read stay in the list even when a fallback succeeds, so
        // the report explains why the fallback was needed.
        MetadataRead metadata = readMetadataFile(root.resolve("metadata.json"), false, problems);
        if (metadata.metadata != null) {
            return metadata;
        }

        // Both fallback reads are flagged usedFallback, which later lowers an otherwise OK state
        // to RECOVERABLE.
        metadata = readMetadataFile(root.resolve("metadata.json.old"), true, problems);
        if (metadata.metadata != null) {
            return metadata;
        }
        return readMetadataFile(root.resolve("metadata.json.new"), true, problems);
    }

    private static MetadataRead readMetadataFile(Path metadataPath, boolean usedFallback, List<String> problems) {
        if (!Files.exists(metadataPath)) {
            problems.add("Missing metadata file: " + metadataPath.getFileName());
            return new MetadataRead(null, usedFallback);
        }

        try {
            String metadataJson = ReplayMetadata.readJsonCapped(metadataPath);
            // Blank content is treated as a missing file instead of being parsed.
            if (metadataJson.isBlank()) {
                problems.add("Blank metadata file: " + metadataPath.getFileName());
                return new MetadataRead(null, usedFallback);
            }
            // getAsJsonObject throws for JSON that is not an object; that exception is caught
            // below and reported as unreadable.
            ReplayMetadata metadata = ReplayMetadata.fromJson(JsonParser.parseString(metadataJson).getAsJsonObject());
            if (metadata == null) {
                problems.add("Invalid replay metadata: " + metadataPath.getFileName());
                return new MetadataRead(null, usedFallback);
            }
            return new MetadataRead(metadata, usedFallback);
        } catch (IOException | RuntimeException e) {
            problems.add("Unreadable metadata file " + metadataPath.getFileName() + ": " + e.getMessage());
            return new MetadataRead(null, usedFallback);
        }
    }

    private record MetadataRead(ReplayMetadata metadata, boolean usedFallback) {
    }
}
