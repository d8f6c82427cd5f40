package com.mivefen.flashreplay.cinematic.camera;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A camera placement in keyframe space: the camera entity's position (feet, not eyes), yaw, pitch
 * and roll in degrees (Minecraft convention: yaw 0 faces +Z, positive pitch looks down), and an
 * optional field of view in degrees. A null fov leaves the lens as it is. The fov is not checked
 * here; requests and exports check it with validateFov.
 */
public record CameraPose(Vector3d position, float yaw, float pitch, float roll, @Nullable Float fov) {

    public CameraPose {
        Objects.requireNonNull(position, "position");
    }

    public CameraPose withFov(@Nullable Float fov) {
        return new CameraPose(position, yaw, pitch, roll, fov);
    }

    /**
     * A null fov passes; otherwise it must be finite and strictly between 0 and 180 degrees.
     */
    public static void validateFov(@Nullable Float fov) {
        if (fov != null && (!Float.isFinite(fov) || fov <= 0.0F || fov >= 180.0F)) {
            throw new IllegalArgumentException("fov must be between 0 and 180 degrees: " + fov);
        }
    }
}
