// Stand-in for Minecraft's Blender (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
