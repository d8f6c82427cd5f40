package com.mivefen.flashreplay.editor.ui.actor;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceState;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceTakeDraft;
import com.mivefen.flashreplay.actor.performance.PerformanceClipContent;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Performance-clip authoring and library edits as undoable scene mutations, following the
 * {@link ActorTransformSession#commitToScene} idiom. Clips are baked from the actor's
 * <em>existing</em> pose/motion keyframes over a tick range, using {@link PerformanceClipContent}
 * for the content transforms.
 */
public final class PerformanceClipService {

    private PerformanceClipService() {
    }

    /**
     * Bakes the actor's keyframes over {@code [startTick, endTick]} into a new clip and saves it as
     * one undoable add. Returns the clip, or empty if the range is invalid, the id is blank or
     * already taken, the actor is missing, or there is no baked material.
     */
    public static Optional<ActorPerformanceClip> bakeFromActorInScene(
            EditorScene scene, UUID actorId, String id, String name, int startTick, int endTick) {
        Optional<ActorPerformanceTakeDraft> draft =
                prepareTakeReview(scene, actorId, id, name, startTick, endTick);
        // A draft that fails to save, for example because its id was taken meanwhile, returns
        // empty rather than a clip.
        if (draft.isEmpty() || !saveReviewedTake(scene, draft.get())) {
            return Optional.empty();
        }
        return Optional.of(draft.get().clip());
    }

    /**
     * Bakes a take for review without touching the clip library. The returned draft stays pending
     * until it is saved or discarded.
     */
    public static Optional<ActorPerformanceTakeDraft> prepareTakeReview(
            EditorScene scene, UUID actorId, String id, String name, int startTick, int endTick) {
        Objects.requireNonNull(scene, "scene");
        // Equal ticks are allowed and give a zero-length clip.
        if (endTick < startTick) return Optional.empty();
        String stableId = normalize(id);
        // Ids are trimmed first; a blank id or an id already in the library is rejected.
        if (stableId.isEmpty() || findIndex(scene, stableId) >= 0) return Optional.empty();

        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        if (actor == null) return Optional.empty();
        var content = PerformanceClipContent.bake(
                track(scene, actor.tracks.poseTrackIndex),
                track(scene, actor.tracks.motionTrackIndex),
                startTick, endTick);
        if (PerformanceClipContent.isEmpty(content)) return Optional.empty();

        String displayName = normalize(name);
        // The duration is the tick difference, so a range 100..160 gives 60. A blank name falls
        // back to "Take".
        ActorPerformanceClip clip = new ActorPerformanceClip(
                stableId,
                displayName.isEmpty() ? "Take" : displayName,
                endTick - startTick,
                content,
                null);
        return Optional.of(new ActorPerformanceTakeDraft(
                ActorPerformanceState.REVIEW, actorId, startTick, endTick, clip));
    }

    /** Accepts a review take into the clip library as one undoable action. */
    public static boolean saveReviewedTake(EditorScene scene, ActorPerformanceTakeDraft draft) {
        Objects.requireNonNull(scene, "scene");
        // A null draft returns false rather than throwing, unlike a null scene.
        if (draft == null || !draft.isReviewPending()) return false;
        ActorPerformanceClip clip = draft.clip();
        String stableId = normalize(clip.id());
        // The id is checked again because the library may have changed since the take was
        // prepared.
        if (stableId.isEmpty() || findIndex(scene, stableId) >= 0) return false;

        // The current size is captured as the append position for redo. Undo removes by id, so
        // later reordering does not break it.
        int index = scene.performanceClips().size();
        EditorSceneHistoryAction undo = s -> removeById(s, clip.id());
        EditorSceneHistoryAction redo = s -> insertAt(s, index, clip);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Save reviewed performance take"));
        return true;
    }

    /** Rejects a review take without mutating the clip library. */
    public static ActorPerformanceTakeDraft discardReviewedTake(ActorPerformanceTakeDraft draft) {
        Objects.requireNonNull(draft, "draft");
        return draft.withState(ActorPerformanceState.DISCARDED);
    }

    /**
     * Applies {@code clipId}'s baked keyframes onto {@code actorId}'s pose/motion tracks at
     * {@code targetTick + relativeTick}. Every touched cell is captured (old or absent) before the
     * redo runs and restored on undo, so a single apply is fully reversible.
     */
    public static boolean applyToActorInScene(EditorScene scene, UUID actorId, int targetTick, String clipId) {
        Objects.requireNonNull(scene, "scene");
        List<EditorSceneHistoryAction> undos = new ArrayList<>();
        List<EditorSceneHistoryAction> redos = new ArrayList<>();
        if (!stageApplyToActorInScene(scene, actorId, targetTick, clipId, undos, redos)) return false;
        // The redos run here in staging order, pose writes before motion writes, before the entry
        // is recorded.
        for (EditorSceneHistoryAction redo : redos) redo.apply(scene);
        scene.push(new EditorSceneHistoryEntry(undos, redos, "Apply performance clip"));
        return true;
    }

    /**
     * Stages the clip's keyframe writes into the given undo/redo lists without running them.
     * Returns true when at least one write was staged.
     */
    static boolean stageApplyToActorInScene(
            EditorScene scene,
            UUID actorId,
            int targetTick,
            String clipId,
            List<EditorSceneHistoryAction> undos,
            List<EditorSceneHistoryAction> redos) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(undos, "undos");
        Objects.requireNonNull(redos, "redos");
        Optional<ActorPerformanceClip> clip = find(scene, clipId);
        if (clip.isEmpty()) return false;
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        if (actor == null) return false;

        JsonObject content = clip.get().content();
        NavigableMap<Integer, Map<String, BodyPartPose>> poses = PerformanceClipContent.readPose(content);
        NavigableMap<Integer, ActorMotionKeyframe> motions = PerformanceClipContent.readMotion(content);
        if (poses.isEmpty() && motions.isEmpty()) return false;

        // Make sure both tracks exist so the staged actions refer to stable track indexes.
        actor.tracks.ensurePoseTrack(scene);
        actor.tracks.ensureMotionTrack(scene);
        int poseIndex = actor.tracks.poseTrackIndex;
        int motionIndex = actor.tracks.motionTrackIndex;
        KeyframeTrack poseTrack = track(scene, poseIndex);
        KeyframeTrack motionTrack = track(scene, motionIndex);

        // Counting from the current size lets callers share the lists across several stagings and
        // still learn whether this call added anything.
        int stagedStart = redos.size();
        for (Map.Entry<Integer, Map<String, BodyPartPose>> e : poses.entrySet()) {
            // Clip keys are relative ticks: targetTick 200 with key 15 writes at 215.
            stageWrite(undos, redos, ActorPoseKeyframeType.INSTANCE, poseIndex, poseTrack,
                    targetTick + e.getKey(), new ActorPoseKeyframe(e.getValue()));
        }
        for (Map.Entry<Integer, ActorMotionKeyframe> e : motions.entrySet()) {
            stageWrite(undos, redos, ActorMotionKeyframeType.INSTANCE, motionIndex, motionTrack,
                    targetTick + e.getKey(), e.getValue());
        }
        return redos.size() > stagedStart;
    }

    /**
     * Inserts {@code clip} (unchanged — no retarget) into the scene library as a recorded, undoable
     * add. An id collision is resolved by giving the stored entry a free {@code lib-N} id, not by
     * changing the source. Returns true when stored.
     */
    public static boolean importClipIntoScene(EditorScene scene, ActorPerformanceClip clip) {
        String id = clip.id();
        if (find(scene, id).isPresent()) {
            // On a collision the first free lib-N is taken: if lib-1 and lib-2 exist, the import
            // gets lib-3.
            int n = 1;
            while (find(scene, "lib-" + n).isPresent()) n++;
            id = "lib-" + n;
        }
        ActorPerformanceClip imported = new ActorPerformanceClip(
                id, clip.name(), clip.durationTicks(), clip.content(), clip.unknownFields());
        String finalId = id;
        int index = scene.performanceClips().size();
        EditorSceneHistoryAction undo = s -> removeById(s, finalId);
        EditorSceneHistoryAction redo = s -> insertAt(s, index, imported);
        redo.apply(scene);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo),
                "Import animation " + imported.name()));
        return true;
    }

    /** Removes {@code id} from the scene library, recording an undoable delete. */
    public static boolean deleteClipInScene(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        String stableId = normalize(id);
        int index = findIndex(scene, stableId);
        if (index < 0) return false;
        ActorPerformanceClip removed = scene.performanceClips().get(index);
        // Undo reinserts at the original index so the library order comes back unchanged.
        EditorSceneHistoryAction undo = s -> insertAt(s, index, removed);
        EditorSceneHistoryAction redo = s -> removeById(s, stableId);
        scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), "Delete performance clip"));
        return true;
    }

    public static Optional<ActorPerformanceClip> find(EditorScene scene, String id) {
        Objects.requireNonNull(scene, "scene");
        int index = findIndex(scene, normalize(id));
        return index < 0 ? Optional.empty() : Optional.of(scene.performanceClips().get(index));
    }

    // ------------------------------------------------------------------------------------------
    // Scene access + generic cell op
    // ------------------------------------------------------------------------------------------

    /**
     * Stages one keyframe write: the redo sets {@code newKeyframe}; the undo restores the prior cell
     * value (or removes a cell that did not exist). Capturing before running keeps the action
     * reversible across a whole apply.
     */
    private static void stageWrite(
            List<EditorSceneHistoryAction> undos,
            List<EditorSceneHistoryAction> redos,
            KeyframeType<?> type,
            int trackIndex,
            KeyframeTrack track,
            int tick,
            Keyframe newKeyframe) {
        // The prior value is read at staging time. A missing track or cell gets a remove on undo,
        // so applying and then undoing leaves no new keys.
        Keyframe old = track == null ? null : track.keyframesByTick.get(tick);
        undos.add(old == null
                ? new EditorSceneHistoryAction.RemoveKeyframe(type, trackIndex, tick)
                : new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, old));
        redos.add(new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, newKeyframe));
    }

    private static KeyframeTrack track(EditorScene scene, int index) {
        return index < 0 || index >= scene.keyframeTracks.size() ? null : scene.keyframeTracks.get(index);
    }

    private static void insertAt(EditorScene scene, int index, ActorPerformanceClip clip) {
        List<ActorPerformanceClip> clips = scene.performanceClips();
        // A no-op if the id is already present, so a replayed redo never duplicates a clip.
        if (findIndex(scene, clip.id()) >= 0) return;
        // The index is clamped to [0, size] because the list may have shrunk since it was
        // captured: index 5 with 3 clips inserts at 3.
        int clamped = Math.max(0, Math.min(index, clips.size()));
        clips.add(clamped, clip);
    }

    private static void removeById(EditorScene scene, String id) {
        int index = findIndex(scene, id);
        if (index >= 0) scene.performanceClips().remove(index);
    }

    private static int findIndex(EditorScene scene, String id) {
        // Blank ids never match anything. The match is exact and case-sensitive, and null entries
        // are skipped.
        if (id == null || id.isBlank()) return -1;
        List<ActorPerformanceClip> clips = scene.performanceClips();
        for (int i = 0; i < clips.size(); i++) {
            ActorPerformanceClip clip = clips.get(i);
            if (clip != null && id.equals(clip.id())) return i;
        }
        return -1;
    }

    private static String normalize(String value) {
        // Null becomes "" so that callers treat it as blank.
        return value == null ? "" : value.trim();
    }
}
