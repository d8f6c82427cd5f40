/*
 * One motion keyframe: a tick offset, a position offset, facing angles and movement flags.
 */
package com.mivefen.flashreplay.actor.animation;

import org.joml.Vector3d;

public record MobAnimationMotionSample(
        int tickOffset,
        Vector3d positionOffset,
        float yaw,
        float pitch,
        float headYaw,
        boolean sneaking,
        boolean sprinting,
        boolean onGround
) {
    public MobAnimationMotionSample {
        tickOffset = Math.max(0, tickOffset);
        // Negative offsets clamp to 0. The vector is copied so later changes to the caller's
        // mutable Vector3d cannot alter this sample.
        positionOffset = positionOffset == null ? new Vector3d() : new Vector3d(positionOffset);
    }
}
