// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (host; not rebuilt): a connection's configuration phase.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListener {
    private final GameProfile gameProfile;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.gameProfile = cookie.gameProfile();
    }

    @Override
    protected GameProfile playerProfile() {
        return gameProfile;
    }

    /**
     * Empty in this stub; in Minecraft this starts the configuration tasks whose packets go to the
     * client.
     */
    public void startConfiguration() {
    }
}
