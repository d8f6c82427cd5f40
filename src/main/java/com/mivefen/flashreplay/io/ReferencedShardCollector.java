package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.action.ActionLevelChunkCached;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntConsumer;

/**
 * Finds the chunk-cache ids a replay chunk refers to through its level_chunk_cached actions, for
 * the shard garbage collection of rolling recordings and for the health check of a replay.
 */
public final class ReferencedShardCollector {
    /**
     * Only the path after the namespace is compared, matching readResourceLocationPath.
     */
    private static final String LEVEL_CHUNK_CACHED_PATH = ActionLevelChunkCached.INSTANCE.name().getPath();
    private static final int MAX_RESOURCE_LOCATION_LENGTH = Short.MAX_VALUE;

    private ReferencedShardCollector() {
    }

    /**
     * Adds the shard of every cached chunk the file refers to (id / chunkCacheSize). An unreadable
     * chunk throws, so a caller collecting shards to keep never mistakes it for one that refers
     * to nothing.
     */
    public static void addReferencedShards(Path chunkFile, String chunkName, int chunkCacheSize, IntSet out) {
        try {
            forEachCacheReference(chunkFile, globalCacheIndex -> {
                if (globalCacheIndex >= 0) {
                    out.add(globalCacheIndex / chunkCacheSize);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read replay chunk " + chunkName, e);
        }
    }

    /**
     * Walks the chunk layout in order: magic, a format version for current magic, the action type
     * names, the snapshot size, then records of type id, size and body. Implausible framing ends
     * the walk quietly; every cached-chunk id read before that is handed to the visitor.
     */
    public static void forEachCacheReference(Path chunkPath, IntConsumer visitor) throws IOException {
        // Each length is bounded by the bytes left in the file, so a corrupt size cannot trigger a
        // huge read or skip.
        long fileSize = Files.size(chunkPath);
        try (ChunkCursor cursor = new ChunkCursor(new BufferedInputStream(Files.newInputStream(chunkPath)))) {
            int magic = cursor.readInt("magic");
            if (!ReplayChunkMagic.isKnown(magic)) {
                // Unknown chunk magic: nothing to reference-check.
                return;
            }
            if (ReplayChunkMagic.isCurrent(magic)) {
                ReplayChunkMagic.validateFormatVersion(cursor.readVarInt("format version"));
            }
            int actionTypeCount = cursor.readVarInt("action count");
            // The cap bounds the boolean array allocated below.
            if (actionTypeCount < 0 || actionTypeCount > ReplayReader.MAX_ACTIONS) {
                // Implausible action count: stop walking.
                return;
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
                return;
            }
            if (!anyCacheAction) {
                // No cached-chunk action in this chunk: nothing to check.
                return;
            }
            while (cursor.bytesRead() < fileSize) {
                int typeId = cursor.readVarInt("action id");
                int payloadSize = cursor.readInt("action size");
                // 67108864 is 64 MiB, the same limit as a shard frame.
                if (payloadSize < 0 || payloadSize > 67108864
                        || payloadSize > fileSize - cursor.bytesRead()) {
                    // Bad framing: stop walking.
                    return;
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
                    return;
                }
                visitor.accept(globalCacheIndex);
            }
        }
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
                if (position >= 35 && (currentByte & 0x80) != 0) {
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
