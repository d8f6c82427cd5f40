/*
 * Writes camera poses into the current editor scene as camera keyframes with undo and redo.
 * writePose builds the keyframe before locking, then under the write lock finds or plans the
 * captured track and pushes one history entry whose redo and undo lists hold the scene changes. A
 * focus drag uses three calls in order: snapshotCameraKeyframe at its start, applyLookAtTargetLive
 * on each move with no history, and pushFocusDragHistory once at the end with that snapshot. Every
 * method that reads or changes the scene holds an EditorState stamp and releases it in a finally
 * block.
 */
package com.mivefen.flashreplay.cinematic.camera;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Writes single captured camera poses into the scene as undoable camera keyframes. Captured
 * points of one take gather on one camera track named after the take ("Take 2 - Captured
 * Camera"), which is appended the first time.
 */
public final class CameraShotWriter {
    /**
     * With no prefix this is the whole track name; the prefix "Take 2" gives "Take 2 - Captured
     * Camera".
     */
    private static final String CAPTURED_TRACK_SUFFIX = "Captured Camera";

    private CameraShotWriter() {
    }

    /**
     * The track index written to; a negative index means nothing was written.
     */
    public record WriteResult(int cameraTrackIndex) {
    }

    /**
     * Returns index -1 when there is no current scene. The scene is changed only through the redo
     * actions of the pushed entry, not by editing tracks here.
     */
    public static WriteResult writePose(EditorState editorState, int tick, CameraPose pose,
            InterpolationType interpolationType, String trackNamePrefix) {
        Objects.requireNonNull(editorState, "editorState");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(interpolationType, "interpolationType");
        // The keyframe is built before the lock is taken, so the lock covers only the scene lookup
        // and the push.
        CameraKeyframe keyframe = CameraPoseAdapters.toCameraKeyframe(pose, interpolationType);
        String trackName = trackName(trackNamePrefix);
        // The finally block releases this stamp on every path, including the early -1 return.
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return new WriteResult(-1);
            }
            // The match is on camera type and exact custom name, so a renamed track or a different
            // prefix starts a new track.
            int trackIndex = findCapturedTrack(scene, trackName);
            List<EditorSceneHistoryAction> undo = new ArrayList<>();
            List<EditorSceneHistoryAction> redo = new ArrayList<>();
            Keyframe previous = null;
            if (trackIndex < 0) {
                // A new track goes after the existing ones; undo removes it after its keyframe.
                trackIndex = scene.keyframeTracks.size();
                redo.add(new AddNamedTrack(CameraKeyframeType.INSTANCE, trackIndex, trackName));
            } else {
                // The keyframe already at this tick, if any, so undo can put a copy of it back.
                previous = scene.keyframeTracks.get(trackIndex).keyframesByTick.get(tick);
            }
            // AddNamedTrack must come before this put, because a put on an index equal to the
            // track count does nothing.
            redo.add(new PutKeyframeCopy(CameraKeyframeType.INSTANCE, trackIndex, tick, keyframe));
            undo.add(previous == null
                    ? new EditorSceneHistoryAction.RemoveKeyframe(CameraKeyframeType.INSTANCE, trackIndex, tick)
                    : new PutKeyframeCopy(CameraKeyframeType.INSTANCE, trackIndex, tick, previous.copy()));
            // redo holds two actions only when a track is added. For a scene with 3 tracks and no
            // captured track: trackIndex 3, redo is [add track 3, put at 3], undo is [remove
            // keyframe at 3, remove track 3].
            if (previous == null && redo.size() > 1) {
                undo.add(new EditorSceneHistoryAction.RemoveTrack(CameraKeyframeType.INSTANCE, trackIndex));
            }
            scene.push(new EditorSceneHistoryEntry(undo, redo, "Capture camera point"));
            editorState.markDirty();
            return new WriteResult(trackIndex);
        } finally {
            editorState.release(stamp);
        }
    }

    public static WriteResult writeFocusedPoseFromEye(EditorState editorState, int tick, CameraPose pose, double eyeHeight,
            Vector3d target, InterpolationType interpolationType) {
        return writeFocusedPoseFromEye(editorState, tick, pose, eyeHeight, target, interpolationType, "");
    }

    /**
     * The pose is turned so that the eye, eyeHeight above the stored position, looks at the
     * target; position, roll and fov are kept.
     */
    public static WriteResult writeFocusedPoseFromEye(EditorState editorState, int tick, CameraPose pose, double eyeHeight,
            Vector3d target, InterpolationType interpolationType, String trackNamePrefix) {
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(target, "target");
        // The eye is the stored feet position raised by eyeHeight; the written keyframe keeps the
        // feet position. Feet (0, 64, 0) with eyeHeight 1.62 and target (0, 65.62, 10) give yaw 0
        // and pitch 0.
        Vector3d eye = new Vector3d(pose.position()).add(0.0, eyeHeight, 0.0);
        float[] angles = CameraFocusSolver.yawPitch(eye, target);
        // When the eye is on the target the pose is written unchanged.
        CameraPose focused = angles == null
                ? pose
                : new CameraPose(new Vector3d(pose.position()), angles[0], angles[1], pose.roll(), pose.fov());
        return writePose(editorState, tick, focused, interpolationType, trackNamePrefix);
    }

    /**
     * A copy of the camera keyframe at the track and tick, or null when there is none.
     */
    @Nullable
    public static CameraKeyframe snapshotCameraKeyframe(@Nullable EditorState editorState, int track, int tick) {
        if (editorState == null) {
            return null;
        }
        long stamp = editorState.acquireRead();
        try {
            CameraKeyframe keyframe = cameraKeyframe(editorState.getCurrentScene(stamp), track, tick);
            // A copy, so the snapshot keeps its values while live edits change the keyframe.
            return keyframe == null ? null : (CameraKeyframe) keyframe.copy();
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Turns the keyframe in place to look from its eye at the target, without a history entry (a
     * drag records one at its end). False when there is no camera keyframe there.
     */
    public static boolean applyLookAtTargetLive(EditorState editorState, int track, int tick, double eyeHeight, Vector3d target) {
        Objects.requireNonNull(editorState, "editorState");
        Objects.requireNonNull(target, "target");
        long stamp = editorState.acquireWrite();
        try {
            CameraKeyframe keyframe = cameraKeyframe(editorState.getCurrentScene(stamp), track, tick);
            if (keyframe == null) {
                return false;
            }
            // If the eye is on the target the angles stay as they are, but the call still returns
            // true and marks the state dirty.
            float[] angles = CameraFocusSolver.yawPitch(new Vector3d(keyframe.position).add(0.0, eyeHeight, 0.0), target);
            if (angles != null) {
                keyframe.yaw = angles[0];
                keyframe.pitch = angles[1];
            }
            editorState.markDirty();
            return true;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Records a finished focus drag as one undo step from the snapshot taken at its start to the
     * keyframe as it is now.
     */
    public static void pushFocusDragHistory(EditorState editorState, int track, int tick, CameraKeyframe before, String label) {
        Objects.requireNonNull(editorState, "editorState");
        // A null snapshot means the drag began with no camera keyframe there, so nothing is
        // recorded.
        if (before == null) {
            return;
        }
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            CameraKeyframe after = cameraKeyframe(scene, track, tick);
            // If the keyframe has gone since the drag began, no entry is pushed.
            if (after == null) {
                return;
            }
            // Both sides are copies, so the entry shares no object with the keyframe that later
            // edits change.
            scene.push(new EditorSceneHistoryEntry(
                    List.of(new PutKeyframeCopy(CameraKeyframeType.INSTANCE, track, tick, before.copy())),
                    List.of(new PutKeyframeCopy(CameraKeyframeType.INSTANCE, track, tick, after.copy())),
                    label));
            editorState.markDirty();
        } finally {
            editorState.release(stamp);
        }
    }

    private static String trackName(@Nullable String trackNamePrefix) {
        // A blank prefix counts as no prefix.
        if (trackNamePrefix == null || trackNamePrefix.isBlank()) {
            return CAPTURED_TRACK_SUFFIX;
        }
        return trackNamePrefix + " - " + CAPTURED_TRACK_SUFFIX;
    }

    private static int findCapturedTrack(EditorScene scene, String trackName) {
        for (int i = 0; i < scene.keyframeTracks.size(); i++) {
            KeyframeTrack track = scene.keyframeTracks.get(i);
            if (track.keyframeType == CameraKeyframeType.INSTANCE && trackName.equals(track.customName)) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private static CameraKeyframe cameraKeyframe(@Nullable EditorScene scene, int track, int tick) {
        // An out-of-range track, a track of another type and a tick without a camera keyframe all
        // give null, so callers need only one check.
        if (scene == null || track < 0 || track >= scene.keyframeTracks.size()) {
            return null;
        }
        KeyframeTrack keyframeTrack = scene.keyframeTracks.get(track);
        if (keyframeTrack.keyframeType != CameraKeyframeType.INSTANCE) {
            return null;
        }
        return keyframeTrack.keyframesByTick.get(tick) instanceof CameraKeyframe camera ? camera : null;
    }

    /**
     * Puts a fresh copy on every apply, so redo never shares the keyframe a live edit changes.
     */
    private record PutKeyframeCopy(KeyframeType<?> type, int trackIndex, int tick, Keyframe keyframe)
            implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene scene) {
            // A missing track or a type mismatch makes the action do nothing rather than throw.
            if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
                return;
            }
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            if (track.keyframeType == type) {
                // Each apply stores a new copy, so redoing twice never leaves two ticks sharing
                // one keyframe object.
                track.keyframesByTick.put(tick, keyframe.copy());
            }
        }
    }

    private record AddNamedTrack(KeyframeType<?> type, int trackIndex, String name) implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene scene) {
            // An index equal to the track count is allowed and appends the track at the end.
            if (trackIndex < 0 || trackIndex > scene.keyframeTracks.size()) {
                return;
            }
            KeyframeTrack track = new KeyframeTrack(type);
            track.customName = name;
            scene.insertKeyframeTrack(trackIndex, track);
        }
    }
}
