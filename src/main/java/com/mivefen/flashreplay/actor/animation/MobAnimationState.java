/*
 * One named animation for an entity type: its length in ticks plus ordered pose and motion
 * keyframes.
 */
package com.mivefen.flashreplay.actor.animation;

import java.util.List;

public record MobAnimationState(
        String entityTypeId,
        String id,
        String displayName,
        int durationTicks,
        List<MobAnimationPoseSample> poseSamples,
        List<MobAnimationMotionSample> motionSamples
) {
    /**
     * Ids and display name are null-safe and trimmed. Duration is at least 1 tick, so 0 becomes 1.
     * Both sample lists become immutable copies, and null becomes empty.
     */
    public MobAnimationState {
        entityTypeId = clean(entityTypeId);
        id = clean(id);
        displayName = clean(displayName);
        durationTicks = Math.max(1, durationTicks);
        poseSamples = poseSamples == null ? List.of() : List.copyOf(poseSamples);
        motionSamples = motionSamples == null ? List.of() : List.copyOf(motionSamples);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
