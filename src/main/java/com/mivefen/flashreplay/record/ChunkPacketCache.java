package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.util.ChunkKeys;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

/**
 * Cache of {@link ClientboundLevelChunkWithLightPacket} instances keyed by packed chunk position.
 *
 * <p>{@link #cachedFor} returns null when no packet is cached for the given chunk.
 */
public final class ChunkPacketCache {
    /**
     * Holds one packet per packed chunk position, and a later packet for the same chunk replaces
     * the earlier one. The cache is static, so every caller in the process shares it.
     */
    private static final ConcurrentHashMap<Long, ClientboundLevelChunkWithLightPacket> CACHE =
            new ConcurrentHashMap<>();

    private ChunkPacketCache() {
    }

    /** Captures the packet for later reuse during snapshot. Safe to call from any thread. */
    public static void maybeCache(ClientboundLevelChunkWithLightPacket packet) {
        if (packet == null) {
            return;
        }
        // Null packets are ignored, so the cache never holds a null value.
        CACHE.put(ChunkKeys.pack(packet.getX(), packet.getZ()), packet);
    }

    public static void evict(long chunkPos) {
        CACHE.remove(chunkPos);
    }

    public static ClientboundLevelChunkWithLightPacket cachedFor(ClientboundLevelChunkWithLightPacket built) {
        // The lookup uses only the built packet's coordinates. The packet returned is the last one
        // cached for that chunk, not one checked against the built contents.
        if (built == null || CACHE.isEmpty()) {
            return null;
        }
        return CACHE.get(ChunkKeys.pack(built.getX(), built.getZ()));
    }

    public static void clear() {
        CACHE.clear();
    }
}
