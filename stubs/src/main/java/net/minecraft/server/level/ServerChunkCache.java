// Stand-in for Minecraft's ServerChunkCache (host; not rebuilt): the server's chunk source around its ChunkMap.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return chunkMap.getLoadedChunk(x, z);
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return chunkMap.getLightEngine();
    }

    public int getLoadedChunksCount() {
        return chunkMap.size();
    }

    /** Moves the player's chunk tracking to where the player now stands. */
    public void move(ServerPlayer player) {
        chunkMap.move(player);
    }

    /**
     * Sends to every player in the level except the entity itself, not only to those tracking the
     * entity as the game does.
     */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) {
                player.connection.send(packet);
            }
        }
    }

    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }
}
