package com.mivefen.flashreplay.cinematic.camera.duel;

import java.util.Objects;

import org.joml.Vector3d;

/**
 * The two world-space points a duel camera frames at one tick.
 */
public record DuelCameraTargetPair(Vector3d a, Vector3d b) {

    public DuelCameraTargetPair {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
    }

    /**
     * Distance between the two targets in the XZ plane; a height difference does not count.
     */
    public double horizontalSeparation() {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
