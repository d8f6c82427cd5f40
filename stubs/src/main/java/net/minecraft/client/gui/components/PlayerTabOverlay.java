// Stand-in for Minecraft's PlayerTabOverlay (host; not rebuilt): the tab-list header and footer.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component header;
    public Component footer;
}
