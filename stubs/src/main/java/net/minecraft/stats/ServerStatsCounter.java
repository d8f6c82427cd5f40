// Stand-in for Minecraft's ServerStatsCounter (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.stats;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class ServerStatsCounter {
    private final MinecraftServer server;
    private final Path file;

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.server = server;
        this.file = file;
    }
}
