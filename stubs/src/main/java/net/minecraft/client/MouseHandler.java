// Stand-in for Minecraft's MouseHandler (host; not rebuilt): only the grab state FlashReplay reads and sets.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove;

    public boolean isMouseGrabbed() { return this.mouseGrabbed; }
    public void grabMouse() { this.mouseGrabbed = true; }
    public void releaseMouse() { this.mouseGrabbed = false; }
    public void setIgnoreFirstMove() { this.ignoreFirstMove = true; }
}
