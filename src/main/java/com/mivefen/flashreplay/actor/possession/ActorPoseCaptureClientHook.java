package com.mivefen.flashreplay.actor.possession;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.playback.PoseCaptureController;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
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
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of pose capture: each tick, takes the latest captured pose and commits it
 * as a linear keyframe on the armed actor's pose track -- a single snapshot after arming,
 * or a continuous take sampled every {@code decimation} ticks that is pushed to editor
 * history as one entry when it ends.
 */
public final class ActorPoseCaptureClientHook
{
    private static int decimation = 4;

    /**
     * -1 means nothing has been committed yet in the current arm, so any tick is accepted.
     */
    private static int lastCommittedTick = -1;
    /** Keyframes the pose track held at each recorded tick before the current take (null when none). */
    private static final Map<Integer, @Nullable Keyframe> preTakePose = new HashMap<>();
    /** Keyframes written by the current continuous take, by tick. */
    private static final TreeMap<Integer, ActorPoseKeyframe> recordedPose = new TreeMap<>();

    private ActorPoseCaptureClientHook()
    {
    }

    public static void setDecimation(int value)
    {
        // Clamped to at least 1 because tick takes the sample tick modulo this value. The value is
        // handed over when continuous capture is armed, so a change applies from the next take.
        decimation = Math.max(1, value);
    }

    public static int decimation()
    {
        return decimation;
    }

    /** Arms a single-frame snapshot for an actor, provided it can be resolved to a live entity. */
    public static void armSnapshot(@Nullable Actor actor)
    {
        Integer entityId = resolveForArm(actor);
        if (entityId == null)
        {
            return;
        }
        PoseCaptureController.INSTANCE.armSnapshot(actor.actorId, entityId);
        // Clears the duplicate-tick guard so the snapshot starts fresh.
        lastCommittedTick = -1;
        ReplayUI.setInfoOverlayShort("Pose capture: armed — the next rendered frame will be captured");
    }

    /** Toggles continuous capture: starts recording, or finalizes the take by disarming. */
    public static void toggleContinuous(@Nullable Actor actor)
    {
        PoseCaptureController capture = PoseCaptureController.INSTANCE;
        if (capture.isArmed() && capture.isContinuous())
        {
            // The take is flushed before disarming because it needs the armed actor id.
            flushContinuousTake(EditorStateManager.getCurrent(), capture.armedActorId());
            capture.disarm();
            lastCommittedTick = -1;
            ReplayUI.setInfoOverlayShort("Pose capture: continuous stopped");
            return;
        }
        Integer entityId = resolveForArm(actor);
        if (entityId == null)
        {
            return;
        }
        preTakePose.clear();
        recordedPose.clear();
        capture.armContinuous(actor.actorId, entityId, decimation);
        lastCommittedTick = -1;
        ReplayUI.setInfoOverlayShort("Pose capture: continuous recording (toggle to stop)");
    }

    /**
     * Resolves the live Minecraft entity an arm request targets: the recorded entity
     * (by UUID, then by id) for recorded overrides, otherwise the actor's own entity.
     * Null when not in a replay or the entity is absent.
     */
    private static @Nullable Integer resolveForArm(@Nullable Actor actor)
    {
        if (actor == null)
        {
            return null;
        }
        if (!FlashReplay.isInReplay())
        {
            ReplayUI.setInfoOverlayShort("Pose capture: enter a replay first");
            return null;
        }
        Integer entityId = resolveLiveEntityId(actor);
        if (entityId == null)
        {
            ReplayUI.setInfoOverlayShort("Pose capture: the actor's entity isn't present in the world yet");
        }
        return entityId;
    }

    /** Per-client-tick commit of the latest captured pose. */
    public static void tick()
    {
        PoseCaptureController capture = PoseCaptureController.INSTANCE;
        if (!capture.isArmed())
        {
            return;
        }
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        // flushContinuousTake tolerates a null editor state; it then only resets the take
        // bookkeeping.
        if (!FlashReplay.isInReplay() || replayServer == null || editorState == null)
        {
            // The replay ended with a take in flight: keep what was already committed.
            flushContinuousTake(editorState, capture.armedActorId());
            capture.disarm();
            lastCommittedTick = -1;
            return;
        }

        Map<String, BodyPartPose> pose = capture.drainLatest();
        if (pose == null)
        {
            return;
        }
        UUID actorId = capture.armedActorId();
        int tick = replayServer.getReplayTick();

        if (capture.isContinuous())
        {
            // With decimation 4, only ticks 0, 4, 8 and so on are committed. While the replay tick
            // stands still, repeated frames at the same tick are skipped.
            if (tick == lastCommittedTick || (tick % capture.decimation()) != 0)
            {
                return;
            }
            commitContinuous(editorState, actorId, tick, pose);
            lastCommittedTick = tick;
            return;
        }

        // Snapshot: disarmed right after the commit.
        commitSnapshot(editorState, actorId, tick, pose);
        capture.disarm();
        lastCommittedTick = -1;
        ReplayUI.setInfoOverlayShort("Pose captured at tick " + tick);
    }

    private static void commitSnapshot(EditorState editorState, UUID actorId, int tick, Map<String, BodyPartPose> pose)
    {
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), actorId);
            if (live == null)
            {
                return;
            }
            live.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(live.tracks.poseTrackIndex, tick, new ActorPoseKeyframe(pose, InterpolationType.LINEAR));
        });
    }

    /** Writes a take sample straight into the pose track, remembering what the tick held before. */
    private static void commitContinuous(EditorState editorState, UUID actorId, int tick,
        Map<String, BodyPartPose> pose)
    {
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), actorId);
            if (live == null)
            {
                return;
            }
            live.tracks.ensurePoseTrack(scene);
            KeyframeTrack track = live.tracks.getPoseTrack(scene);
            if (track == null)
            {
                return;
            }
            // Only the first write at a tick in a take records what the track held. Re-recording
            // the same tick must not capture the take's own keyframe as the original.
            if (!preTakePose.containsKey(tick))
            {
                Keyframe before = track.keyframesByTick.get(tick);
                // Stored as a copy so later writes to the track cannot alter the undo snapshot.
                preTakePose.put(tick, before == null ? null : before.copy());
            }
            ActorPoseKeyframe keyframe = new ActorPoseKeyframe(pose, InterpolationType.LINEAR);
            // Written directly into the track; the whole take becomes one history entry in
            // flushContinuousTake.
            track.keyframesByTick.put(tick, keyframe);
            recordedPose.put(tick, keyframe);
        });
    }

    /** Pushes the finished take as a single undoable history entry and resets the take bookkeeping. */
    private static void flushContinuousTake(@Nullable EditorState editorState, @Nullable UUID actorId)
    {
        if (editorState != null && actorId != null && !recordedPose.isEmpty())
        {
            // The shared maps are copied and cleared before the mutation, so a new take starts
            // with empty bookkeeping.
            Map<Integer, @Nullable Keyframe> snapshot = new HashMap<>(preTakePose);
            TreeMap<Integer, ActorPoseKeyframe> recorded = new TreeMap<>(recordedPose);
            preTakePose.clear();
            recordedPose.clear();
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor live = ActorSceneAccess.find(scene.actors(), actorId);
                // Without a live actor or pose track no history entry is pushed, but the keyframes
                // already written stay in the track.
                if (live != null && live.tracks.poseTrackIndex >= 0)
                {
                    int trackIndex = live.tracks.poseTrackIndex;
                    List<EditorSceneHistoryAction> undo = new ArrayList<>();
                    List<EditorSceneHistoryAction> redo = new ArrayList<>();
                    for (Map.Entry<Integer, ActorPoseKeyframe> e : recorded.entrySet())
                    {
                        int tick = e.getKey();
                        // Redo sets each recorded keyframe. Undo restores the keyframe the tick
                        // held before the take, or removes the tick when there was none.
                        redo.add(new EditorSceneHistoryAction.SetKeyframe(ActorPoseKeyframeType.INSTANCE, trackIndex,
                            tick, e.getValue().copy()));
                        Keyframe before = snapshot.get(tick);
                        if (before != null)
                        {
                            undo.add(new EditorSceneHistoryAction.SetKeyframe(ActorPoseKeyframeType.INSTANCE,
                                trackIndex, tick, before.copy()));
                            continue;
                        }
                        undo.add(new EditorSceneHistoryAction.RemoveKeyframe(ActorPoseKeyframeType.INSTANCE, trackIndex,
                            tick));
                    }
                    // Undo runs in the reverse order of redo.
                    Collections.reverse(undo);
                    scene.push(new EditorSceneHistoryEntry(undo, redo,
                        "Captured pose take (" + recorded.size() + " frames)"));
                }
            });
            return;
        }
        // An empty take, or one without an editor state or actor, still resets the bookkeeping.
        preTakePose.clear();
        recordedPose.clear();
    }

    /** Finds the live Minecraft entity id an actor resolves to during a replay, or null. */
    private static @Nullable Integer resolveLiveEntityId(Actor actor)
    {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
        {
            return null;
        }
        if (actor.isRecordedOverride())
        {
            // The UUID lookup comes first. The stored numeric id is used only when it still names
            // an entity in the level.
            Entity recorded = actor.recordedEntityUuid == null
                ? null
                : level.getEntities().get(actor.recordedEntityUuid);
            if (recorded != null)
            {
                return recorded.getId();
            }
            return actor.recordedEntityId != null && level.getEntity(actor.recordedEntityId) != null
                ? actor.recordedEntityId
                : null;
        }
        // Actors that are not recorded overrides are looked up by their actor id as the entity
        // UUID.
        Entity puppet = level.getEntities().get(actor.actorId);
        return puppet == null ? null : puppet.getId();
    }
}
