/*
 * Declares purging snapshot chunks outside a preserved position set and reading a chunk directly
 * by x and z.
 */
package com.mivefen.flashreplay.ext;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.chunk.LevelChunk;

public interface ServerChunkCacheExt {
	int flashReplay$purgeSnapshotChunksExcept(LongSet preserveChunkPositions);
	LevelChunk flashReplay$getChunkNow(int x, int z);
}
