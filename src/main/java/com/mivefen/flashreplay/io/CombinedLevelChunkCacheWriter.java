package com.mivefen.flashreplay.io;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

/**
 * Appends level chunk packets to the chunk-cache shards of one output folder, handing out dense
 * ids from 0: id N lands in shard N / 10000 as its frame N % 10000.
 */
final class CombinedLevelChunkCacheWriter implements AutoCloseable {
    private static final int SHARD_FRAMES = 10000;

    private final ShardCacheWriter shards;
    private final RegistryAccess registryAccess;
    private final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec;
    private int nextCacheId;

    CombinedLevelChunkCacheWriter(
            Path outputFolder,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec) {
        this.shards = new ShardCacheWriter(outputFolder);
        this.registryAccess = registryAccess;
        this.gamePacketCodec = gamePacketCodec;
    }

    /** Encodes and appends the packet; returns its id in the combined cache. */
    int write(ClientboundLevelChunkWithLightPacket packet) throws IOException {
        RegistryFriendlyByteBuf body = ReplayByteBufs.create(Unpooled.buffer(), registryAccess);
        try {
            gamePacketCodec.encode(body, packet);
            int cacheId = nextCacheId;
            shards.writeFrame(body, cacheId / SHARD_FRAMES);
            nextCacheId++;
            return cacheId;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } finally {
            body.release();
        }
    }

    @Override
    public void close() {
        shards.close();
    }
}
