// Stand-in for Minecraft's WorldPresets (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    /** Building a flat world needs the game's world-generation registries, which this stand-in lacks. */
    public static WorldDimensions createFlatWorldDimensions(HolderLookup.Provider registries) {
        throw new UnsupportedOperationException("Flat world presets need Minecraft's world-generation registries");
    }
}
