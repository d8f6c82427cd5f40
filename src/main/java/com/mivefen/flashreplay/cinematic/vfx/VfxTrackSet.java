package com.mivefen.flashreplay.cinematic.vfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An immutable, <b>ordered</b> set of VFX tracks with <b>unique ids</b>.
 *
 * <p>Order is preserved; a duplicate id is rejected by the canonical
 * constructor, so a set can never shadow one track behind another. Every
 * mutation returns a new set.
 */
public record VfxTrackSet(List<VfxTrack> tracks) { // allow-legacy-adapter: record+canonical ctor, not an adapter

    public VfxTrackSet {
        // reject duplicate ids at construction
        Map<String, VfxTrack> byId = new LinkedHashMap<>();
        // A null list or a null element throws NullPointerException here, before the copy.
        for (VfxTrack track : tracks) {
            // Map.put returns the previous value, so a non-null result means this id was already
            // seen.
            if (byId.put(track.id(), track) != null) {
                throw new IllegalArgumentException("duplicate vfx track id: " + track.id());
            }
        }
        // The copy is made after validation, so later changes to the caller's list cannot affect
        // this set.
        tracks = List.copyOf(tracks); // defensive copy, immutable, order kept
    }

    public static VfxTrackSet empty() {
        return new VfxTrackSet(List.of());
    }

    /** The track with {@code id}, or empty when absent. */
    public Optional<VfxTrack> get(String id) {
        // This is a linear scan. Ids are unique, so findFirst matches at most one track.
        return tracks.stream().filter(t -> t.id().equals(id)).findFirst();
    }

    public boolean contains(String id) {
        return tracks.stream().anyMatch(t -> t.id().equals(id));
    }

    /** Appends {@code track}; rejects a duplicate id. */
    public VfxTrackSet add(VfxTrack track) {
        // The canonical constructor would also reject the duplicate. This check only gives a
        // clearer message.
        if (contains(track.id())) {
            throw new IllegalArgumentException("vfx track id already present: " + track.id());
        }
        List<VfxTrack> next = new ArrayList<>(tracks);
        next.add(track);
        return new VfxTrackSet(next);
    }

    /** Replaces the track sharing {@code track.id()} in place (order preserved); requires it present. */
    public VfxTrackSet replace(VfxTrack track) {
        List<VfxTrack> next = new ArrayList<>();
        boolean found = false;
        for (VfxTrack existing : tracks) {
            if (existing.id().equals(track.id())) {
                next.add(track);
                found = true;
            } else {
                next.add(existing);
            }
        }
        // Unlike remove, an absent id is an error here.
        if (!found) {
            throw new IllegalArgumentException("no vfx track to replace: " + track.id());
        }
        return new VfxTrackSet(next);
    }

    /** Removes the track with {@code id}; absent id is a no-op. */
    public VfxTrackSet remove(String id) {
        List<VfxTrack> next = new ArrayList<>();
        for (VfxTrack existing : tracks) {
            if (!existing.id().equals(id)) {
                next.add(existing);
            }
        }
        // A new set is returned even when nothing was removed.
        return new VfxTrackSet(next);
    }

    public int size() {
        return tracks.size();
    }
}
