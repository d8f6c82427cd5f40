// Stand-in for Minecraft's FeatureFlags (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry();
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of(Identifier.withDefaultNamespace("vanilla")));
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }
}
