/*
 * Copies the chunk packets stored in a replay archive into a combined chunk cache, and records how
 * each old cache id maps to the id the writer hands out. Cache data is either one file at
 * /level_chunk_cache or numbered shard files under /level_chunk_caches. Each file is a run of
 * frames, and each frame is a 4-byte big-endian length followed by an encoded packet.
 * findCacheShards sets each file's starting id, and both extract and diagnoseReferences walk that
 * list in the same order. diagnoseReferences counts complete frames without decoding them, to
 * report referenced ids that have no frame.
 */
package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.record.Recorder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

final class ReplayLevelChunkCacheReader {
    /**
     * Upper limit for one frame body, 67,108,864 bytes; a larger length prefix is treated as a
     * corrupt file rather than an allocation to attempt.
     */
    static final int MAX_PACKET_BYTES = 64 * 1024 * 1024;

    private final RegistryAccess registryAccess;
    private final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec;
    /**
     * write returns the new id that a copied packet gets in the combined cache.
     */
    private final CombinedLevelChunkCacheWriter cacheWriter;

    ReplayLevelChunkCacheReader(
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            CombinedLevelChunkCacheWriter cacheWriter) {
        this.registryAccess = registryAccess;
        this.gamePacketCodec = gamePacketCodec;
        this.cacheWriter = cacheWriter;
    }

    /**
     * Files are processed in the order findCacheShards returns them, so a later file's mapping for
     * the same old id replaces an earlier one in levelChunkMappings.
     */
    void extract(FileSystem fileSystem, Int2IntMap levelChunkMappings) throws IOException {
        for (CacheShard shard : findCacheShards(fileSystem)) {
            loadLevelChunkCache(shard.path(), shard.chunkCacheIndex(), levelChunkMappings);
        }
    }

    static List<CacheShard> findCacheShards(FileSystem fileSystem) {
        List<CacheShard> shards = new ArrayList<>();
        // The single-file layout starts at id 0 and is listed before any numbered shard.
        Path singleArchiveCachePath = fileSystem.getPath("/level_chunk_cache");
        if (Files.exists(singleArchiveCachePath)) {
            shards.add(new CacheShard(singleArchiveCachePath, 0));
        }
        // Shard directories are probed by index up to the highest name found, which yields
        // ascending order regardless of how the directory lists its entries.
        int lastIndex = highestShardId(fileSystem.getPath("/level_chunk_caches"));
        for (int index = 0; index <= lastIndex; index++) {
            Path shardPath = fileSystem.getPath("/level_chunk_caches/" + index);
            if (!Files.exists(shardPath)) {
                // Shards the rolling buffer collected leave gaps; later shards keep their ids.
                continue;
            }
            // Shard N's first frame gets id N * 10000, so shard 2 starts at 20000.
            shards.add(new CacheShard(shardPath, index * Recorder.CHUNK_CACHE_SIZE));
        }
        return shards;
    }

    /**
     * The largest canonical decimal file name in the shard directory ("7", not "007"), or -1.
     */
    private static int highestShardId(Path shardDir) {
        int highest = -1;
        if (!Files.isDirectory(shardDir)) {
            return highest;
        }
        try (Stream<Path> entries = Files.list(shardDir)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                // Slashes are stripped so that a directory-style name ending in a separator still
                // matches. The regex allows at most nine digits, which keeps parseInt below
                // Integer.MAX_VALUE.
                String name = entry.getFileName().toString().replace("/", "");
                if (name.matches("0|[1-9][0-9]{0,8}")) {
                    highest = Math.max(highest, Integer.parseInt(name));
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unlistable folder is scanned as far as it was listed.
        }
        return highest;
    }

    static void validatePacketSize(Path levelChunkCachePath, int size) {
        // A prefix with its high bit set decodes as negative; for example, bytes FF 00 00 00 give
        // -16777216 and are rejected here.
        if (size < 0 || size > MAX_PACKET_BYTES) {
            throw new RuntimeException("Invalid level_chunk_cache packet size " + size + " in "
                    + levelChunkCachePath + " (max " + MAX_PACKET_BYTES + ")");
        }
    }

    record CacheShard(Path path, int chunkCacheIndex) {
    }

    record CacheDiagnostics(
            List<Integer> availableCacheIds,
            List<Integer> missingCacheIds,
            List<String> warnings) {
        CacheDiagnostics {
            // List.copyOf makes the diagnostics unmodifiable and independent of the lists the
            // caller built.
            availableCacheIds = List.copyOf(availableCacheIds);
            missingCacheIds = List.copyOf(missingCacheIds);
            warnings = List.copyOf(warnings);
        }

        boolean allReferencesLoadable() {
            // Also true when no ids were referenced at all.
            return missingCacheIds.isEmpty();
        }
    }

    static CacheDiagnostics diagnoseReferences(
            FileSystem fileSystem,
            Collection<Integer> referencedCacheIds) throws IOException {
        Set<Integer> available = new LinkedHashSet<>();
        for (CacheShard shard : findCacheShards(fileSystem)) {
            // Frame k of a shard whose base is B supplies id B + k, so a shard with base 20000 and
            // three intact frames supplies 20000, 20001 and 20002.
            int frames = countIntactFrames(shard.path());
            for (int offset = 0; offset < frames; offset++) {
                available.add(shard.chunkCacheIndex() + offset);
            }
        }

        Set<Integer> missing = new LinkedHashSet<>();
        List<String> warnings = new ArrayList<>();
        for (Integer cacheId : referencedCacheIds) {
            // Null and negative references are skipped instead of being reported as missing.
            if (cacheId == null || cacheId < 0) {
                continue;
            }
            // missing.add returns false for an id already seen, so each missing id produces one
            // warning however often it is referenced.
            if (!available.contains(cacheId) && missing.add(cacheId)) {
                warnings.add("Referenced replay chunk cache id " + cacheId
                        + " is missing from level_chunk_cache shards");
            }
        }

        return new CacheDiagnostics(new ArrayList<>(available), new ArrayList<>(missing), warnings);
    }

    private void loadLevelChunkCache(Path levelChunkCachePath, int chunkCacheIndex, Int2IntMap levelChunkMappings)
            throws IOException {
        try (InputStream is = Files.newInputStream(levelChunkCachePath);) {
            while (true) {
                byte[] sizeBuffer = is.readNBytes(4);
                // A prefix shorter than 4 bytes, including zero bytes at end of file, ends the
                // file normally.
                if (sizeBuffer.length < 4) {
                    return;
                }

                // Big-endian decode; for example, bytes 00 01 00 00 give 65536.
                final int size = ((sizeBuffer[0] & 0xFF) << 24) | ((sizeBuffer[1] & 0xFF) << 16)
                        | ((sizeBuffer[2] & 0xFF) << 8) | (sizeBuffer[3] & 0xFF);
                validatePacketSize(levelChunkCachePath, size);
                byte[] chunk = is.readNBytes(size);
                // A truncated last frame is logged and reading stops; mappings already made for
                // earlier frames stay in place.
                if (chunk.length < size) {
                    FlashReplay.LOGGER.error("Ran out of bytes while reading level_chunk_cache, needed {}, had {}",
                            size, chunk.length);
                    return;
                }

                RegistryFriendlyByteBuf registryFriendlyByteBuf = ReplayByteBufs.create(
                        Unpooled.wrappedBuffer(chunk),
                        registryAccess);
                try {
                    Packet<?> packet = gamePacketCodec.decode(registryFriendlyByteBuf);
                    if (!(packet instanceof ClientboundLevelChunkWithLightPacket levelChunkWithLightPacket)) {
                        throw new IllegalStateException("Level chunk cache contains wrong packet: " + packet);
                    }
                    int newChunkCacheIndex = cacheWriter.write(levelChunkWithLightPacket);
                    // Maps the old id to the writer's id, so callers can rewrite references to the
                    // combined cache.
                    levelChunkMappings.put(chunkCacheIndex, newChunkCacheIndex);
                } catch (IOException e) {
                    // IOExceptions pass through unchanged; any other failure, including a packet
                    // of the wrong type, is wrapped so the message names the cache file.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Failed to decode level_chunk_cache packet in " + levelChunkCachePath, e);
                } finally {
                    // Runs on success and on failure, so every wrapped frame buffer is released.
                    registryFriendlyByteBuf.release();
                }

                // Advances even when a frame's id was already used, which keeps ids aligned with
                // frame positions.
                ++chunkCacheIndex;
            }
        }
    }

    /**
     * Follows the same framing rules as loadLevelChunkCache but does not decode, so a frame counts
     * as intact whenever its full body is present. An out-of-range length still throws through
     * validatePacketSize.
     */
    private static int countIntactFrames(Path levelChunkCachePath) throws IOException {
        int frames = 0;
        try (InputStream input = Files.newInputStream(levelChunkCachePath)) {
            while (true) {
                byte[] sizeBuffer = input.readNBytes(4);
                if (sizeBuffer.length < 4) {
                    return frames;
                }

                int size = ((sizeBuffer[0] & 0xFF) << 24) | ((sizeBuffer[1] & 0xFF) << 16)
                        | ((sizeBuffer[2] & 0xFF) << 8) | (sizeBuffer[3] & 0xFF);
                validatePacketSize(levelChunkCachePath, size);
                byte[] body = input.readNBytes(size);
                // Unlike the loader, a truncated frame is not logged; it is simply left out of the
                // count.
                if (body.length < size) {
                    return frames;
                }

                ++frames;
            }
        }
    }
}
