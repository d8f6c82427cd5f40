// Stand-in for Minecraft's GuiGraphics (host; not rebuilt): keeps the pose and scissor stacks; draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

import java.util.ArrayDeque;
import java.util.Deque;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() { return this.minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return this.minecraft.getWindow().getGuiScaledHeight(); }
    public Matrix3x2fStack pose() { return this.pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    /**
     * The rectangle is pushed as given here, unlike Minecraft, whose scissor stack intersects each
     * new rectangle with the one already on top.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { this.scissors.push(new int[]{x0, y0, x1, y1}); }
    /**
     * Popping with nothing pushed does nothing here, unlike Minecraft, whose scissor stack throws
     * on underflow.
     */
    public void disableScissor() { this.scissors.poll(); }

    public void drawString(Font font, String text, int x, int y, int color) {}
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void drawString(Font font, Component text, int x, int y, int color) {}
    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public ActiveTextCollector textRenderer() {
        return (x, y, text) -> {};
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return (x, y, text) -> {};
    }

    public enum HoveredTextEffects {
        NONE, TOOLTIP_ONLY, TOOLTIP_AND_CURSOR
    }
}
