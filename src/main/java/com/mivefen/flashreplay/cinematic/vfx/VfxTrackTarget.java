package com.mivefen.flashreplay.cinematic.vfx;

import java.util.Objects;

/**
 * What one VFX track animates: the camera, or one of the three linked-target
 * shapes (entity / actor / bone). The {@code kind} makes the variant always
 * explicit; the canonical constructor requires a non-blank stable id for
 * every non-camera kind and a non-blank bone name for a {@code BONE} target.
 *
 * <p>A {@code BONE} target additionally names the bone on its host.
 */
public record VfxTrackTarget(Kind kind, String stableId, String boneName) { // allow-legacy-adapter: record+canonical ctor, not an adapter

    public enum Kind { CAMERA, ENTITY, ACTOR, BONE }

    public VfxTrackTarget {
        Objects.requireNonNull(kind, "kind");
        if (kind == Kind.CAMERA) {
            // Any stableId or boneName passed in is overwritten, so every CAMERA target equals
            // camera().
            stableId = ""; // camera targets carry no other id
            boneName = "";
        } else {
            // The stable id is only checked for being non-blank here. The sampler turns a non-UUID
            // id into no samples.
            if (stableId == null || stableId.isBlank()) {
                throw new IllegalArgumentException(kind + " target requires a stable id");
            }
            if (kind == Kind.BONE) {
                if (boneName == null || boneName.isBlank()) {
                    throw new IllegalArgumentException("BONE target requires a bone name");
                }
            } else {
                // A bone name given to an ENTITY or ACTOR target is discarded, so it cannot affect
                // equality or the track id.
                boneName = ""; // only a bone target may name a bone
            }
        }
    }

    public static VfxTrackTarget camera() {
        return new VfxTrackTarget(Kind.CAMERA, "", "");
    }

    public static VfxTrackTarget entity(String uuid) {
        return new VfxTrackTarget(Kind.ENTITY, uuid, "");
    }

    public static VfxTrackTarget actor(String actorId) {
        return new VfxTrackTarget(Kind.ACTOR, actorId, "");
    }

    public static VfxTrackTarget bone(String ownerId, String boneName) {
        return new VfxTrackTarget(Kind.BONE, ownerId, boneName);
    }
}
