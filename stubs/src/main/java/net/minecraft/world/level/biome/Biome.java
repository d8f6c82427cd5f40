// Stand-in for Minecraft's Biome (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;

public class Biome {
    /** Writes a biome holder as its registry id; reading one back needs the game's registries, which this stand-in lacks. */
    public static final Codec<Holder<Biome>> CODEC = Codec.STRING.flatXmap(
            id -> DataResult.error(() -> "No biome registry to resolve " + id),
            holder -> holder.unwrapKey()
                    .map(key -> DataResult.success(key.location().toString()))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered biome holder")));

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
