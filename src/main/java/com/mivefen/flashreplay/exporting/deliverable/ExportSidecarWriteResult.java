/*
 * Pairs written sidecars with warnings; the compact constructor turns null lists into empty ones
 * and stores unmodifiable copies.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;

public record ExportSidecarWriteResult(List<ExportSidecar> sidecars,
                                       List<String> warnings) {
    public ExportSidecarWriteResult {
        sidecars = sidecars == null ? List.of() : List.copyOf(sidecars);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
