/*
 * Holds the outcome of a probe: either a parsed report or warnings that explain why none is
 * available. Each factory sets exactly one of the two, and the constructor turns nulls into empty
 * values.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;
import java.util.Optional;

public record FfprobeProbeResult(Optional<FfprobeReport> report,
                                 List<String> warnings) {
    public FfprobeProbeResult {
        report = report == null ? Optional.empty() : report;
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    static FfprobeProbeResult report(FfprobeReport report) {
        return new FfprobeProbeResult(Optional.of(report), List.of());
    }

    static FfprobeProbeResult warning(String warning) {
        return new FfprobeProbeResult(Optional.empty(), List.of(warning));
    }
}
