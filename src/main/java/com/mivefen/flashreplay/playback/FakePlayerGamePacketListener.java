package com.mivefen.flashreplay.playback;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Game listener of a {@link FakePlayer}: nothing is sent to it, and it is never disconnected by the
 * server (so a missing keep-alive never drops it).
 */
public class FakePlayerGamePacketListener extends ServerGamePacketListenerImpl {
    public FakePlayerGamePacketListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, player, cookie);
    }

    @Override
    public void send(Packet<?> packet) {
    }

    @Override
    public void disconnect(Component reason) {
    }
}
