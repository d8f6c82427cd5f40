// Stand-in for Minecraft's ChunkSectionLayer (host; not rebuilt): the chunk layers a block state draws in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    TRANSLUCENT
}
