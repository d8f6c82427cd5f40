package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.cinematic.vfx.VfxTrackSet;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One step of an undoable scene edit. The records below are the common steps; each checks that
 * the track it names still has the expected type, and does nothing otherwise, so applying a step
 * twice or against a changed scene is harmless.
 */
@FunctionalInterface
public interface EditorSceneHistoryAction {

    void apply(EditorScene scene);

    @Nullable
    private static KeyframeTrack trackOf(EditorScene scene, KeyframeType<?> type, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
            return null;
        }
        KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
        return track.keyframeType == type ? track : null;
    }

    /**
     * Puts the keyframe object itself (not a copy) at the tick; callers hand in copies where the
     * history must not share the live object.
     */
    record SetKeyframe(KeyframeType<?> type, int trackIndex, int tick, Keyframe keyframe) implements EditorSceneHistoryAction {
        public SetKeyframe {
            Objects.requireNonNull(keyframe, "keyframe");
        }

        @Override
        public void apply(EditorScene scene) {
            KeyframeTrack track = trackOf(scene, type, trackIndex);
            if (track != null) {
                track.keyframesByTick.put(tick, keyframe);
            }
        }
    }

    record RemoveKeyframe(KeyframeType<?> type, int trackIndex, int tick) implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene scene) {
            KeyframeTrack track = trackOf(scene, type, trackIndex);
            if (track != null) {
                track.keyframesByTick.remove(tick);
            }
        }
    }

    /**
     * Inserts an empty track; an index past the end of the list is skipped.
     */
    record AddTrack(KeyframeType<?> type, int trackIndex) implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene scene) {
            if (trackIndex < 0 || trackIndex > scene.keyframeTracks.size()) {
                return;
            }
            scene.insertKeyframeTrack(trackIndex, new KeyframeTrack(type));
        }
    }

    record RemoveTrack(KeyframeType<?> type, int trackIndex) implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene scene) {
            if (trackOf(scene, type, trackIndex) != null) {
                scene.removeKeyframeTrack(trackIndex);
            }
        }
    }

    record SetVfxTargets(VfxTrackSet targets) implements EditorSceneHistoryAction {
        public SetVfxTargets {
            Objects.requireNonNull(targets, "targets");
        }

        @Override
        public void apply(EditorScene scene) {
            scene.setVfxTargets(targets);
        }
    }
}
