// Stand-in for Minecraft's GlTexture (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class GlTexture extends GpuTexture {
    private static int nextId = 1;
    protected final int id;

    public GlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers) {
        super(usage, label, format, width, height, depthOrLayers);
        synchronized (GlTexture.class) {
            this.id = nextId++;
        }
    }

    public int glId() { return this.id; }
}
