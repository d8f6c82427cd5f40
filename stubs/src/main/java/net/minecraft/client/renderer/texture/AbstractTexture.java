// Stand-in for Minecraft's AbstractTexture (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
