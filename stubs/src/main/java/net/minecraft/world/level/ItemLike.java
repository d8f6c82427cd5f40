// Stand-in for Minecraft's ItemLike (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
