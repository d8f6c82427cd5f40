// Stand-in for Minecraft's Window (host; not rebuilt): sizes and a settable key state, no real window.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final Set<Integer> keysDown = new HashSet<>();
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }
    public int getScreenWidth() { return this.width; }
    public int getScreenHeight() { return this.height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(this.width / this.guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(this.height / this.guiScale); }
    public double getGuiScale() { return this.guiScale; }
    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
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
