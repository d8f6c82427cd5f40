/*
 * Manages the scene's stage camera preset list through undo history. Create captures a CameraPose
 * as a StageCameraPreset, rename swaps in a renamed copy, and delete removes an entry by id. Each
 * public mutator validates its input, then builds an undo/redo pair of closures over the scene and
 * passes both to scene.push as one labelled entry. The mutators make no list change themselves;
 * that change lives in the redo closure. The closures find entries by id through findIndex, so
 * they still work after other list edits. find offers lookup with the same trimming the mutators
 * use.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class StageCameraService {
    /** Default field of view used when a captured camera carries no explicit FOV. */
    private static final float DEFAULT_FOV = 70.0f;

    private StageCameraService() {
    }

    /**
     * Captures {@code pose} into {@code scene} as named camera {@code id}. Declines (empty, no
     * mutation) when the id is blank or already used.
     */
    public static Optional<StageCameraPreset> createFromPoseInScene(
        EditorScene scene,
        String id,
        String name,
        CameraPose pose
    ) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(pose, "pose");
        // Ids are trimmed first, so " cam1 " is stored and matched as "cam1". A blank id, or one
        // already in the list, declines with no history entry.
        String stableId = normalize(id);
        if (stableId.isEmpty() || findIndex(scene, stableId) >= 0) {
            return Optional.empty();
        }
        // A blank name falls back to "Camera", and a null FOV to DEFAULT_FOV. A pose FOV outside
        // (0, 180) makes the record constructor throw IllegalArgumentException instead of
        // declining.
        String displayName = normalize(name);
        StageCameraPreset preset = new StageCameraPreset(
            stableId,
            displayName.isEmpty() ? "Camera" : displayName,
            pose.position().x,
            pose.position().y,
            pose.position().z,
            pose.yaw(),
            pose.pitch(),
            pose.fov() == null ? DEFAULT_FOV : pose.fov().floatValue()
        );
        // The captured size is the slot the redo inserts into, which appends the preset at the
        // end. insertAt clamps it if the list has since shrunk.
        int index = scene.stageCameraPresets().size();
        // Undo removes by id rather than by index, so it still finds the preset after the list has
        // shifted.
        EditorSceneHistoryAction undo = s -> removeById(s, preset.id());
        EditorSceneHistoryAction redo = s -> insertAt(s, index, preset);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Create stage camera"));
        return Optional.of(preset);
    }

    /**
     * Renames camera {@code id} in {@code scene}. Declines (no mutation) when the id is unknown,
     * the name is blank, or the name is unchanged.
     */
    public static boolean renameCameraInScene(EditorScene scene, String id, String name) {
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
        StageCameraPreset before = scene.stageCameraPresets().get(index);
        // The comparison is made after trimming, so renaming "Wide" to " Wide " declines and
        // pushes no empty entry.
        if (displayName.equals(before.name())) {
            return false;
        }
        StageCameraPreset after = before.withName(displayName);
        // Both closures replace by id with the captured before and after records. If the id has
        // gone from the list, replaceById does nothing.
        EditorSceneHistoryAction undo = s -> replaceById(s, stableId, before);
        EditorSceneHistoryAction redo = s -> replaceById(s, stableId, after);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Rename stage camera"));
        return true;
    }

    /**
     * Deletes camera {@code id} from {@code scene}. Declines (no mutation) when the id is unknown.
     */
    public static boolean deleteCameraInScene(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        int index = findIndex(scene, stableId);
        if (index < 0) {
            return false;
        }
        StageCameraPreset removed = scene.stageCameraPresets().get(index);
        // Undo puts the preset back at its old position: deleting index 2 of 5 restores it at
        // index 2, or at the end if the list is now shorter.
        EditorSceneHistoryAction undo = s -> insertAt(s, index, removed);
        EditorSceneHistoryAction redo = s -> removeById(s, stableId);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Delete stage camera"));
        return true;
    }

    public static Optional<StageCameraPreset> find(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        int index = findIndex(scene, normalize(id));
        return index < 0 ? Optional.empty() : Optional.of(scene.stageCameraPresets().get(index));
    }

    private static void insertAt(EditorScene scene, int index, StageCameraPreset preset) {
        List<StageCameraPreset> cameras = scene.stageCameraPresets();
        // An existing id is overwritten in place rather than added again, which keeps each id at
        // most once in the list.
        if (findIndex(scene, preset.id()) >= 0) {
            replaceById(scene, preset.id(), preset);
            return;
        }
        // Out-of-range slots are pulled into range: index 4 on a list of size 2 inserts at 2, and
        // a negative index inserts at 0.
        int clamped = Math.max(0, Math.min(index, cameras.size()));
        cameras.add(clamped, preset);
    }

    private static void removeById(EditorScene scene, String id) {
        int index = findIndex(scene, id);
        if (index >= 0) {
            scene.stageCameraPresets().remove(index);
        }
    }

    private static void replaceById(EditorScene scene, String id, StageCameraPreset preset) {
        int index = findIndex(scene, id);
        if (index >= 0) {
            scene.stageCameraPresets().set(index, preset);
        }
    }

    private static int findIndex(EditorScene scene, String id) {
        // A null or blank id returns -1, so it never matches. Null entries are skipped, and the
        // first match wins.
        if (id == null || id.isBlank()) {
            return -1;
        }
        List<StageCameraPreset> cameras = scene.stageCameraPresets();
        for (int i = 0; i < cameras.size(); i++) {
            StageCameraPreset camera = cameras.get(i);
            if (camera != null && id.equals(camera.id())) {
                return i;
            }
        }
        return -1;
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so callers treat a null id or name as blank.
        return value == null ? "" : value.trim();
    }
}
