// Stand-in for NeoForge's ValidationGpuTexture (host; not rebuilt): a checking wrapper around a real GPU texture.
package net.neoforged.neoforge.client.blaze3d.validation;

import com.mojang.blaze3d.textures.GpuTexture;

public class ValidationGpuTexture extends GpuTexture {
    private final GpuTexture realTexture;

    public ValidationGpuTexture(GpuTexture realTexture) {
        super(realTexture.usage(), "validation", realTexture.getFormat(), realTexture.getWidth(0), realTexture.getHeight(0),
                realTexture.getDepthOrLayers());
        this.realTexture = realTexture;
    }

    public GpuTexture getRealTexture() {
        return realTexture;
    }
}
