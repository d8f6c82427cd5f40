/*
 * Holds the compiled output of one rig request: its preset, its tick span and the tracks to write.
 * Construction enforces 0 <= startTick <= endTick and at least one track.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import java.util.List;
import java.util.Objects;

public record GeneratedCameraPlan(
        CameraRigPreset preset,
        int startTick,
        int endTick,
        List<GeneratedCameraTrack> tracks
) {
    public GeneratedCameraPlan {
        Objects.requireNonNull(preset, "preset");
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick must be non-negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be greater than or equal to startTick");
        }
        // Stored as an unmodifiable copy, which also rejects null tracks; the emptiness check then
        // runs on that copy.
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (tracks.isEmpty()) {
            throw new IllegalArgumentException("generated plan must contain at least one track");
        }
    }
}
