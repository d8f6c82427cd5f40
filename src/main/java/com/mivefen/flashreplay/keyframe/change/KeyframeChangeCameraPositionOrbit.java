/*
 * Orbit camera keyframe that stores a center, a distance and yaw/pitch, and only at apply time
 * turns them into an eye position using the local player's current eye height, or zero when there
 * is no player. The handler always receives roll 0. Interpolation lerps the center and uses
 * Interpolation.linear for distance and both angles, unlike the linearAngle blending of absolute
 * camera keyframes.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3d;

/**
 * Orbit camera keyframe. The camera is positioned on a sphere of {@link #distance()}
 * blocks around {@link #center()} along the {@link #yaw()}/{@link #pitch()} look direction,
 * and faces the center.
 */
public record KeyframeChangeCameraPositionOrbit(Vector3d center, double distance, double yaw, double pitch) implements KeyframeChange {

    public KeyframeChangeCameraPositionOrbit {
        // Copying the argument keeps later edits to the caller's vector from moving the orbit
        // center.
        center = new Vector3d(Objects.requireNonNull(center, "center"));
    }

    @Override
    public Vector3d center() {
        return new Vector3d(center);
    }

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler")
                .applyCameraPosition(cameraPositionForEyeHeight(currentEyeHeight()), yaw, pitch, 0);
    }

    /**
     * Computes the camera position from center, distance and direction, lowered by
     * {@code eyeHeight}.
     */
    public Vector3d cameraPositionForEyeHeight(double eyeHeight) {
        double p = Math.toRadians(pitch);
        // Negating yaw flips the horizontal direction: yaw 90 gives forwardX = sin(-90°)·cos p =
        // -cos p, so forward points toward negative x.
        double yawRad = Math.toRadians(-yaw);
        double cosPitch = Math.cos(p);
        // With yaw 0 and pitch 0 forward is (0, 0, 1) and the eye sits distance blocks toward
        // negative z from center; pitch 90 gives forward (0, -1, 0) and places the eye straight
        // above center.
        double forwardX = Math.sin(yawRad) * cosPitch;
        double forwardY = -Math.sin(p);
        double forwardZ = Math.cos(yawRad) * cosPitch;
        double eyeX = center.x - forwardX * distance;
        // The result lies eyeHeight below the orbit point, e.g. center.y 64, pitch 0 and eyeHeight
        // 1.62 give 62.38.
        double eyeY = center.y - forwardY * distance - eyeHeight;
        double eyeZ = center.z - forwardZ * distance;
        return new Vector3d(eyeX, eyeY, eyeZ);
    }

    @Override
    public KeyframeChangeCameraPositionOrbit interpolate(KeyframeChange other, double t) {
        return interpolateTo((KeyframeChangeCameraPositionOrbit) other, t);
    }

    public KeyframeChangeCameraPositionOrbit interpolateTo(KeyframeChangeCameraPositionOrbit other, double amount) {
        Objects.requireNonNull(other, "other");
        Vector3d blendedCenter = new Vector3d(center).lerp(other.center, amount);
        double blendedDistance = Interpolation.linear(distance, other.distance, amount);
        double blendedYaw = Interpolation.linear(yaw, other.yaw, amount);
        double blendedPitch = Interpolation.linear(pitch, other.pitch, amount);
        return new KeyframeChangeCameraPositionOrbit(blendedCenter, blendedDistance, blendedYaw, blendedPitch);
    }

    private static double currentEyeHeight() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0.0d : player.getEyeHeight();
    }
}
