/*
 * Singleton action that forwards its payload buffer unread to the replay server's configuration
 * packet handler, leaving all decoding and consumption of the bytes to that handler.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionConfigurationPacket extends NamedReplayAction {
    public static final ActionConfigurationPacket INSTANCE = new ActionConfigurationPacket();

    private ActionConfigurationPacket() {
        super("action/configuration_packet");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleConfigurationPacket(friendlyByteBuf);
    }
}
