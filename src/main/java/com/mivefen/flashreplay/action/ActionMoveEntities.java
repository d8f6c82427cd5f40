/*
 * Singleton action that gives its payload buffer to the replay server's entity movement handler,
 * leaving all reading of the entity data to that handler.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionMoveEntities extends NamedReplayAction {
    public static final ActionMoveEntities INSTANCE = new ActionMoveEntities();

    private ActionMoveEntities() {
        super("action/move_entities");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleMoveEntities(friendlyByteBuf);
    }
}
