/*
 * Immutable outcome of a health classification; the compact constructor copies problems so later
 * changes to the caller's list do not show.
 */
package com.mivefen.flashreplay.record;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record ReplayHealthReport(
        ReplayHealthState state,
        List<String> problems,
        @Nullable ReplayMetadata metadata,
        boolean usedMetadataFallback
) {
    public ReplayHealthReport {
        problems = List.copyOf(problems);
    }
}
