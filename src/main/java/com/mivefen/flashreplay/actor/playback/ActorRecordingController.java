package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorInteractionTarget;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live-record take manager for the Actor system.
 *
 * <p>While armed it records MOTION onto the armed actor's {@link ActorMotionKeyframeType}
 * track ({@link #sampleMotion}) and ACTION stamps onto its {@link ActorActionKeyframeType}
 * track ({@link #stampAction}).
 *
 * <h3>History integrity</h3>
 * Per captured frame the keyframe is written directly into the live
 * {@code track.keyframesByTick} map, so the viewport reflects the take live. To keep the
 * undo stack clean we do not call {@code scene.setKeyframe} per frame. Instead we:
 * <ol>
 *   <li>snapshot each tick cell's PRE-TAKE value the first time we mutate it —
 *       {@code null} means the cell was empty before; otherwise a deep
 *       {@link Keyframe#copy()} — so revert restores every overwritten cell, not just
 *       newly-created ones;</li>
 *   <li>mutate the live {@code track.keyframesByTick} map directly and track every cell
 *       we touched in {@link #recordedThisTake} / {@link #recordedActionsThisTake}.</li>
 * </ol>
 * On {@link #disarm()} we build ONE coalesced {@link EditorSceneHistoryEntry} via
 * {@link EditorScene#push} — the entire take is one "Recorded actor take" undo entry.
 *
 * <h3>Per-actor isolation</h3>
 * Each take is scoped to a single actor; recording never touches other actors' tracks.
 * The entry is emitted as
 * {@link EditorSceneHistoryAction.SetKeyframe}/{@link EditorSceneHistoryAction.RemoveKeyframe}
 * for that actor's own tracks, so undo restores the recorded cells to their captured
 * pre-take state in place.
 *
 * <h3>Threading</h3>
 * Scene mutation is bracketed in {@link EditorState#acquireWrite}. The snapshot/recorded
 * buffers are plain {@link HashMap}/{@link TreeMap}.
 */
public final class ActorRecordingController {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/actor-record");

    public static final ActorRecordingController INSTANCE = new ActorRecordingController();

    /** True while a take is capturing. */
    private boolean recording = false;

    /** The actor the take is scoped to; null when disarmed. */
    @Nullable
    private UUID armedActorId = null;

    // ── Coalesced-history state (valid only while armed) ──

    /** First pre-take motion value per tick this take. */
    private final Map<Integer, @Nullable Keyframe> preTakeMotionSnapshot = new HashMap<>();
    /** Every motion cell touched this take. */
    private final TreeMap<Integer, ActorMotionKeyframe> recordedThisTake = new TreeMap<>();

    /** First pre-take action value per tick this take. */
    private final Map<Integer, @Nullable Keyframe> preTakeActionSnapshot = new HashMap<>();
    /** Every action cell touched this take. */
    private final TreeMap<Integer, ActorActionKeyframe> recordedActionsThisTake = new TreeMap<>();

    private ActorRecordingController() {
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isArmed() {
        return armedActorId != null;
    }

    @Nullable
    public UUID getArmedActorId() {
        return armedActorId;
    }

    /**
     * Arm the take for {@code actorId}. A take already in progress is disarmed (flushed)
     * first, then all buffers are cleared so this take starts from a clean slate.
     */
    public void arm(UUID actorId) {
        // Flush the previous take into its own history entry before the buffers are cleared below.
        // Clearing first would leave its cells in the tracks with no undo entry.
        if (recording) {
            disarm();
        }
        this.armedActorId = actorId;
        this.recording = true;
        preTakeMotionSnapshot.clear();
        recordedThisTake.clear();
        preTakeActionSnapshot.clear();
        recordedActionsThisTake.clear();
        LOGGER.info("[Actor] Live-record ARMED for actor {}", actorId);
    }

    /**
     * Disarm and flush the take into ONE coalesced history entry, resolving the
     * {@link EditorState} internally. See {@link #disarmInto(EditorState)} for the flush
     * contract.
     */
    public void disarm() {
        disarmInto(currentEditorState());
    }

    /**
     * Disarm and flush the take into ONE coalesced history entry pushed onto the scene's
     * undo stack via {@link EditorScene#push}, inside {@link EditorState#acquireWrite}.
     * The snapshot/recorded buffers are detached then cleared. If {@code editorState} is
     * null the captured motion and action frames cannot be added to history: a warning is
     * logged and the buffers are cleared.
     */
    public void disarmInto(@Nullable EditorState editorState) {
        // Not recording means there is nothing to flush, but the armed id is still cleared so
        // isArmed reports false.
        if (!recording) {
            armedActorId = null;
            return;
        }
        // Recording is dropped before the write lock is taken, so a sampleMotion call blocked on
        // acquireWrite sees it false once it gets the lock and never writes a cell after this take
        // has been flushed.
        recording = false;
        UUID actorId = armedActorId;
        armedActorId = null;

        // Without an EditorState there is no scene whose undo stack could take the frames.
        if (editorState == null) {
            int lost = recordedThisTake.size() + recordedActionsThisTake.size();
            preTakeMotionSnapshot.clear();
            recordedThisTake.clear();
            preTakeActionSnapshot.clear();
            recordedActionsThisTake.clear();
            if (lost > 0) {
                LOGGER.warn("[Actor] Live-record DISARMED but no EditorState; {} captured frames lost from history", lost);
            } else {
                LOGGER.info("[Actor] Live-record DISARMED (no frames captured)");
            }
            return;
        }

        long stamp = editorState.acquireWrite();
        try {
            // The entry is built from these copies, and the live buffers are cleared at once, so
            // no return path below can carry this take's cells into the next take.
            Map<Integer, @Nullable Keyframe> motionSnapshot = new HashMap<>(preTakeMotionSnapshot);
            TreeMap<Integer, ActorMotionKeyframe> recordedMotion = new TreeMap<>(recordedThisTake);
            Map<Integer, @Nullable Keyframe> actionSnapshot = new HashMap<>(preTakeActionSnapshot);
            TreeMap<Integer, ActorActionKeyframe> recordedActions = new TreeMap<>(recordedActionsThisTake);
            preTakeMotionSnapshot.clear();
            recordedThisTake.clear();
            preTakeActionSnapshot.clear();
            recordedActionsThisTake.clear();

            // An empty take pushes no history entry. The buffers are already cleared, so every
            // early return from here leaves the controller ready for the next take.
            if (actorId == null || (recordedMotion.isEmpty() && recordedActions.isEmpty())) {
                LOGGER.info("[Actor] Live-record DISARMED (no frames captured)");
                return;
            }

            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return;
            }
            Actor actor = findActor(scene, actorId);
            if (actor == null) {
                return;
            }

            List<EditorSceneHistoryAction> undo = new ArrayList<>();
            List<EditorSceneHistoryAction> redo = new ArrayList<>();

            if (!recordedMotion.isEmpty()) {
                // This is called before motionTrackIndex is read, because the history actions
                // address the track only by that index.
                actor.tracks.ensureMotionTrack(scene);
                appendTakeHistory(undo, redo, ActorMotionKeyframeType.INSTANCE, actor.tracks.motionTrackIndex,
                        recordedMotion, motionSnapshot);
            }
            if (!recordedActions.isEmpty()) {
                actor.tracks.ensureActionTrack(scene);
                appendTakeHistory(undo, redo, ActorActionKeyframeType.INSTANCE, actor.tracks.actionTrackIndex,
                        recordedActions, actionSnapshot);
            }

            // Undo applies in reverse order of the redo actions.
            Collections.reverse(undo);

            // There is one entry for the whole take, and its label counts motion and action frames
            // separately, for example "Recorded actor take (40 motion + 2 action frames)".
            scene.push(new EditorSceneHistoryEntry(undo, redo,
                    "Recorded actor take (" + recordedMotion.size() + " motion + "
                            + recordedActions.size() + " action frames)"));
            editorState.markDirty();
            LOGGER.info("[Actor] Live-record DISARMED; coalesced {} motion + {} action frames into one history entry for actor {}",
                    recordedMotion.size(), recordedActions.size(), actorId);
        } finally {
            editorState.release(stamp);
        }
    }

    /** Toggle for the HUD button — arms for {@code selectedActorId} or disarms. */
    public boolean toggle(@Nullable UUID selectedActorId) {
        // Returns the new recording state: false after a disarm or an ignored toggle, true after
        // arming.
        if (recording) {
            disarm();
            return false;
        } else {
            if (selectedActorId == null) {
                LOGGER.info("[Actor] Live-record toggle ignored: no actor selected");
                return false;
            }
            arm(selectedActorId);
            return true;
        }
    }

    /** Clears armed state and buffers without flushing to history. */
    public void reset() {
        // Unlike disarm, this pushes no history entry. Cells already written into the live tracks
        // stay there.
        recording = false;
        armedActorId = null;
        preTakeMotionSnapshot.clear();
        recordedThisTake.clear();
        preTakeActionSnapshot.clear();
        recordedActionsThisTake.clear();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Sampling — write-through onto the live motion cells
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Record one motion frame for the armed actor at {@code tick} (default flags: not
     * sneaking, not sprinting, on ground).
     */
    public void sampleMotion(@Nullable EditorState editorState, int tick,
            double x, double y, double z, float bodyYaw, float pitch, float headYaw) {
        sampleMotion(editorState, tick, x, y, z, bodyYaw, pitch, headYaw, false, false, true);
    }

    /**
     * Record one motion frame for the armed actor at {@code tick} with the sneak / sprint /
     * grounded flags. The velocity is recorded as a zero vector.
     */
    @SuppressWarnings("null")
    public void sampleMotion(@Nullable EditorState editorState, int tick,
            double x, double y, double z, float bodyYaw, float pitch, float headYaw,
            boolean sneaking, boolean sprinting, boolean onGround) {
        sampleMotion(editorState, tick, x, y, z, bodyYaw, pitch, headYaw, sneaking, sprinting, onGround, 0.0, 0.0, 0.0);
    }

    /**
     * Full motion sample: additionally carries the {@link ActorMotionKeyframe#velocity}
     * vector. No-op when disarmed, no {@code editorState}, no current {@link EditorScene},
     * the armed actor is not found, or the tick is negative.
     */
    @SuppressWarnings("null")
    public void sampleMotion(@Nullable EditorState editorState, int tick,
            double x, double y, double z, float bodyYaw, float pitch, float headYaw,
            boolean sneaking, boolean sprinting, boolean onGround,
            double velX, double velY, double velZ) {
        if (!recording || armedActorId == null || editorState == null || tick < 0) {
            return;
        }
        UUID actorId = armedActorId;
        // Built before the write lock is taken, since it reads no shared state.
        ActorMotionKeyframe kf = new ActorMotionKeyframe(new Vector3d(x, y, z), bodyYaw, pitch, headYaw,
                sneaking, sprinting, onGround);
        kf.velocity = new Vector3d(velX, velY, velZ);
        long stamp = editorState.acquireWrite();
        try {
            if (!recording) { // raced a disarm while we waited for the write stamp
                return;
            }
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return;
            }
            Actor actor = findActor(scene, actorId);
            if (actor == null) {
                return;
            }
            // If there is still no motion track after this, the frame is dropped without being
            // buffered or snapshotted.
            actor.tracks.ensureMotionTrack(scene);
            KeyframeTrack track = actor.tracks.getMotionTrack(scene);
            if (track == null) {
                return;
            }
            // Snapshot pre-take value only on first touch of this tick cell.
            if (!preTakeMotionSnapshot.containsKey(tick)) {
                // Reached only on the first touch of this tick. A stored null marks a cell that
                // was empty, which is why the check uses containsKey rather than get. Snapshotting
                // again on a later sample would capture this take's own frame, and undo would
                // restore the take instead of the original. The deep copy keeps later edits to the
                // live keyframe out of what undo restores.
                Keyframe before = track.keyframesByTick.get(tick);
                preTakeMotionSnapshot.put(tick, before == null ? null : before.copy());
            }
            // Live update of the track map; no per-frame scene.setKeyframe push.
            track.keyframesByTick.put(tick, kf);
            // The same instance goes into the live map and the take buffer. appendTakeHistory
            // copies it, so the history entry does not share it with the track.
            recordedThisTake.put(tick, kf);
            editorState.markDirty();
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Stamp a discrete {@link ActorAction} at {@code tick} (no interaction target).
     */
    public void stampAction(@Nullable EditorState editorState, int tick, ActorAction action,
            @Nullable UUID selectedActorId) {
        stampAction(editorState, tick, action, selectedActorId, null);
    }

    /**
     * Stamp a discrete {@link ActorAction} at {@code tick} onto the armed (or selected)
     * actor's action track, optionally addressing an interaction target.
     *
     * <p>While recording, the cell is written into the live {@code keyframesByTick} map and
     * tracked for the coalesced take; otherwise it goes through
     * {@link EditorScene#setKeyframe}. No-op when no actor is armed/selected, no scene, the
     * actor is gone, or {@code tick < 0} / {@code action == null}.
     */
    @SuppressWarnings("null")
    public void stampAction(@Nullable EditorState editorState, int tick, ActorAction action,
            @Nullable UUID selectedActorId, @Nullable ActorInteractionTarget target) {
        if (editorState == null || tick < 0 || action == null) {
            return;
        }
        // An armed actor takes precedence over the caller's selection, so stamps during a take
        // always land on the take's actor.
        UUID actorId = armedActorId != null ? armedActorId : selectedActorId;
        if (actorId == null) {
            LOGGER.info("[Actor] Stamp action ignored: no armed/selected actor");
            return;
        }
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return;
            }
            Actor actor = findActor(scene, actorId);
            if (actor == null) {
                return;
            }
            actor.tracks.ensureActionTrack(scene);
            int trackIndex = actor.tracks.actionTrackIndex;
            // An out-of-range index or a track of another keyframe type drops the stamp, so an
            // action keyframe is never written into a foreign track.
            if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()
                    || scene.keyframeTracks.get(trackIndex).keyframeType != ActorActionKeyframeType.INSTANCE) {
                return;
            }
            ActorActionKeyframe kf = new ActorActionKeyframe(action, "", 0);
            kf.target = Optional.ofNullable(target);
            // During a take the stamp joins the take's single undo entry. Outside a take it goes
            // through setKeyframe as its own edit.
            if (recording) {
                KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
                // Snapshot pre-take value only on first touch of this tick cell.
                if (!preTakeActionSnapshot.containsKey(tick)) {
                    // The same first-touch rule as motion applies: only the cell's value from
                    // before the take is kept, and null means the cell was empty.
                    Keyframe before = track.keyframesByTick.get(tick);
                    preTakeActionSnapshot.put(tick, before == null ? null : before.copy());
                }
                track.keyframesByTick.put(tick, kf);
                recordedActionsThisTake.put(tick, kf);
            } else {
                scene.setKeyframe(trackIndex, tick, kf);
            }
            editorState.markDirty();
            LOGGER.info("[Actor] Stamped action {} at tick {} for actor {}", action, tick, actorId);
        } finally {
            editorState.release(stamp);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Internals — history batching + actor lookup
    // ──────────────────────────────────────────────────────────────────────────

    private static void appendTakeHistory(List<EditorSceneHistoryAction> undo,
            List<EditorSceneHistoryAction> redo, KeyframeType<?> type, int trackIndex,
            TreeMap<Integer, ? extends Keyframe> recorded,
            Map<Integer, @Nullable Keyframe> snapshot) {
        // Walks ticks in ascending order. Example: tick 10 held keyframe A before the take and
        // tick 11 was empty. Redo gets Set(10, new) and Set(11, new), and undo gets Set(10, copy
        // of A) and Remove(11). Values are copied so later edits to the live cells leave the
        // history entry unchanged.
        for (Map.Entry<Integer, ? extends Keyframe> e : recorded.entrySet()) {
            int tick = e.getKey();
            redo.add(new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, e.getValue().copy()));
            Keyframe before = snapshot.get(tick);
            if (before != null) {
                undo.add(new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, before.copy()));
            } else {
                undo.add(new EditorSceneHistoryAction.RemoveKeyframe(type, trackIndex, tick));
            }
        }
    }

    @Nullable
    private static Actor findActor(EditorScene scene, UUID actorId) {
        // Linear scan that returns null when no actor in the scene has this id.
        for (Actor a : scene.actors()) {
            if (actorId.equals(a.actorId)) {
                return a;
            }
        }
        return null;
    }

    @Nullable
    private static EditorState currentEditorState() {
        // Any RuntimeException from getCurrent counts as no editor state, so disarm logs the lost
        // frames instead of throwing.
        try {
            return EditorStateManager.getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
