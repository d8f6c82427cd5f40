/*
 * Immutable camera sample at a possibly fractional replay tick, holding position, yaw, pitch, roll
 * and an optional fov; the constructor requires all numbers to be finite and the position is
 * copied both in and out.
 */
package com.mivefen.flashreplay.cinematic.camera.path;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public record CameraPathSample(
        float tick,
        Vector3d position,
        float yaw,
        float pitch,
        float roll,
        @Nullable Float fov
) {

    public CameraPathSample(float tick, Vector3d position, float yaw, float pitch, float roll, @Nullable Float fov) {
        if (!Float.isFinite(tick)) {
            throw new IllegalArgumentException("tick must be finite");
        }

        // Defensive copy so later changes to the caller's vector don't leak in.
        position = new Vector3d(Objects.requireNonNull(position, "position"));
        // Checked after the copy, so the value tested is the value stored.
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            throw new IllegalArgumentException("position must be finite");
        }
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll)) {
            throw new IllegalArgumentException("rotation must be finite");
        }
        // The fov rule is delegated to CameraPose so paths and poses share it.
        CameraPose.validateFov(fov);

        this.tick = tick;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.fov = fov;
    }

    /**
     * Returns a fresh copy each call; mutating it does not change this sample.
     */
    public Vector3d position() {
        return new Vector3d(position);
    }

    @Nullable
    public Float fov() {
        return fov;
    }
}
