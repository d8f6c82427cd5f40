/*
 * Turns a dimension's member archives into per-source tick offsets and a list of entities matched
 * across sources. align reads the marker wall-clock instants twice: once to count how many
 * distinct sources report each instant, then to estimate each source's start and its earliest
 * shared instant, and both results feed ReplayTimelineAligner. The aligner's millisecond offsets
 * are converted to ticks, and then the actors named on markers are clustered greedily into
 * identities. Identity matching uses raw marker positions and ignores the computed offsets.
 */
package com.mivefen.flashreplay.io.assembly;

import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Orchestrates {@link ReplayTimelineAligner} and {@link ReplayEntityIdentityResolver} across a dimension's
 * member archives to produce per-source tick offsets, merged identity, and preserved confidence.
 *
 * <p>A non-zero explicit per-member tick offset takes precedence and is marked HIGH confidence. Otherwise,
 * sources with wall-clock-backed replay markers are placed from their estimated start times and keep the
 * aligner's confidence (HIGH when a marker instant is shared with another source). Marker-derived millisecond
 * offsets are rounded to the nearest server tick. Sources without marker evidence keep their explicit offset
 * with LOW confidence.
 */
public final class ReplayAssemblyAlignment {
    /**
     * hasWallClockEvidence records whether any marker of the source carried a wall-clock instant,
     * whichever branch chose the offset, so a source with an explicit offset can still report
     * true.
     */
    public record SourceOffset(String sourceId, int tickOffset,
                               ReplayTimelineAligner.Confidence confidence,
                               boolean hasWallClockEvidence) {}
    public record EntityIdentity(UUID entityUuid, String entityType,
                                 List<String> sources,
                                 ReplayEntityIdentityResolver.Confidence confidence) {
        /**
         * List.copyOf makes sources immutable and throws on a null list or a null element.
         */
        public EntityIdentity {
            sources = List.copyOf(sources);
        }
    }
    public record Result(List<SourceOffset> offsets, List<EntityIdentity> identities,
                         ReplayTimelineAligner.OverlapReport overlap) {
        public Result {
            offsets = List.copyOf(offsets);
            identities = List.copyOf(identities);
        }

        /**
         * Scans offsets in input order and returns the first match; an unknown id throws instead
         * of defaulting to zero.
         */
        public int tickOffsetFor(String sourceId) {
            for (SourceOffset o : offsets) if (o.sourceId().equals(sourceId)) return o.tickOffset();
            throw new IllegalArgumentException("no alignment for source: " + sourceId);
        }
    }

    public record SourceInput(String sourceId, ReplayMetadata metadata, int explicitTickOffset) {
        public SourceInput {
            if (sourceId == null || sourceId.isBlank()) throw new IllegalArgumentException("source id must not be blank");
            if (metadata == null) throw new IllegalArgumentException("metadata must be present");
        }
    }
    /**
     * Milliseconds per server tick, which is 20 ticks per second; every tick and millisecond
     * conversion in this class uses it.
     */
    public static final long TICK_MS = 50L;

    private ReplayAssemblyAlignment() {
    }

    public static Result align(List<SourceInput> inputs, double highDistance, double lowDistance, int minOverlapTicks) {
        // Null or empty input still carries an aligner report, which for no sources has zero
        // overlap and is marked insufficient.
        if (inputs == null || inputs.isEmpty()) {
            return new Result(List.of(), List.of(), ReplayTimelineAligner.align(List.of(), 0L));
        }
        Map<Long, Integer> instantSourceCounts = anchorInstantCounts(inputs);
        List<ReplayTimelineAligner.Source> alignerSources = new ArrayList<>();
        Map<String, Boolean> markerDerivedBySource = new LinkedHashMap<>();
        for (SourceInput input : inputs) {
            Long markerDerivedStart = estimatedStartEpochMs(input.metadata());
            Long anchor = sharedAnchorEpochMs(input.metadata(), instantSourceCounts);
            // Negative totalTicks clamp to zero so the span is never negative, which Source would
            // reject; for example, 1_200 ticks give 60_000 ms.
            long duration = Math.max(0L, Math.max(0, input.metadata().totalTicks) * TICK_MS);
            markerDerivedBySource.put(input.sourceId(), markerDerivedStart != null);
            // Sources without wall-clock markers get start 0; their aligner offset is never read,
            // because the final loop requires marker evidence before it uses an alignment.
            alignerSources.add(new ReplayTimelineAligner.Source(input.sourceId(),
                    markerDerivedStart != null ? markerDerivedStart : 0L, duration, anchor));
        }
        // minOverlapTicks is widened to milliseconds; for example, 100 ticks require 5_000 ms of
        // common span.
        ReplayTimelineAligner.OverlapReport overlap = ReplayTimelineAligner.align(alignerSources, minOverlapTicks * TICK_MS);

        // If two inputs share a source id, the later alignment wins here, just as the later flag
        // wins in markerDerivedBySource.
        Map<String, ReplayTimelineAligner.Alignment> alignmentById = new LinkedHashMap<>();
        for (ReplayTimelineAligner.Alignment alignment : overlap.alignments()) {
            alignmentById.put(alignment.id(), alignment);
        }

        List<SourceOffset> offsets = new ArrayList<>();
        for (SourceInput input : inputs) {
            boolean hasMarkerEvidence = markerDerivedBySource.getOrDefault(input.sourceId(), false);
            ReplayTimelineAligner.Alignment alignment = alignmentById.get(input.sourceId());
            int tickOffset;
            ReplayTimelineAligner.Confidence confidence;
            // A value of zero counts as no explicit offset, so only a non-zero value overrides
            // marker evidence.
            if (input.explicitTickOffset() != 0) {
                tickOffset = input.explicitTickOffset();
                confidence = ReplayTimelineAligner.Confidence.HIGH;
            } else if (hasMarkerEvidence && alignment != null) {
                // Rounds to the nearest tick: 1_275 ms is 25.5 ticks and becomes 26, while 1_274
                // ms becomes 25; toIntExact throws ArithmeticException if the tick count falls
                // outside int range.
                tickOffset = Math.toIntExact(Math.round(alignment.offsetMs() / (double) TICK_MS));
                confidence = alignment.confidence();
            } else {
                tickOffset = input.explicitTickOffset();
                confidence = ReplayTimelineAligner.Confidence.LOW;
            }
            offsets.add(new SourceOffset(input.sourceId(), tickOffset, confidence, hasMarkerEvidence));
        }

        List<EntityIdentity> identities = resolveIdentities(inputs, highDistance, lowDistance);
        return new Result(offsets, identities, overlap);
    }

    /**
     * Maps each wall-clock instant to the number of distinct sources reporting it. A set per
     * instant stops one source with several markers at the same instant from counting twice: if a
     * and b both mark 10_000 and a marks it twice, the result is 10_000 → 2.
     */
    private static Map<Long, Integer> anchorInstantCounts(List<SourceInput> inputs) {
        Map<Long, Set<String>> sourcesByInstant = new LinkedHashMap<>();
        for (SourceInput input : inputs) {
            for (ReplayMarker marker : input.metadata().replayMarkers.values()) {
                Long instant = marker.wallClockEpochMs();
                if (instant != null) sourcesByInstant
                        .computeIfAbsent(instant, ignored -> new LinkedHashSet<>())
                        .add(input.sourceId());
            }
        }
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<String>> entry : sourcesByInstant.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }

    /**
     * Returns the earliest instant reported by at least two sources, or null if this source shares
     * none; the aligner gives HIGH confidence only to sources with a non-null anchor.
     */
    private static Long sharedAnchorEpochMs(ReplayMetadata metadata, Map<Long, Integer> instantSourceCounts) {
        Long earliest = null;
        for (ReplayMarker marker : metadata.replayMarkers.values()) {
            Long instant = marker.wallClockEpochMs();
            if (instant == null) continue;
            if (instantSourceCounts.getOrDefault(instant, 0) < 2) continue;
            if (earliest == null || instant < earliest) earliest = instant;
        }
        return earliest;
    }

    private static Long estimatedStartEpochMs(ReplayMetadata metadata) {
        List<Long> starts = new ArrayList<>();
        for (var entry : metadata.replayMarkers.entrySet()) {
            ReplayMarker marker = entry.getValue();
            Long anchor = marker.wallClockEpochMs();
            if (anchor == null) continue;
            // serverTick is used when it is set; otherwise the marker's map key is taken as its
            // tick.
            int tick = marker.serverTick() != null ? marker.serverTick() : entry.getKey();
            // Projects the marker back to tick 0: a marker at tick 100 stamped 10_000 ms gives
            // 10_000 − 5_000 = 5_000.
            starts.add(anchor - tick * TICK_MS);
        }
        if (starts.isEmpty()) return null;
        starts.sort(Long::compareTo);
        // The median keeps a single outlying marker from moving the estimate; with an even count
        // it takes the upper middle, so [4_950, 5_000, 5_100, 5_200] gives 5_100.
        return starts.get(starts.size() / 2);
    }

    /**
     * Each observation joins the first identity whose representative the resolver accepts for
     * auto-dedup; otherwise it starts a new identity. The representative is the identity's first
     * observation, and only the representative is compared, so the grouping depends on input
     * order.
     */
    private static List<EntityIdentity> resolveIdentities(List<SourceInput> inputs, double highDistance, double lowDistance) {
        List<Observation> observations = new ArrayList<>();
        for (SourceInput input : inputs) {
            for (ReplayMarker marker : input.metadata().replayMarkers.values()) {
                if (marker.actors() == null) continue;
                double[] position = markerPosition(marker);
                for (ReplayMarker.MarkerActorRef actor : marker.actors()) {
                    observations.add(new Observation(input.sourceId(), new ReplayEntityIdentityResolver.Candidate(
                            input.sourceId(), actor.entityUuid(), position[0], position[1], position[2]), actor.entityType()));
                }
            }
        }

        List<MutableIdentity> identities = new ArrayList<>();
        for (Observation observation : observations) {
            MutableIdentity matched = null;
            for (MutableIdentity identity : identities) {
                ReplayEntityIdentityResolver.Confidence confidence = ReplayEntityIdentityResolver.resolve(
                        identity.representative, observation.candidate(), highDistance, lowDistance);
                if (ReplayEntityIdentityResolver.autoDedups(confidence)) {
                    matched = identity;
                    // Each later match overwrites the confidence, so it reflects the most recent
                    // join rather than the weakest one.
                    matched.confidence = confidence;
                    break;
                }
            }
            if (matched == null) {
                matched = new MutableIdentity(observation.candidate(), observation.entityType());
                identities.add(matched);
            }
            matched.addSource(observation.sourceId());
            // Keeps the first non-null entity type seen for the identity.
            if (matched.entityType == null) matched.entityType = observation.entityType();
        }

        List<EntityIdentity> result = new ArrayList<>();
        for (MutableIdentity identity : identities) {
            result.add(new EntityIdentity(identity.representative.uuid(), identity.entityType,
                    identity.sources, identity.confidence));
        }
        return result;
    }

    private static double[] markerPosition(ReplayMarker marker) {
        ReplayMarker.MarkerPosition position = marker.position();
        // A marker without a position is placed at the origin, so its actors are compared as if
        // they stood at 0, 0, 0.
        if (position == null || position.position() == null) return new double[] {0d, 0d, 0d};
        return new double[] {position.position().x(), position.position().y(), position.position().z()};
    }

    private record Observation(String sourceId, ReplayEntityIdentityResolver.Candidate candidate, String entityType) {}

    private static final class MutableIdentity {
        private final ReplayEntityIdentityResolver.Candidate representative;
        private final List<String> sources = new ArrayList<>();
        private String entityType;
        /**
         * EXACT remains the confidence of any identity that never absorbed a second observation.
         */
        private ReplayEntityIdentityResolver.Confidence confidence = ReplayEntityIdentityResolver.Confidence.EXACT;

        private MutableIdentity(ReplayEntityIdentityResolver.Candidate representative, String entityType) {
            this.representative = representative;
            this.entityType = entityType;
        }

        private void addSource(String sourceId) {
            if (!sources.contains(sourceId)) sources.add(sourceId);
        }
    }
}
