package com.mivefen.flashreplay.record;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.action.ActionLevelChunkCached;
import com.mivefen.flashreplay.io.ReplayChunkMagic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classifies a replay folder or archive. The state only ever rises through ReplayHealthState.max,
 * and every finding is added to the problem list.
 */
public final class ReplayHealthClassifier {
    private static final int CACHE_SHARD_LENGTH_PREFIX_BYTES = Integer.BYTES;
    private static final int CACHE_SHARD_MAX_PACKET_BYTES = 64 * 1024 * 1024;

    private ReplayHealthClassifier() {
    }

    /**
     * A missing path gives MISSING_SOURCE. A directory is read in place. Anything else is opened
     * as a file system, and failure to open it gives DAMAGED with no metadata.
     */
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

        try (FileSystem fileSystem = FileSystems.newFileSystem(replaySource)) {
            // Classification runs inside the try, so the archive stays open while chunks and
            // shards are read.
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
        // Without readable metadata nothing else is checked, and the report is DAMAGED.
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
        // A higher minimum reader version makes the replay UNSUPPORTED, while a newer format alone
        // is only a WARNING.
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

        boolean missingChunk = false;
        // The missing flag is sticky and depends on the iteration order of metadata.chunks.
        // Missing chunks only at the end stay RECOVERABLE, but a present chunk after a gap is
        // DAMAGED.
        for (var entry : metadata.chunks.entrySet()) {
            String chunkName = entry.getKey();
            ReplayChunkMetadata chunk = entry.getValue();
            Path chunkPath = root.resolve(chunkName);
            if (!Files.exists(chunkPath)) {
                missingChunk = true;
                problems.add("Missing replay chunk: " + chunkName);
                state = state.max(ReplayHealthState.RECOVERABLE);
                continue;
            }
            if (missingChunk) {
                problems.add("Replay chunk exists after a missing chunk: " + chunkName);
                state = state.max(ReplayHealthState.DAMAGED);
            }
            try {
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
        // Shards must be validated first, because the timeline check reads the intact frame counts
        // they record.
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
        // Numbered shards are read from 0 upward and the scan stops at the first missing number. A
        // shard after a gap is never counted, so references into it report the shard as absent.
        Path shardDir = root.resolve("level_chunk_caches");
        if (!Files.isDirectory(shardDir)) {
            return state;
        }
        for (int shard = 0; ; shard++) {
            Path shardPath = shardDir.resolve(Integer.toString(shard));
            if (!Files.exists(shardPath)) {
                break;
            }
            state = validateChunkCacheShard(shardPath, "level_chunk_caches/" + shard, shard, intactShardFrameCounts, problems, state);
        }
        return state;
    }

    /**
     * Each frame is a 4-byte big-endian length followed by that many bytes. The count of complete
     * frames is recorded on every exit path, so references into the intact prefix stay valid even
     * when the tail is bad.
     */
    private static ReplayHealthState validateChunkCacheShard(
            Path shardPath,
            String shardName,
            int shardIndex,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        if (!Files.exists(shardPath)) {
            return state;
        }
        int intactFrames = 0;
        try (InputStream input = Files.newInputStream(shardPath)) {
            while (true) {
                byte[] sizeBytes = input.readNBytes(CACHE_SHARD_LENGTH_PREFIX_BYTES);
                if (sizeBytes.length == 0) {
                    // Clean end of shard.
                    break;
                }
                // One to three leftover bytes mean a torn final write, which is recoverable.
                if (sizeBytes.length < CACHE_SHARD_LENGTH_PREFIX_BYTES) {
                    problems.add("Torn chunk cache shard " + shardName + ": truncated frame header at frame " + intactFrames);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.RECOVERABLE);
                }
                // Big-endian decoding. For example, bytes 00 00 01 00 give 256.
                int frameSize = ((sizeBytes[0] & 0xFF) << 24)
                        | ((sizeBytes[1] & 0xFF) << 16)
                        | ((sizeBytes[2] & 0xFF) << 8)
                        | (sizeBytes[3] & 0xFF);
                // A set high bit reads as negative. Either that or a size over 64 MiB means
                // corrupt framing rather than a torn tail, so the shard is DAMAGED.
                if (frameSize < 0 || frameSize > CACHE_SHARD_MAX_PACKET_BYTES) {
                    problems.add("Damaged chunk cache shard " + shardName + ": invalid frame size " + frameSize + " at frame " + intactFrames);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.DAMAGED);
                }
                // The bytes are read rather than skipped so that a short file shows up in the
                // returned count.
                long skipped = skipFully(input, frameSize);
                if (skipped < (long) frameSize) {
                    problems.add("Torn chunk cache shard " + shardName + ": frame " + intactFrames + " needed " + frameSize + " bytes, had " + skipped);
                    recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
                    return state.max(ReplayHealthState.RECOVERABLE);
                }
                intactFrames++;
            }
        } catch (IOException | RuntimeException e) {
            problems.add("Chunk cache shard cannot be read: " + shardName + " (" + e.getMessage() + ")");
            recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
            return state.max(ReplayHealthState.DAMAGED);
        }
        recordIntactFrameCount(intactShardFrameCounts, shardIndex, intactFrames);
        return state;
    }

    private static void recordIntactFrameCount(Map<Integer, Integer> intactShardFrameCounts, int shardIndex, int intactFrames) {
        // More than one file can map to shard 0; keep the largest intact frame count among them.
        intactShardFrameCounts.merge(shardIndex, intactFrames, Math::max);
    }

    /**
     * Only the path after the namespace is compared, matching readResourceLocationPath.
     */
    private static final String LEVEL_CHUNK_CACHED_PATH = ActionLevelChunkCached.INSTANCE.name().getPath();
    private static final int MAX_RESOURCE_LOCATION_LENGTH = Short.MAX_VALUE;

    private static ReplayHealthState validateTimelineChunkCacheReferences(
            Path root,
            ReplayMetadata metadata,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) {
        // Chunks that are missing were already reported by the per-chunk loop.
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
     * Walks the chunk layout in order: magic, a format version for current magic, the action type
     * names, the snapshot size, then records of type id, size and body. Implausible framing ends
     * the walk with the state unchanged, so only checkCacheReference raises it.
     */
    private static ReplayHealthState validateChunkCacheReferences(
            Path chunkPath,
            String chunkName,
            Map<Integer, Integer> intactShardFrameCounts,
            List<String> problems,
            ReplayHealthState state
    ) throws IOException {
        // Each length is bounded by the bytes left in the file, so a corrupt size cannot trigger a
        // huge read or skip.
        long fileSize = Files.size(chunkPath);
        try (ChunkCursor cursor = new ChunkCursor(new BufferedInputStream(Files.newInputStream(chunkPath)))) {
            int magic = cursor.readInt("magic");
            if (!ReplayChunkMagic.isKnown(magic)) {
                // Unknown chunk magic: nothing to reference-check.
                return state;
            }
            if (ReplayChunkMagic.isCurrent(magic)) {
                ReplayChunkMagic.validateFormatVersion(cursor.readVarInt("format version"));
            }
            int actionTypeCount = cursor.readVarInt("action count");
            // The cap bounds the boolean array allocated below.
            if (actionTypeCount < 0 || actionTypeCount > 65536) {
                // Implausible action count: stop walking.
                return state;
            }
            // Type ids index this array in the order the names were declared.
            boolean[] isCacheAction = new boolean[actionTypeCount];
            boolean anyCacheAction = false;
            for (int i = 0; i < actionTypeCount; i++) {
                String path = cursor.readResourceLocationPath("action name");
                if (LEVEL_CHUNK_CACHED_PATH.equals(path)) {
                    isCacheAction[i] = true;
                    anyCacheAction = true;
                }
            }
            int initialSize = cursor.readInt("snapshot size");
            if (initialSize < 0 || initialSize > fileSize - cursor.bytesRead()) {
                // Bad snapshot size: stop walking.
                return state;
            }
            if (!anyCacheAction) {
                // No cached-chunk action in this chunk: nothing to check.
                return state;
            }
            while (cursor.bytesRead() < fileSize) {
                int typeId = cursor.readVarInt("action id");
                int payloadSize = cursor.readInt("action size");
                // 67108864 is 64 MiB, the same limit as a shard frame.
                if (payloadSize < 0 || payloadSize > 67108864
                        || payloadSize > fileSize - cursor.bytesRead()) {
                    // Bad framing: stop walking.
                    return state;
                }
                // Ids that are out of range or not the cached-chunk action are skipped rather than
                // treated as errors.
                if (typeId < 0 || typeId >= isCacheAction.length || !isCacheAction[typeId]) {
                    cursor.skip(payloadSize, "action body");
                    continue;
                }
                // The cached-chunk id is the body's only content; a size mismatch stops the walk.
                long bodyStart = cursor.bytesRead();
                int globalCacheIndex = cursor.readVarInt("cached chunk id");
                if (cursor.bytesRead() - bodyStart != payloadSize) {
                    return state;
                }
                state = checkCacheReference(globalCacheIndex, chunkName, intactShardFrameCounts, problems, state);
            }
            return state;
        }
    }

    /**
     * A global index packs shard * 10000 + frame. For example, 20005 is shard 2, frame 5, and is
     * valid only if shard 2 has at least 6 intact frames.
     */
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
        int shard = globalCacheIndex / 10000;
        int frame = globalCacheIndex % 10000;
        Integer intactFrames = intactShardFrameCounts.get(shard);
        if (intactFrames == null || frame >= intactFrames) {
            problems.add("Timeline chunk " + chunkName + " references cache index " + globalCacheIndex
                    + " (shard " + shard + ", frame " + frame + ") past the last intact shard frame ("
                    + (intactFrames == null ? "shard absent" : intactFrames + " intact frames") + ")");
            return state.max(ReplayHealthState.DAMAGED);
        }
        return state;
    }

    /**
     * Returns the bytes actually consumed, which is fewer than byteCount at end of stream. A
     * byteCount of 0 allocates an empty buffer and reads nothing.
     */
    private static long skipFully(InputStream input, int byteCount) throws IOException {
        long skipped = 0L;
        long remaining = byteCount;
        byte[] scratch = new byte[(int) Math.min(remaining, 8192L)];
        while (remaining > 0L) {
            int read = input.read(scratch, 0, (int) Math.min(remaining, (long) scratch.length));
            if (read < 0) {
                break;
            }
            skipped += read;
            remaining -= read;
        }
        return skipped;
    }

    /**
     * Without a complete manifest the only result is a WARNING and no other field is compared. A
     * null hasSnapshot or a negative snapshotByteSize means not recorded, and that field is
     * skipped.
     */
    private static ReplayHealthState comparePayloadManifest(
            String chunkName,
            ReplayChunkMetadata metadata,
            ReplayChunkAnalyzer.PayloadInfo actual,
            List<String> problems,
            ReplayHealthState state
    ) {
        if (!metadata.hasCompletePayloadManifest()) {
            problems.add("Replay chunk has no payload manifest: " + chunkName);
            return state.max(ReplayHealthState.WARNING);
        }
        if (metadata.byteSize != actual.byteSize()) {
            problems.add("Replay chunk byte size mismatch for " + chunkName + ": metadata=" + metadata.byteSize + ", actual=" + actual.byteSize());
            state = state.max(ReplayHealthState.DAMAGED);
        }
        if (!metadata.sha256.equals(actual.sha256())) {
            problems.add("Replay chunk SHA-256 mismatch for " + chunkName);
            state = state.max(ReplayHealthState.DAMAGED);
        }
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

    /**
     * Tries metadata.json first, then metadata.json.old, then metadata.json.new. Only the latter
     * two set usedFallback. Problems from failed earlier attempts stay in the list even when a
     * later file succeeds.
     */
    private static MetadataRead readMetadata(Path root, List<String> problems) {
        MetadataRead metadata = readMetadataFile(root.resolve("metadata.json"), false, problems);
        if (metadata.metadata != null) {
            return metadata;
        }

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
            if (metadataJson.isBlank()) {
                problems.add("Blank metadata file: " + metadataPath.getFileName());
                return new MetadataRead(null, usedFallback);
            }
            // JSON that is not an object throws here and is caught below as unreadable.
            JsonObject jsonObject = JsonParser.parseString(metadataJson).getAsJsonObject();
            ReplayMetadata metadata = ReplayMetadata.fromJson(jsonObject);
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

    /**
     * Minimal counted reader over a chunk file for the timeline reference walk. Every read checks EOF so
     * truncated input surfaces as {@link IOException}.
     */
    private static final class ChunkCursor implements AutoCloseable {
        private final InputStream input;
        private long bytesRead;

        private ChunkCursor(InputStream input) {
            this.input = input;
        }

        private long bytesRead() {
            return bytesRead;
        }

        private int readByte(String fieldName) throws IOException {
            int value = input.read();
            if (value == -1) {
                throw new IOException("Truncated " + fieldName);
            }
            bytesRead++;
            return value;
        }

        private int readInt(String fieldName) throws IOException {
            int b0 = readByte(fieldName);
            int b1 = readByte(fieldName);
            int b2 = readByte(fieldName);
            int b3 = readByte(fieldName);
            return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
        }

        /**
         * Seven bits per byte, low group first, and a clear high bit ends the value. For example,
         * AC 02 decodes to 300.
         */
        private int readVarInt(String fieldName) throws IOException {
            int value = 0;
            int position = 0;
            while (true) {
                int currentByte = readByte(fieldName);
                value |= (currentByte & 0x7F) << position;
                position += 7;
                if (position >= 35) {
                    throw new IOException("VarInt is too big while reading " + fieldName);
                }
                if ((currentByte & 0x80) == 0) {
                    break;
                }
            }
            return value;
        }

        private String readResourceLocationPath(String fieldName) throws IOException {
            int length = readVarInt(fieldName);
            if (length < 0 || length > MAX_RESOURCE_LOCATION_LENGTH) {
                throw new IOException("Invalid resource location length " + length);
            }
            byte[] bytes = readNBytes(length, fieldName);
            String id = new String(bytes, StandardCharsets.UTF_8);
            int separator = id.indexOf(':');
            // The namespace is dropped. For example, "minecraft:foo" gives "foo" and "foo" stays
            // "foo".
            return separator >= 0 ? id.substring(separator + 1) : id;
        }

        private byte[] readNBytes(int count, String fieldName) throws IOException {
            byte[] bytes = input.readNBytes(count);
            // The bytes are counted before the truncation check, so bytesRead matches what the
            // stream consumed.
            bytesRead += bytes.length;
            if (bytes.length != count) {
                throw new IOException("Truncated " + fieldName);
            }
            return bytes;
        }

        private void skip(int count, String fieldName) throws IOException {
            long remaining = count;
            while (remaining > 0L) {
                long skipped = input.skip(remaining);
                if (skipped <= 0L) {
                    // A zero skip is ambiguous; read one byte to tell EOF from a stalled skip.
                    if (input.read() == -1) {
                        throw new IOException("Truncated " + fieldName);
                    }
                    skipped = 1L;
                }
                remaining -= skipped;
                bytesRead += skipped;
            }
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
