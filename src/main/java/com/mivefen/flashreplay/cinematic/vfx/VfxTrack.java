package com.mivefen.flashreplay.cinematic.vfx;

import java.util.Objects;

/**
 * One VFX track: its {@link #id} (the string sample batches key by) and its
 * {@link VfxTrackTarget}. Construction validates that the id is non-blank
 * and the target non-null.
 */
public record VfxTrack(String id, VfxTrackTarget target) { // allow-legacy-adapter: record+canonical ctor, not an adapter
    public VfxTrack {
        // Null, empty and whitespace-only ids are all rejected.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("vfx track id must not be blank");
        }
        Objects.requireNonNull(target, "target");
    }

    /**
     * This goes through the canonical constructor, so a null newTarget is still rejected. The
     * unchanged id makes the result usable with VfxTrackSet.replace.
     */
    public VfxTrack withTarget(VfxTrackTarget newTarget) {
        return new VfxTrack(id, newTarget);
    }
}
