// Stand-in for Minecraft's Screen (host; not rebuilt): widgets, focus and input dispatch; draws nothing itself.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private GuiEventListener focused;
    private boolean isFocused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getNarrationMessage() { return this.title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.clearWidgets();
        this.setFocused((GuiEventListener) null);
        this.init();
        this.setInitialFocus();
    }

    protected void init() {}

    protected void setInitialFocus() {}

    protected void setInitialFocus(GuiEventListener listener) {
        this.setFocused(listener);
    }

    protected void rebuildWidgets() {
        this.clearWidgets();
        this.setFocused((GuiEventListener) null);
        this.init();
        this.setInitialFocus();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which blurs the scene behind the screen.
     */
    protected void renderBlurredBackground(GuiGraphics graphics) {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        this.children.add(listener);
        return listener;
    }

    protected void clearWidgets() {
        this.renderables.clear();
        this.children.clear();
    }

    public List<? extends GuiEventListener> children() { return this.children; }

    public GuiEventListener getFocused() { return this.focused; }

    public void setFocused(GuiEventListener listener) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        this.focused = listener;
    }

    @Override
    public void setFocused(boolean focused) { this.isFocused = focused; }

    @Override
    public boolean isFocused() { return this.isFocused; }

    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public void removed() {}

    public void tick() {}

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256 && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return this.focused != null && this.focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, isDoubleClick)) {
                this.setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return this.focused != null && this.focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.focused != null && this.focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }
}
