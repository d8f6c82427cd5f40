// Stand-in for Minecraft's ServerTickRateManager (host; not rebuilt): the server's tick rate and freeze state.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
    private final MinecraftServer server;

    public ServerTickRateManager(MinecraftServer server) {
        this.server = server;
    }
}
