// Stand-in for Minecraft's LevelLoadingScreen (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.translatable("narrator.loading"));
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
