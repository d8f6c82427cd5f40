// Stand-in for Minecraft's AbstractContainerMenu (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }
}
