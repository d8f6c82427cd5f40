// Stand-in for Minecraft's ChunkAccess (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * getPersistedStatus is fixed at EMPTY and initializeLightSources does nothing here, while the
 * game's chunks report their reached status and set up sky-light sources.
 */
public class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Map<BlockPos, BlockEntity> blockEntities = new Object2ObjectOpenHashMap<>();
    private boolean unsaved;
    private boolean isLightCorrect;

    public ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.EMPTY;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        isLightCorrect = lightCorrect;
    }

    public void initializeLightSources() {
    }
}
