/*
 * Works out which payload shard numbers are still referenced by the segment files of retained
 * chunks, and from that which shards on disk may be removed. referencedShards resolves each chunk
 * name inside the record folder and lets ReferencedShardCollector add that segment's shards to one
 * shared set. deletableShards then keeps only on-disk shards below the frontier that are not in
 * that set.
 */
package com.mivefen.flashreplay.capture.chunk;

import com.mivefen.flashreplay.io.ReferencedShardCollector;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Determines which payload shards must be preserved based on the chunks that
 * current metadata still references.
 */
public final class ReferencedShardScanner {
    private ReferencedShardScanner() {
    }

    public static IntSet referencedShards(Path recordFolder, Collection<String> retainedChunkNames, int chunkCacheSize) {
        IntOpenHashSet shards = new IntOpenHashSet();
        // A null name collection yields an empty set, which makes every on-disk shard below the
        // frontier deletable.
        if (retainedChunkNames == null) {
            return shards;
        }

        for (String chunkName : retainedChunkNames) {
            Path segmentPath = recordFolder.resolve(chunkName);
            ReferencedShardCollector.addReferencedShards(segmentPath, chunkName, chunkCacheSize, shards);
        }
        return shards;
    }

    public static IntSet deletableShards(IntSet onDiskShards, IntSet referenced, int frontierShard) {
        IntOpenHashSet deletable = new IntOpenHashSet();
        IntIterator it = onDiskShards.iterator();
        while (it.hasNext()) {
            int shard = it.nextInt();
            // Example: on disk {1, 2, 5}, referenced {2}, frontier 5 gives {1}. Shard 5 is kept
            // because it is not below the frontier.
            if (shard < frontierShard && !referenced.contains(shard)) {
                deletable.add(shard);
            }
        }
        return deletable;
    }
}
