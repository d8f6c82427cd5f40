/*
 * Appends the fake chunks held by Bobby's chunk manager to a caller's chunk list, skipping each
 * chunk whose packed position key the caller has already seen. The public method reaches that
 * manager through Bobby's extension interface on the client chunk cache. It then hands the chunks
 * to a generic helper that updates the list and the seen set together.
 */
package com.mivefen.flashreplay.compat;

import de.johni0702.minecraft.bobby.FakeChunkManager;
import de.johni0702.minecraft.bobby.ext.ClientChunkManagerExt;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

public final class BobbyUtil {

    private BobbyUtil() {
    }

    public static void addBobbyChunks(ClientChunkCache clientChunkCache, List<LevelChunk> chunks,
                                      LongOpenHashSet seenChunkPositions) {
        FakeChunkManager bobbyChunkCache = fakeChunkManager(clientChunkCache);
        // A null manager adds nothing and leaves both the list and the set unchanged.
        if (bobbyChunkCache != null) {
            appendUnseenChunks(
                    bobbyChunkCache.getFakeChunks(),
                    chunks,
                    seenChunkPositions,
                    chunk -> chunk.getPos().toLong()
            );
        }
    }

    /**
     * The set is updated in place, so a later call sharing it skips these positions, and repeats
     * within candidates keep only the first one.
     */
    static <T> int appendUnseenChunks(Iterable<T> candidates, List<T> accepted,
                                      LongOpenHashSet seenPositions, ToLongFunction<T> positionKey) {
        int appended = 0;
        for (T candidate : candidates) {
            long key = positionKey.applyAsLong(candidate);
            if (seenPositions.add(key)) {   // single hash probe; true on first insert
                accepted.add(candidate);
                appended++;
            }
        }
        return appended;
    }

    private static FakeChunkManager fakeChunkManager(ClientChunkCache clientChunkCache) {
        return ((ClientChunkManagerExt) clientChunkCache).bobby_getFakeChunkManager();
    }
}
