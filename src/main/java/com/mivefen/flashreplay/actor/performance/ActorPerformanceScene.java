/*
 * Models a scene as a list of clip placements plus references to other scenes, round-trips it
 * through Gson JSON while keeping unrecognized top-level keys, and flattens a scene tree into one
 * tick-sorted list of clip steps. fromJson reads each array through readClips and readSubscenes
 * and the nested fromJson factories, and toJson writes the known fields first and the preserved
 * extras after them. bakePlan looks scenes up by id in a caller-supplied map and threads one path
 * deque, visiting set and step list through recursive collectSteps calls, so each call sees every
 * ancestor on its branch. Scene and subscene ids are trimmed by normalize, so null becomes the
 * empty string.
 */
package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hierarchical actor-performance scene — a collection of
 * {@linkplain PerformanceClipInstance clip instances} and whole-scene
 * {@linkplain SubsceneInstance subscene references}. Ticks are scene-local.
 *
 * <p>Clips are referenced by clip id and subscenes by scene id; {@code name}
 * is the user-facing label.
 *
 * <p>Nested scenes are flattened by {@link #bakePlan}, which reports cycles
 * and missing scene references. Unknown top-level fields are preserved
 * verbatim.
 */
public record ActorPerformanceScene(
        String id,
        String name,
        List<PerformanceClipInstance> clips,
        List<SubsceneInstance> subscenes,
        JsonObject unknownFields) {

    /**
     * Keys this record maps itself; any other top-level key is kept in unknownFields on read and
     * written back after the known ones.
     */
    private static final Set<String> KNOWN = Set.of("id", "name", "clips", "subscenes");

    public ActorPerformanceScene {
        id = normalize(id);
        // A null or whitespace-only name becomes "Scene"; for example "  " trims to "" and is
        // replaced.
        name = normalize(name).isEmpty() ? "Scene" : normalize(name);
        // List.copyOf gives unmodifiable copies, so later edits to the caller's lists do not reach
        // the scene, and it throws NullPointerException on a null element.
        clips = clips == null ? List.of() : List.copyOf(clips);
        subscenes = subscenes == null ? List.of() : List.copyOf(subscenes);
        // Deep copy, so mutating the caller's JsonObject afterwards cannot change this scene's
        // extras.
        unknownFields = unknownFields == null ? new JsonObject() : unknownFields.deepCopy();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        JsonArray clipArray = new JsonArray();
        for (PerformanceClipInstance clip : clips) {
            if (clip != null) {
                clipArray.add(clip.toJson());
            }
        }
        json.add("clips", clipArray);
        JsonArray subsceneArray = new JsonArray();
        for (SubsceneInstance subscene : subscenes) {
            if (subscene != null) {
                subsceneArray.add(subscene.toJson());
            }
        }
        json.add("subscenes", subsceneArray);
        // Known keys are skipped, so an extra can never overwrite the id, name or arrays written
        // above.
        for (Map.Entry<String, JsonElement> entry : unknownFields.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                json.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return json;
    }

    /**
     * Entries go into unknown uncopied because the constructor deep-copies the object anyway;
     * array elements that are not objects are dropped by the readers.
     */
    public static ActorPerformanceScene fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        JsonObject unknown = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                unknown.add(entry.getKey(), entry.getValue());
            }
        }
        return new ActorPerformanceScene(
                string(json, "id", ""),
                string(json, "name", "Scene"),
                readClips(json),
                readSubscenes(json),
                unknown);
    }

    /** Whole-scene recursive reference to another scene in the library. */
    public record SubsceneInstance(String id, String sceneId, int atTick, JsonObject unknownFields) {
        private static final Set<String> KNOWN = Set.of("id", "sceneId", "atTick");
        /**
         * Subscenes expand by start tick, then scene id, then instance id, so the traversal does
         * not depend on stored order; two subscenes at tick 10 with scene ids "b" and "a" expand
         * "a" first.
         */
        private static final Comparator<SubsceneInstance> ORDER = Comparator
                .comparingInt(SubsceneInstance::atTick)
                .thenComparing(SubsceneInstance::sceneId)
                .thenComparing(SubsceneInstance::id);

        public SubsceneInstance {
            id = normalize(id);
            sceneId = normalize(sceneId);
            unknownFields = unknownFields == null ? new JsonObject() : unknownFields.deepCopy();
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("sceneId", sceneId);
            json.addProperty("atTick", atTick);
            for (Map.Entry<String, JsonElement> entry : unknownFields.entrySet()) {
                if (!KNOWN.contains(entry.getKey())) {
                    json.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            return json;
        }

        /**
         * A missing atTick reads as 0; id and sceneId fall back to "" when absent or not a
         * primitive.
         */
        public static SubsceneInstance fromJson(JsonObject json) {
            Objects.requireNonNull(json, "json");
            JsonObject unknown = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (!KNOWN.contains(entry.getKey())) {
                    unknown.add(entry.getKey(), entry.getValue());
                }
            }
            return new SubsceneInstance(string(json, "id", ""), string(json, "sceneId", ""),
                    json.has("atTick") ? json.get("atTick").getAsInt() : 0, unknown);
        }
    }

    /**
     * One clip of an expanded scene, with subscene offsets already
     * accumulated into {@code atTick}.
     */
    public record BakeStep(String sourceSceneId, String instanceId, String clipId, String actorId, int atTick) {
        /**
         * Gives a total order: ties on tick are broken by the ids in turn, so equal plans sort
         * identically however they were collected.
         */
        private static final Comparator<BakeStep> ORDER = Comparator
                .comparingInt(BakeStep::atTick)
                .thenComparing(BakeStep::sourceSceneId)
                .thenComparing(BakeStep::instanceId)
                .thenComparing(BakeStep::clipId)
                .thenComparing(BakeStep::actorId);

        public BakeStep {
            sourceSceneId = normalize(sourceSceneId);
            instanceId = normalize(instanceId);
            clipId = normalize(clipId);
            actorId = normalize(actorId);
        }
    }

    /** Result of expanding a scene: ordered steps, or a structural problem. */
    public record BakePlan(List<BakeStep> steps, String problem) {
        public BakePlan {
            steps = steps == null ? List.of() : List.copyOf(steps);
            // A null problem is stored as "", which valid treats as success.
            problem = problem == null ? "" : problem;
        }

        public static BakePlan problem(String message) {
            return new BakePlan(List.of(), message);
        }

        public boolean valid() {
            return problem.isBlank();
        }
    }

    /**
     * Recursively flattens {@code rootId} into an ordered bake plan, accumulating
     * subscene offsets. Detects cycles and missing scene references; clip ids
     * are not checked here.
     */
    public static BakePlan bakePlan(Map<String, ActorPerformanceScene> library, String rootId) {
        Objects.requireNonNull(library, "library");
        String stableRoot = normalize(rootId);
        // Checked before recursion so a blank or unknown root yields a problem plan rather than an
        // empty step list.
        if (stableRoot.isEmpty() || !library.containsKey(stableRoot)) {
            return BakePlan.problem("Missing performance scene: " + stableRoot);
        }
        List<BakeStep> steps = new ArrayList<>();
        // collectSteps appends in depth-first order and returns the first problem it finds, in
        // which case steps is discarded here.
        String problem = collectSteps(library, stableRoot, 0, new ArrayDeque<>(), new LinkedHashSet<>(), steps);
        if (problem != null) {
            return BakePlan.problem(problem);
        }
        // Sorting is needed because depth-first order is not time order: a root clip at 20 and a
        // subscene at 10 holding a clip at 2 collect as [20, 12] and sort to [12, 20].
        steps.sort(BakeStep.ORDER);
        return new BakePlan(steps, "");
    }

    /** Returns a problem message, or null on success. */
    private static String collectSteps(Map<String, ActorPerformanceScene> library, String sceneId, int offsetTicks,
            ArrayDeque<String> path, Set<String> visiting, List<BakeStep> steps) {
        // A failed add means sceneId is already an ancestor on this branch; appending it before
        // joining shows the closed loop, e.g. "A -> B -> A".
        if (!visiting.add(sceneId)) {
            path.addLast(sceneId);
            return "Cycle in performance scene references: " + String.join(" -> ", path);
        }
        // The id is pushed before the lookup so a missing-scene message follows a path that
        // already includes it; on any problem the traversal stops and the deque and set are
        // abandoned.
        path.addLast(sceneId);
        ActorPerformanceScene scene = library.get(sceneId);
        if (scene == null) {
            return "Missing performance scene: " + sceneId;
        }
        for (PerformanceClipInstance clip : scene.clips) {
            // Placements with a blank id or clipId produce no step; a blank actorId is still
            // accepted.
            if (clip == null || normalize(clip.id()).isEmpty() || normalize(clip.clipId()).isEmpty()) {
                continue;
            }
            // The step tick is the summed offset of every enclosing subscene plus the clip's own
            // tick: a subscene at 10 inside one at 5 holding a clip at 3 gives 18.
            steps.add(new BakeStep(scene.id(), clip.id(), clip.clipId(), clip.actorId(), offsetTicks + clip.atTick()));
        }
        // Copied before sorting because scene.subscenes is unmodifiable and an in-place sort would
        // throw.
        List<SubsceneInstance> orderedSubscenes = new ArrayList<>(scene.subscenes);
        orderedSubscenes.sort(SubsceneInstance.ORDER);
        for (SubsceneInstance subscene : orderedSubscenes) {
            if (subscene == null || subscene.sceneId().isEmpty()) {
                continue;
            }
            String problem = collectSteps(library, subscene.sceneId(), offsetTicks + subscene.atTick(),
                    path, visiting, steps);
            // The first problem propagates straight up; remaining siblings are not visited.
            if (problem != null) {
                return problem;
            }
        }
        // Popping on success lets one scene appear in several sibling branches without being
        // reported as a cycle; a scene referenced twice is expanded twice.
        path.removeLast();
        visiting.remove(sceneId);
        return null;
    }

    private static List<PerformanceClipInstance> readClips(JsonObject json) {
        List<PerformanceClipInstance> out = new ArrayList<>();
        // A missing or non-array "clips" yields an empty list rather than an error.
        if (json.has("clips") && json.get("clips").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("clips")) {
                if (element != null && element.isJsonObject()) {
                    out.add(PerformanceClipInstance.fromJson(element.getAsJsonObject()));
                }
            }
        }
        return out;
    }

    private static List<SubsceneInstance> readSubscenes(JsonObject json) {
        List<SubsceneInstance> out = new ArrayList<>();
        if (json.has("subscenes") && json.get("subscenes").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("subscenes")) {
                if (element != null && element.isJsonObject()) {
                    out.add(SubsceneInstance.fromJson(element.getAsJsonObject()));
                }
            }
        }
        return out;
    }

    private static String string(JsonObject json, String key, String fallback) {
        // Falls back when the key is absent or holds an object, array or null.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
