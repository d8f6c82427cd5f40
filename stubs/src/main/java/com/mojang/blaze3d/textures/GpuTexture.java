// Stand-in for Minecraft's GpuTexture (host; not rebuilt): a texture held in memory, only the members FlashReplay calls.
package com.mojang.blaze3d.textures;

import java.nio.ByteBuffer;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final int usage;
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final ByteBuffer pixels;
    private boolean closed;

    public GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        // Only mip level 0 is held, in memory; Minecraft keeps texture data on the GPU and has no
        // pixels().
        this.pixels = ByteBuffer.allocateDirect(width * height * depthOrLayers * format.pixelSize());
    }

    public int getWidth(int mipLevel) { return this.width >> mipLevel; }
    public int getHeight(int mipLevel) { return this.height >> mipLevel; }
    public int getDepthOrLayers() { return this.depthOrLayers; }
    public int usage() { return this.usage; }
    public String getLabel() { return this.label; }
    public TextureFormat getFormat() { return this.format; }
    public boolean isClosed() { return this.closed; }
    /** The texel bytes, rows from the top, as the stand-in keeps them. */
    public ByteBuffer pixels() { return this.pixels; }

    @Override
    public void close() { this.closed = true; }
}
