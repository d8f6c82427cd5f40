/*
 * Exposes a chunk holder's status handling, so callers can complete a status with a given chunk
 * and recompute the allowed status against a chunk map.
 */
package com.mivefen.flashreplay.ext;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface GenerationChunkHolderExt {
    void flashReplay$completeFuture(ChunkStatus status, ChunkAccess access);

    void flashReplay$updateHighestAllowedStatus(ChunkMap map);

    /**
     * Returns the reference itself, so callers can read or atomically change the started status.
     */
    AtomicReference<ChunkStatus> flashReplay$startedWork();
}
