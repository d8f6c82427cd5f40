// Stand-in for Minecraft's BiomeSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
