/*
 * Draws an ImGuizmo translate handle at the stored focus target of the selected camera keyframe
 * and writes the moved target back into the editor state every frame while the handle is dragged.
 * beginFrame must run each frame before render: it clears the hover flag and starts the ImGuizmo
 * frame. render resolves the keyframe: first the pinned edit keyframe, then the timeline
 * selection, then the keyframe being edited. It skips targets behind the camera and drives
 * ImGuizmo with a camera-relative model matrix. Static fields carry the drag across frames: a
 * snapshot taken on the first dragging frame becomes a single history entry when the drag ends or
 * is interrupted.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.camera.CameraShotWriter;
import com.mivefen.flashreplay.cinematic.camera.CameraViewConvention;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.extension.imguizmo.ImGuizmo;

import it.unimi.dsi.fastutil.ints.IntIterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * ImGuizmo translate handle for the {@link FocusTargetGizmoMath 3D focus target} of the selected camera
 * keyframe.
 *
 * <p>Manipulation applies live, and a whole drag records one undo entry.</p>
 */
public final class FocusTargetGizmo {
    // translate on all three axes
    private static final int OPERATION = 7;
    // world space
    private static final int MODE = 1;
    /**
     * Set through ImGuizmo.setID before manipulate so that this handle's interaction state has its
     * own key.
     */
    private static final int GIZMO_ID = 3;

    /**
     * Shared buffers: view and projection are copied from ReplayUI, and model16 is filled from the
     * target and then rewritten by manipulate.
     */
    private static final float[] view16 = new float[16];
    private static final float[] proj16 = new float[16];
    private static final float[] model16 = new float[16];

    private static boolean enabled = true;
    /**
     * Whether ImGuizmo reported use on the previous render; comparing it with the current frame
     * finds where a drag starts and ends.
     */
    private static boolean wasUsing = false;
    private static boolean mouseOver = false;

    /**
     * These hold -1 and null when no drag is active; the snapshot is the keyframe state from
     * before the drag.
     */
    private static int dragTrack = -1;
    private static int dragTick = -1;
    private static CameraKeyframe dragStartSnapshot = null;

    private FocusTargetGizmo() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Runs the full selection lookup; render repeats it right after passing this check.
     */
    public static boolean isAvailable() {
        return enabled && ReplayUI.lastProjectionMatrix != null && ReplayUI.lastViewMatrix != null
                && selectedFocusedKeyframe() != null;
    }

    public static boolean isManipulating() { return wasUsing; }

    public static boolean isCapturingMouse() {
        return enabled && (wasUsing || mouseOver);
    }

    /**
     * mouseOver is cleared even when the gizmo is disabled, so a stale hover never keeps
     * isCapturingMouse true.
     */
    public static void beginFrame() {
        mouseOver = false;
        if (!enabled) {
            return;
        }
        ImGuizmo.setImGuiContext(ImGui.getCurrentContext());
        ImGuizmo.beginFrame();
        ImGuizmo.enable(true);
    }

    public static void render() {
        if (!isAvailable()) {
            // Whenever the handle cannot be shown, an ongoing drag is committed so that its
            // history entry is still pushed.
            endDragIfActive();
            return;
        }
        Selected selected = selectedFocusedKeyframe();
        if (selected == null) {
            endDragIfActive();
            return;
        }

        Camera renderCamera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 camera = renderCamera.position();
        Vector3d target = selected.target();
        org.joml.Vector3f look = new org.joml.Vector3f(renderCamera.forwardVector());
        // The handle is skipped unless the dot product of the camera-to-target vector and the
        // camera's forward vector exceeds 0.0001.
        if (!FocusTargetGizmoMath.isInFrontOfCamera(
                camera.x, camera.y, camera.z, target.x, target.y, target.z,
                look.x(), look.y(), look.z())) {
            endDragIfActive();
            return;
        }

        ReplayUI.lastViewMatrix.get(view16);
        ReplayUI.lastProjectionMatrix.get(proj16);
        // The translation is the target minus the camera position; extractTarget later adds the
        // same camera position back. For example, a target at (10,64,5) with the camera at
        // (8,62,5) gives (2,2,0).
        float[] built = FocusTargetGizmoMath.buildModelMatrix(
                target.x, target.y, target.z, camera.x, camera.y, camera.z);
        System.arraycopy(built, 0, model16, 0, 16);

        ImGuizmo.setOrthographic(false);
        ImGuizmo.setDrawList();
        // The frame's offset plus the main viewport position gives absolute screen coordinates,
        // which both ImGuizmo and the anchor hit test use.
        float mvpViewportX = ReplayUI.frameX + ImGui.getMainViewport().getPosX();
        float mvpViewportY = ReplayUI.frameY + ImGui.getMainViewport().getPosY();
        ImGuizmo.setRect(
                mvpViewportX,
                mvpViewportY,
                ReplayUI.frameWidth,
                ReplayUI.frameHeight);
        FlashGizmoStyle.applyScreenConstant(false);
        ImGuizmo.setID(GIZMO_ID);
        ImGuizmo.manipulate(view16, proj16, OPERATION, MODE, model16);
        boolean over = ImGuizmo.isOver() || ImGuizmo.isOver(OPERATION);
        boolean using = ImGuizmo.isUsing();
        // 48 px times the UI scale, never below 24. A scale of 0.4 gives 24; a scale of 1.5 gives
        // 72.
        float firstClickRadius = Math.max(24.0f,
                48.0f * ReplayUI.getUiScale());
        boolean nearAnchor = FocusTargetGizmoMath.isMouseNearViewportAnchor(
                ReplayUI.getIO().getMousePosX(),
                ReplayUI.getIO().getMousePosY(),
                mvpViewportX,
                mvpViewportY,
                ReplayUI.frameWidth,
                ReplayUI.frameHeight,
                view16,
                proj16,
                model16,
                firstClickRadius);
        // Counting a radius around the projected anchor lets a click slightly off the handle still
        // count as capturing the mouse.
        mouseOver = over || using || nearAnchor;

        // If the selection moves to a different keyframe mid-drag, the old drag is committed and
        // wasUsing is reset. The next block then starts a fresh drag with a snapshot of the new
        // keyframe.
        if (using && (selected.track() != dragTrack || selected.tick() != dragTick)) {
            endDragIfActive();
        }

        // The snapshot must be taken before applyLive below, so the history entry records the
        // state from before the drag.
        if (using && !wasUsing) {
            EditorState editorState = EditorStateManager.getCurrent();
            dragStartSnapshot = CameraShotWriter.snapshotCameraKeyframe(editorState, selected.track(), selected.tick());
            dragTrack = selected.track();
            dragTick = selected.tick();
        }

        if (using) {
            double[] moved = FocusTargetGizmoMath.extractTarget(model16, camera.x, camera.y, camera.z);
            applyLive(selected.track(), selected.tick(), new Vector3d(moved[0], moved[1], moved[2]));
        }

        // Falling edge: the release frame produces one history entry for the whole drag.
        if (!using && wasUsing) {
            commitDrag();
        }
        wasUsing = using;
    }

    /**
     * The stored focus target is updated only when CameraShotWriter reports that it applied the
     * look-at, which keeps the stored target and the keyframe in step. With no editor state,
     * nothing happens.
     */
    private static void applyLive(int track, int tick, Vector3d movedTarget) {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }
        double eyeHeight = CameraViewConvention.viewerEyeHeight();
        if (CameraShotWriter.applyLookAtTargetLive(editorState, track, tick, eyeHeight, movedTarget)) {
            editorState.putFocusTarget(focusKey(editorState, track, tick), movedTarget);
        }
    }

    /**
     * The drag state is cleared on every path, including when there is no editor state or no
     * snapshot.
     */
    private static void commitDrag() {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || dragStartSnapshot == null) {
            clearDragState();
            return;
        }
        CameraShotWriter.pushFocusDragHistory(editorState, dragTrack, dragTick, dragStartSnapshot,
                I18n.get("flashreplay.focus_gizmo.drag_history"));
        clearDragState();
    }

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
     * Produces scene:track:tick; for example, scene 0, track 2, tick 40 gives "0:2:40".
     */
    private static String focusKey(EditorState editorState, int track, int tick) {
        return FocusTargetGizmoMath.focusKey(editorState.getSceneIndex(), track, tick);
    }

    /**
     * The scene index and selection are read under a stamped read lock that is released in
     * finally. The focus-target lookup happens after the release. Returns null when there is no
     * editor state, no selected camera keyframe, or no stored target.
     */
    private static Selected selectedFocusedKeyframe() {
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return null;
        }
        int sceneIndex;
        TrackTick trackTick;
        long stamp = editorState.acquireRead();
        try {
            sceneIndex = editorState.getSceneIndex();
            EditorScene scene = editorState.getCurrentScene(stamp);
            trackTick = selectedCameraTrackTick(scene);
        } finally {
            editorState.release(stamp);
        }
        if (trackTick == null) {
            return null;
        }
        Vector3d target = editorState.getFocusTarget(
                FocusTargetGizmoMath.focusKey(sceneIndex, trackTick.track(), trackTick.tick()));
        if (target == null) {
            return null;
        }
        return new Selected(trackTick.track(), trackTick.tick(), target);
    }

    /**
     * The pinned keyframe wins over the timeline selection, and the selection wins over the
     * keyframe being edited.
     */
    private static TrackTick selectedCameraTrackTick(EditorScene scene) {
        if (scene == null) {
            return null;
        }
        if (KeyframeEditWindow.hasPinnedKeyframe()) {
            int pinnedTrack = KeyframeEditWindow.pinnedTrack();
            int pinnedTick = KeyframeEditWindow.pinnedTick();
            if (isCameraKeyframeAt(scene, pinnedTrack, pinnedTick)) {
                return new TrackTick(pinnedTrack, pinnedTick);
            }
        }
        // Returns the first camera keyframe in selection order, skipping out-of-range tracks and
        // non-camera tracks.
        for (SelectedKeyframes selectedKeyframes : TimelineWindow.selectedKeyframesList()) {
            int track = selectedKeyframes.trackIndex();
            if (track < 0 || track >= scene.keyframeTracks.size()) {
                continue;
            }
            KeyframeTrack keyframeTrack = scene.keyframeTracks.get(track);
            if (keyframeTrack.keyframeType != CameraKeyframeType.INSTANCE) {
                continue;
            }
            IntIterator ticks = selectedKeyframes.keyframeTicks().intIterator();
            while (ticks.hasNext()) {
                int tick = ticks.nextInt();
                if (keyframeTrack.keyframesByTick.get(tick) instanceof CameraKeyframe) {
                    return new TrackTick(track, tick);
                }
            }
        }
        int track = TimelineWindow.editingKeyframeTrack();
        int tick = TimelineWindow.editingKeyframeTick();
        // Any out-of-range track here yields null through isCameraKeyframeAt.
        return isCameraKeyframeAt(scene, track, tick) ? new TrackTick(track, tick) : null;
    }

    private static boolean isCameraKeyframeAt(EditorScene scene, int track, int tick) {
        if (track < 0 || track >= scene.keyframeTracks.size()) {
            return false;
        }
        KeyframeTrack keyframeTrack = scene.keyframeTracks.get(track);
        if (keyframeTrack.keyframeType != CameraKeyframeType.INSTANCE) {
            return false;
        }
        Keyframe keyframe = keyframeTrack.keyframesByTick.get(tick);
        return keyframe instanceof CameraKeyframe;
    }

    private record TrackTick(int track, int tick) {}

    private record Selected(int track, int tick, Vector3d target) {}
}
