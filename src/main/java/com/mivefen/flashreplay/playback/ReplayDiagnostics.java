package com.mivefen.flashreplay.playback;

import java.util.Comparator;
import java.util.List;

/**
 * The set of findings about a replay's correctness. An <strong>empty</strong>
 * {@code ReplayDiagnostics} is the success case, so {@link #isClean()} and {@link #none()} name
 * that directly.
 *
 * @param entries the findings; empty means no findings
 */
public record ReplayDiagnostics(List<Entry> entries) {

    /** How bad a finding is, from least to most severe. */
    public enum Severity {
        /**
         * worst() uses this declaration order, so reordering the constants changes which finding
         * counts as worst.
         */
        INFO,
        WARNING,
        ERROR
    }

    /** One finding: a code, a severity, and a detail text. */
    public record Entry(String code, Severity severity, String detail) {
    }

    public ReplayDiagnostics {
        // Copied, so later changes to the caller's list are not seen; a null list or null entry
        // throws.
        entries = List.copyOf(entries);
    }

    /** The success case: no diagnostics. */
    public static ReplayDiagnostics none() {
        return new ReplayDiagnostics(List.of());
    }

    /** True when there are no findings. */
    public boolean isClean() {
        return entries.isEmpty();
    }

    /** The most severe finding, or {@link Severity#INFO} for a clean set. */
    public Severity worst() {
        return entries.stream()
                .map(Entry::severity)
                .max(Comparator.naturalOrder())
                .orElse(Severity.INFO);
    }

    public boolean hasErrors() {
        return entries.stream().anyMatch(entry -> entry.severity() == Severity.ERROR);
    }

    /** {@code true} unless an {@link Severity#ERROR} finding is present. */
    public boolean canOpen() {
        // Warnings and info findings never block opening.
        return !hasErrors();
    }

    /** Number of findings at the given severity. */
    public long count(Severity severity) {
        return entries.stream().filter(entry -> entry.severity() == severity).count();
    }
}
