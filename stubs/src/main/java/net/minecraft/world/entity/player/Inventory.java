// Stand-in for Minecraft's player Inventory (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/**
 * Only the 36 main slots exist here; the game's Inventory also keeps armor and offhand in slots 36
 * to 40.
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int HOTBAR_SIZE = 9;

    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < HOTBAR_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot");
        }
        selected = slot;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) {
            items[slot] = stack;
        }
    }
}
