package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.BodyPartPoseCodecs;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Edit-bound pose preset operations over a mutable {@link EditorScene}. Every mutation is a
 * structural mutation expressed as reversible {@link EditorSceneHistoryAction}s on the supplied
 * scene history, so pose-preset create / rename / delete are undoable.
 *
 * <p>Renaming or deleting a preset touches only the preset library and never the actors or clips.
 *
 * <p>Applying a preset writes an actor pose keyframe via {@link
 * ActorCommandHistory#setActorPoseKeyframeInScene}. Presets whose parts are empty or fail to decode
 * decline without writing.
 */
public final class PosePresetService {
    private PosePresetService() {
    }

    /**
     * Adds {@code pose} to {@code scene} as pose preset {@code id}/{@code name}. Declines
     * (returns empty, no mutation) when {@code pose} is empty, {@code id} is blank, or {@code id}
     * already exists.
     */
    public static Optional<ActorPosePreset> createFromPoseInScene(
        EditorScene scene,
        String id,
        String name,
        Map<String, BodyPartPose> pose
    ) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(pose, "pose");
        // Ids are trimmed before every check and before storing, so " a " and "a" name the same
        // preset. A null id becomes empty and declines.
        String stableId = normalize(id);
        if (stableId.isEmpty() || pose.isEmpty() || findIndex(scene, stableId) >= 0) {
            return Optional.empty();
        }
        // A null or blank name falls back to "Pose". Names are not checked for uniqueness, so two
        // presets may share one.
        String displayName = normalize(name);
        ActorPosePreset preset = new ActorPosePreset(
            stableId,
            displayName.isEmpty() ? "Pose" : displayName,
            BodyPartPoseCodecs.encodeParts(pose)
        );
        // Captured before the push, so redo appends at what was then the end. If the list has
        // shrunk since, insertAt clamps the index. Undo removes by id, not by index, so it still
        // finds the preset after other entries have moved.
        int index = scene.posePresets().size();
        EditorSceneHistoryAction undo = s -> removeById(s, preset.id());
        EditorSceneHistoryAction redo = s -> insertAt(s, index, preset);
        // No list is modified directly here; the change exists only as this undo/redo pair.
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Save pose preset"));
        return Optional.of(preset);
    }

    /**
     * Applies preset {@code presetId} to {@code actorId} at {@code tick} as a reversible pose
     * keyframe. Declines (returns false, no mutation) when the preset is missing or malformed.
     */
    public static boolean applyToActorInScene(EditorScene scene, UUID actorId, int tick, String presetId) {
        Objects.requireNonNull(scene, "scene");
        Optional<ActorPosePreset> preset = find(scene, presetId);
        if (preset.isEmpty()) {
            return false;
        }
        Optional<Map<String, BodyPartPose>> parts = BodyPartPoseCodecs.decodeParts(preset.get().pose());
        // A preset that fails to decode and one that decodes to no parts both decline, so an empty
        // keyframe is never written.
        if (parts.isEmpty() || parts.get().isEmpty()) {
            return false;
        }
        ActorCommandHistory.setActorPoseKeyframeInScene(scene, actorId, tick, parts.get(), "Apply pose preset");
        return true;
    }

    /**
     * Renames preset {@code id} in {@code scene} to {@code name}. Declines (returns false, no
     * mutation) when {@code id} is unknown, {@code name} is blank, or the name is unchanged.
     */
    public static boolean renamePresetInScene(EditorScene scene, String id, String name) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        String displayName = normalize(name);
        if (stableId.isEmpty() || displayName.isEmpty()) {
            return false;
        }
        int index = findIndex(scene, stableId);
        if (index < 0) {
            return false;
        }
        ActorPosePreset before = scene.posePresets().get(index);
        // Comparing against the trimmed name makes a whitespace-only change a no-op, and returning
        // false keeps an empty entry off the history.
        if (displayName.equals(before.name())) {
            return false;
        }
        ActorPosePreset after = before.withName(displayName);
        // Both actions address the preset by id and carry the full before and after values, so
        // undo and redo hold wherever the preset now sits.
        EditorSceneHistoryAction undo = s -> replaceById(s, stableId, before);
        EditorSceneHistoryAction redo = s -> replaceById(s, stableId, after);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Rename pose preset"));
        return true;
    }

    /**
     * Deletes preset {@code id} from {@code scene}. Declines (returns false, no mutation) when
     * {@code id} is unknown. Re-inserts at the prior index on undo.
     */
    public static boolean deletePresetInScene(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        int index = findIndex(scene, stableId);
        if (index < 0) {
            return false;
        }
        ActorPosePreset removed = scene.posePresets().get(index);
        // Undo restores the preset at its old position, clamped to the current size, which keeps
        // list order stable across delete and undo.
        EditorSceneHistoryAction undo = s -> insertAt(s, index, removed);
        EditorSceneHistoryAction redo = s -> removeById(s, stableId);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Delete pose preset"));
        return true;
    }

    public static Optional<ActorPosePreset> find(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        int index = findIndex(scene, normalize(id));
        return index < 0 ? Optional.empty() : Optional.of(scene.posePresets().get(index));
    }

    private static void insertAt(EditorScene scene, int index, ActorPosePreset preset) {
        List<ActorPosePreset> presets = scene.posePresets();
        // When the id is already present, the stored preset is replaced instead of added, so a
        // repeated redo never leaves two presets with one id.
        if (findIndex(scene, preset.id()) >= 0) {
            replaceById(scene, preset.id(), preset);
            return;
        }
        // Example: index 5 with 3 presets inserts at 3, and a negative index inserts at 0.
        int clamped = Math.max(0, Math.min(index, presets.size()));
        presets.add(clamped, preset);
    }

    private static void removeById(EditorScene scene, String id) {
        int index = findIndex(scene, id);
        if (index >= 0) {
            scene.posePresets().remove(index);
        }
    }

    private static void replaceById(EditorScene scene, String id, ActorPosePreset preset) {
        int index = findIndex(scene, id);
        if (index >= 0) {
            scene.posePresets().set(index, preset);
        }
    }

    /**
     * Null and blank ids and null entries never match. Ids compare exactly, and the first equal
     * entry wins.
     */
    private static int findIndex(EditorScene scene, String id) {
        if (id == null || id.isBlank()) {
            return -1;
        }
        List<ActorPosePreset> presets = scene.posePresets();
        for (int i = 0; i < presets.size(); i++) {
            ActorPosePreset preset = presets.get(i);
            if (preset != null && id.equals(preset.id())) {
                return i;
            }
        }
        return -1;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
