/*
 * Carries one member archive's id, path, tick offset and dimension, and validates them once at
 * construction.
 */
package com.mivefen.flashreplay.io.assembly;

import java.nio.file.Path;

/**
 * One closed member archive that may be assembled into a replay dimension.
 */
public record ReplayAssemblySource(
        String sourceId,
        Path archive,
        int tickOffset,
        String dimension
) {
    /**
     * tickOffset is not checked, so any int is accepted, including a negative one.
     */
    public ReplayAssemblySource {
        if (sourceId == null || sourceId.isBlank()) {
            throw new IllegalArgumentException("source id must not be blank");
        }
        if (archive == null) {
            throw new IllegalArgumentException("archive must be present");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension must not be blank");
        }
    }
}
