// Stand-in for Minecraft's GenerationChunkHolder (host; not rebuilt): a chunk position's chunk by status.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;
    protected final Map<ChunkStatus, ChunkAccess> chunks = new ConcurrentHashMap<>();

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Nullable
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        return chunks.get(status);
    }

    public abstract int getTicketLevel();

    /** FULL and better once the FULL chunk is held with a ticket level at or below 33. */
    public FullChunkStatus getFullStatus() {
        if (chunks.get(ChunkStatus.FULL) == null) {
            return FullChunkStatus.INACCESSIBLE;
        }
        int level = getTicketLevel();
        if (level <= 31) {
            return FullChunkStatus.ENTITY_TICKING;
        }
        if (level == 32) {
            return FullChunkStatus.BLOCK_TICKING;
        }
        return level == 33 ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }
}
