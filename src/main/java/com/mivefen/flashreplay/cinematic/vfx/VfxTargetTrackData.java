package com.mivefen.flashreplay.cinematic.vfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One immutable sample batch per linked-target track
 * ({@link #samplesByTrackId} keyed by {@link VfxTrack#id()}), plus the
 * {@link VfxTrackSet} describing those tracks.
 *
 * <p>Every track in the set must have a samples batch (an empty {@link List}
 * is allowed); the canonical constructor rejects a missing batch. Batches for
 * ids not in the set are dropped, and each kept batch is copied and made
 * immutable.
 */
public record VfxTargetTrackData(
    VfxTrackSet trackSet,
    Map<String, List<VfxTargetSample>> samplesByTrackId
) {
    public VfxTargetTrackData {
        Objects.requireNonNull(trackSet, "trackSet");
        Objects.requireNonNull(samplesByTrackId, "samplesByTrackId");
        // Map.copyOf below does not keep insertion order, so this LinkedHashMap's order does not
        // survive. Use trackSet.tracks() for track order.
        Map<String, List<VfxTargetSample>> copy = new LinkedHashMap<>();
        for (VfxTrack track : trackSet.tracks()) {
            List<VfxTargetSample> samples = samplesByTrackId.get(track.id());
            // An empty list is accepted. Only an absent or null batch is rejected.
            if (samples == null) {
                throw new IllegalArgumentException("missing samples for vfx track: " + track.id());
            }
            // List.copyOf throws NullPointerException if any sample is null.
            copy.put(track.id(), List.copyOf(samples)); // defensive copy, immutable
        }
        samplesByTrackId = Map.copyOf(copy);
    }

    /** A contract with no tracks and no samples. */
    public static VfxTargetTrackData empty() {
        return new VfxTargetTrackData(VfxTrackSet.empty(), Map.of());
    }

    public boolean isEmpty() {
        // Every track is guaranteed a batch, so no tracks means no batches.
        return trackSet.tracks().isEmpty();
    }

    /** The sample batch for {@code trackId}, or an empty list when unknown. */
    public List<VfxTargetSample> samplesFor(String trackId) {
        List<VfxTargetSample> samples = samplesByTrackId.get(trackId);
        return samples == null ? new ArrayList<>() : samples;
    }
}
