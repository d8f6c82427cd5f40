// Stand-in for Minecraft's WorldOpenFlows (host; not rebuilt): no world can be created without the game.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import java.util.function.Function;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensionsGetter, Screen parent) {
        // Always throws here, unlike Minecraft, which creates and opens the new world.
        throw new UnsupportedOperationException("Creating a world needs the game client");
    }
}
