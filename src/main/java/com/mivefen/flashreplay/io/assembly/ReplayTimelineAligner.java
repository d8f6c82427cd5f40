package com.mivefen.flashreplay.io.assembly;

import java.util.ArrayList;
import java.util.List;

/**
 * Aligns member archives to a common replay timeline from their estimated wall-clock start times.
 *
 * <p>Operates on replay-archive coordinates expressed as epoch milliseconds. HIGH confidence is
 * reserved for sources anchored to at least one shared wall-clock replay marker; sources without a
 * shared anchor are still placed by approximate wall-clock span but tagged MEDIUM to signal the
 * coarser evidence.
 *
 * <p>The caller resolves shared anchors from marker wall-clock instants across sources and passes
 * them as {@link Source#anchorEpochMs}. The pure aligner trusts the supplied anchors and reports
 * overlap from the source spans; it does not parse marker provenance.
 */
public final class ReplayTimelineAligner {
    public enum Confidence {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * anchorEpochMs may be null. Only its presence affects confidence, and its value is never read
     * here.
     */
    public record Source(String id, long startEpochMs, long durationMs, Long anchorEpochMs) {
        public Source {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("source id must not be blank");
            }
            if (durationMs < 0L) {
                throw new IllegalArgumentException("duration must be non-negative");
            }
        }

        long endEpochMs() {
            return startEpochMs + durationMs;
        }
    }

    public record Alignment(String id, long offsetMs, Confidence confidence) {
    }

    public record OverlapReport(
            List<Alignment> alignments,
            long overlapMs,
            boolean sufficientOverlap
    ) {
        public OverlapReport {
            alignments = List.copyOf(alignments);
        }
    }

    private ReplayTimelineAligner() {
    }

    /**
     * Aligns timeline sources to a shared zero origin at the earliest start.
     *
     * @param sources timeline sources using best-effort replay clock starts from caller evidence
     * @param minOverlapMs minimum required intersection duration for an acceptable stitch
     * @return deterministic stitched alignments and overlap diagnostics
     */
    public static OverlapReport align(List<Source> sources, long minOverlapMs) {
        // With no sources, sufficientOverlap is false regardless of minOverlapMs.
        if (sources == null || sources.isEmpty()) {
            return new OverlapReport(List.of(), 0L, false);
        }

        long referenceStart = Long.MAX_VALUE;
        long latestStart = Long.MIN_VALUE;
        long earliestEnd = Long.MAX_VALUE;
        for (Source source : sources) {
            referenceStart = Math.min(referenceStart, source.startEpochMs());
            latestStart = Math.max(latestStart, source.startEpochMs());
            earliestEnd = Math.min(earliestEnd, source.endEpochMs());
        }

        List<Alignment> alignments = new ArrayList<>();
        for (Source source : sources) {
            // Offsets are never negative, and the earliest source gets 0, e.g. starts 1000 and
            // 4000 give offsets 0 and 3000.
            long offset = source.startEpochMs() - referenceStart;
            Confidence confidence = source.anchorEpochMs() != null ? Confidence.HIGH : Confidence.MEDIUM;
            alignments.add(new Alignment(source.id(), offset, confidence));
        }

        // A single source overlaps itself for its whole duration. Otherwise this is the common
        // intersection of all spans, clamped at 0, e.g. spans [0, 10000] and [4000, 12000] give
        // 6000.
        long overlap = sources.size() == 1
                ? sources.get(0).durationMs()
                : Math.max(0L, earliestEnd - latestStart);
        // The comparison is inclusive, so an overlap exactly at the minimum passes, and any
        // minOverlapMs of 0 or less always passes.
        return new OverlapReport(alignments, overlap, overlap >= minOverlapMs);
    }
}
