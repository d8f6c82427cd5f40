// Stand-in for Minecraft's ServerGamePacketListenerImpl (host; not rebuilt): a player's play-phase connection.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        this.chunkSender = new PlayerChunkSender(connection.isMemoryConnection());
        player.connection = this;
    }

    @Override
    protected GameProfile playerProfile() {
        return player.getGameProfile();
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Moves this connection to the configuration phase (no protocol switch happens here). */
    public void switchToConfig() {
    }

    public void tick() {
    }
}
