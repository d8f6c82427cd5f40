// Stand-in for Minecraft's Window (host; not rebuilt): sizes and a settable key state, no real window.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final Set<Integer> keysDown = new HashSet<>();
    private int width;
    private int height;
    public int framebufferWidth;
    public int framebufferHeight;

    public Window(int width, int height) {
        this.width = this.framebufferWidth = width;
        this.height = this.framebufferHeight = height;
    }

    /** No GLFW window exists here, so the handle is 0 (NULL). */
    public long handle() { return 0L; }

    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }
    public int getGuiScaledWidth() { return this.width; }
    public int getGuiScaledHeight() { return this.height; }

    public int getScreenWidth() { return this.width; }
    public int getScreenHeight() { return this.height; }

    /** The largest GUI scale (up to the requested one, 0 for any) that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int guiScale, boolean forceEven) {
        int scale = 1;
        while (scale != guiScale && scale < this.framebufferWidth && scale < this.framebufferHeight
                && this.framebufferWidth / (scale + 1) >= 320 && this.framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceEven && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    /** The window's resize callback. */
    private void onResize(long window, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The window's framebuffer resize callback. */
    private void onFramebufferResize(long window, int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    public void setSize(int width, int height) {
        this.width = this.framebufferWidth = width;
        this.height = this.framebufferHeight = height;
    }

    public boolean isKeyDown(int key) {
        synchronized (this.keysDown) {
            return this.keysDown.contains(key);
        }
    }

    public void setKeyDown(int key, boolean down) {
        synchronized (this.keysDown) {
            if (down) this.keysDown.add(key); else this.keysDown.remove(key);
        }
    }

    public void updateDisplay(Object tracyFrameCapture) {}
}
