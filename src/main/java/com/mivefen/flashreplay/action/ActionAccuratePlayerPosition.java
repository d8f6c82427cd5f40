/*
 * Singleton action that hands its whole payload buffer to the replay server's accurate player
 * position handler, which does all the reading of its bytes.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ActionAccuratePlayerPosition extends NamedReplayAction {
    public static final ActionAccuratePlayerPosition INSTANCE = new ActionAccuratePlayerPosition();

    private ActionAccuratePlayerPosition() {
        super("action/accurate_player_position_optional");
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        replayServer.handleAccuratePlayerPosition(friendlyByteBuf);
    }
}
