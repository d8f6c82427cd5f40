// Stand-in for Minecraft's GuiEventListener (host; not rebuilt): input callbacks with do-nothing defaults.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Only the input callbacks appear here; the game's interface also has mouseMoved and focus-path
 * navigation, which this stub leaves out.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean keyReleased(KeyEvent event) { return false; }
    default boolean charTyped(CharacterEvent event) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
