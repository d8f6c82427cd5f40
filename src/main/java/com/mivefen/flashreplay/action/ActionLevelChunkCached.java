/*
 * Singleton action whose payload starts with one VarInt, which it reads and passes as an int to
 * the replay server's cached level chunk handler. Any later bytes stay unread.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionLevelChunkCached extends NamedReplayAction {
    public static final ActionLevelChunkCached INSTANCE = new ActionLevelChunkCached();

    private ActionLevelChunkCached() {
        super("action/level_chunk_cached");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleLevelChunkCached(friendlyByteBuf.readVarInt());
    }
}
