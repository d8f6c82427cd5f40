package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Shared access to the scene-composition slice of the {@link EditorState}.
 *
 * <p>The methods the Actor panel sections use to read composition data, find actors,
 * and mutate a single actor, each under the editor state's lock.</p>
 */
public final class ActorSceneAccess {

    /**
     * Static helpers only; never instantiated.
     */
    private ActorSceneAccess() {
    }

    // --- snapshots (read locks; callers may use the returned copies freely) ---

    /** Detached copy of the current actor list. Safe to iterate without locks. */
    public static List<Actor> snapshotActors(EditorState editorState) {
        // Every read takes its own stamp and releases it in finally, so a throwing getter cannot
        // leave the lock held.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // With no current scene, callers get an empty mutable list rather than null.
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.actors());
        } finally {
            editorState.release(stamp);
        }
    }

    /** Detached copy of actor-group assignments keyed by the actor's UUID. */
    public static Map<UUID, String> snapshotActorGroups(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new LinkedHashMap<>() : new LinkedHashMap<>(scene.actorGroups());
        } finally {
            editorState.release(stamp);
        }
    }

    /** Detached copy of the scene's still batch plans. Safe to iterate without locks. */
    public static List<EditorScene.StillBatchPlan> snapshotStillBatchPlans(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.stillBatchPlans());
        } finally {
            editorState.release(stamp);
        }
    }

    /** Cheap read-lock count accessor for call sites that need only the size. */
    public static int actorCount(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // The count is only valid while the lock is held. The list may change once this
            // returns.
            return scene == null ? 0 : scene.actors().size();
        } finally {
            editorState.release(stamp);
        }
    }

    /** Resolves the actor with the given id from the active scene, or {@code null}. */
    @Nullable
    public static Actor findActor(EditorState editorState, @Nullable UUID actorId) {
        // A null id returns null without taking the lock.
        if (actorId == null) return null;
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // The returned actor is the element found in the scene's list, with no copy made here.
            // Edits to it happen outside any lock unless routed through mutateActor.
            return scene == null ? null : find(scene.actors(), actorId);
        } finally {
            editorState.release(stamp);
        }
    }

    /** Detached copy of the group names known to the current scene. */
    public static List<String> snapshotGroupNames(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.listGroups());
        } finally {
            editorState.release(stamp);
        }
    }

    /** Names of the scene's stage camera presets. */
    public static List<String> snapshotStageCameraNames(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // Null presets are skipped, so the result can be shorter than the preset list.
            if (scene == null) return new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (StageCameraPreset preset : scene.stageCameraPresets()) {
                if (preset != null) {
                    names.add(preset.name());
                }
            }
            return names;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Member count for one group, or 0 when there is no current scene.
     */
    public static int groupMemberCount(EditorState editorState, String group) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? 0 : scene.groupMemberCount(group);
        } finally {
            editorState.release(stamp);
        }
    }

    /** Actor lookup inside the given list (caller holds the lock for live lists). */
    @Nullable
    public static Actor find(List<Actor> actors, @Nullable UUID actorId) {
        if (actorId == null) return null;
        for (Actor actor : actors) {
            // equals is called on the non-null argument, so actors whose actorId is null are
            // simply passed over.
            if (actorId.equals(actor.actorId)) return actor;
        }
        return null;
    }

    /**
     * Runs a scene change under one write lock, then marks the state dirty.
     */
    public static void mutate(EditorState editorState, Consumer<EditorScene> action) {
        long stamp = editorState.acquireWrite();
        try {
            // With no current scene, the action is never invoked.
            EditorScene scene = editorState.getCurrentSceneOrNull(stamp);
            if (scene != null) {
                action.accept(scene);
            }
        } finally {
            editorState.release(stamp);
        }
        // Runs after the write lock is released and even when the action did nothing or no scene
        // existed. If the action throws, the lock is still released but the state is not marked
        // dirty.
        editorState.markDirty();
    }

    /** Convenience for single-actor edits routed from the panel sections. */
    public static void mutateActor(EditorState editorState, UUID actorId, Consumer<Actor> action) {
        // Edits to an actor id that is not in the scene are silently dropped, yet the state is
        // still marked dirty.
        mutate(editorState, scene -> {
            Actor live = find(scene.actors(), actorId);
            if (live != null) {
                action.accept(live);
            }
        });
    }
}
