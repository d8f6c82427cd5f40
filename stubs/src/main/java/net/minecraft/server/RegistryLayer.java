// Stand-in for Minecraft's RegistryLayer (host; not rebuilt): the layers of a server's registries.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.LayeredRegistryAccess;

public enum RegistryLayer {
    STATIC,
    WORLDGEN,
    DIMENSIONS,
    RELOADABLE;

    public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
        return new LayeredRegistryAccess<>(List.of(values()));
    }
}
