// Stand-in for Minecraft's FogType (host; not rebuilt): what surrounds the camera, as the fog hook reads it.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    ATMOSPHERIC,
    NONE
}
