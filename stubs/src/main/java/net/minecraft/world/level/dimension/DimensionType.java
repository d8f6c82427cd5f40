// Stand-in for Minecraft's DimensionType (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
