// Stand-in for Minecraft's Blocks (host; not rebuilt): only the blocks FlashReplay names, registered in
// BuiltInRegistries.BLOCK under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block PURPLE_SHULKER_BOX = register("purple_shulker_box", new Block());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
    }
}
