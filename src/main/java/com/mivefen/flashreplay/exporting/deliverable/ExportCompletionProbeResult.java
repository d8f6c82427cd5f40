/*
 * Pairs a required validation report with diagnostic warnings; the constructor rejects a null
 * report and stores the warnings as an unmodifiable copy, empty when null.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;
import java.util.Objects;

/**
 * Content-validation verdict plus its non-fatal diagnostic warnings.
 */
public record ExportCompletionProbeResult(
    ExportValidationReport validationReport,
    List<String> diagnosticsWarnings
) {
    public ExportCompletionProbeResult {
        validationReport = Objects.requireNonNull(validationReport, "validationReport");
        diagnosticsWarnings = diagnosticsWarnings == null ? List.of() : List.copyOf(diagnosticsWarnings);
    }
}
