package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.List;

/**
 * Scene mutation helpers for cinematic graph interaction.
 *
 * <p>Two styles of mutation:
 *
 * <ul>
 *     <li><b>Live</b> ({@link #applyLiveValue}): a direct in-place scene
 *         mutation that does <em>not</em> push a history entry.</li>
 *     <li><b>Durable</b> ({@link #commitValueDrag}, {@link #changeInterpolation},
 *         {@link #addKeyframe}, {@link #removeKeyframe}): each pushes
 *         exactly one {@link EditorSceneHistoryEntry} built from
 *         {@link EditorSceneHistoryAction}s.</li>
 * </ul>
 */
final class CinematicCurveEdit {

    // Plotted FOV bounds applied on edit.

    private static final float MIN_FOV = 1.0f;

    /**
     * Must match CinematicCurveInteraction.FOV_MAX, or the graph bounds and the edit clamp
     * disagree.
     */
    private static final float MAX_FOV = 110.0f;

    // Plotted speed factor bounds applied on edit.

    private static final float MIN_SPEED = 0.0005f;

    /**
     * Must match CinematicCurveInteraction.SPEED_MAX.
     */
    private static final float MAX_SPEED = 10.0f;

    private CinematicCurveEdit() {
    }

    /**
     * Applies one in-drag value update. Live — pushes no history entry.
     *
     * @return {@code true} when the keyframe existed and was updated
     */
    static boolean applyLiveValue(EditorState editorState, int trackIndex, int tick, double plottedValue) {
        if (editorState == null) {
            return false;
        }

        final boolean[] changed = {false};
        // The write lock covers both the lookup and the replacement. The finally block releases it
        // even if the edit throws.
        long stamp = editorState.acquireWrite();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            changed[0] = applyLiveValue(scene, trackIndex, tick, plottedValue);

            // Only a replacement that actually happened marks the state dirty. A rejected drag
            // leaves the flag alone.
            if (changed[0]) {
                editorState.markDirty();
            }
        } finally {
            editorState.release(stamp);
        }

        return changed[0];
    }

    /**
     * Mutates the scene directly, with no locking and no dirty flag. The EditorState overload
     * wraps it in the write lock.
     */
    static boolean applyLiveValue(EditorScene scene, int trackIndex, int tick, double plottedValue) {
        KeyframeTrack track = track(scene, trackIndex);
        if (track == null) {
            return false;
        }

        Keyframe existing = track.keyframesByTick.get(tick);
        // If no keyframe exists at the tick, nothing matches the instanceof checks and this
        // returns null, so live edits never create keyframes.
        Keyframe replacement = withPlottedValue(track, existing, plottedValue);
        if (replacement == null) {
            return false;
        }

        // In-place replace at the same tick of the same track.
        track.keyframesByTick.put(tick, replacement);
        return true;
    }

    /**
     * Captures the keyframe at {@code trackIndex}/{@code tick} for a
     * gesture snapshot. Returns {@code null} when none exists.
     */
    static Keyframe snapshot(EditorState editorState, int trackIndex, int tick) {
        if (editorState == null) {
            return null;
        }

        long stamp = editorState.acquireRead();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            KeyframeTrack track = track(scene, trackIndex);
            Keyframe key = track == null ? null : track.keyframesByTick.get(tick);
            // The snapshot is a copy, so later in-place changes to the stored keyframe cannot
            // alter the gesture's starting state.
            return key == null ? null : key.copy();
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Commits a value drag as a single history step. No-op when the
     * keyframe did not actually change.
     */
    static void commitValueDrag(EditorState editorState,
                                int trackIndex,
                                int tick,
                                Keyframe startSnapshot,
                                String description) {
        if (editorState == null || startSnapshot == null) {
            return;
        }

        long stamp = editorState.acquireWrite();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            KeyframeTrack track = track(scene, trackIndex);
            Keyframe current = track == null ? null : track.keyframesByTick.get(tick);

            // If the keyframe was removed, or its type changed during the gesture, the drag is
            // dropped without a history entry.
            if (current == null || current.keyframeType() != startSnapshot.keyframeType()) {
                return;
            }

            // Nothing to commit when both the data and the interpolation
            // are unchanged.
            KeyframeChange currentChange = current.createChange();
            KeyframeChange startChange = startSnapshot.createChange();

            // A null change never counts as unchanged, so it always falls through to a commit.
            if (currentChange != null && currentChange.equals(startChange)
                    && current.interpolationType() == startSnapshot.interpolationType()) {
                return;
            }

            // The track already holds the dragged value from live edits. Down restores the start
            // snapshot, and up holds a copy of the current keyframe.
            List<EditorSceneHistoryAction> down = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, startSnapshot));
            List<EditorSceneHistoryAction> up = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, current.copy()));

            scene.push(new EditorSceneHistoryEntry(down, up, description));
            editorState.markDirty();
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Durable interpolation change. Pushes one history entry.
     *
     * @return {@code true} when the interpolation actually changed
     */
    static boolean changeInterpolation(EditorState editorState,
                                       int trackIndex,
                                       int tick,
                                       InterpolationType target,
                                       String description) {
        if (editorState == null || target == null) {
            return false;
        }

        long stamp = editorState.acquireWrite();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            KeyframeTrack track = track(scene, trackIndex);
            Keyframe current = track == null ? null : track.keyframesByTick.get(tick);

            if (current == null || current.interpolationType() == target) {
                return false;
            }

            // The stored keyframe is left untouched. The new interpolation goes only into the copy
            // used by the up action.
            Keyframe replacement = current.copy();
            replacement.interpolationType(target);

            List<EditorSceneHistoryAction> down = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, current.copy()));
            List<EditorSceneHistoryAction> up = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, replacement));

            scene.push(new EditorSceneHistoryEntry(down, up, description));
            editorState.markDirty();
            return true;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Durable keyframe creation at an empty tick from a plotted value.
     * Only non-negative ticks of a supported plottable track are accepted.
     *
     * @return {@code true} when a keyframe was added
     */
    static boolean addKeyframe(EditorState editorState,
                               int trackIndex,
                               int tick,
                               double plottedValue,
                               String description) {
        // Negative ticks are rejected before the lock is taken.
        if (editorState == null || tick < 0) {
            return false;
        }

        long stamp = editorState.acquireWrite();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            KeyframeTrack track = track(scene, trackIndex);

            // Never overwrites: an occupied tick returns false.
            if (track == null || track.keyframesByTick.containsKey(tick)) {
                return false;
            }

            Keyframe created = createFromPlottedValue(track, plottedValue);
            if (created == null) {
                return false;
            }

            // Undoing a creation removes the keyframe again.
            List<EditorSceneHistoryAction> down = List.of(
                new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick));
            List<EditorSceneHistoryAction> up = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, created));

            scene.push(new EditorSceneHistoryEntry(down, up, description));
            editorState.markDirty();
            return true;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Durable keyframe deletion. Pushes one history entry.
     *
     * @return {@code true} when a keyframe was removed
     */
    static boolean removeKeyframe(EditorState editorState, int trackIndex, int tick, String description) {
        if (editorState == null) {
            return false;
        }

        long stamp = editorState.acquireWrite();

        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            KeyframeTrack track = track(scene, trackIndex);
            Keyframe current = track == null ? null : track.keyframesByTick.get(tick);

            if (current == null) {
                return false;
            }

            // Down restores a copy of the deleted keyframe, and up removes it again.
            List<EditorSceneHistoryAction> down = List.of(
                new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, current.copy()));
            List<EditorSceneHistoryAction> up = List.of(
                new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick));

            scene.push(new EditorSceneHistoryEntry(down, up, description));
            editorState.markDirty();
            return true;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Builds a brand-new keyframe (default interpolation) from a plotted
     * value, or {@code null} when the track's value is not plottable.
     */
    private static Keyframe createFromPlottedValue(KeyframeTrack track, double plottedValue) {
        // Track types are singletons compared by identity.
        if (track.keyframeType == FOVKeyframeType.INSTANCE) {
            return new FOVKeyframe(clamp((float) plottedValue, MIN_FOV, MAX_FOV), InterpolationType.getDefault());
        }

        if (track.keyframeType == SpeedKeyframeType.INSTANCE) {
            float speedFactor = clamp((float) plottedValue, MIN_SPEED, MAX_SPEED);
            // Speed is stored as a tick rate of factor × 20. For example, 1.5 becomes 30.0, and
            // the clamped range 0.0005–10 becomes 0.01–200.
            return new TickrateKeyframe(speedFactor * 20F, InterpolationType.getDefault());
        }

        return null;
    }

    private static KeyframeTrack track(EditorScene scene, int trackIndex) {
        // A null scene or an out-of-range index gives null, which every caller turns into false or
        // a no-op.
        if (scene == null || trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
            return null;
        }

        return scene.keyframeTracks.get(trackIndex);
    }

    /**
     * Replaces the plottable value of {@code existing} while preserving its
     * interpolation, or {@code null} when the track's value is not plottable.
     */
    private static Keyframe withPlottedValue(KeyframeTrack track, Keyframe existing, double plottedValue) {
        // Both the track type and the keyframe class must match. A mismatch yields null, so the
        // live edit is rejected.
        if (track.keyframeType == FOVKeyframeType.INSTANCE && existing instanceof FOVKeyframe fov) {
            return new FOVKeyframe(clamp((float) plottedValue, MIN_FOV, MAX_FOV), fov.interpolationType());
        }

        if (track.keyframeType == SpeedKeyframeType.INSTANCE && existing instanceof TickrateKeyframe speed) {
            float speedFactor = clamp((float) plottedValue, MIN_SPEED, MAX_SPEED);
            return new TickrateKeyframe(speedFactor * 20F, speed.interpolationType());
        }

        return null;
    }

    private static float clamp(float value, float min, float max) {
        // NaN and both infinities map to min. For example, +Infinity for FOV gives 1.0, not 110.0.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return min;
        }

        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

}
