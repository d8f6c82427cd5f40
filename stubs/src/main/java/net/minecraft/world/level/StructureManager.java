// Stand-in for Minecraft's StructureManager (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level;

public class StructureManager {
}
