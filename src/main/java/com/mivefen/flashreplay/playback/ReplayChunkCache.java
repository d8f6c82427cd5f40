package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The archive's level-chunk cache as playback reads it: {@code action/level_chunk_cached} frames name
 * a packet by id (shard * 10000 + frame) instead of carrying it. Each shard is indexed on first use
 * ({@code [int length][packet bytes]} frames); packet bodies read from it are kept in an LRU within
 * an entry and a byte budget.
 */
public final class ReplayChunkCache {
    static final int SHARD_ID_STRIDE = 10000;
    static final int MAX_PACKET_BYTES = 64 * 1024 * 1024;
    static final int DEFAULT_ENTRY_BUDGET = 2048;
    static final long DEFAULT_BYTE_BUDGET = 256L * 1024 * 1024;

    private final Path archiveRoot;
    private final int entryBudget;
    private final long byteBudget;
    /** Per shard index: body offsets and lengths, or null when the shard cannot be read. */
    private final Int2ObjectMap<ShardIndex> shards = new Int2ObjectOpenHashMap<>();
    private final LinkedHashMap<Integer, byte[]> bodies = new LinkedHashMap<>(16, 0.75f, true);
    private long retainedBytes;

    public ReplayChunkCache(Path archiveRoot) {
        this(archiveRoot, DEFAULT_ENTRY_BUDGET, DEFAULT_BYTE_BUDGET);
    }

    ReplayChunkCache(Path archiveRoot, int entryBudget, long byteBudget) {
        this.archiveRoot = archiveRoot;
        this.entryBudget = entryBudget;
        this.byteBudget = byteBudget;
    }

    public record Diagnostics(
            int indexedShardCount,
            int unavailableShardCount,
            int decodedPacketEntries,
            int decodedPacketEntryBudget,
            long retainedDecodedPacketBodyBytes,
            long decodedPacketBodyByteBudget
    ) {
    }

    private record ShardIndex(Path path, long[] offsets, int[] lengths) {
    }

    /** The encoded packet stored under {@code id}, or null when the cache does not hold it. */
    @Nullable
    public synchronized byte[] packetBytes(int id) {
        if (id < 0) {
            return null;
        }
        byte[] body = bodies.get(id);
        if (body != null) {
            return body;
        }
        int shardId = id / SHARD_ID_STRIDE;
        ShardIndex shard = shards.computeIfAbsent(shardId, this::indexShard);
        int frame = id - shardId * SHARD_ID_STRIDE;
        if (shard == null || frame >= shard.offsets().length) {
            return null;
        }
        try {
            body = readBody(shard, frame);
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("[Flash Replay] Failed to read level chunk cache entry {}", id, e);
            return null;
        }
        remember(id, body);
        return body;
    }

    public synchronized Diagnostics diagnostics() {
        int unavailable = 0;
        for (ShardIndex shard : shards.values()) {
            if (shard == null) unavailable++;
        }
        return new Diagnostics(shards.size() - unavailable, unavailable, bodies.size(), entryBudget,
                retainedBytes, byteBudget);
    }

    public synchronized void clear() {
        bodies.clear();
        retainedBytes = 0;
    }

    private void remember(int id, byte[] body) {
        bodies.put(id, body);
        retainedBytes += body.length;
        var eldest = bodies.entrySet().iterator();
        while ((bodies.size() > entryBudget || retainedBytes > byteBudget) && eldest.hasNext()) {
            Map.Entry<Integer, byte[]> entry = eldest.next();
            if (entry.getKey() == id) {
                break;
            }
            retainedBytes -= entry.getValue().length;
            eldest.remove();
        }
    }

    private Path shardPath(int shardId) {
        Path shard = archiveRoot.resolve("level_chunk_caches").resolve(Integer.toString(shardId));
        if (shardId == 0 && !Files.exists(shard)) {
            // Archives with a single cache file keep it under the old name, with ids from 0.
            return archiveRoot.resolve("level_chunk_cache");
        }
        return shard;
    }

    /** Scans a shard's frame headers; a torn tail ends the index, a bad size marks it unavailable. */
    @Nullable
    private ShardIndex indexShard(int shardId) {
        Path path = shardPath(shardId);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        List<Long> offsets = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            long offset = 0;
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                if (length < 0 || length > MAX_PACKET_BYTES) {
                    throw new IOException("Invalid level chunk cache packet size " + length + " in " + path);
                }
                if (skipUpTo(in, length) < length) {
                    break;
                }
                offsets.add(offset + Integer.BYTES);
                lengths.add(length);
                offset += Integer.BYTES + length;
            }
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("[Flash Replay] Level chunk cache shard {} is unavailable", path, e);
            return null;
        }
        long[] offsetArray = new long[offsets.size()];
        int[] lengthArray = new int[lengths.size()];
        for (int i = 0; i < offsetArray.length; i++) {
            offsetArray[i] = offsets.get(i);
            lengthArray[i] = lengths.get(i);
        }
        return new ShardIndex(path, offsetArray, lengthArray);
    }

    /** Skips up to {@code count} bytes and returns how many were there. */
    private static long skipUpTo(InputStream in, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long step = in.skip(count - skipped);
            if (step <= 0) {
                if (in.read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }

    private static byte[] readBody(ShardIndex shard, int frame) throws IOException {
        try (InputStream in = Files.newInputStream(shard.path())) {
            in.skipNBytes(shard.offsets()[frame]);
            return in.readNBytes(shard.lengths()[frame]);
        }
    }
}
