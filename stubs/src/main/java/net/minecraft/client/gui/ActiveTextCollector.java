// Stand-in for Minecraft's ActiveTextCollector (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void accept(int x, int y, Component text);

    default void acceptScrollingWithDefaultCenter(Component text, int left, int right, int top, int bottom) {
        this.accept(left, top, text);
    }
}
