// Stand-in for Minecraft's KeyboardHandler (host; not rebuilt): keeps the clipboard text in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return this.clipboard; }

    public void setClipboard(String text) { this.clipboard = text == null ? "" : text; }
}
