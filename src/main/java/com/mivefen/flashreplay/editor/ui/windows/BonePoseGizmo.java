/*
 * Draws an ImGuizmo rotate handle on one bone of the entity bound to the selected pose keyframe,
 * writes each drag frame straight into that keyframe, and pushes one undo entry when the drag
 * ends. Each frame, render() finds the keyframe, its bound entity and the bone, builds the handle
 * matrix with BonePoseGizmoMath, and compares ImGuizmo's using flag with the previous frame's
 * wasUsing to find where a drag starts and ends. The static drag state carries over between
 * frames. beginFrame() resets hover and starts ImGuizmo's frame, so it is called before render()
 * in each frame.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.playback.PoseTrackApplier;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.Bone;
import com.mivefen.flashreplay.actor.skeleton.client.ActorSkeletonResolver;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.extension.imguizmo.ImGuizmo;
import imgui.lordbanana.extension.imguizmo.flag.Mode;
import imgui.lordbanana.extension.imguizmo.flag.Operation;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * ImGuizmo-backed viewport gizmo for the selected skeleton bone. Matrix math lives in
 * {@link BonePoseGizmoMath}; this class owns the Minecraft/editor glue: selected pose keyframe
 * resolution, live writes, and one undoable commit per drag.
 */
public final class BonePoseGizmo {
    /** ImGuizmo manipulation mode passed to {@code manipulate}. */
    private static final int MODE = Mode.LOCAL;

    /**
     * Scratch buffers for the view and projection matrices; every render() call overwrites them
     * before passing them to manipulate.
     */
    private static final float[] view16 = new float[16];
    private static final float[] proj16 = new float[16];

    /**
     * When false, beginFrame skips ImGuizmo setup, and isAvailable and isCapturingMouse both
     * report false.
     */
    private static boolean enabled = true;
    /**
     * Previous frame's ImGuizmo.isUsing(); comparing it with the current value detects the frame a
     * drag starts and the frame it ends.
     */
    private static boolean wasUsing = false;
    /**
     * Reset at every beginFrame and set again by render while the handle is hovered or dragged.
     */
    private static boolean mouseOver = false;
    /**
     * If the entity's own skeleton lacks this id, resolveBone looks it up in the humanoid skeleton
     * instead.
     */
    private static String selectedBoneId = "head";
    /** Drag anchor: where the drag's baseline keyframe lives in the scene. */
    private static int dragTrack = -1;
    /**
     * -1 in both anchor fields means no drag is anchored; clearDragState restores that.
     */
    private static int dragTick = -1;
    /**
     * Copy of the keyframe taken when the drag starts; it becomes the undo state.
     */
    private static Keyframe dragStartSnapshot = null;

    private BonePoseGizmo() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean v) {
        enabled = v;
    }

    public static void selectBone(String boneId) {
        // A null id is ignored, so the current selection is kept.
        if (boneId != null && !boneId.equals(selectedBoneId)) {
            selectedBoneId = boneId;
        }
    }

    public static String selectedBone() {
        return selectedBoneId;
    }

    /**
     * Bone ids of the skeleton bound to the edited pose keyframe, falling back to the humanoid
     * skeleton when no entity is bound.
     */
    public static java.util.List<String> editedSkeletonBoneIds() {
        return editedSkeleton().boneIds();
    }

    public static ActorSkeleton editedSkeleton() {
        SelectedPoseKeyframe selected = editedPoseKeyframe();
        if (selected != null) {
            // The keyframe lookup and the entity lookup each take and release their own read lock.
            Entity actor = resolveBoundEntity(selected.track());
            if (actor != null) return ActorSkeletonResolver.forEntity(actor);
        }
        return ActorSkeleton.HUMANOID;
    }

    /** True while ImGuizmo owns the drag. */
    public static boolean isManipulating() {
        return wasUsing;
    }

    /** True while the mouse belongs to the gizmo rather than the camera. */
    public static boolean isCapturingMouse() {
        // Stays true for the whole drag, even after the cursor leaves the handle.
        return enabled && (wasUsing || mouseOver);
    }

    /** True only when this frame should draw a gizmo. */
    public static boolean isAvailable() {
        return enabled && ReplayUI.lastProjectionMatrix != null && ReplayUI.lastViewMatrix != null
                && editedPoseKeyframe() != null;
    }

    /** Start ImGuizmo's frame. */
    public static void beginFrame() {
        mouseOver = false;
        if (!enabled) return;
        ImGuizmo.setImGuiContext(ImGui.getCurrentContext());
        ImGuizmo.beginFrame();
        ImGuizmo.enable(true);
    }

    public static void render() {
        // Every early exit goes through endDragIfActive. A drag interrupted by a lost keyframe,
        // entity or bone still commits its undo entry.
        if (!isAvailable()) { endDragIfActive(); return; }
        SelectedPoseKeyframe selected = editedPoseKeyframe();
        if (selected == null) { endDragIfActive(); return; }
        Entity actor = resolveBoundEntity(selected.track());
        if (actor == null) { endDragIfActive(); return; }
        Bone bone = resolveBone(actor, selectedBoneId);
        if (bone == null) { endDragIfActive(); return; }

        ImGuizmo.setOrthographic(false);
        ImGuizmo.setDrawList();
        var viewport = ImGui.getMainViewport();
        float vx = viewport.getPosX(), vy = viewport.getPosY();
        // The frame rectangle is relative to the main viewport, so the viewport origin is added to
        // give ImGuizmo absolute screen coordinates.
        ImGuizmo.setRect(ReplayUI.frameX + vx, ReplayUI.frameY + vy,
                ReplayUI.frameWidth, ReplayUI.frameHeight);

        // buildBoneMatrix subtracts this position from the entity's coordinates, which places the
        // handle camera-relative.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        ReplayUI.lastViewMatrix.get(view16);
        ReplayUI.lastProjectionMatrix.get(proj16);

        BodyPartPose current = selected.keyframe().parts.getOrDefault(selectedBoneId, BodyPartPose.IDENTITY);
        // A non-finite stored pose would corrupt the matrix. Identity is used here for display
        // only, and the keyframe is left unchanged.
        if (!current.isFinite()) current = BodyPartPose.IDENTITY;

        // The gizmo's frame is the entity's body rotation applied to the bone pivot and pose,
        // relative to the camera.
        float bodyYaw = actor.getYRot();
        // The pose offset is added to the pivot and scale is fixed at 1, so the handle carries
        // only rotation. Example: pivotY 12 with posY 2 gives (24 - 14) / 16 = 0.625 blocks above
        // the entity origin.
        float[] model16 = BonePoseGizmoMath.buildBoneMatrix(
                actor.getX(), actor.getY(), actor.getZ(), bodyYaw,
                bone.pivotX(), bone.pivotY(), bone.pivotZ(),
                current.resolvedQuaternion(), current.posX(), current.posY(), current.posZ(),
                1f, 1f, 1f,
                camera.x, camera.y, camera.z);

        FlashGizmoStyle.applyScreenConstant(true);
        // A fixed id is used because render draws a single handle.
        ImGuizmo.setID(1);
        ImGuizmo.manipulate(view16, proj16, Operation.ROTATE, MODE, model16);
        // During a drag, manipulate writes the new transform back into model16.
        boolean over = ImGuizmo.isOver() || ImGuizmo.isOver(Operation.ROTATE);
        boolean using = ImGuizmo.isUsing();
        mouseOver = over || using;

        // If the selection moves to another keyframe mid-drag, the old drag is committed under its
        // own anchor. That clears wasUsing, so the next block snapshots the new keyframe.
        if (using && (selected.track() != dragTrack || selected.tick() != dragTick)) {
            endDragIfActive();
        }

        if (using && !wasUsing) {
            // Drag begins: capture the addressed keyframe before the first live write mutates it.
            dragStartSnapshot = selected.keyframe().copy();
            dragTrack = selected.track();
            dragTick = selected.tick();
        }

        if (using) {
            // Removes the body yaw, leaving the rotation relative to the body.
            Quaternionf rel = BonePoseGizmoMath.extractBoneRotation(model16, bodyYaw);
            applyLive(rel, actor);
        }

        // The frame the button is released, the finished drag becomes one history entry.
        if (!using && wasUsing) {
            commitDrag();
        }
        // Stored after the commit so that the next frame's edge tests compare against this frame.
        wasUsing = using;
    }

    private static void applyLive(Quaternionf rel, Entity actor) {
        // A degenerate matrix can produce NaN. That frame is dropped and the keyframe keeps its
        // last value.
        if (!finite(rel)) return;
        rel.normalize();

        EditorState state = EditorStateManager.getCurrent();
        if (state == null) return;
        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            // The keyframe is looked up again under the write lock, against the current scene,
            // instead of reusing the one render resolved.
            SelectedPoseKeyframe selected = selectedPoseKeyframe(scene);
            if (selected == null) return;
            ActorPoseKeyframe keyframe = selected.keyframe();
            BodyPartPose existing = keyframe.parts.getOrDefault(selectedBoneId, BodyPartPose.IDENTITY);
            // Euler angles are stored alongside the exact quaternion. Position, scale and
            // visibility come from the existing entry, or from identity when the bone had none.
            Vector3f euler = rel.getEulerAnglesZYX(new Vector3f());
            keyframe.parts.put(selectedBoneId, new BodyPartPose(
                    euler.x, euler.y, euler.z,
                    existing.posX(), existing.posY(), existing.posZ(),
                    existing.scaleX(), existing.scaleY(), existing.scaleZ(),
                    existing.visible(),
                    Optional.of(new Quaternionf(rel)),
                    BodyPartPose.Mode.REPLACE));
            state.markDirty();

            // The track index is checked before re-resolving the whole pose track at this tick.
            // publish then pushes that pose for the entity, so the preview follows the drag.
            if (actor != null && scene != null && selected.track() >= 0
                    && selected.track() < scene.keyframeTracks.size()) {
                Map<String, BodyPartPose> pose = PoseTrackApplier.resolveAt(scene.keyframeTracks.get(selected.track()), selected.tick());
                PoseTrackApplier.publish(actor.getId(), pose, true);
            }
        } finally {
            // Runs in finally, so the early return above still releases the write lock.
            state.release(stamp);
        }
    }

    private static boolean finite(Quaternionf q) {
        return Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
    }

    /** At drag end, push one undo entry from the start snapshot to the final keyframe. */
    private static void commitDrag() {
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) {
            // Without an editor state, the drag anchor is dropped and no history entry is made.
            clearDragState();
            return;
        }
        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            // Nothing is pushed when the snapshot or track is missing; the finally block still
            // clears the anchor.
            if (scene == null || dragStartSnapshot == null || dragTrack < 0 || dragTrack >= scene.keyframeTracks.size()) {
                return;
            }
            KeyframeTrack track = scene.keyframeTracks.get(dragTrack);
            Keyframe current = track.keyframesByTick.get(dragTick);
            // If the keyframe was removed or replaced by another type during the drag, no entry is
            // recorded.
            if (!(current instanceof ActorPoseKeyframe after)) return;

            // Undo restores the pre-drag snapshot. Redo stores a copy of the final keyframe, so
            // later live writes cannot change it.
            List<EditorSceneHistoryAction> undo = List.of(
                    new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, dragTrack, dragTick, dragStartSnapshot));
            List<EditorSceneHistoryAction> redo = List.of(
                    new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, dragTrack, dragTick, after.copy()));
            scene.push(new EditorSceneHistoryEntry(undo, redo, "Bone pose gizmo"));
            state.markDirty();
        } finally {
            state.release(stamp);
            // Clearing in finally resets the anchor on every path, including the early returns.
            clearDragState();
        }
    }

    private static Bone resolveBone(Entity actor, String boneId) {
        ActorSkeleton skeleton = ActorSkeletonResolver.forEntity(actor);
        Bone found = skeleton.bone(boneId);
        // Can still return null when neither skeleton has the id; render then ends any drag and
        // draws nothing.
        return found != null ? found : ActorSkeleton.HUMANOID.bone(boneId);
    }

    private static Entity resolveBoundEntity(int track) {
        EditorState state = EditorStateManager.getCurrent();
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded client level there is no entity to bind.
        if (state == null || level == null) return null;
        long stamp = state.acquireRead();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            if (scene == null) return null;
            for (Actor actor : scene.actors()) {
                // The first actor whose pose track index matches decides the result.
                if (actor.tracks.poseTrackIndex != track) continue;
                // A recorded override is looked up by UUID first, then by numeric entity id. Other
                // actors use actorId as the UUID key.
                if (actor.isRecordedOverride()) {
                    Entity byUuid = actor.recordedEntityUuid == null ? null
                            : level.getEntities().get(actor.recordedEntityUuid);
                    if (byUuid != null) return byUuid;
                    return actor.recordedEntityId == null ? null : level.getEntity(actor.recordedEntityId);
                }
                return level.getEntities().get(actor.actorId);
            }
            return null;
        } finally {
            state.release(stamp);
        }
    }

    private static SelectedPoseKeyframe editedPoseKeyframe() {
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) return null;
        long stamp = state.acquireRead();
        try {
            return selectedPoseKeyframe(state.getCurrentScene(stamp));
        } finally {
            state.release(stamp);
        }
    }

    private static SelectedPoseKeyframe selectedPoseKeyframe(EditorScene scene) {
        if (scene == null) return null;

        // Priority order: the pinned keyframe, then the timeline selection, then the keyframe
        // being edited.
        if (KeyframeEditWindow.hasPinnedKeyframe()) {
            int track = KeyframeEditWindow.pinnedTrack();
            int tick = KeyframeEditWindow.pinnedTick();
            if (track >= 0 && track < scene.keyframeTracks.size()) {
                Keyframe pinned = scene.keyframeTracks.get(track).keyframesByTick.get(tick);
                if (pinned instanceof ActorPoseKeyframe pose) {
                    return new SelectedPoseKeyframe(track, tick, pose);
                }
            }
        }

        // Non-pose tracks are skipped. The first selected tick, in iteration order, that holds a
        // pose keyframe wins.
        for (SelectedKeyframes selected : TimelineWindow.selectedKeyframesList()) {
            int track = selected.trackIndex();
            if (track < 0 || track >= scene.keyframeTracks.size()) continue;
            KeyframeTrack kt = scene.keyframeTracks.get(track);
            if (kt.keyframeType != ActorPoseKeyframeType.INSTANCE) continue;
            IntIterator it = selected.keyframeTicks().intIterator();
            while (it.hasNext()) {
                int tick = it.nextInt();
                Keyframe keyframe = kt.keyframesByTick.get(tick);
                if (keyframe instanceof ActorPoseKeyframe pose) {
                    return new SelectedPoseKeyframe(track, tick, pose);
                }
            }
        }

        int track = TimelineWindow.editingKeyframeTrack();
        int tick = TimelineWindow.editingKeyframeTick();
        if (track >= 0 && tick >= 0 && track < scene.keyframeTracks.size()) {
            Keyframe keyframe = scene.keyframeTracks.get(track).keyframesByTick.get(tick);
            // An editing keyframe of another type yields null instead of falling through.
            return keyframe instanceof ActorPoseKeyframe pose ? new SelectedPoseKeyframe(track, tick, pose) : null;
        }
        return null;
    }

    /**
     * Only acts when a drag was in progress. It is called from render's early exits and on a
     * keyframe switch.
     */
    private static void endDragIfActive() {
        if (wasUsing) {
            commitDrag();
            wasUsing = false;
        }
    }

    private static void clearDragState() {
        dragStartSnapshot = null;
        dragTrack = -1;
        dragTick = -1;
    }

    /**
     * Holds the live keyframe object from the scene map rather than a copy, so writes through it
     * change the scene.
     */
    private record SelectedPoseKeyframe(int track, int tick, ActorPoseKeyframe keyframe) {}
}
