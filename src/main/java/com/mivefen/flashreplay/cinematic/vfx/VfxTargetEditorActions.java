/*
 * Adds, removes or clears VFX targets on an EditorScene. Every change is expressed as one history
 * entry pushed onto the scene, whose undo and redo each carry a whole VfxTrackSet. Each method
 * returns false and pushes nothing when there is no change to make: a null id, a blank bone name,
 * a target that is already present, an absent track or an already empty set.
 */
package com.mivefen.flashreplay.cinematic.vfx;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Editor-driven scene actions for VFX target sets with undo/redo snapshots.
 */
public final class VfxTargetEditorActions {
    private VfxTargetEditorActions() {
    }

    public static boolean addTargetFromActor(EditorScene scene, Actor actor) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(actor, "actor");
        if (actor.actorId == null) {
            return false;
        }
        return addTarget(scene, VfxTrackTarget.actor(actor.actorId.toString()), "Added VFX actor target");
    }

    public static boolean addBoneTarget(EditorScene scene, Actor actor, String boneName) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(actor, "actor");
        if (actor.actorId == null || boneName == null || boneName.isBlank()) {
            return false;
        }
        return addTarget(scene, VfxTrackTarget.bone(actor.actorId.toString(), boneName), "Added VFX bone target");
    }

    public static boolean addTargetFromEntity(EditorScene scene, UUID entityId) {
        Objects.requireNonNull(scene, "scene");
        if (entityId == null) {
            return false;
        }
        return addTarget(scene, VfxTrackTarget.entity(entityId.toString()), "Added VFX entity target");
    }

    public static boolean removeTarget(EditorScene scene, String trackId) {
        Objects.requireNonNull(scene, "scene");
        if (trackId == null) {
            return false;
        }
        VfxTrackSet before = scene.vfxTargets();
        if (!before.contains(trackId)) {
            return false;
        }
        VfxTrackSet after = before.remove(trackId);
        pushSnapshot(scene, before, after, "Removed VFX target");
        return true;
    }

    public static boolean clearAll(EditorScene scene) {
        Objects.requireNonNull(scene, "scene");
        VfxTrackSet before = scene.vfxTargets();
        // Clearing an already empty set adds no history entry.
        if (before.size() == 0) {
            return false;
        }
        pushSnapshot(scene, before, VfxTrackSet.empty(), "Cleared VFX targets");
        return true;
    }

    /**
     * A target whose derived track id is already in the set is refused, so adding the same track
     * id twice pushes only one entry.
     */
    private static boolean addTarget(EditorScene scene, VfxTrackTarget target, String description) {
        String trackId = VfxTargetSampler.trackId(target);
        VfxTrackSet before = scene.vfxTargets();
        if (before.contains(trackId)) {
            return false;
        }
        VfxTrackSet after = before.add(new VfxTrack(trackId, target));
        pushSnapshot(scene, before, after, description);
        return true;
    }

    /**
     * Undo holds the whole set from before the change and redo the whole set after it, rather than
     * a delta, so either side replaces the targets wholesale.
     */
    private static void pushSnapshot(EditorScene scene, VfxTrackSet before, VfxTrackSet after, String description) {
        List<EditorSceneHistoryAction> undo = List.of(
                new EditorSceneHistoryAction.SetVfxTargets(before));
        List<EditorSceneHistoryAction> redo = List.of(
                new EditorSceneHistoryAction.SetVfxTargets(after));
        scene.push(new EditorSceneHistoryEntry(undo, redo, description));
    }
}
