// Stand-in for Minecraft's FeatureFlagSet (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class FeatureFlagSet {
    private final Set<Identifier> flags;

    FeatureFlagSet(Set<Identifier> flags) {
        this.flags = Set.copyOf(flags);
    }

    Set<Identifier> flags() {
        return flags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
