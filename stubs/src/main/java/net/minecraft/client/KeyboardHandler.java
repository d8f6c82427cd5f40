// Stand-in for Minecraft's KeyboardHandler (host; not rebuilt): keeps the clipboard text in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /** The window's key callback; the stand-in has no key bindings or screen to hand the key to. */
    private void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {
    }

    /** The window's character callback; the stand-in has no screen to type into. */
    private void charTyped(long window, net.minecraft.client.input.CharacterEvent event) {
    }

    public String getClipboard() { return this.clipboard; }

    public void setClipboard(String text) { this.clipboard = text == null ? "" : text; }
}
