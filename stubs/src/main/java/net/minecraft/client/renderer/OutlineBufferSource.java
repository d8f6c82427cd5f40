// Stand-in for Minecraft's OutlineBufferSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer;

public class OutlineBufferSource extends MultiBufferSource.BufferSource {
}
