// Stand-in for Minecraft's KeyEvent (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
