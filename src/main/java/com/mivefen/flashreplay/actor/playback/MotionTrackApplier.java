package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.visuals.ActorBodyRotation;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Pushes an actor's per-tick body motion (position, facing, stance) into its
 * entity so it walks, turns, crouches and jumps over the timeline.
 *
 * <p>Sets world position, yaw/pitch, head yaw, sneaking, sprinting and
 * on-ground, and publishes the body pitch/roll to the editor state.
 */
public final class MotionTrackApplier {

    private MotionTrackApplier() {
    }

    /**
     * Apply {@code motionTrack} to {@code entity} at {@code absoluteTick}. No-op
     * for a {@code null} entity or a missing track.
     */
    public static void applyAt(@Nullable Entity entity, @Nullable KeyframeTrack motionTrack, int absoluteTick) {
        if (entity == null || motionTrack == null) {
            return;
        }
        // A null result or any other change type fails the instanceof and leaves the entity
        // untouched.
        KeyframeChange change = motionTrack.createKeyframeChange(absoluteTick, null);
        if (!(change instanceof KeyframeChangeActorMotion motion)) {
            return;
        }
        // Reject a non-finite motion payload wholesale rather than
        // half-applying it; a bad frame leaves the entity untouched.
        if (!(Double.isFinite(motion.position().x) && Double.isFinite(motion.position().y)
                && Double.isFinite(motion.position().z) && Double.isFinite(motion.yaw())
                && Double.isFinite(motion.pitch()) && Double.isFinite(motion.headYaw()))) {
            return;
        }
        // Position and rotation are set together. Yaw and pitch are narrowed to float.
        entity.snapTo(motion.position().x, motion.position().y, motion.position().z,
            (float) motion.yaw(), (float) motion.pitch());
        // Head yaw is set apart from body yaw, so the head can turn independently.
        entity.setYHeadRot((float) motion.headYaw());
        entity.setShiftKeyDown(motion.sneaking());
        entity.setSprinting(motion.sprinting());
        entity.setOnGround(motion.onGround());
        // This runs only after every entity field is set, so a rejected frame never publishes
        // rotation.
        publishBodyRotation(entity, motion);
    }

    /**
     * Publish the frame's body pitch/roll into {@code EditorState.actorBodyRotation},
     * keyed by the entity's UUID. Frames with both angles 0 remove the entry
     * rather than storing zeros.
     */
    private static void publishBodyRotation(Entity entity, KeyframeChangeActorMotion motion) {
        EditorState editorState = EditorStateManager.getCurrent();
        // With no editor state the entity still moves, but body pitch and roll are not published.
        if (editorState == null) {
            return;
        }
        // This compares exactly against zero, so tiny nonzero angles are still stored. Removal
        // keeps the map free of identity entries.
        if (motion.bodyPitch() == 0.0 && motion.roll() == 0.0) {
            editorState.actorBodyRotation.remove(entity.getUUID());
        } else {
            editorState.actorBodyRotation.put(entity.getUUID(),
                    new ActorBodyRotation((float) motion.bodyPitch(), (float) motion.roll()));
        }
    }
}
