/*
 * Adds to a chunk a block write without updates and an int id cached through a paired getter and
 * setter.
 */
package com.mivefen.flashreplay.ext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelChunkExt {
	BlockState flashReplay$setBlockStateWithoutUpdates(BlockPos pos, BlockState state);

	int flashReplay$getCachedChunkId();
	void flashReplay$setCachedChunkId(int id);
}
