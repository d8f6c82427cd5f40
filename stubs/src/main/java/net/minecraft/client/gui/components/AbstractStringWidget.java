// Stand-in for Minecraft's AbstractStringWidget (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public abstract class AbstractStringWidget extends AbstractWidget {
    private final Font font;

    public AbstractStringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public abstract void visitLines(ActiveTextCollector collector);

    protected Font getFont() { return this.font; }
}
