// Stand-in for Minecraft's FeatureFlagRegistry (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class FeatureFlagRegistry {
    public Set<Identifier> toNames(FeatureFlagSet set) {
        return set.flags();
    }
}
