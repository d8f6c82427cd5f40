// Stand-in for Minecraft's BlockEntityType (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class BlockEntityType<T extends BlockEntity> {
    public static Identifier getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }
}
