// Stand-in for Minecraft's WorldStem (host; not rebuilt): what a world load produced (resources, registries, level data).
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.level.storage.ServerLevelData;

public record WorldStem(CloseableResourceManager resourceManager, ReloadableServerResources dataPackResources,
                        LayeredRegistryAccess<RegistryLayer> registries, ServerLevelData worldData) implements AutoCloseable {
    @Override
    public void close() {
        resourceManager.close();
    }
}
