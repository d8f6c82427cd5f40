// Stand-in for Minecraft's ChunkStatusTasks (host; not rebuilt): only the members FlashReplay's mixin targets.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Both tasks hand back the chunk untouched here, while the game's versions run the light engine
 * over it.
 */
public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }

    static CompletableFuture<ChunkAccess> initializeLight(WorldGenContext context, ChunkStep step,
                                                          StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> light(WorldGenContext context, ChunkStep step,
                                                StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }
}
