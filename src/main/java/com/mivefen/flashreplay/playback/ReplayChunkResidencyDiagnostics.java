package com.mivefen.flashreplay.playback;

/**
 * Chunk residency counts of a replay level, shown by the export preflight and the smoke logs.
 */
public record ReplayChunkResidencyDiagnostics(
        int loadedChunks,
        int residentChunks,
        int sendableChunks,
        int pinnedChunks,
        int visibleChunks,
        int updatingChunks,
        int pendingUnloads,
        int pendingReadyUnloads,
        int pendingSavePending,
        int pendingGenerationReferences,
        int toDrop
) {
    /**
     * Counts for a world whose chunk map exposes nothing but its loaded chunk count.
     */
    public static ReplayChunkResidencyDiagnostics loadedOnly(int worldLoadedChunks) {
        return new ReplayChunkResidencyDiagnostics(worldLoadedChunks, worldLoadedChunks, 0, 0,
                worldLoadedChunks, 0, 0, 0, 0, 0, 0);
    }
}
