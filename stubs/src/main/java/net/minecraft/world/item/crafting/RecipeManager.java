// Stand-in for Minecraft's RecipeManager (host; not rebuilt): only the class FlashReplay's mixin targets.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
