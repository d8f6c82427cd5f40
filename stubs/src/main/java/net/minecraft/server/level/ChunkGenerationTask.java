// Stand-in for Minecraft's ChunkGenerationTask (host; not rebuilt): a chunk generation job (none runs here).
package net.minecraft.server.level;

public class ChunkGenerationTask {
}
