package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.performance.ActorPerformanceScene;
import com.mivefen.flashreplay.actor.performance.PerformanceClipInstance;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Clip-instance and performance-scene operations over a mutable EditorScene. Each mutation is
 * pushed as a reversible undo/redo pair on the scene history.
 */
public final class SceneComposerService {

    private SceneComposerService() {
    }

    /**
     * Adds a clip instance against actor {@code actorId} in {@code scene} as a reversible
     * structural edit. Declines (empty, no mutation) when the instance id is blank/duplicate, the
     * clip id is blank, or the actor id is null.
     */
    public static Optional<PerformanceClipInstance> addInstanceInScene(
        EditorScene scene,
        String id,
        String clipId,
        UUID actorId,
        int atTick
    ) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        // The clip id is checked after trimming but stored as given. The actor id is stored in its
        // string form and parsed back when the instance is applied.
        if (stableId.isEmpty() || normalize(clipId).isEmpty() || actorId == null) {
            return Optional.empty();
        }
        if (findIndex(scene, stableId) >= 0) {
            return Optional.empty();
        }
        PerformanceClipInstance instance = new PerformanceClipInstance(stableId, clipId, actorId.toString(), atTick, null);
        // Captured before the push, so redo appends at the then-end, clamped by insertAt if the
        // list has shrunk. Undo removes by id, not by position.
        int index = scene.clipInstances().size();
        EditorSceneHistoryAction undo = s -> removeById(s, instance.id());
        EditorSceneHistoryAction redo = s -> insertAt(s, index, instance);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Add clip placement"));
        return Optional.of(instance);
    }

    /**
     * Removes instance {@code id} in {@code scene}. Declines when the id is unknown.
     */
    public static boolean removeInstanceInScene(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        int index = findIndex(scene, stableId);
        if (index < 0) {
            return false;
        }
        PerformanceClipInstance removed = scene.clipInstances().get(index);
        // Undo restores the instance at its former index, clamped to the current size.
        EditorSceneHistoryAction undo = s -> insertAt(s, index, removed);
        EditorSceneHistoryAction redo = s -> removeById(s, stableId);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Remove clip placement"));
        return true;
    }

    /**
     * Applies instance {@code id}'s clip to its actor at its start tick via
     * {@link PerformanceClipService#applyToActorInScene}. Declines when the instance is unknown or
     * its actor id is missing/unparseable.
     */
    public static boolean applyInstanceInScene(EditorScene scene, String instanceId) {
        Objects.requireNonNull(scene, "scene");
        Optional<PerformanceClipInstance> instance = find(scene, instanceId);
        if (instance.isEmpty()) {
            return false;
        }
        // A missing or malformed actor string declines instead of throwing.
        Optional<UUID> actorId = parseUuid(instance.get().actorId());
        if (actorId.isEmpty()) {
            return false;
        }
        return PerformanceClipService.applyToActorInScene(
            scene,
            actorId.get(),
            instance.get().atTick(),
            instance.get().clipId()
        );
    }

    public static Optional<PerformanceClipInstance> find(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        int index = findIndex(scene, normalize(id));
        return index < 0 ? Optional.empty() : Optional.of(scene.clipInstances().get(index));
    }

    /**
     * Saves {@code performanceScene} into {@code scene}'s performance-scene library as a reversible
     * structural edit. Declines (empty, no mutation) when the performance scene is null, its id is
     * blank, or {@code scene} already references a performance scene with the same id.
     */
    public static Optional<ActorPerformanceScene> savePerformanceSceneInScene(
        EditorScene scene,
        ActorPerformanceScene performanceScene
    ) {
        Objects.requireNonNull(scene, "scene");
        if (performanceScene == null || performanceScene.id().isBlank()) {
            return Optional.empty();
        }
        // A duplicate id declines, which keeps the library at one entry per id.
        if (findPerformanceSceneIndex(scene, performanceScene.id()) >= 0) {
            return Optional.empty();
        }
        int index = scene.performanceScenes().size();
        EditorSceneHistoryAction undo = s -> removePerformanceSceneById(s, performanceScene.id());
        EditorSceneHistoryAction redo = s -> insertPerformanceSceneAt(s, index, performanceScene);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Save performance scene"));
        return Optional.of(performanceScene);
    }

    /**
     * Bakes library performance scene {@code performanceSceneId} into {@code scene}'s timeline by
     * applying each step's clip to its actor at its start tick, using the bake plan from
     * {@link ActorPerformanceScene#bakePlan}. Declines (false, no mutation) when the plan is invalid
     * or empty, or any step's actor is missing or cannot be staged. All step writes commit as one
     * reversible undo entry.
     */
    public static boolean applyPerformanceSceneInScene(EditorScene scene, String performanceSceneId) {
        Objects.requireNonNull(scene, "scene");
        ActorPerformanceScene.BakePlan plan = ActorPerformanceScene.bakePlan(performanceSceneLibrary(scene), performanceSceneId);
        // An invalid plan, or one with no steps, declines before any step is staged.
        if (!plan.valid() || plan.steps().isEmpty()) {
            return false;
        }
        // Steps only collect actions here. Nothing they collect is applied until every step has
        // staged, so a failing step leaves none of the collected redos applied.
        List<EditorSceneHistoryAction> undos = new ArrayList<>();
        List<EditorSceneHistoryAction> redos = new ArrayList<>();
        for (ActorPerformanceScene.BakeStep step : plan.steps()) {
            Optional<UUID> actorId = parseUuid(step.actorId());
            if (actorId.isEmpty() || !PerformanceClipService.stageApplyToActorInScene(
                scene,
                actorId.get(),
                step.atTick(),
                step.clipId(),
                undos,
                redos
            )) {
                return false;
            }
        }
        // Staging every step can still yield no actions; with nothing to redo, no entry is pushed.
        if (redos.isEmpty()) {
            return false;
        }
        // Pushing runs the redos in step order, and only after all staging succeeded. The whole
        // bake then undoes and redoes as one history entry.
        scene.push(new EditorSceneHistoryEntry(undos, redos, "Apply performance scene"));
        return true;
    }

    private static void insertAt(EditorScene scene, int index, PerformanceClipInstance instance) {
        List<PerformanceClipInstance> instances = scene.clipInstances();
        // An instance with this id that is already present is left untouched, so a repeated redo
        // never duplicates an id. Unlike the preset services, it is not replaced.
        if (findIndex(scene, instance.id()) >= 0) {
            return;
        }
        int clamped = Math.max(0, Math.min(index, instances.size()));
        instances.add(clamped, instance);
    }

    private static void removeById(EditorScene scene, String id) {
        int index = findIndex(scene, id);
        if (index >= 0) {
            scene.clipInstances().remove(index);
        }
    }

    /**
     * Null and blank ids and null entries never match; the first equal id wins.
     */
    private static int findIndex(EditorScene scene, String id) {
        if (id == null || id.isBlank()) {
            return -1;
        }
        List<PerformanceClipInstance> instances = scene.clipInstances();
        for (int i = 0; i < instances.size(); i++) {
            PerformanceClipInstance instance = instances.get(i);
            if (instance != null && id.equals(instance.id())) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, ActorPerformanceScene> performanceSceneLibrary(EditorScene scene) {
        // Order follows the scene list. putIfAbsent keeps the first of any duplicate ids, the same
        // entry findPerformanceSceneIndex returns. Null entries and blank ids are left out.
        Map<String, ActorPerformanceScene> library = new LinkedHashMap<>();
        for (ActorPerformanceScene performanceScene : scene.performanceScenes()) {
            if (performanceScene != null && !performanceScene.id().isBlank()) {
                library.putIfAbsent(performanceScene.id(), performanceScene);
            }
        }
        return library;
    }

    private static void insertPerformanceSceneAt(EditorScene scene, int index, ActorPerformanceScene performanceScene) {
        List<ActorPerformanceScene> performanceScenes = scene.performanceScenes();
        // An existing id is kept as stored, so a repeated redo never adds a second copy.
        if (findPerformanceSceneIndex(scene, performanceScene.id()) >= 0) {
            return;
        }
        // Example: index 4 with 2 scenes inserts at 2.
        int clamped = Math.max(0, Math.min(index, performanceScenes.size()));
        performanceScenes.add(clamped, performanceScene);
    }

    private static void removePerformanceSceneById(EditorScene scene, String id) {
        int index = findPerformanceSceneIndex(scene, id);
        if (index >= 0) {
            scene.performanceScenes().remove(index);
        }
    }

    private static int findPerformanceSceneIndex(EditorScene scene, String id) {
        if (id == null || id.isBlank()) {
            return -1;
        }
        List<ActorPerformanceScene> performanceScenes = scene.performanceScenes();
        for (int i = 0; i < performanceScenes.size(); i++) {
            ActorPerformanceScene performanceScene = performanceScenes.get(i);
            if (performanceScene != null && id.equals(performanceScene.id())) {
                return i;
            }
        }
        return -1;
    }

    private static Optional<UUID> parseUuid(String value) {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text; that case maps to
            // empty here.
            return value == null || value.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
