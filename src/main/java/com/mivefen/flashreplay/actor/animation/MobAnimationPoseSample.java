/*
 * One pose keyframe mapping part names to poses at a tick offset.
 */
package com.mivefen.flashreplay.actor.animation;

import com.mivefen.flashreplay.actor.BodyPartPose;

import java.util.Map;

public record MobAnimationPoseSample(
        int tickOffset,
        Map<String, BodyPartPose> parts
) {
    public MobAnimationPoseSample {
        tickOffset = Math.max(0, tickOffset);
        // Negative offsets clamp to 0. Map.copyOf makes the map immutable and throws on null keys
        // or values.
        parts = parts == null ? Map.of() : Map.copyOf(parts);
    }
}
