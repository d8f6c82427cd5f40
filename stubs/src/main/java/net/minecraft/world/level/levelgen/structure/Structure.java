// Stand-in for Minecraft's Structure (host; not rebuilt): only the type FlashReplay names.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
