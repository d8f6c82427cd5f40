// Stand-in for Minecraft's ChunkHolder (host; not rebuilt): a chunk position's holder with its ticket level.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ChunkHolder extends GenerationChunkHolder {
    private final LevelHeightAccessor levelHeightAccessor;
    private final LevelLightEngine lightEngine;
    private final LevelChangeListener onLevelChange;
    private final PlayerProvider playerProvider;
    private int ticketLevel;
    /** The chunk being loaded into this holder, visible to code running during its load. */
    @Nullable
    public LevelChunk currentlyLoading;

    public ChunkHolder(ChunkPos pos, int ticketLevel, LevelHeightAccessor levelHeightAccessor, LevelLightEngine lightEngine,
                       LevelChangeListener onLevelChange, PlayerProvider playerProvider) {
        super(pos);
        this.ticketLevel = ticketLevel;
        this.levelHeightAccessor = levelHeightAccessor;
        this.lightEngine = lightEngine;
        this.onLevelChange = onLevelChange;
        this.playerProvider = playerProvider;
    }

    @Override
    public int getTicketLevel() {
        return ticketLevel;
    }

    public void setTicketLevel(int level) {
        // Only stores the level. The level change listener passed in is never called, while the
        // game's holder reports ticket changes to it.
        this.ticketLevel = level;
    }

    /** Nothing is ever saved, so a holder is always ready for it. */
    public boolean isReadyForSaving() {
        return true;
    }

    public CompletableFuture<?> getSaveSyncFuture() {
        // Always already complete, while the game's future waits for the chunk's pending saves.
        return CompletableFuture.completedFuture(null);
    }

    public List<ServerPlayer> getPlayers(boolean boundaryOnly) {
        return playerProvider.getPlayers(pos, boundaryOnly);
    }

    @FunctionalInterface
    public interface LevelChangeListener {
        void onLevelChange(ChunkPos pos, IntSupplier oldLevel, int newLevel, IntConsumer setLevel);
    }

    public interface PlayerProvider {
        List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly);
    }
}
