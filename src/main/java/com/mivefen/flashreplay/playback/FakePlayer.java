package com.mivefen.flashreplay.playback;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player on the replay server that no client stands behind (such as an actor puppet). It is not
 * turned into a viewer, gets a {@link FakePlayerGamePacketListener}, and receives no join data.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(server, level, gameProfile, clientInformation);
    }
}
