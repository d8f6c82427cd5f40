/*
 * Absolute camera keyframe whose position vector is copied on construction, on read and when
 * applied, so no caller shares the stored Vector3d. Interpolation lerps the position and blends
 * yaw, pitch and roll through Interpolation.linearAngle, and the handler receives the position
 * with all three angles in one applyCameraPosition call.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

import org.joml.Vector3d;

/**
 * Absolute camera keyframe holding a position and a yaw/pitch/roll rotation.
 */
public record KeyframeChangeCameraPosition(Vector3d position, double yaw, double pitch, double roll) implements KeyframeChange {

    public KeyframeChangeCameraPosition {
        // Copying the argument keeps later edits to the caller's vector from changing this
        // keyframe.
        position = new Vector3d(Objects.requireNonNull(position, "position"));
    }

    @Override
    public Vector3d position() {
        // Returns a copy because Vector3d is mutable and a shared reference would let callers edit
        // the keyframe.
        return new Vector3d(position);
    }

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyCameraPosition(new Vector3d(position), yaw, pitch, roll);
    }

    @Override
    public KeyframeChangeCameraPosition interpolate(KeyframeChange other, double t) {
        // The cast throws ClassCastException if other is not a camera position keyframe.
        return interpolateTo((KeyframeChangeCameraPosition) other, t);
    }

    public KeyframeChangeCameraPosition interpolateTo(KeyframeChangeCameraPosition other, double amount) {
        Objects.requireNonNull(other, "other");
        Vector3d blendedPosition = blendPosition(position, other.position, amount);
        double blendedYaw = shortestArc(yaw, other.yaw, amount);
        double blendedPitch = shortestArc(pitch, other.pitch, amount);
        double blendedRoll = shortestArc(roll, other.roll, amount);
        return new KeyframeChangeCameraPosition(blendedPosition, blendedYaw, blendedPitch, blendedRoll);
    }

    private static Vector3d blendPosition(Vector3d from, Vector3d to, double amount) {
        // Copies from first because lerp with one vector argument writes into its receiver.
        return new Vector3d(from).lerp(to, amount);
    }

    private static double shortestArc(double fromDegrees, double toDegrees, double amount) {
        return Interpolation.linearAngle(fromDegrees, toDegrees, amount);
    }

}
