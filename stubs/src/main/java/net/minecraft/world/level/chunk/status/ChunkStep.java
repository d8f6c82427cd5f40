// Stand-in for Minecraft's ChunkStep (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
}
