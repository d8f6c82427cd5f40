/*
 * Keeps the scene-track slots an actor owns and resolves them against the scene's keyframe track
 * list. The ensure methods give a slot a track of the matching type, appending to the list when
 * needed. The get methods read a slot back, or return null for unassigned or out-of-range indices.
 * remap() keeps indices valid after the list is reordered. The animation slot is boxed and may be
 * null; every read goes through animationTrackIndex(), which treats null as -1.
 */
package com.mivefen.flashreplay.actor;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorAnimationKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorEquipmentKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import org.jetbrains.annotations.Nullable;

/**
 * Owned keyframe track indices for one actor (motion/action/equipment/pose/animation), as indices
 * into {@code EditorScene.keyframeTracks}; -1 means unassigned.
 */
public class ActorTrackGroup {
    public int motionTrackIndex = -1;
    public int actionTrackIndex = -1;
    public int equipmentTrackIndex = -1;
    public int poseTrackIndex = -1;

    /**
     * Trailing animation-track slot, boxed so it may be null. Read through
     * {@link #animationTrackIndex()} (unassigned = -1).
     */
    public Integer animationTrackIndex = -1;

    @Nullable
    public KeyframeTrack getMotionTrack(EditorScene scene) {
        return trackOrNull(scene, motionTrackIndex);
    }

    @Nullable
    public KeyframeTrack getActionTrack(EditorScene scene) {
        return trackOrNull(scene, actionTrackIndex);
    }

    @Nullable
    public KeyframeTrack getEquipmentTrack(EditorScene scene) {
        return trackOrNull(scene, equipmentTrackIndex);
    }

    @Nullable
    public KeyframeTrack getPoseTrack(EditorScene scene) {
        return trackOrNull(scene, poseTrackIndex);
    }

    @Nullable
    public KeyframeTrack getAnimationTrack(EditorScene scene) {
        return trackOrNull(scene, animationTrackIndex());
    }

    /**
     * A second call to an ensure method changes nothing, because the stored index then points at a
     * track of the right type.
     */
    public void ensureMotionTrack(EditorScene scene) {
        motionTrackIndex = ensureTrack(scene, ActorMotionKeyframeType.INSTANCE, motionTrackIndex);
    }

    public void ensureActionTrack(EditorScene scene) {
        actionTrackIndex = ensureTrack(scene, ActorActionKeyframeType.INSTANCE, actionTrackIndex);
    }

    public void ensureEquipmentTrack(EditorScene scene) {
        equipmentTrackIndex = ensureTrack(scene, ActorEquipmentKeyframeType.INSTANCE, equipmentTrackIndex);
    }

    public void ensurePoseTrack(EditorScene scene) {
        poseTrackIndex = ensureTrack(scene, ActorPoseKeyframeType.INSTANCE, poseTrackIndex);
    }

    public void ensureAnimationTrack(EditorScene scene) {
        animationTrackIndex = ensureTrack(scene, ActorAnimationKeyframeType.INSTANCE, animationTrackIndex());
    }

    // Keeps the current index when it points at a track of the right type; otherwise appends a new track.
    private static int ensureTrack(EditorScene scene, KeyframeType<?> type, int currentIndex) {
        // Types are compared by identity against the singleton INSTANCE passed in. Example: with
        // two tracks in the scene and a stored index of 3, a new track is appended at index 2 and
        // 2 is returned; a stale track of another type is left in the list.
        if (currentIndex >= 0 && currentIndex < scene.keyframeTracks.size()
                && scene.keyframeTracks.get(currentIndex).keyframeType == type) {
            return currentIndex;
        }
        int newIndex = scene.keyframeTracks.size();
        scene.keyframeTracks.add(new KeyframeTrack(type));
        return newIndex;
    }

    @Nullable
    private static KeyframeTrack trackOrNull(EditorScene scene, int index) {
        if (index >= 0 && index < scene.keyframeTracks.size()) {
            return scene.keyframeTracks.get(index);
        }
        return null;
    }

    /**
     * The owned indices in slot order (motion/action/equipment/pose/animation).
     */
    public int[] orderedIndices() {
        // Returns a new array on each call; unassigned slots appear as -1.
        return new int[]{motionTrackIndex, actionTrackIndex, equipmentTrackIndex, poseTrackIndex,
                animationTrackIndex()};
    }

    /** Rewrite every owned index through a physical-reorder {@code permutation} (old -> new). */
    public void remap(int[] permutation) {
        // Example: permutation {2, 0, 1} moves motion index 0 to 2 and action index 1 to 0, while
        // -1 slots stay -1.
        motionTrackIndex = mapIndex(motionTrackIndex, permutation);
        actionTrackIndex = mapIndex(actionTrackIndex, permutation);
        equipmentTrackIndex = mapIndex(equipmentTrackIndex, permutation);
        poseTrackIndex = mapIndex(poseTrackIndex, permutation);
        // Writing back a non-null value here also replaces a null animation slot with -1.
        animationTrackIndex = mapIndex(animationTrackIndex(), permutation);
    }

    /** Unboxed view of the trailing animation slot; -1 when no animation track is assigned. */
    public int animationTrackIndex() {
        return animationTrackIndex == null ? -1 : animationTrackIndex;
    }

    /**
     * Indices outside the permutation, including -1, pass through unchanged.
     */
    private static int mapIndex(int index, int[] permutation) {
        if (index >= 0 && index < permutation.length) {
            return permutation[index];
        }
        return index;
    }
}
