/*
 * Singleton action that passes its payload buffer straight to the replay server's local player
 * creation handler, which reads whatever fields the payload holds.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionCreateLocalPlayer extends NamedReplayAction {
    public static final ActionCreateLocalPlayer INSTANCE = new ActionCreateLocalPlayer();

    private ActionCreateLocalPlayer() {
        super("action/create_local_player");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleCreateLocalPlayer(friendlyByteBuf);
    }
}
