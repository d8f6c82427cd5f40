/*
 * Static helpers for closing a replay chunk: shouldWriteChunk decides when the current chunk ends,
 * shouldAddPaddingTick whether an empty tick must be appended first, and addChunkMetadata
 * registers the chunk in the metadata and serializes the whole metadata, returning the name and
 * JSON together as a ChunkWrite.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplayGson;

final class ReplayChunkRotator {
    private ReplayChunkRotator() {
    }

    static boolean shouldWriteChunk(
            boolean force,
            boolean hasLoadedLevel,
            int writtenTicksInChunk,
            int chunkLengthInTicks,
            boolean finishedConfiguration,
            boolean finishedPausing,
            boolean finishedReset,
            boolean currentHasDuration
    ) {
        if (force) {
            return true;
        }
        if (!hasLoadedLevel) {
            return false;
        }
        // A chunk length of zero or below counts as 1, so any written tick then ends the chunk;
        // otherwise any finished flag or currentHasDuration ends it early.
        return writtenTicksInChunk >= Math.max(1, chunkLengthInTicks)
                || finishedConfiguration
                || finishedPausing
                || finishedReset
                || currentHasDuration;
    }

    static boolean shouldAddPaddingTick(int writtenTicksInChunk, boolean allowWrite) {
        // Pad when the chunk has no ticks yet or no new tick was written.
        return writtenTicksInChunk == 0 || !allowWrite;
    }

    static ChunkWrite addChunkMetadata(ReplayMetadata metadata, int chunkLengthInTicks, int encodedTicksBeforeChunk) {
        String currentChunkName = ReplayChunkNames.nextChunkName(metadata.chunks.keySet());
        ReplayChunkMetadata currentChunk = new ReplayChunkMetadata();
        currentChunk.duration = chunkLengthInTicks;
        // The start is the tick total minus this chunk's length, clamped at 0; for example 250
        // encoded ticks with a 100-tick chunk give startTick 150.
        currentChunk.startTick = Math.max(0, encodedTicksBeforeChunk - chunkLengthInTicks);
        metadata.chunks.put(currentChunkName, currentChunk);
        metadata.totalTicks = encodedTicksBeforeChunk;
        String metadataJson = FlashReplayGson.PRETTY.toJson(metadata.toJson());
        return new ChunkWrite(currentChunkName, metadataJson);
    }

    record ChunkWrite(String chunkName, String metadataJson) {
    }
}
