package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.camera.CameraViewConvention;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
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
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * ImGuizmo translate/rotate manipulation for the selected camera keyframe.
 *
 * <p>The gizmo is drawn only while a camera keyframe is pinned/selected. It uses the view and projection matrices
 * captured for the replay viewport, so dragging the gizmo is evaluated in the same 3D space users see in-world.</p>
 *
 * <h2>Coordinate conventions</h2>
 * <p>Camera keyframes store position + yaw/pitch/roll. The gizmo is anchored at the viewer's eye, which sits
 * {@link CameraViewConvention#viewerEyeHeight()} above the keyframe Y value.</p>
 *
 * <p>{@link CameraGizmoMath} owns the pure coordinate bookkeeping: how to build the model matrix and how ImGuizmo
 * results become keyframe-space poses. This class owns Minecraft/editor state access, ImGuizmo calls, and
 * undo-history integration.</p>
 */
public final class CameraGizmo {
    // Universal operation: translate, rotate and uniform scale.
    private static final int OPERATION = Operation.UNIVERSAL;

    private static final int MODE = Mode.LOCAL;

    private CameraGizmo() {
    }

    /**
     * Scratch buffers shared across frames. render() refills view16 and proj16 and overwrites
     * model16 each frame, and ImGuizmo.manipulate() writes the dragged pose back into model16.
     */
    private static final float[] view16 = new float[16];
    private static final float[] proj16 = new float[16];
    private static final float[] model16 = new float[16];

    private static boolean enabled = true;
    /**
     * True when ImGuizmo reported isUsing() on the previous render(). Its false-to-true edge marks
     * drag start and its true-to-false edge marks release.
     */
    private static boolean wasUsing = false;
    private static boolean mouseOver = false;
    // Diagnostic latch set once render() has run through fully with a camera keyframe selected. Cleared again when
    // runtime smoke prepares a new camera keyframe.
    private static boolean renderedAtLeastOnce = false;
    /** Snapshot used to compute undo history when ImGuizmo releases after a drag. */
    private static int dragTrack = -1;
    /**
     * While no drag is in progress, dragTrack and dragTick are -1 and dragStartSnapshot is null;
     * clearDragState() restores this.
     */
    private static int dragTick = -1;
    private static Keyframe dragStartSnapshot = null; // copy of the keyframe at drag-start

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean value) { enabled = value; }
    public static void beginFrame() {
        // Hover state is recomputed each frame by render().
        mouseOver = false;
        // When disabled, ImGuizmo gets no new frame and isCapturingMouse() reports false.
        if (!enabled) return;
        ImGuizmo.setImGuiContext(ImGui.getCurrentContext());
        ImGuizmo.beginFrame();
        ImGuizmo.enable(true);
    }

    public static boolean isAvailable() {
        return enabled
                && ReplayUI.lastProjectionMatrix != null
                && ReplayUI.lastViewMatrix != null
                && ReplayUI.lastViewQuaternion != null
                && editedCameraKeyframe() != null;
    }

    public static boolean isManipulating() {
        return wasUsing;
    }

    public static boolean isCapturingMouse() {
        // A drag keeps capturing the mouse after the pointer leaves the gizmo, so the viewport
        // does not also react to that drag.
        return enabled && (wasUsing || mouseOver);
    }

    /**
     * @return {@code true} after {@link #render()} has completed at least one frame with a camera keyframe selected
     * since the last runtime smoke keyframe preparation.
     */
    public static boolean hasRenderedAtLeastOnce() {
        return renderedAtLeastOnce;
    }

    public static void render() {
        if (!isAvailable()) {
            endDragIfActive();
            return;
        }

        // Use the same keyframe source as the inspector, so the gizmo always edits the visible/pinned keyframe.
        SelectedCameraKeyframe selected = editedCameraKeyframe();
        // Checked again because the selection is read anew after isAvailable() released its lock.
        if (selected == null) {
            endDragIfActive();
            return;
        }
        CameraKeyframe camera = selected.keyframe();

        // Use perspective matrices from the captured replay view.
        ImGuizmo.setOrthographic(false);
        ImGuizmo.setDrawList();
        // ImGuizmo works in ImGui coordinates, so offset the frame rect by the main viewport position.
        float vpX = ImGui.getMainViewport().getPosX();
        float vpY = ImGui.getMainViewport().getPosY();
        float rectX = ReplayUI.frameX + vpX;
        float rectY = ReplayUI.frameY + vpY;
        ImGuizmo.setRect(rectX, rectY, ReplayUI.frameWidth, ReplayUI.frameHeight);

        // Build the model matrix relative to the render camera, lifted to the viewer's eye height.
        Minecraft mc = Minecraft.getInstance();
        Camera camera3d = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera3d.position();
        // The model is lifted by this amount and the same amount is removed from the extracted
        // pose, so keyframe Y stays in stored space.
        double eyeOffset = CameraViewConvention.viewerEyeHeight();

        // Copy JOML/vanilla matrices into the flat arrays expected by imgui-java's ImGuizmo bindings.
        ReplayUI.lastViewMatrix.get(view16);
        ReplayUI.lastProjectionMatrix.get(proj16);
        float[] model = CameraGizmoMath.buildModelMatrix(
                camera.position.x, camera.position.y + eyeOffset, camera.position.z, camera.yaw, camera.pitch, camera.roll,
                cam.x, cam.y, cam.z);
        // Copied into the shared buffer because manipulate() writes its result into model16 in
        // place.
        System.arraycopy(model, 0, model16, 0, 16);

        // Apply the editor's gizmo style before manipulate().
        FlashGizmoStyle.applyScreenConstant(false);

        ImGuizmo.setID(0);
        // Detect a keyframe that lies in front of the camera but would fail ImGuizmo's behind-camera clip check.
        Vector3f forward = new Vector3f(camera3d.forwardVector());
        boolean behindCamera = CameraGizmoMath.shouldBypassImGuizmoBehindGate(
                cam.x, cam.y, cam.z, camera.position.x, camera.position.y, camera.position.z,
                forward.x(), forward.y(), forward.z(), view16, proj16, model16);
        // In that case run manipulate() with orthographic mode so the gizmo is still drawn and usable.
        ImGuizmo.setOrthographic(behindCamera);
        ImGuizmo.manipulate(view16, proj16, OPERATION, MODE, model16);
        // Reset at once so the orthographic flag for this call does not carry into later ImGuizmo
        // use.
        ImGuizmo.setOrthographic(false);
        // Hovering, dragging or being near the anchor all make isCapturingMouse() true.
        boolean over = ImGuizmo.isOver() || ImGuizmo.isOver(OPERATION);
        boolean using = ImGuizmo.isUsing();
        // Also capture the mouse near the projected keyframe anchor so the first click reaches the gizmo.
        boolean nearAnchor = CameraGizmoMath.isMouseNearViewportAnchor(
                ReplayUI.getIO().getMousePosX(), ReplayUI.getIO().getMousePosY(),
                rectX, rectY, ReplayUI.frameWidth, ReplayUI.frameHeight,
                view16, proj16, model16, gizmoPickRadiusPixels());
        mouseOver = over || using || nearAnchor;

        if (using && (selected.track() != dragTrack || selected.tick() != dragTick)) {
            endDragIfActive();
        }

        // On the first frame of a drag this runs before applyLive(), so the snapshot holds the
        // pose from before any change.
        if (using && !wasUsing) {
            // Record the keyframe content at pointer-down so undo can restore it.
            dragStartSnapshot = camera.copy();
            dragTrack = selected.track();
            dragTick = selected.tick();
        }

        if (using) {
            // Live manipulation: modify the current project keyframe in place, but defer the history push until release
            // so one drag records one undo step instead of one per frame.
            //
            // extractPose returns the eye position; subtract the eye height to get the stored keyframe position.
            CameraGizmoMath.Pose pose = CameraGizmoMath.extractPose(model16, cam.x, cam.y, cam.z, camera.roll);
            applyLive(new CameraGizmoMath.Pose(pose.x, pose.y - eyeOffset, pose.z, pose.yaw, pose.pitch, pose.roll));
        }
        // On the release frame using is false, so nothing is applied; the commit compares the last
        // live pose with the snapshot.
        if (!using && wasUsing) commitDrag();
        wasUsing = using;
        renderedAtLeastOnce = true;
    }

    /**
     * Resolves the selection again under the write lock instead of reusing the keyframe read in
     * render(). With no selection nothing changes.
     */
    private static void applyLive(CameraGizmoMath.Pose pose) {
        // Applies to the current scene.
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) return;

        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            SelectedCameraKeyframe selected = selectedCameraKeyframe(scene);
            if (selected == null) return;
            CameraKeyframe camera = selected.keyframe();
            camera.position.set(pose.x, pose.y, pose.z);
            camera.yaw = pose.yaw;
            camera.pitch = pose.pitch;
            camera.roll = pose.roll;
            state.markDirty();
        } finally {
            state.release(stamp);
        }
    }

    private static void commitDrag() {
        // On release, compare against dragStartSnapshot and push a SetKeyframe history action. If the drag produced no
        // content change, clear drag state without adding an undo entry.
        EditorState state = EditorStateManager.getCurrent();
        // Every exit clears the drag state: this return does it directly, and the returns inside
        // try do it through finally.
        if (state == null) { clearDragState(); return; }

        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            if (scene == null || dragStartSnapshot == null) return;
            if (dragTrack < 0 || dragTrack >= scene.keyframeTracks.size()) return;

            KeyframeTrack track = scene.keyframeTracks.get(dragTrack);
            Keyframe current = track.keyframesByTick.get(dragTick);
            if (!(current instanceof CameraKeyframe currentCamera)) return;
            // A press and release without movement adds no undo entry, though applyLive() may
            // already have marked the state dirty.
            if (cameraKeyframeContentEquals(currentCamera, dragStartSnapshot)) return;

            // The redo entry uses a copy so it shares no mutable keyframe object with the live scene.
            List<EditorSceneHistoryAction> undo = List.of(new EditorSceneHistoryAction.SetKeyframe(
                    track.keyframeType, dragTrack, dragTick, dragStartSnapshot));
            List<EditorSceneHistoryAction> redo = List.of(new EditorSceneHistoryAction.SetKeyframe(
                    track.keyframeType, dragTrack, dragTick, current.copy()));
            scene.push(new EditorSceneHistoryEntry(undo, redo, "Camera gizmo"));
            state.markDirty();
        } finally {
            state.release(stamp);
            clearDragState();
        }
    }

    /**
     * Places a camera keyframe four blocks ahead of the main camera on the first camera track,
     * adding a track at the end if there is none. A negative requestedTick becomes 0, and an
     * existing keyframe at that tick is replaced. Returns false only for a null state or entity.
     */
    public static boolean prepareRuntimeSmokeCameraKeyframe(EditorState state, Entity cameraEntity, int requestedTick) {
        if (state == null || cameraEntity == null) return false;
        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            int trackIndex = firstCameraTrackIndex(scene);
            if (trackIndex < 0) {
                // Add a camera track if the scene has none.
                trackIndex = scene.keyframeTracks.size();
                scene.insertKeyframeTrack(trackIndex, new KeyframeTrack(CameraKeyframeType.INSTANCE));
            }

            int tick = Math.max(0, requestedTick);
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 cameraPosition = camera.position();
            Vector3f look = new Vector3f(camera.forwardVector());
            double[] target = CameraGizmoMath.runtimeSmokeTargetPosition(
                    cameraPosition.x, cameraPosition.y, cameraPosition.z, look.x(), look.y(), look.z());
            track.keyframesByTick.put(tick, new CameraKeyframe(
                    new Vector3d(target[0], target[1], target[2]),
                    camera.yRot(), camera.xRot(), 0.0f));

            IntOpenHashSet keyframeTicks = new IntOpenHashSet();
            keyframeTicks.add(tick);
            int selectedTrackIndex = trackIndex;
            // Drops every camera selection and any selection on this track, so the new keyframe is
            // the one resolved unless a pinned keyframe takes precedence.
            TimelineWindow.selectedKeyframesList().removeIf(selectedKeyframes -> selectedKeyframes.type() == CameraKeyframeType.INSTANCE
                    || selectedKeyframes.trackIndex() == selectedTrackIndex);
            TimelineWindow.selectedKeyframesList().add(new SelectedKeyframes(CameraKeyframeType.INSTANCE, trackIndex, keyframeTicks));
            TimelineWindow.setEditingKeyframe(trackIndex, tick);
            state.markDirty();
            // Cleared so hasRenderedAtLeastOnce() reports only renders of the new keyframe.
            renderedAtLeastOnce = false;
            return true;
        } finally {
            state.release(stamp);
        }
    }

    /** @return the pinned keyframe if valid, otherwise the selected camera keyframe, otherwise editing camera keyframe. */
    private static SelectedCameraKeyframe editedCameraKeyframe() {
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) return null;

        long stamp = state.acquireRead();
        try {
            return selectedCameraKeyframe(state.getCurrentScene(stamp));
        } finally {
            state.release(stamp);
        }
    }

    /**
     * A candidate counts only when its track is in range and it holds a CameraKeyframe; otherwise
     * the next source is tried. Returns null if none match.
     */
    private static SelectedCameraKeyframe selectedCameraKeyframe(EditorScene scene) {
        if (scene == null) return null;

        // Pinned keyframe takes precedence, keeping the 3D gizmo consistent with the fields being edited.
        if (KeyframeEditWindow.hasPinnedKeyframe()) {
            int track = KeyframeEditWindow.pinnedTrack();
            int tick = KeyframeEditWindow.pinnedTick();
            if (track >= 0 && track < scene.keyframeTracks.size()) {
                Keyframe keyframe = scene.keyframeTracks.get(track).keyframesByTick.get(tick);
                if (keyframe instanceof CameraKeyframe camera) return new SelectedCameraKeyframe(track, tick, camera);
            }
        }

        // Otherwise use the first selected keyframe on a camera track.
        for (SelectedKeyframes selected : TimelineWindow.selectedKeyframesList()) {
            int track = selected.trackIndex();
            if (track < 0 || track >= scene.keyframeTracks.size()) continue;
            KeyframeTrack keyframeTrack = scene.keyframeTracks.get(track);
            if (keyframeTrack.keyframeType != CameraKeyframeType.INSTANCE) continue;
            // Ticks come from a hash set, so the first match follows iteration order, not
            // necessarily the lowest tick.
            for (IntIterator tickIterator = selected.keyframeTicks().intIterator(); tickIterator.hasNext(); ) {
                int tick = tickIterator.nextInt();
                Keyframe keyframe = keyframeTrack.keyframesByTick.get(tick);
                if (keyframe instanceof CameraKeyframe camera) return new SelectedCameraKeyframe(track, tick, camera);
            }
        }

        int track = TimelineWindow.editingKeyframeTrack();
        int tick = TimelineWindow.editingKeyframeTick();
        if (track < 0 || tick < 0) return null;
        if (scene == null || track >= scene.keyframeTracks.size()) return null;
        Keyframe keyframe = scene.keyframeTracks.get(track).keyframesByTick.get(tick);
        return keyframe instanceof CameraKeyframe camera ? new SelectedCameraKeyframe(track, tick, camera) : null;
    }

    private static int firstCameraTrackIndex(EditorScene scene) {
        for (int i = 0; i < scene.keyframeTracks.size(); i++) {
            if (scene.keyframeTracks.get(i).keyframeType == CameraKeyframeType.INSTANCE) return i;
        }
        return -1;
    }

    /**
     * Position and angles are compared exactly, so any float difference, however small, counts as
     * a change.
     */
    private static boolean cameraKeyframeContentEquals(CameraKeyframe current, Keyframe snapshot) {
        // Content equality avoids comparing object identity from the live keyframe to its drag-start copy.
        if (!(snapshot instanceof CameraKeyframe start)) return false;
        return current.position.equals(start.position)
                && current.yaw == start.yaw
                && current.pitch == start.pitch
                && current.roll == start.roll;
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
     * Example: a UI scale of 0.5 gives 28 px, which is raised to the 32 px floor; a scale of 2
     * gives 112 px.
     */
    private static float gizmoPickRadiusPixels() {
        return Math.max(32.0f, CameraGizmoMath.FIRST_CLICK_CAPTURE_RADIUS_PIXELS * ReplayUI.getUiScale());
    }

    private record SelectedCameraKeyframe(int track, int tick, CameraKeyframe keyframe) {
    }
}
