/*
 * A snapshot of playback cache state: chunk cache, reader cache, loaded chunk count and residency,
 * plus replay tick and pause flags. The shorter constructors fill in defaults so callers without
 * playback state can still build one.
 */
package com.mivefen.flashreplay.playback;

public record ReplayPlaybackCacheDiagnostics(
        ReplayChunkCache.Diagnostics chunkCache,
        PlayableChunk.ReaderCacheDiagnostics readerCache,
        int worldLoadedChunks,
        ReplayChunkResidencyDiagnostics chunkResidency,
        int replayCurrentTick,
        int replayTargetTick,
        int replayPendingJumpTick,
        boolean replayPaused,
        boolean replayFastForwarding,
        boolean replayPauseRequested
) {
    /**
     * Residency is derived only from the loaded chunk count.
     */
    public ReplayPlaybackCacheDiagnostics(
            ReplayChunkCache.Diagnostics chunkCache,
            PlayableChunk.ReaderCacheDiagnostics readerCache,
            int worldLoadedChunks
    ) {
        this(
                chunkCache,
                readerCache,
                worldLoadedChunks,
                ReplayChunkResidencyDiagnostics.loadedOnly(worldLoadedChunks)
        );
    }

    /**
     * Tick fields are set to -1 and all three flags to false, marking that no playback position
     * was supplied.
     */
    public ReplayPlaybackCacheDiagnostics(
            ReplayChunkCache.Diagnostics chunkCache,
            PlayableChunk.ReaderCacheDiagnostics readerCache,
            int worldLoadedChunks,
            ReplayChunkResidencyDiagnostics chunkResidency
    ) {
        this(
                chunkCache,
                readerCache,
                worldLoadedChunks,
                chunkResidency,
                -1,
                -1,
                -1,
                false,
                false,
                false
        );
    }

    /**
     * A null residency is replaced with one built from the loaded count, so chunkResidency is
     * never null after construction.
     */
    public ReplayPlaybackCacheDiagnostics {
        chunkResidency = chunkResidency == null
                ? ReplayChunkResidencyDiagnostics.loadedOnly(worldLoadedChunks)
                : chunkResidency;
    }
}
