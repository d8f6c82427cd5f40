// Stand-in for Minecraft's Gui (host; not rebuilt): the HUD parts FlashReplay reads; draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public ChatComponent getChat() { return this.chat; }
    public PlayerTabOverlay getTabList() { return this.tabList; }
    public BossHealthOverlay getBossOverlay() { return this.bossOverlay; }
}
