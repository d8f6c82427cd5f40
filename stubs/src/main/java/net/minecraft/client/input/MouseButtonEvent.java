// Stand-in for Minecraft's MouseButtonEvent (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return this.buttonInfo.button(); }
    public int modifiers() { return this.buttonInfo.modifiers(); }
}
