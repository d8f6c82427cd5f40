// Stand-in for Minecraft's MouseHandler (host; not rebuilt): only the grab state FlashReplay reads and sets.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove;

    /** The window's mouse button callback; the stand-in has no screen or game input to hand it to. */
    private void onButton(long window, net.minecraft.client.input.MouseButtonInfo buttonInfo, int action) {
    }

    /** The window's scroll callback. */
    private void onScroll(long window, double xOffset, double yOffset) {
    }

    /** The window's cursor callback. */
    private void onMove(long window, double x, double y) {
    }

    public boolean isMouseGrabbed() { return this.mouseGrabbed; }
    public void grabMouse() { this.mouseGrabbed = true; }
    public void releaseMouse() { this.mouseGrabbed = false; }
    public void setIgnoreFirstMove() { this.ignoreFirstMove = true; }
}
