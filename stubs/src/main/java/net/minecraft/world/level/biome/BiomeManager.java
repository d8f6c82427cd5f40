// Stand-in for Minecraft's BiomeManager (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
    // Private in the game; the mod's access transformer opens it.
    public final long biomeZoomSeed;

    public BiomeManager(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }
}
