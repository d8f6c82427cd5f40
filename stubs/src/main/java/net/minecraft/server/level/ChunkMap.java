// Stand-in for Minecraft's ChunkMap (host; not rebuilt): the chunks a server level holds and who tracks them.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ChunkMap implements ChunkHolder.PlayerProvider {
    final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
        this.lightEngine = new ThreadedLevelLightEngine(level);
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Nullable
    LevelChunk getLoadedChunk(int x, int z) {
        ChunkHolder holder = visibleChunkMap.get(ChunkPos.asLong(x, z));
        if (holder == null) {
            return null;
        }
        ChunkAccess chunk = holder.getChunkIfPresentUnchecked(ChunkStatus.FULL);
        return chunk instanceof LevelChunk levelChunk ? levelChunk : null;
    }

    int size() {
        return visibleChunkMap.size();
    }

    void move(ServerPlayer player) {
        // Uses the server's view distance, or 2 when there is no player list, and sends no chunks.
        // The game instead clamps the client's requested distance to the server's.
        player.setChunkTrackingView(ChunkTrackingView.of(player.chunkPosition(), level.getServer().getPlayerList() == null ? 2 : level.getServer().getPlayerList().getViewDistance()));
    }

    /** Tells the viewers of each chunk to load its biomes again (nothing to send without a connection). */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }

    @Override
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return level.players().stream().filter(player -> player.getChunkTrackingView().contains(pos.x, pos.z, !boundaryOnly)).toList();
    }

    protected void tick(BooleanSupplier hasMoreTime) {
    }
}
