/*
 * Declares per-level replay state: a seed hash, a set of sendable chunk positions, a separate set
 * of pinned resident chunk positions, and an entity spawning switch.
 */
package com.mivefen.flashreplay.ext;

import it.unimi.dsi.fastutil.longs.LongSet;

public interface ServerLevelExt {
    void flashReplay$setSeedHash(long seedHash);

    long flashReplay$getSeedHash();

	/**
	 * Each of the two sets has its own mark, unmark, clear and snapshot calls keyed by long chunk
	 * positions, and a change to one does not go through the other's calls.
	 */
	boolean flashReplay$shouldSendChunk(long chunkPos);

	void flashReplay$markChunkAsSendable(long chunkPos);

	void flashReplay$unmarkChunkAsSendable(long chunkPos);

	void flashReplay$clearSendableChunks();

	LongSet flashReplay$getSendableChunksSnapshot();

	void flashReplay$pinResidentChunk(long chunkPos);

	void flashReplay$unpinResidentChunk(long chunkPos);

	void flashReplay$clearResidentChunks();

	LongSet flashReplay$getResidentChunksSnapshot();

	int flashReplay$getResidentChunkCount();

    void flashReplay$setCanSpawnEntities(boolean canSpawnEntities);
}
