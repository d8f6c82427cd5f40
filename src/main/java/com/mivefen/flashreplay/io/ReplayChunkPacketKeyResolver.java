package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.io.assembly.ReplayChunkAssemblyPlanner;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

/** The chunk position a cached level chunk packet fills, in the member's dimension. */
final class ReplayChunkPacketKeyResolver {
    private ReplayChunkPacketKeyResolver() {
    }

    static ReplayChunkAssemblyPlanner.ChunkKey resolve(String dimension, ClientboundLevelChunkWithLightPacket packet) {
        return new ReplayChunkAssemblyPlanner.ChunkKey(dimension, packet.getX(), packet.getZ());
    }
}
