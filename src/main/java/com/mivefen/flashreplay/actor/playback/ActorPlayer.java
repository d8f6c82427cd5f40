package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.playback.FakePlayer;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;

/**
 * Player-shaped actor puppet on the replay server. No client stands behind it, so the player list
 * treats it as a fake player; the ActorDirector drives it.
 */
public class ActorPlayer extends FakePlayer implements ActorPuppet {
    public ActorPlayer(ReplayServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(server, level, gameProfile, clientInformation);
    }
}
