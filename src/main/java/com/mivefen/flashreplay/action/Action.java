package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * One replay action: name gives its identifier, and handle applies the action's payload buffer to
 * a replay server.
 */
public interface Action {
    Identifier name();
    void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf);
}
