// Stand-in for Minecraft's ServerPacksSource (host; not rebuilt): the built-in data pack source of a world.
package net.minecraft.server.packs.repository;

import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerPacksSource {
    public static final String VANILLA_ID = "vanilla";

    /** The packs a world can use: only the built-in vanilla pack (no data packs are read here). */
    public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess levelAccess) {
        return new PackRepository(VANILLA_ID);
    }
}
