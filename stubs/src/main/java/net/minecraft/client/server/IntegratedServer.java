// Stand-in for Minecraft's IntegratedServer (host; not rebuilt): the singleplayer server of the client.
package net.minecraft.client.server;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    /** The plain path: no storage, the calling thread as server thread. */
    protected IntegratedServer(Minecraft minecraft) {
        super();
        this.minecraft = minecraft;
    }

    public IntegratedServer(Thread serverThread, Minecraft minecraft, LevelStorageSource.LevelStorageAccess storageSource,
                            PackRepository packRepository, WorldStem worldStem, Services services, LevelLoadListener levelLoadListener) {
        super(serverThread, storageSource, packRepository, worldStem, services, levelLoadListener);
        this.minecraft = minecraft;
    }

    public Minecraft minecraft() { return this.minecraft; }
}
