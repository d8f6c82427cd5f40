// Stand-in for Minecraft's BlockRenderDispatcher (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
