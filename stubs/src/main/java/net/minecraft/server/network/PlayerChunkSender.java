// Stand-in for Minecraft's PlayerChunkSender (host; not rebuilt): the queue of chunks waiting to go to one player.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();
    private final boolean memoryConnection;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void markChunkPendingToSend(LevelChunk chunk) {
        pendingChunks.add(chunk.getPos().toLong());
    }

    /** Sends what is queued; chunk packets are not built here, so the queue just empties. */
    public void sendNextChunks(ServerPlayer player) {
        pendingChunks.clear();
    }
}
