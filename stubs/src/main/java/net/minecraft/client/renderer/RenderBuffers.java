// Stand-in for Minecraft's RenderBuffers (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer;

/**
 * Only three buffer sources are kept; the game's class also holds fixed per-layer buffers and a
 * pool for section buffers.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return this.bufferSource; }
    public MultiBufferSource.BufferSource crumblingBufferSource() { return this.crumblingBufferSource; }
    public OutlineBufferSource outlineBufferSource() { return this.outlineBufferSource; }
}
