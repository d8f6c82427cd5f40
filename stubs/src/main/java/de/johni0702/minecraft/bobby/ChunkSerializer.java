// Stand-in for Bobby's ChunkSerializer (other mod's API): copies of chunks for Bobby's cache.
package de.johni0702.minecraft.bobby;

import java.util.function.Supplier;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    /** A supplier of the chunk's copy; no chunk data is copied by the stand-in, so it gives the chunk itself. */
    public static Copy shallowCopy(LevelChunk chunk) {
        return new Copy(() -> chunk);
    }

    public record Copy(Supplier<LevelChunk> right) {
        public Supplier<LevelChunk> getRight() {
            return right;
        }
    }
}
