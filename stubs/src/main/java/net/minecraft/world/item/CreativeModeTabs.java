// Stand-in for Minecraft's CreativeModeTabs (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {
    }

    /** The tabs' contents are the game's; this stand-in has none to rebuild. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider registries) {
        return false;
    }
}
