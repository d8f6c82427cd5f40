/*
 * Singleton action that passes its payload buffer, undecoded, to the replay server's game packet
 * handler, which does all reading of the bytes.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionGamePacket extends NamedReplayAction {
    public static final ActionGamePacket INSTANCE = new ActionGamePacket();

    private ActionGamePacket() {
        super("action/game_packet");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleGamePacket(friendlyByteBuf);
    }
}
