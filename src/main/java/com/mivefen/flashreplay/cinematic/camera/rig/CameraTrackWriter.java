/*
 * Turns generated camera tracks into undoable scene history entries rather than editing the track
 * list directly. Each write appends after the scene's current last track. Redo actions insert a
 * new KeyframeTrack at a precomputed index, and undo actions remove those indices in reverse
 * order. The EditorState overloads take a write stamp, delegate to the EditorScene overloads, mark
 * the state dirty and release the stamp in finally; the result lists the indices used.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CameraTrackWriter {
    private CameraTrackWriter() {
    }

    /**
     * The stamp from acquireWrite goes to both getCurrentScene and release. markDirty runs only if
     * the write returns normally, while release runs either way.
     */
    public static WriteResult writePlan(EditorState editorState, GeneratedCameraPlan plan) {
        Objects.requireNonNull(editorState, "editorState");
        long stamp = editorState.acquireWrite();
        try {
            WriteResult result = writePlan(editorState.getCurrentScene(stamp), plan);
            editorState.markDirty();
            return result;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Compiles the request with CameraRigCompiler first, so a compile failure throws before
     * anything is pushed.
     */
    public static WriteResult writePlan(EditorScene scene, CameraRigRequest request) {
        return writePlan(scene, CameraRigCompiler.compile(request));
    }

    public static WriteResult writeTrack(EditorState editorState, GeneratedCameraTrack track, String historyLabel) {
        Objects.requireNonNull(editorState, "editorState");
        long stamp = editorState.acquireWrite();
        try {
            WriteResult result = writeTrack(editorState.getCurrentScene(stamp), track, historyLabel);
            editorState.markDirty();
            return result;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Targets the index equal to the current track count. For a scene with 4 tracks, redo inserts
     * at 4 and undo removes index 4.
     */
    public static WriteResult writeTrack(EditorScene scene, GeneratedCameraTrack track, String historyLabel) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(track, "track");
        int trackIndex = scene.keyframeTracks.size();
        List<EditorSceneHistoryAction> redo = List.of(new AddGeneratedTrack(track, trackIndex));
        List<EditorSceneHistoryAction> undo = List.of(new EditorSceneHistoryAction.RemoveTrack(track.type(), trackIndex));
        scene.push(new EditorSceneHistoryEntry(undo, redo, historyLabel));
        return new WriteResult(List.of(trackIndex));
    }

    public static WriteResult writePlan(EditorScene scene, GeneratedCameraPlan plan) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(plan, "plan");

        List<EditorSceneHistoryAction> undo = new ArrayList<>();
        List<EditorSceneHistoryAction> redo = new ArrayList<>();
        List<Integer> trackIndices = new ArrayList<>();
        // Indices are assigned consecutively from the current count: with 3 existing tracks and a
        // 2-track plan, redo inserts at 3 and then 4.
        int nextTrackIndex = scene.keyframeTracks.size();

        for (GeneratedCameraTrack generatedTrack : plan.tracks()) {
            int trackIndex = nextTrackIndex++;
            trackIndices.add(trackIndex);
            redo.add(new AddGeneratedTrack(generatedTrack, trackIndex));
        }

        // Undo removes the highest index first. Removing 3 first would shift the track at 4 down
        // to 3, and the second removal would then target the wrong slot.
        for (int i = plan.tracks().size() - 1; i >= 0; i--) {
            GeneratedCameraTrack generatedTrack = plan.tracks().get(i);
            int trackIndex = trackIndices.get(i);
            undo.add(new EditorSceneHistoryAction.RemoveTrack(generatedTrack.type(), trackIndex));
        }

        scene.push(new EditorSceneHistoryEntry(undo, redo, "Generated " + plan.preset() + " camera rig"));
        return new WriteResult(List.copyOf(trackIndices));
    }

    /**
     * Indices are stored in an unmodifiable list; List.copyOf also rejects null elements.
     */
    public record WriteResult(List<Integer> trackIndices) {
        public WriteResult {
            trackIndices = List.copyOf(Objects.requireNonNull(trackIndices, "trackIndices"));
        }
    }

    private record AddGeneratedTrack(
            GeneratedCameraTrack generatedTrack,
            int trackIndex
    ) implements EditorSceneHistoryAction {
        @Override
        public void apply(EditorScene editorScene) {
            // An index past the end cannot be inserted, so apply returns without changing the
            // scene; an index equal to the size appends.
            if (trackIndex > editorScene.keyframeTracks.size()) {
                return;
            }
            // Builds a new editor track each time apply runs. It copies the name and colour, and
            // calls copy() on each keyframe on top of the copy that copyKeyframesForWrite already
            // makes.
            KeyframeTrack track = new KeyframeTrack(generatedTrack.type());
            track.customName = generatedTrack.customName();
            track.customColour = generatedTrack.customColour();
            for (Map.Entry<Integer, Keyframe> entry : generatedTrack.copyKeyframesForWrite().entrySet()) {
                Keyframe keyframe = entry.getValue();
                track.keyframesByTick.put(entry.getKey(), keyframe.copy());
            }
            editorScene.insertKeyframeTrack(trackIndex, track);
        }
    }
}
