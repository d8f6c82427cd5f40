/*
 * A label widget that never takes input, because active is false. It places its text along the
 * bottom edge using BottomTextLayout: centered by default, or left-aligned after alignLeft.
 * renderWidget draws the text, and visitLines reports the same label and position to a text
 * collector, so the two must compute x and y the same way.
 */
package com.mivefen.flashreplay.screen;

import java.util.Objects;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractStringWidget;
import net.minecraft.network.chat.Component;

/** Non-interactive text widget that draws its label along its bottom edge. */
public final class BottomTextWidget extends AbstractStringWidget {
    /**
     * This is a fraction of the spare width: at x 10, width 100 and text width 40, centering gives
     * 10 + round(60 * 0.5) = 40.
     */
    private float alignment = BottomTextLayout.CENTER;

    public BottomTextWidget(int widgetWidth, int widgetHeight, Component label, Font font) {
        super(0, 0, widgetWidth, widgetHeight, label, font);
        this.active = false;
    }

    public BottomTextWidget alignLeft() {
        this.alignment = BottomTextLayout.LEFT;
        return this;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font labelFont = this.getFont();
        var label = this.getMessage();
        int x = BottomTextLayout.x(this.getX(), this.getWidth(), labelFont.width(label), this.alignment);
        // For y 0, height 20 and line height 9, the baseline is 0 + 20 - 9 + 1 = 12.
        int y = BottomTextLayout.baselineY(this.getY(), this.getHeight(), Objects.requireNonNull(labelFont).lineHeight);
        // The text is drawn in opaque white.
        graphics.drawString(labelFont, label.getVisualOrderText(), x, y, 0xffffffff);
    }

    @Override
    public void visitLines(ActiveTextCollector activeTextCollector) {
        Font labelFont = this.getFont();
        var label = this.getMessage();
        int x = BottomTextLayout.x(this.getX(), this.getWidth(), labelFont.width(label), this.alignment);
        int y = BottomTextLayout.baselineY(this.getY(), this.getHeight(), Objects.requireNonNull(labelFont).lineHeight);
        activeTextCollector.accept(x, y, label);
    }
}
