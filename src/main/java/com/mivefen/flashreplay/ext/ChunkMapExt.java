/*
 * Declares the operations a chunk map exposes for replay chunks, addressed either by x and z or by
 * one long position like the entries of the preserve set.
 */
package com.mivefen.flashreplay.ext;

import com.mivefen.flashreplay.playback.ReplayChunkResidencyDiagnostics;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.chunk.LevelChunk;

public interface ChunkMapExt {
	LevelChunk flashReplay$insertReplayChunkFull(int x, int z);

	int flashReplay$scheduleReplayChunksForUnloadExcept(LongSet preserveChunkPositions);

	boolean flashReplay$scheduleReplayChunkForUnload(long chunkPos);

	boolean flashReplay$retainReplayChunk(long chunkPos);

	void flashReplay$processReplayChunkUnloadsImmediately();

	/**
	 * The loaded, sendable and pinned counts are supplied by the caller, not read through this
	 * interface.
	 */
	ReplayChunkResidencyDiagnostics flashReplay$chunkResidencyDiagnostics(int loadedChunks, int sendableChunks, int pinnedChunks);
}
