// Stand-in for Minecraft's GpuTextureView (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return this.texture; }
    public boolean isClosed() { return this.closed; }

    @Override
    public void close() { this.closed = true; }
}
