// Stand-in for Minecraft's AbstractContainerScreen (host; not rebuilt): the screen of an open inventory or container; FlashReplay
// only tells it from other screens.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
