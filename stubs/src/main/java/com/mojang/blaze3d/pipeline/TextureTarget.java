// Stand-in for Minecraft's TextureTarget (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        this.createBuffers(width, height);
    }
}
