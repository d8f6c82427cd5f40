// Stand-in for Minecraft's ThreadedLevelLightEngine (host; not rebuilt): the server light engine; light is not computed here.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LevelHeightAccessor level) {
        super(level);
    }

    /** Light for a chunk is taken as it was received; the chunk is handed back at once. */
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lightCorrect) {
        return CompletableFuture.completedFuture(chunk);
    }

    public enum TaskType {
        PRE_UPDATE,
        POST_UPDATE
    }
}
