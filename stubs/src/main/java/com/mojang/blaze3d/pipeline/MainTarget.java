// Stand-in for Minecraft's MainTarget (host; not rebuilt): the window-sized render target.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super("Main", true);
        this.createBuffers(width, height);
    }
}
