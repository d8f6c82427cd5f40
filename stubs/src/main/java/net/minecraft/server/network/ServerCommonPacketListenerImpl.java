// Stand-in for Minecraft's ServerCommonPacketListenerImpl (host; not rebuilt): a server-side connection listener.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.neoforged.neoforge.network.connection.ConnectionType;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final boolean transferred;
    private final int latency;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.transferred = cookie.transferred();
        this.latency = cookie.latency();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /**
     * Does nothing, while the game sends a disconnect packet and closes the connection.
     */
    public void disconnect(Component reason) {
    }

    protected abstract com.mojang.authlib.GameProfile playerProfile();

    protected CommonListenerCookie createCookie(ClientInformation clientInformation, ConnectionType connectionType) {
        return new CommonListenerCookie(playerProfile(), latency, clientInformation, transferred);
    }

    public ConnectionType getConnectionType() {
        return ConnectionType.NEOFORGE;
    }

    public int latency() {
        // Stays at the cookie's value, while the game keeps updating it from keep-alive replies.
        return latency;
    }
}
