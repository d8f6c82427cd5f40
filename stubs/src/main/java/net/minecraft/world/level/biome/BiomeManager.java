// Stand-in for Minecraft's BiomeManager (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
