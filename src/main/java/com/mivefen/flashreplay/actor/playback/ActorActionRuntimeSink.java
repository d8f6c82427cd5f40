package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Sink for action keyframes handed over by {@link ActionTrackApplier}; currently applies
 * jumps to the replayed entity and ignores everything else.
 */
public enum ActorActionRuntimeSink implements ActionTrackApplier.ActionSink {
    INSTANCE;

    @Override
    public void accept(Entity entity, ActorActionKeyframe keyframe) {
        switch (keyframe.action) {
            case JUMP -> jump(entity);
            default -> {
                // ATTACK/swing playback stays in ActionTrackApplier's lightweight visual path.
            }
        }
    }

    private static void jump(Entity entity) {
        Vec3 movement = entity.getDeltaMovement();
        // Max keeps any stronger upward motion and otherwise raises Y velocity to 0.42. Horizontal
        // motion is unchanged.
        entity.setDeltaMovement(movement.x, Math.max(movement.y, 0.42D), movement.z);
        // Clears the on-ground flag together with the upward push.
        entity.setOnGround(false);
    }
}
