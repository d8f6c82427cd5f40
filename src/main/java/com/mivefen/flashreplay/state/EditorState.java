package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.combo_options.GlowingOverride;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPositionOrbit;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;
import com.mivefen.flashreplay.visuals.ActorBodyRotation;
import com.mivefen.flashreplay.visuals.ReplayVisuals;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.StampedLock;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Everything the editor keeps for one replay: its scenes (timelines), the selected scene, the
 * visual overrides, the per-entity overrides and the timeline view. Saved as JSON through
 * {@link EditorStateCodec}; the transient fields are runtime state rebuilt while playing.
 *
 * <p>Scenes are guarded by a stamped lock: take a read or write stamp, pass it to the scene
 * accessors, and release it in a finally block. The lock is not reentrant.
 */
public class EditorState {

    private List<EditorScene> scenes = new ArrayList<>(List.of(new EditorScene("Scene 1")));
    private int sceneIndex = 0;
    private boolean exportFullReplay = false;

    /** Replay files this state belongs to; keeps the state from being cleaned up. */
    public List<String> usedByPaths = new ArrayList<>();

    public ReplayVisuals replayVisuals = new ReplayVisuals();

    /** Visible part of the timeline, as fractions 0..1 of the replay. */
    public double zoomMin = 0.0;
    public double zoomMax = 1.0;

    // Per-entity overrides, keyed by entity UUID.
    public Set<UUID> hideDuringExport = new HashSet<>();
    public Set<UUID> shadowOnly = new HashSet<>();
    public Set<UUID> muteVoice = new HashSet<>();
    public Set<UUID> hideNametags = new HashSet<>();
    public Set<UUID> hideTeamPrefix = new HashSet<>();
    public Set<UUID> hideTeamSuffix = new HashSet<>();
    public Set<UUID> hideBelowName = new HashSet<>();
    public Set<UUID> hideCape = new HashSet<>();
    public Map<UUID, String> nameOverride = new HashMap<>();
    public Map<UUID, GlowingOverride> glowingOverride = new HashMap<>();
    public Map<UUID, GameProfile> skinOverride = new HashMap<>();
    public Map<UUID, FilePlayerSkin> skinOverrideFromFile = new HashMap<>();
    public Map<UUID, EnumSet<EquipmentSlot>> hiddenEquipment = new HashMap<>();
    public Map<UUID, Map<EquipmentSlot, String>> equipmentOverride = new HashMap<>();
    public Map<UUID, EnumSet<PlayerModelPart>> hiddenModelParts = new HashMap<>();
    public Map<UUID, Float> renderScale = new HashMap<>();
    public Map<UUID, Integer> outlineColor = new HashMap<>();

    /** Entity whose position the exported audio is heard from; null for the camera. */
    @Nullable
    public UUID audioSourceEntity;
    public Set<String> filteredEntities = new HashSet<>();
    public Set<String> filteredParticles = new HashSet<>();
    @Nullable
    public AudioBusMix audioBusMix;

    private List<DialogueCue> dialogueCues = new ArrayList<>();
    /** Focus points of camera keyframes, keyed "scene:track:tick". */
    private Map<String, Vector3d> focusTargets = new HashMap<>();

    // Published every frame by the actor playback for the actors' render entities.
    public transient Map<UUID, GameProfile> actorSkinOverride = new HashMap<>();
    public transient Map<UUID, FilePlayerSkin> actorSkinOverrideFromFile = new HashMap<>();
    public transient Map<UUID, FilePlayerSkin> actorCapeOverrideFromFile = new HashMap<>();
    public transient Map<UUID, String> actorWardrobeRefs = new HashMap<>();
    public transient Map<UUID, Map<String, Integer>> actorCuriosSlotCounts = new HashMap<>();
    public transient Map<UUID, Map<EquipmentSlot, ItemStack>> actorEquipmentOverride = new HashMap<>();
    public transient Map<UUID, Map<String, Float>> actorPehkuiScales = new HashMap<>();
    public transient Map<UUID, Float> actorOpacity = new HashMap<>();
    public transient Map<UUID, Integer> actorBodyTint = new HashMap<>();
    public transient Map<UUID, ActorBodyRotation> actorBodyRotation = new HashMap<>();
    public transient Map<UUID, Integer> actorNametagColor = new HashMap<>();
    public transient Set<UUID> actorHideCape = new HashSet<>();
    public transient Set<UUID> actorSuppressGlint = new HashSet<>();
    public transient Set<UUID> actorHideNametag = new HashSet<>();
    public transient Set<UUID> hiddenActors = new HashSet<>();

    /** The camera exported audio is heard from, when a capture sets one. */
    @Nullable
    public transient Camera audioCamera;

    /** Bumped by every markDirty; readers compare it to notice edits. */
    public transient int modCount;
    private transient boolean dirty;

    private final transient StampedLock sceneLock = new StampedLock();
    private final transient EditorStateRealTimeCache realTimeCache = new EditorStateRealTimeCache(0);

    public record StartAndEnd(int start, int end) {
    }

    // ---- locking and scenes ----

    public long acquireRead() {
        return sceneLock.readLock();
    }

    public long acquireWrite() {
        return sceneLock.writeLock();
    }

    public void release(long stamp) {
        sceneLock.unlock(stamp);
    }

    StampedLock sceneLockInternal() {
        return sceneLock;
    }

    @Nullable
    EditorScene currentSceneOrNullInternal() {
        return sceneIndex >= 0 && sceneIndex < scenes.size() ? scenes.get(sceneIndex) : null;
    }

    /**
     * The selected scene. A stale index falls back to the first scene; null only when there are
     * no scenes.
     */
    public EditorScene getCurrentScene(long stamp) {
        EditorScene scene = currentSceneOrNullInternal();
        if (scene == null && !scenes.isEmpty()) {
            scene = scenes.getFirst();
        }
        return scene;
    }

    @Nullable
    public EditorScene getCurrentSceneOrNull(long stamp) {
        return currentSceneOrNullInternal();
    }

    public List<EditorScene> getScenes(long stamp) {
        return scenes;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

    public void setSceneIndex(int sceneIndex, long stamp) {
        this.sceneIndex = sceneIndex;
        markDirty();
    }

    // ---- dirty tracking ----

    public void markDirty() {
        modCount++;
        dirty = true;
    }

    public void markSaved() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    // ---- copies ----

    /**
     * A deep copy through the saved form, so it shares nothing with this state. Runtime fields
     * start empty. Takes no lock; callers that need a consistent copy hold one.
     */
    public EditorState copy() {
        return EditorStateCodec.fromJson(EditorStateCodec.toJson(this));
    }

    /**
     * A copy whose tracks are all empty: the scene layout and overrides without any animation.
     */
    public EditorState copyWithoutKeyframes() {
        EditorState copy = copy();
        for (EditorScene scene : copy.scenes) {
            for (KeyframeTrack track : scene.keyframeTracks) {
                track.keyframesByTick.clear();
            }
        }
        return copy;
    }

    // ---- keyframes ----

    public static RealTimeMapping computeRealtimeMapping(EditorScene scene) {
        return EditorStateRealTimeCache.computeRealtimeMappings(scene);
    }

    /**
     * The real-time mapping of the selected scene, rebuilt when the state changed; null when
     * real-time interpolation is off.
     */
    @Nullable
    public RealTimeMapping getRealTimeMapping() {
        realTimeCache.updateIfNeeded(this);
        return realTimeCache.get();
    }

    /**
     * Applies the selected scene's tracks at a (fractional) tick through the handler. Takes the
     * read lock, so the caller must not hold a stamp.
     */
    public void applyKeyframes(KeyframeHandler keyframeHandler, float tick) {
        RealTimeMapping mapping = getRealTimeMapping();
        long stamp = acquireRead();
        try {
            EditorScene scene = getCurrentScene(stamp);
            if (scene != null) {
                EditorStateKeyframeApplier.applyKeyframes(scene.keyframeTracks, mapping, keyframeHandler, tick);
            }
        } finally {
            release(stamp);
        }
    }

    // ---- export range ----

    public StartAndEnd getExportStartAndEnd() {
        long stamp = acquireRead();
        try {
            EditorScene scene = getCurrentScene(stamp);
            return scene == null ? new StartAndEnd(-1, -1) : new StartAndEnd(scene.exportStartTicks, scene.exportEndTicks);
        } finally {
            release(stamp);
        }
    }

    public void setExportTicks(int start, int end, int totalTicks) {
        long stamp = acquireWrite();
        try {
            EditorScene scene = getCurrentScene(stamp);
            if (scene != null) {
                scene.setExportTicks(start, end, totalTicks);
            }
        } finally {
            release(stamp);
        }
        markDirty();
    }

    public boolean isExportFullReplay() {
        return exportFullReplay;
    }

    public void setExportFullReplay(boolean exportFullReplay) {
        if (this.exportFullReplay != exportFullReplay) {
            this.exportFullReplay = exportFullReplay;
            markDirty();
        }
    }

    /**
     * First and last keyframe tick over the enabled camera tracks (camera, orbit, tracking), or
     * (-1, -1) when there are none.
     */
    public StartAndEnd getFirstAndLastCameraKeyframeTicks() {
        return firstAndLastTicks(true);
    }

    /**
     * First and last keyframe tick over every track, or (-1, -1) when all are empty.
     */
    public StartAndEnd getFirstAndLastTicksInTracks() {
        return firstAndLastTicks(false);
    }

    private StartAndEnd firstAndLastTicks(boolean cameraOnly) {
        long stamp = acquireRead();
        try {
            EditorScene scene = getCurrentScene(stamp);
            int first = -1;
            int last = -1;
            if (scene != null) {
                for (KeyframeTrack track : scene.keyframeTracks) {
                    if (track.keyframesByTick.isEmpty() || (cameraOnly && !(track.enabled && isCameraTrack(track)))) {
                        continue;
                    }
                    int trackFirst = track.keyframesByTick.firstKey();
                    int trackLast = track.keyframesByTick.lastKey();
                    first = first < 0 ? trackFirst : Math.min(first, trackFirst);
                    last = Math.max(last, trackLast);
                }
            }
            return new StartAndEnd(first, last);
        } finally {
            release(stamp);
        }
    }

    private static boolean isCameraTrack(KeyframeTrack track) {
        Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
        return changeType == KeyframeChangeCameraPosition.class || changeType == KeyframeChangeCameraPositionOrbit.class;
    }

    // ---- dialogue ----

    public List<DialogueCue> snapshotDialogueCues() {
        synchronized (dialogueCues) {
            return List.copyOf(dialogueCues);
        }
    }

    public void addDialogueCue(DialogueCue cue) {
        synchronized (dialogueCues) {
            dialogueCues.add(cue);
        }
        markDirty();
    }

    public void removeDialogueCue(DialogueCue cue) {
        boolean removed;
        synchronized (dialogueCues) {
            removed = dialogueCues.remove(cue);
        }
        if (removed) {
            markDirty();
        }
    }

    public List<DialogueCue> getActiveDialogueCues(int tick) {
        return DialogueCues.activeAt(snapshotDialogueCues(), tick);
    }

    // ---- focus targets ----

    public void putFocusTarget(String key, Vector3d target) {
        synchronized (focusTargets) {
            focusTargets.put(key, new Vector3d(target));
        }
        markDirty();
    }

    @Nullable
    public Vector3d getFocusTarget(String key) {
        synchronized (focusTargets) {
            Vector3d target = focusTargets.get(key);
            return target == null ? null : new Vector3d(target);
        }
    }

    @Nullable
    public Camera getAudioCamera() {
        return audioCamera;
    }
}
