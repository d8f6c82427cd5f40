// Stand-in for Minecraft's FixedBiomeSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }
}
