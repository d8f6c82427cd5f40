// Stand-in for Minecraft's ServerLoginPacketListenerImpl (host; not rebuilt): only the members FlashReplay's login mixin targets.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class ServerLoginPacketListenerImpl {
    private static final int MAX_TICKS_BEFORE_LOGIN = 600;
    final MinecraftServer server;
    @Nullable
    private GameProfile authenticatedProfile;
    private int tick;

    public ServerLoginPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    /** The profile the connection logs in with, before it is checked and sent to the client. */
    void startClientVerification(GameProfile profile) {
        this.authenticatedProfile = profile;
    }

    /** A login that takes too long is dropped. */
    public void tick() {
        if (this.tick++ == MAX_TICKS_BEFORE_LOGIN) {
            this.disconnect(Component.translatable("multiplayer.disconnect.slow_login"));
        }
    }

    public void disconnect(Component reason) {
    }
}
