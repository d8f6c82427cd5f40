/*
 * Singleton action that reads nothing from its payload and just tells the replay server to advance
 * one tick. Any payload bytes stay unread.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionNextTick extends NamedReplayAction {
    public static final ActionNextTick INSTANCE = new ActionNextTick();

    private ActionNextTick() {
        super("action/next_tick");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleNextTick();
    }
}
