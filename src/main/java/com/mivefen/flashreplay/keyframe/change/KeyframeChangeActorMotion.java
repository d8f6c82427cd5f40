/*
 * Keyframe change holding an actor's position, facing angles and movement flags, which apply
 * passes to the handler in a single call. Interpolation blends the position linearly and every
 * angle through Interpolation.linearAngle, while the three boolean flags switch from one side to
 * the other at the midpoint.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import org.joml.Vector3d;

public record KeyframeChangeActorMotion(Vector3d position, double yaw, double pitch, double headYaw,
        boolean sneaking, boolean sprinting, boolean onGround,
        double bodyPitch, double roll) implements KeyframeChange {
    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        keyframeHandler.applyActorMotion(position, yaw, pitch, headYaw, sneaking, sprinting, onGround, bodyPitch, roll);
    }

    @Override
    public KeyframeChange interpolate(KeyframeChange other, double t) {
        KeyframeChangeActorMotion o = (KeyframeChangeActorMotion) other;
        // The flags take the other side once t reaches 0.5: at t 0.49 this side's sneaking is
        // kept, and at t 0.5 the other side's is used.
        boolean winner = t >= 0.5;
        // The three-argument lerp writes into a fresh Vector3d, so neither endpoint's stored
        // position is modified.
        return new KeyframeChangeActorMotion(
                position.lerp(o.position, t, new Vector3d()),
                Interpolation.linearAngle(yaw, o.yaw, t),
                Interpolation.linearAngle(pitch, o.pitch, t),
                Interpolation.linearAngle(headYaw, o.headYaw, t),
                winner ? o.sneaking : sneaking,
                winner ? o.sprinting : sprinting,
                winner ? o.onGround : onGround,
                Interpolation.linearAngle(bodyPitch, o.bodyPitch, t),
                Interpolation.linearAngle(roll, o.roll, t));
    }
}
