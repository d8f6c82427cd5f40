// Stand-in for Minecraft's ClientChunkCache (host; not rebuilt): the client's square of loaded chunks around a centre.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class ClientChunkCache extends ChunkSource {
    public volatile Storage storage;
    final ClientLevel level;
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.storage = new Storage(Math.max(2, viewDistance) + 3);
        this.lightEngine = new LevelLightEngine(level);
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        Storage storage = this.storage;
        // Returns whatever chunk sits in the slot without checking that its position is x, z;
        // Minecraft returns null when it is not.
        return storage.inRange(x, z) ? storage.chunks.get(storage.getIndex(x, z)) : null;
    }

    @Override
    public LevelLightEngine getLightEngine() { return this.lightEngine; }

    /** Stand-in only: puts a loaded chunk into its slot, as a chunk packet would. */
    public void replaceWithPacketData(int x, int z, LevelChunk chunk) {
        Storage storage = this.storage;
        if (storage.inRange(x, z)) {
            storage.chunks.set(storage.getIndex(x, z), chunk);
        }
    }

    public void updateViewCenter(int x, int z) {
        this.storage.viewCenterX = x;
        this.storage.viewCenterZ = z;
    }

    public final class Storage {
        public final AtomicReferenceArray<LevelChunk> chunks;
        final int chunkRadius;
        private final int viewRange;
        volatile int viewCenterX;
        volatile int viewCenterZ;

        Storage(int chunkRadius) {
            this.chunkRadius = chunkRadius;
            this.viewRange = chunkRadius * 2 + 1;
            this.chunks = new AtomicReferenceArray<>(this.viewRange * this.viewRange);
        }

        int getIndex(int x, int z) {
            return Math.floorMod(z, this.viewRange) * this.viewRange + Math.floorMod(x, this.viewRange);
        }

        boolean inRange(int x, int z) {
            return Math.abs(x - this.viewCenterX) <= this.chunkRadius && Math.abs(z - this.viewCenterZ) <= this.chunkRadius;
        }
    }
}
