// Stand-in for Minecraft's RenderTarget (host; not rebuilt): sized colour/depth textures held in memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /**
     * Sizes are not checked in this stub; Minecraft's version throws IllegalArgumentException for
     * a zero size or one above the device's maximum texture size.
     */
    public void createBuffers(int width, int height) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        this.colorTexture = RenderSystem.getDevice().createTexture(this.label + " / Color",
                GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                TextureFormat.RGBA8, width, height, 1, 1);
        this.colorTextureView = RenderSystem.getDevice().createTextureView(this.colorTexture);
        if (this.useDepth) {
            this.depthTexture = RenderSystem.getDevice().createTexture(this.label + " / Depth",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
                    TextureFormat.DEPTH32, width, height, 1, 1);
            this.depthTextureView = RenderSystem.getDevice().createTextureView(this.depthTexture);
        }
    }

    public void resize(int width, int height) {
        this.destroyBuffers();
        this.createBuffers(width, height);
    }

    public void destroyBuffers() {
        if (this.colorTexture != null) this.colorTexture.close();
        if (this.depthTexture != null) this.depthTexture.close();
        if (this.colorTextureView != null) this.colorTextureView.close();
        if (this.depthTextureView != null) this.depthTextureView.close();
        this.colorTexture = this.depthTexture = null;
        this.colorTextureView = this.depthTextureView = null;
    }

    public GpuTexture getColorTexture() { return this.colorTexture; }
    public GpuTexture getDepthTexture() { return this.depthTexture; }
    public GpuTextureView getColorTextureView() { return this.colorTextureView; }
    public GpuTextureView getDepthTextureView() { return this.depthTextureView; }

    /**
     * Draws nothing in this stub; Minecraft's version copies the colour texture to the window.
     */
    public void blitToScreen() {}
}
