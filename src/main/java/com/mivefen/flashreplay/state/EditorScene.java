package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceScene;
import com.mivefen.flashreplay.actor.performance.PerformanceClipInstance;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrackSet;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePreset;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraPreset;
import com.mivefen.flashreplay.keyframe.Keyframe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * One timeline: its keyframe tracks, export range, actors and their groups, presets, clips and
 * VFX targets, plus the undo history of edits to them. Callers hold the editor state's lock.
 *
 * <p>Tracks are addressed by index, and actors own tracks by index, so every structural track
 * change here moves the actors' indices along with it.
 */
public class EditorScene {

    public String name;
    public List<KeyframeTrack> keyframeTracks = new ArrayList<>();
    /** -1 means unset. */
    public int exportStartTicks = -1;
    public int exportEndTicks = -1;

    private List<Actor> actors = new ArrayList<>();
    private Map<UUID, String> actorGroups = new LinkedHashMap<>();
    private Set<UUID> collapsedActorIds = new LinkedHashSet<>();
    private List<StageCameraPreset> stageCameraPresets = new ArrayList<>();
    private List<ActorPosePreset> posePresets = new ArrayList<>();
    private List<ActorPerformanceClip> performanceClips = new ArrayList<>();
    private List<PerformanceClipInstance> clipInstances = new ArrayList<>();
    private List<ActorPerformanceScene> performanceScenes = new ArrayList<>();
    private List<StillBatchPlan> stillBatchPlans = new ArrayList<>();
    private VfxTrackSet vfxTargets = VfxTrackSet.empty();

    private final transient Deque<EditorSceneHistoryEntry> undoStack = new ArrayDeque<>();
    private final transient Deque<EditorSceneHistoryEntry> redoStack = new ArrayDeque<>();

    public EditorScene(String name) {
        this.name = name;
    }

    /**
     * Used by Gson, so the defaults above hold for keys a saved scene lacks.
     */
    private EditorScene() {
        this("");
    }

    // ---- export range ----

    /**
     * Sets either end of the export range; -1 leaves that end as it is. Ends are clamped to
     * 0..totalTicks (when the total is known), and a start past the end swaps the two.
     */
    public void setExportTicks(int start, int end, int totalTicks) {
        if (start >= 0) {
            exportStartTicks = clampTick(start, totalTicks);
        }
        if (end >= 0) {
            exportEndTicks = clampTick(end, totalTicks);
        }
        if (exportStartTicks >= 0 && exportEndTicks >= 0 && exportStartTicks > exportEndTicks) {
            int swap = exportStartTicks;
            exportStartTicks = exportEndTicks;
            exportEndTicks = swap;
        }
    }

    private static int clampTick(int tick, int totalTicks) {
        return totalTicks > 0 ? Math.min(tick, totalTicks) : tick;
    }

    // ---- history ----

    /**
     * Applies the entry's redo steps, then records it for undo. A new entry drops the redo
     * history.
     */
    public void push(EditorSceneHistoryEntry entry) {
        Objects.requireNonNull(entry, "entry");
        for (EditorSceneHistoryAction action : entry.redo()) {
            action.apply(this);
        }
        undoStack.push(entry);
        redoStack.clear();
    }

    public void undo(Consumer<String> message) {
        EditorSceneHistoryEntry entry = undoStack.poll();
        if (entry == null) {
            message.accept(I18n.get("flashreplay.timeline.nothing_to_undo"));
            return;
        }
        for (EditorSceneHistoryAction action : entry.undo()) {
            action.apply(this);
        }
        redoStack.push(entry);
        message.accept(I18n.get("flashreplay.timeline.undo_tooltip", entry.description()));
    }

    public void redo(Consumer<String> message) {
        EditorSceneHistoryEntry entry = redoStack.poll();
        if (entry == null) {
            message.accept(I18n.get("flashreplay.timeline.nothing_to_redo"));
            return;
        }
        for (EditorSceneHistoryAction action : entry.redo()) {
            action.apply(this);
        }
        undoStack.push(entry);
        message.accept(I18n.get("flashreplay.timeline.redo_tooltip", entry.description()));
    }

    @Nullable
    public String peekUndoDescription() {
        EditorSceneHistoryEntry entry = undoStack.peek();
        return entry == null ? null : entry.description();
    }

    @Nullable
    public String peekRedoDescription() {
        EditorSceneHistoryEntry entry = redoStack.peek();
        return entry == null ? null : entry.description();
    }

    // ---- tracks ----

    /**
     * Sets a keyframe as one undoable step; undo restores the keyframe it replaced, or removes it.
     */
    public void setKeyframe(int trackIndex, int tick, Keyframe keyframe) {
        KeyframeTrack track = keyframeTracks.get(trackIndex);
        Keyframe previous = track.keyframesByTick.get(tick);
        EditorSceneHistoryAction undo = previous == null
                ? new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick)
                : new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, previous);
        EditorSceneHistoryAction redo = new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, keyframe);
        push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo),
                I18n.get("flashreplay.added_named_keyframe", track.keyframeType.name())));
    }

    public void insertKeyframeTrack(int index, KeyframeTrack track) {
        int size = keyframeTracks.size();
        int[] permutation = new int[size];
        for (int i = 0; i < size; i++) {
            permutation[i] = i < index ? i : i + 1;
        }
        keyframeTracks.add(index, track);
        remapActorTracks(permutation);
    }

    /**
     * Moves a track to a new position; the tracks in between shift by one.
     */
    public void moveKeyframeTrack(int from, int to) {
        int size = keyframeTracks.size();
        if (from == to || from < 0 || from >= size || to < 0 || to >= size) {
            return;
        }
        KeyframeTrack moved = keyframeTracks.remove(from);
        keyframeTracks.add(to, moved);
        int[] permutation = new int[size];
        for (int i = 0; i < size; i++) {
            if (i == from) {
                permutation[i] = to;
            } else if (from < to && i > from && i <= to) {
                permutation[i] = i - 1;
            } else if (to < from && i >= to && i < from) {
                permutation[i] = i + 1;
            } else {
                permutation[i] = i;
            }
        }
        remapActorTracks(permutation);
    }

    /**
     * Removes a track; actors that owned it lose the index (-1), later indices shift down.
     */
    public void removeKeyframeTrack(int index) {
        int size = keyframeTracks.size();
        keyframeTracks.remove(index);
        int[] permutation = new int[size];
        for (int i = 0; i < size; i++) {
            permutation[i] = i == index ? -1 : i < index ? i : i - 1;
        }
        remapActorTracks(permutation);
    }

    private void remapActorTracks(int[] permutation) {
        for (Actor actor : actors) {
            if (actor.tracks != null) {
                actor.tracks.remap(permutation);
            }
        }
    }

    // ---- actors ----

    public List<Actor> actors() {
        return actors;
    }

    /** Position of the actor in the list, or -1. */
    public int actorIndex(UUID actorId) {
        for (int i = 0; i < actors.size(); i++) {
            if (Objects.equals(actors.get(i).actorId, actorId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves an actor to a list position (clamped to the list). Returns whether anything moved.
     */
    public boolean moveActor(UUID actorId, int targetIndex) {
        int index = actorIndex(actorId);
        if (index < 0) {
            return false;
        }
        int target = Math.max(0, Math.min(actors.size() - 1, targetIndex));
        if (target == index) {
            return false;
        }
        actors.add(target, actors.remove(index));
        return true;
    }

    /**
     * Removes the actor, the tracks it owns, its group and its collapsed flag. Tracks are removed
     * from the highest index down so the lower ones keep their place.
     */
    public void removeActor(UUID actorId) {
        int index = actorIndex(actorId);
        if (index < 0) {
            return;
        }
        Actor actor = actors.remove(index);
        actorGroups.remove(actorId);
        collapsedActorIds.remove(actorId);
        if (actor.tracks == null) {
            return;
        }
        int[] owned = actor.tracks.orderedIndices();
        Arrays.sort(owned);
        for (int i = owned.length - 1; i >= 0; i--) {
            int trackIndex = owned[i];
            if (trackIndex >= 0 && trackIndex < keyframeTracks.size() && (i == owned.length - 1 || owned[i + 1] != trackIndex)) {
                removeKeyframeTrack(trackIndex);
            }
        }
    }

    public Map<UUID, String> actorGroups() {
        return actorGroups;
    }

    /** Group names in first-assigned order, without repeats. */
    public List<String> listGroups() {
        return List.copyOf(new LinkedHashSet<>(actorGroups.values()));
    }

    public int groupMemberCount(String group) {
        int count = 0;
        for (String assigned : actorGroups.values()) {
            if (assigned.equals(group)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null or blank group takes the actor out of its group.
     */
    public void assignActorGroup(UUID actorId, @Nullable String group) {
        if (group == null || group.isBlank()) {
            actorGroups.remove(actorId);
        } else {
            actorGroups.put(actorId, group.trim());
        }
    }

    public Set<UUID> collapsedActorIds() {
        return collapsedActorIds;
    }

    public void toggleActorCollapsed(UUID actorId) {
        if (!collapsedActorIds.remove(actorId)) {
            collapsedActorIds.add(actorId);
        }
    }

    // ---- presets, clips, stills, VFX ----

    public List<StageCameraPreset> stageCameraPresets() {
        return stageCameraPresets;
    }

    public List<ActorPosePreset> posePresets() {
        return posePresets;
    }

    public List<ActorPerformanceClip> performanceClips() {
        return performanceClips;
    }

    public List<PerformanceClipInstance> clipInstances() {
        return clipInstances;
    }

    public List<ActorPerformanceScene> performanceScenes() {
        return performanceScenes;
    }

    public List<StillBatchPlan> stillBatchPlans() {
        return stillBatchPlans;
    }

    public void addStillBatchPlan(@Nullable String group, String camera) {
        stillBatchPlans.add(new StillBatchPlan(group, camera));
    }

    public void removeStillBatchPlan(int index) {
        if (index >= 0 && index < stillBatchPlans.size()) {
            stillBatchPlans.remove(index);
        }
    }

    public VfxTrackSet vfxTargets() {
        return vfxTargets;
    }

    public void setVfxTargets(VfxTrackSet vfxTargets) {
        this.vfxTargets = Objects.requireNonNull(vfxTargets, "vfxTargets");
    }

    /**
     * One row of the still-batch planner: every actor of a group shot through one stage camera.
     */
    public static class StillBatchPlan {
        @Nullable
        public String group;
        public String camera;

        public StillBatchPlan(@Nullable String group, String camera) {
            this.group = group;
            this.camera = camera;
        }
    }
}
