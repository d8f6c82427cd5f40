// Stand-in for Minecraft's ItemBlockRenderTypes (host; not rebuilt): no renderer runs here, so every block draws in the solid layer.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    public static ChunkSectionLayer getChunkRenderType(BlockState state) {
        return ChunkSectionLayer.SOLID;
    }
}
