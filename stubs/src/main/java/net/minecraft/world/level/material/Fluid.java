// Stand-in for Minecraft's Fluid (host; not rebuilt): only the type FlashReplay's registries name.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
