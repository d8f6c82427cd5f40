// Stand-in for Minecraft's WorldDimensions (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * Bakes the stems into a frozen registry but always reports SpecialWorldProperty.NONE, whereas
 * Minecraft's bake checks the overworld generator to mark flat and debug worlds.
 */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    /** Registers the given stems (plus any the base registry holds) into a fresh, frozen dimension registry. */
    public Complete bake(Registry<LevelStem> baseDimensions) {
        MappedRegistry<LevelStem> registry = new MappedRegistry<>(Registries.LEVEL_STEM, Lifecycle.experimental());
        dimensions.forEach(registry::register);
        baseDimensions.registryKeySet().forEach(key -> {
            if (!dimensions.containsKey(key)) {
                registry.register(key, baseDimensions.getValue(key));
            }
        });
        registry.freeze();
        return new Complete(new RegistryAccess.ImmutableRegistryAccess(List.of(registry)).freeze(), PrimaryLevelData.SpecialWorldProperty.NONE);
    }

    public record Complete(RegistryAccess.Frozen dimensionsRegistryAccess, PrimaryLevelData.SpecialWorldProperty specialWorldProperty) {
        public Lifecycle lifecycle() {
            return Lifecycle.experimental();
        }
    }
}
