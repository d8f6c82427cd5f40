package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService.ToolMode;
import com.mivefen.flashreplay.editor.ui.actor.ActorTransformSession;
import com.mivefen.flashreplay.editor.ui.actor.PivotResolver;
import com.mivefen.flashreplay.editor.ui.actor.ScaleDragMath;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.extension.imguizmo.ImGuizmo;
import imgui.lordbanana.extension.imguizmo.flag.Mode;
import imgui.lordbanana.extension.imguizmo.flag.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ImGuizmo transform widget for the selected actor in the 3D viewport. When the Move / Rotate / Scale
 * tool is active and an actor is selected, the gizmo draws on the selected actor's live puppet pose.
 *
 * Translate/rotate drags run an {@link ActorTransformSession} over all selected actors: the preview
 * is stamped into the motion keyframes at the drag tick while dragging and committed as one step on
 * release. Scale drags only track a pending Pehkui base scale, which is committed on release.
 */
@SuppressWarnings("deprecation")
public final class ActorTransformGizmo {

    /**
     * Shared per-frame scratch buffers. manipulate() rewrites model16 in place, and the scale
     * factor is read back from it afterwards, so this state supports one gizmo drawn at a time.
     */
    private static final float[] view16 = new float[16];
    private static final float[] proj16 = new float[16];
    private static final float[] model16 = new float[16];

    /**
     * There is a single session, so only one drag can be in flight at once.
     */
    private static final ActorTransformSession SESSION = new ActorTransformSession();
    private static boolean enabled = true;
    private static boolean wasUsing = false;
    private static boolean mouseOver = false;

    /** Primary actor live pose at drag start (delta reference). */
    private static ActorTransformSession.Pose dragStartPrimary;
    private static final String PEHKUI_BASE_KEY = "pehkui:base";
    /** Pehkui base scale at scale-drag start. */
    private static double dragStartScale = 1.0d;
    /**
     * Scale drags never touch keyframes; only this value is committed on release.
     */
    private static double pendingScale = 1.0d;

    /** Tick where this drag's keyframes live. */
    private static int dragTick = -1;
    /** Whether {@link #dragBaseline} holds the keyframes captured on the first live write. */
    private static boolean baselineCaptured = false;
    /** Keyframes replaced by this drag, keyed by actor id; rollback/commit baseline. */
    private static Map<UUID, ActorMotionKeyframe> dragBaseline = new LinkedHashMap<>();

    private ActorTransformGizmo() {}

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean b) { enabled = b; }
    public static boolean isManipulating() { return wasUsing; }

    /** True while a transform session is in flight. */
    public static boolean isTransformSessionActive() { return SESSION.isActive(); }

    /** Smoke-only: seeds one in-flight transform session for the given actor. */
    public static void beginRuntimeSmokeTransformSession(
        UUID actorId, ActorTransformSession.Pose start) {
        // The start pose doubles as the pivot.
        SESSION.begin(Map.of(actorId, start), start);
    }

    /** Smoke-only: cancels the transient gizmo/session state after runtime verification. */
    public static void cancelRuntimeSmokeTransformSession() {
        cancelDrag();
    }

    /**
     * Smoke-only: commits a scale drag through the production scale path and reports whether the
     * committed base scale matches the expected value.
     */
    public static boolean commitRuntimeSmokeScale(
        UUID actorId, double dragFactor, boolean snapEnabled, double snapIncrement) {
        var editorState = EditorStateManager.getCurrent();
        boolean committed = editorState != null && actorId != null;
        if (committed) {
            ActorPanelState.selectActorForCurrentContext(editorState, actorId);
            // These mode and snap settings are written to the shared tool service and are not
            // restored afterwards.
            var tools = ActorToolModeService.INSTANCE;
            tools.setMode(ToolMode.SCALE);
            tools.setSnapEnabled(snapEnabled);
            tools.setScaleSnap(snapIncrement);
            dragStartScale = readBaseScale(actorId);
            pendingScale = ScaleDragMath.newScale(
                dragStartScale, dragFactor, tools.scaleSnap(), tools.snapEnabled());
            commitScale();
            double actualScale = readBaseScale(actorId);
            // The base scale is stored as a float, so an exact double comparison would fail.
            committed = Math.abs(actualScale - pendingScale) < 0.0001d;
            cancelDrag();
        }
        return committed;
    }

    /**
     * Input isn't routed to the game world while the gizmo is capturing the mouse. Covers mouse-over
     * (before the drag starts) and an active drag; {@link #isAvailable()} gates drawing separately.
     */
    public static boolean isCapturingMouse() {
        if (!enabled) return false;
        // Both flags come from the previous render(), so capture lags the widget by one frame.
        return wasUsing || mouseOver;
    }

    /** Gizmo enabled, visibility mode allows it, and a transform tool is active. */
    private static boolean toolActive() {
        if (!enabled) return false;
        if (!visibilityAllows()) return false;
        return ActorToolModeService.INSTANCE.isTransformTool();
    }

    /** Respects the configured actor gizmo visibility mode. */
    private static boolean visibilityAllows() {
        return switch (FlashReplay.getConfig().editorUI.actorGizmoMode()) {
            case OFF -> false;
            case ALWAYS -> true;
            // ON_HOVER keeps the gizmo during hover or drag even while ImGui wants the mouse, so a
            // drag is not cut off mid-way.
            case ON_HOVER -> wasUsing || mouseOver || !ReplayUI.getIO().getWantCaptureMouse();
        };
    }

    /** True when an actor is selected and a transform tool is active and a 3D view matrix has been captured. */
    public static boolean isAvailable() {
        return toolActive()
            && ReplayUI.lastProjectionMatrix != null
            && ReplayUI.lastViewMatrix != null
            && ActorPanelState.SELECTION.primary() != null
            && FlashReplay.getReplayServer() != null
            // The bone pose gizmo takes precedence when it is available.
            && !BonePoseGizmo.isAvailable();
    }

    /** Begin the ImGuizmo frame when a transform tool is active. */
    public static void beginFrame() {
        // This is reset before the tool check, so disabling the tool also ends mouse capture.
        mouseOver = false;
        if (!toolActive()) return;
        ImGuizmo.setImGuiContext(ImGui.getCurrentContext());
        ImGuizmo.beginFrame();
        ImGuizmo.enable(true);
    }

    /** Draw the right ImGuizmo widget for the current tool and drive move-write / release-commit. */
    public static void render() {
        // Once unavailable, the drag is rolled back rather than committed.
        if (!isAvailable()) {
            // Gizmo gone mid-drag: roll back that drag's mutation rather than committing it.
            if (wasUsing) abandonDrag();
            return;
        }
        UUID primaryId = ActorPanelState.SELECTION.primary();
        ReplayServer server = FlashReplay.getReplayServer();
        Entity puppet = server.getInsertedActorPuppet(primaryId);
        if (puppet == null) {
            if (wasUsing) abandonDrag();
            return;
        }

        // The live pose is captured before manipulate() so that beginDrag snapshots the pre-drag
        // pose.
        ActorTransformSession.Pose primaryLive = poseOf(puppet);
        // While dragging, show the session preview of the primary actor.
        ActorTransformSession.Pose shown = (wasUsing && SESSION.previewOf(primaryId) != null)
            ? SESSION.previewOf(primaryId)
            : primaryLive;

        // Build the model matrix at the shown pose and hand it to ImGuizmo.
        // The pose is in world coordinates; the matrix is built relative to the camera position
        // to match the camera-relative view matrix.
        Camera renderCamera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 camera = renderCamera.position();
        ReplayUI.lastViewMatrix.get(view16);
        ReplayUI.lastProjectionMatrix.get(proj16);
        // Roll is fixed at 0; only yaw and pitch reach the matrix.
        float[] built = CameraGizmoMath.buildModelMatrix(
            shown.x(), shown.y(), shown.z(), shown.yaw(), shown.pitch(), 0f,
            camera.x, camera.y, camera.z);
        // The copy goes into model16 because manipulate() edits that array, and poseFromMatrix and
        // the scale factor read it back.
        System.arraycopy(built, 0, model16, 0, 16);

        ImGuizmo.setOrthographic(false);
        ImGuizmo.setDrawList();
        float vx = ImGui.getMainViewport().getPosX();
        float vy = ImGui.getMainViewport().getPosY();
        // Frame offsets are relative to the main viewport, so they are added to its position to
        // give ImGuizmo its rect.
        ImGuizmo.setRect(vx + ReplayUI.frameX, vy + ReplayUI.frameY, ReplayUI.frameWidth, ReplayUI.frameHeight);
        // Shared gizmo style helper.
        FlashGizmoStyle.applyScreenConstant(false);
        // A fixed ID keeps this widget's hover and drag state separate from other ImGuizmo
        // widgets.
        ImGuizmo.setID(2);

        int operation = resolveOperation();
        int mode = ActorToolModeService.INSTANCE.isLocalSpace() ? Mode.LOCAL : Mode.WORLD;

        // Orthographic mode is used only to bypass ImGuizmo's behind-camera gate when needed.
        Vector3f cameraLook = new Vector3f(renderCamera.forwardVector());
        boolean profileMode = CameraGizmoMath.shouldBypassImGuizmoBehindGate(
            camera.x, camera.y, camera.z,
            shown.x(), shown.y(), shown.z(),
            cameraLook.x(), cameraLook.y(), cameraLook.z(),
            view16, proj16, model16);
        ImGuizmo.setOrthographic(profileMode);
        ImGuizmo.manipulate(view16, proj16, operation, mode, model16);
        // Orthographic mode is reset right after manipulate() so the bypass does not carry over to
        // later gizmo calls.
        ImGuizmo.setOrthographic(false);

        boolean over = ImGuizmo.isOver() || ImGuizmo.isOver(operation);
        boolean using = ImGuizmo.isUsing();
        mouseOver = over || using;

        // Drag start → open ONE transform session over all selected actors.
        if (using && !wasUsing) {
            beginDrag(primaryId, primaryLive);
        }

        // Live write path.
        if (using && SESSION.isActive()) {
            applyLive(poseFromMatrix(camera));
        }

        // Drag end → commit.
        if (!using && wasUsing) {
            commitDrag();
        }
        wasUsing = using;
    }

    /** Snapshot live poses for every selected actor and begin the multi-actor session. */
    private static void beginDrag(UUID primaryId, ActorTransformSession.Pose primaryLive) {
        ReplayServer server = FlashReplay.getReplayServer();
        Map<UUID, ActorTransformSession.Pose> live = new LinkedHashMap<>();
        for (UUID id : ActorPanelState.SELECTION.selected()) {
            Entity p = server.getInsertedActorPuppet(id);
            if (p != null) live.put(id, poseOf(p));
        }
        // Without puppets no session opens, so the non-scale commit and the live writes are
        // skipped.
        if (live.isEmpty()) return;
        ActorTransformSession.Pose pivot = PivotResolver.resolve(
            new ArrayList<>(live.values()),
            live.getOrDefault(primaryId, primaryLive),
            ActorToolModeService.INSTANCE.pivotMode(),
            null);
        SESSION.begin(live, pivot);
        dragStartPrimary = live.getOrDefault(primaryId, primaryLive);
        // The tick is fixed at drag start, so moving the playhead mid-drag still writes to the
        // same keyframes.
        dragTick = ActorPanelState.currentTick();
        baselineCaptured = false;
        // The baseline is captured lazily on the first live write, not here.
        dragBaseline = new LinkedHashMap<>();
        dragStartScale = readBaseScale(primaryId);
        pendingScale = dragStartScale;
    }

    /** Current committed pehkui base scale for drag start, or 1.0. */
    private static double readBaseScale(UUID actorId) {
        var st = EditorStateManager.getCurrent();
        if (st == null) return 1.0d;
        Actor a = ActorSceneAccess.find(ActorSceneAccess.snapshotActors(st), actorId);
        if (a == null || a.identity == null) return 1.0d;
        // The value is stored as a float. A missing key counts as 1.0.
        return a.identity.pehkuiScales
            .getOrDefault(PEHKUI_BASE_KEY, 1.0f).doubleValue();
    }

    /**
     * Live write: translate/rotate update the session preview and stamp the drag tick's keyframes;
     * scale only updates the pending scale.
     */
    private static void applyLive(ActorTransformSession.Pose newPrimary) {
        // This is null when no session was begun for this drag.
        if (dragStartPrimary == null) return;
        var tools = ActorToolModeService.INSTANCE;

        if (tools.mode() == ToolMode.SCALE) {
            double factor = ScaleDragMath.uniformFactor(model16);
            // The factor is applied to the drag-start scale, not to pendingScale, so it does not
            // compound across frames.
            pendingScale = ScaleDragMath.newScale(dragStartScale, factor, tools.scaleSnap(), tools.snapEnabled());
            // Scale-uniform: no multi-actor session move.
            return;
        }

        if (tools.mode() == ToolMode.ROTATE) {
            double snapDeg = tools.snapEnabled() ? tools.rotateSnap() : 0d;
            // Deltas are taken from the drag-start pose, not the previous frame, so snapping
            // applies to the whole drag.
            double dYaw = CameraGizmoMath.wrapDegrees(newPrimary.yaw() - dragStartPrimary.yaw());
            SESSION.previewRotateYaw(dYaw, snapDeg);
        } else {
            double snap = tools.snapEnabled() ? tools.translateSnap() : 0d;
            SESSION.previewTranslate(
                newPrimary.x() - dragStartPrimary.x(),
                newPrimary.y() - dragStartPrimary.y(),
                newPrimary.z() - dragStartPrimary.z(),
                null, snap);
        }

        var editorState = EditorStateManager.getCurrent();
        if (editorState == null) return;
        var preview = SESSION.preview();
        // The tick is copied so the lambda keeps this drag's tick even after cancelDrag resets the
        // field.
        int tick = dragTick;
        ActorSceneAccess.mutate(editorState, es -> {
            // The baseline is captured inside the first mutation, before the first stamp, so it
            // holds the pre-drag keyframes; later frames reuse it.
            if (!baselineCaptured) {
                dragBaseline = ActorTransformSession.captureMotionKeyframes(
                    es, preview.keySet(), tick);
                baselineCaptured = true;
            }
            ActorTransformSession.stampLive(es, preview, dragBaseline, tick);
        });
    }

    /** Commit translate/rotate as ONE undo step; scale commit is in {@link #commitScale()}. */
    private static void commitDrag() {
        // The scale path commits the base scale and leaves motion keyframes untouched.
        if (ActorToolModeService.INSTANCE.mode() == ToolMode.SCALE) { commitScale(); cancelDrag(); return; }
        var editorState = EditorStateManager.getCurrent();
        // Without a captured baseline nothing was written, for example on a click without
        // movement, so no undo step is recorded.
        if (editorState != null && SESSION.isActive() && baselineCaptured) {
            var finalPoses = SESSION.preview();
            String desc = (ActorToolModeService.INSTANCE.mode() == ToolMode.ROTATE)
                ? "Rotate actor" : "Move actor";
            int tick = dragTick;
            // The locals keep this drag's baseline and tick. cancelDrag replaces the field with a
            // new map and leaves this one intact.
            Map<UUID, ActorMotionKeyframe> baseline = dragBaseline;
            ActorSceneAccess.mutate(editorState, es ->
                ActorTransformSession.commitDrag(es, baseline, finalPoses, tick, desc));
        }
        cancelDrag();
    }

    /** Commit the pending Pehkui base scale of the primary actor as a single undo step. */
    private static void commitScale() {
        var editorState = EditorStateManager.getCurrent();
        UUID primaryId = ActorPanelState.SELECTION.primary();
        if (editorState == null || primaryId == null) return;
        // The value is narrowed to float to match the stored scale map.
        float finalScale = (float) pendingScale;

        ActorCommandHistory.editActor(editorState, primaryId, live -> {
            if (live.identity != null) live.identity.pehkuiScales.put(PEHKUI_BASE_KEY, finalScale);
        }, "Scale actor");
    }

    /**
     * Drag ended while the gizmo was unavailable: restores the keyframes captured at the start of the
     * drag instead of committing, then clears the drag state.
     */
    private static void abandonDrag() {
        var editorState = EditorStateManager.getCurrent();
        // Only keyframes that were actually written are restored.
        if (editorState != null && baselineCaptured) {
            Map<UUID, ActorMotionKeyframe> baseline = dragBaseline;
            int tick = dragTick;
            ActorSceneAccess.mutate(editorState, es ->
                ActorTransformSession.restoreMotionKeyframes(es, baseline, tick));
        }
        cancelDrag();
    }

    /**
     * This leaves the scale fields and mouseOver alone; beginDrag and the next frame reset them.
     */
    private static void cancelDrag() {
        SESSION.cancel();
        wasUsing = false;
        baselineCaptured = false;
        dragBaseline = new LinkedHashMap<>();
        dragStartPrimary = null;
        dragTick = -1;
    }

    /** Extract actor pose from the manipulated model matrix. */
    private static ActorTransformSession.Pose poseFromMatrix(Vec3 camera) {
        var p = CameraGizmoMath.extractPose(model16, camera.x, camera.y, camera.z, 0f);
        // Head yaw is set to the body yaw taken from the matrix.
        return new ActorTransformSession.Pose(p.x, p.y, p.z, p.yaw, p.pitch, p.yaw);
    }

    private static ActorTransformSession.Pose poseOf(Entity e) {
        return new ActorTransformSession.Pose(
            e.getX(), e.getY(), e.getZ(),
            e.getYRot(), e.getXRot(), e.getYHeadRot());
    }

    // ImGuizmo operation bits: 1/2/4 translate X/Y/Z, 7 translate all, 16 rotate around Y (yaw),
    // 896 scale X/Y/Z.
    private static int resolveOperation() {
        var tools = ActorToolModeService.INSTANCE;
        if (tools.mode() == ToolMode.SCALE) return Operation.SCALE;
        if (tools.mode() == ToolMode.ROTATE) return Operation.ROTATE_Y;
        // An axis constraint applies only to translation; anything other than X, Y or Z moves on
        // all axes.
        ActorToolModeService.Axis axis = tools.constrainedAxis();
        if (axis == ActorToolModeService.Axis.X) return Operation.TRANSLATE_X;
        if (axis == ActorToolModeService.Axis.Y) return Operation.TRANSLATE_Y;
        if (axis == ActorToolModeService.Axis.Z) return Operation.TRANSLATE_Z;
        return Operation.TRANSLATE;
    }
}
