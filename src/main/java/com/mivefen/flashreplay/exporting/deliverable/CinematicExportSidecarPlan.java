/*
 * Pairs cinematic sidecar payloads with non-fatal planning warnings; a null bundle is rejected,
 * and warnings become an unmodifiable copy, empty when null.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;
import java.util.Objects;

/**
 * Cinematic sidecars plus non-fatal planning diagnostics.
 */
public record CinematicExportSidecarPlan(
    ExportSidecarBundle bundle,
    List<String> warnings
) {
    public CinematicExportSidecarPlan {
        bundle = Objects.requireNonNull(bundle, "bundle");
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
