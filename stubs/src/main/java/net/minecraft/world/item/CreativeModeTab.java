// Stand-in for Minecraft's CreativeModeTab (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    /**
     * Nothing here fills the display items; the game fills them when it builds the tab contents.
     */
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName, Type type) {
        this.displayName = displayName;
        this.type = type;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Type getType() {
        return type;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }
}
