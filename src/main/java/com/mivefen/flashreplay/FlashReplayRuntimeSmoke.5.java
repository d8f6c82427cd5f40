package com.mivefen.flashreplay;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigRequest;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraTrackWriter;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.CameraGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CinematicCurveEditorWindow;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditWindow;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportReview;
import com.mivefen.flashreplay.exporting.deliverable.ExportReviewService;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.slf4j.Logger;

/*
 * Drives runtime smoke checks for the replay editor: the video keyframe, keyframe
 * right-click, camera rig, review approval and curve editor flows, each with its
 * wait and timeout logic.
 */
final class FlashReplayRuntimeSmoke {

    /**
     * Gates every flow. None of the tick methods act until this is true.
     */
    private boolean openReplayFinished;

    private boolean openReplayCameraGizmoRequested;
    private boolean openReplayCameraGizmoFinished;
    private int openReplayCameraGizmoWaitTicks;

    private boolean openReplayVideoKeyframeRequested;
    private boolean openReplayVideoKeyframeFinished;
    private int openReplayVideoKeyframeWaitTicks;
    private boolean openReplayVideoKeyframeEditorRendered;

    private boolean openReplayKeyframeRightClickRequested;
    private boolean openReplayKeyframeRightClickClickQueued;
    private boolean openReplayKeyframeRightClickFinished;
    private int openReplayKeyframeRightClickWaitTicks;
    /**
     * Both values are -1 until the right-click flow has authored its keyframe.
     */
    private int openReplayKeyframeRightClickTrackIndex = -1;
    private int openReplayKeyframeRightClickTick = -1;
    private boolean openReplayKeyframeRightClickEditorRendered;

    private boolean openReplayCameraRigFinished;
    private int openReplayCameraRigWaitTicks;

    private boolean openReplayReviewApproveRequested;
    private boolean openReplayReviewApproveFinished;
    private int openReplayReviewApproveWaitTicks;
    /**
     * The remembered export output path is the key used to find the deliverable in the catalog.
     */
    private Path openReplayReviewApproveOutput;
    private boolean openReplayCurveEditorRequested;
    private boolean openReplayCurveEditorFinished;
    private int openReplayCurveEditorWaitTicks;

    private void tickOpenReplayVideoKeyframe(Minecraft minecraft, Logger logger) {
        // Each flow does nothing until the replay has opened. After it is marked finished by
        // success, failure or timeout, it also stays inert.
        if (!this.openReplayFinished || this.openReplayVideoKeyframeFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        Entity cameraEntity = minecraft.getCameraEntity();
        // Falls back to the local player when no camera entity is set.
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }

        // Every tick with a missing prerequisite counts toward the timeout, so the flow ends even
        // if the replay UI never becomes active.
        if (replayServer == null || editorState == null || cameraEntity == null || !ReplayUI.isActive()) {
            this.waitForVideoKeyframe(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayVideoKeyframeRequested) {
            this.openReplayVideoKeyframeRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // A negative replay tick is clamped to 0 before the keyframe is authored there.
            int keyTick = Math.max(0, replayServer.getReplayTick());
            if (!CameraGizmo.prepareRuntimeSmokeCameraKeyframe(editorState, cameraEntity, keyTick)) {
                this.openReplayVideoKeyframeFinished = true;
                logger.error("Replay video keyframe runtime smoke failed to author camera keyframe");
                return;
            }
            int trackIndex = runtimeSmokeTrackIndex(editorState, CameraKeyframeType.INSTANCE);
            if (trackIndex < 0) {
                this.openReplayVideoKeyframeFinished = true;
                logger.error("Replay video keyframe runtime smoke failed to resolve authored camera keyframe track");
                return;
            }
            // The return value is ignored. This call only drops an earlier render signal, so only
            // a render after this open can satisfy the check below.
            KeyframeEditWindow.consumeRuntimeSmokeRendered();
            KeyframeEditWindow.open(trackIndex, keyTick);
        }

        // Playback is paused again on every tick, not just once, so the replay stays still while
        // the flow waits.
        replayServer.replayPaused = true;
        // The render signal is consumed when read, so once it has been seen the result is latched
        // in the field.
        if (!this.openReplayVideoKeyframeEditorRendered) {
            this.openReplayVideoKeyframeEditorRendered = KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }
        // Both the gizmo and the keyframe editor must have rendered before the flow passes.
        if (CameraGizmo.hasRenderedAtLeastOnce() && this.openReplayVideoKeyframeEditorRendered) {
            this.openReplayVideoKeyframeFinished = true;
            logger.info("[Flash Replay] Replay video keyframe runtime smoke rendered camera keyframe on timeline");
            return;
        }

        this.waitForVideoKeyframe(logger, "waiting for CameraGizmo.hasRenderedAtLeastOnce");
    }

    private void tickOpenReplayKeyframeRightClick(Minecraft minecraft, Logger logger) {
        if (!this.openReplayFinished || this.openReplayKeyframeRightClickFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }

        if (replayServer == null || editorState == null || cameraEntity == null || !ReplayUI.isActive()) {
            this.waitForKeyframeRightClick(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayKeyframeRightClickRequested) {
            this.openReplayKeyframeRightClickRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            TimelineWindow.open().set(true);
            // The tick is stored so that the authored keyframe, the probe lookup and the
            // pinned-tick check all use the same value.
            this.openReplayKeyframeRightClickTick = runtimeSmokeInteriorTimelineTick(replayServer.getTotalReplayTicks());
            if (!CameraGizmo.prepareRuntimeSmokeCameraKeyframe(editorState, cameraEntity, this.openReplayKeyframeRightClickTick)) {
                this.openReplayKeyframeRightClickFinished = true;
                logger.error("Replay keyframe right-click runtime smoke failed to author camera keyframe");
                return;
            }
            this.openReplayKeyframeRightClickTrackIndex = runtimeSmokeTrackIndex(editorState, CameraKeyframeType.INSTANCE);
            if (this.openReplayKeyframeRightClickTrackIndex < 0) {
                this.openReplayKeyframeRightClickFinished = true;
                logger.error("Replay keyframe right-click runtime smoke failed to resolve authored camera keyframe track");
                return;
            }
            // Any open keyframe editor is closed and its render signal cleared. Only an editor
            // opened by the injected right click can pass the check below.
            KeyframeEditWindow.close();
            KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }

        replayServer.replayPaused = true;
        // The click is queued only once. Until the timeline reports a marker position, the flow
        // waits without clicking.
        if (!this.openReplayKeyframeRightClickClickQueued) {
            Vector2f probe = TimelineWindow.runtimeSmokeKeyframeProbeCenter(
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick
            );
            if (probe == null) {
                this.waitForKeyframeRightClick(logger, "waiting for rendered keyframe marker probe");
                return;
            }

            // Button 1 is the right mouse button
            ReplayUI.imguiGlfw.requestRuntimeSmokeMouseClick(probe.x(), probe.y(), 1);
            this.openReplayKeyframeRightClickClickQueued = true;
            logger.info("[Flash Replay] Replay keyframe right-click runtime smoke queued right click: track={}, tick={}, x={}, y={}",
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick,
                    probe.x(),
                    probe.y()
            );
        }

        if (!this.openReplayKeyframeRightClickEditorRendered) {
            this.openReplayKeyframeRightClickEditorRendered = KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }
        // The pinned track and tick must match the authored keyframe, so an editor pinned to some
        // other keyframe does not count.
        if (this.openReplayKeyframeRightClickEditorRendered
                && KeyframeEditWindow.hasPinnedKeyframe()
                && KeyframeEditWindow.pinnedTrack() == this.openReplayKeyframeRightClickTrackIndex
                && KeyframeEditWindow.pinnedTick() == this.openReplayKeyframeRightClickTick) {
            this.openReplayKeyframeRightClickFinished = true;
            logger.info("[Flash Replay] Replay keyframe right-click runtime smoke opened dedicated keyframe editor");
            return;
        }

        this.waitForKeyframeRightClick(logger, "waiting for KeyframeEditWindow right-click render");
    }

    /**
     * Returns the index of the first track whose type is this exact instance (compared by
     * identity). Returns -1 when there is no scene or no such track. The read stamp is released in
     * the finally block on every path, including the early returns.
     */
    private static int runtimeSmokeTrackIndex(EditorState editorState, KeyframeType<?> type) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return -1;
            }
            for (int i = 0; i < scene.keyframeTracks.size(); i++) {
                if (scene.keyframeTracks.get(i).keyframeType == type) {
                    return i;
                }
            }
            return -1;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Progress is logged once at wait tick 40 and once at 160. Because the counter is raised
     * before the check, the flow gives up on the 321st waiting tick.
     */
    private void waitForCameraGizmo(Logger logger, String reason) {
        this.openReplayCameraGizmoWaitTicks++;
        if (this.openReplayCameraGizmoWaitTicks == 40 || this.openReplayCameraGizmoWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay camera gizmo runtime smoke {}; requested={}, replayUiActive={}",
                    reason,
                    this.openReplayCameraGizmoRequested,
                    ReplayUI.isActive()
            );
        }
        if (this.openReplayCameraGizmoWaitTicks > 320) {
            this.openReplayCameraGizmoFinished = true;
            logger.error(
                    "Replay camera gizmo runtime smoke timed out: {}; requested={}, available={}",
                    reason,
                    this.openReplayCameraGizmoRequested,
                    CameraGizmo.hasRenderedAtLeastOnce()
            );
        }
    }

    private void waitForVideoKeyframe(Logger logger, String reason) {
        this.openReplayVideoKeyframeWaitTicks++;
        if (this.openReplayVideoKeyframeWaitTicks == 40 || this.openReplayVideoKeyframeWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay video keyframe runtime smoke {}; requested={}, replayUiActive={}",
                    reason,
                    this.openReplayVideoKeyframeRequested,
                    ReplayUI.isActive()
            );
        }
        if (this.openReplayVideoKeyframeWaitTicks > 320) {
            this.openReplayVideoKeyframeFinished = true;
            logger.error(
                    "Replay video keyframe runtime smoke timed out: {}; requested={}, rendered={}",
                    reason,
                    this.openReplayVideoKeyframeRequested,
                    CameraGizmo.hasRenderedAtLeastOnce()
            );
        }
    }

    /**
     * This flow allows 360 wait ticks instead of 320. Logs include probe and mouse-injection
     * diagnostics to show why the click did not land.
     */
    private void waitForKeyframeRightClick(Logger logger, String reason) {
        this.openReplayKeyframeRightClickWaitTicks++;
        if (this.openReplayKeyframeRightClickWaitTicks == 40 || this.openReplayKeyframeRightClickWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay keyframe right-click runtime smoke {}; requested={}, clickQueued={}, replayUiActive={}, probe={}, injection={}",
                    reason,
                    this.openReplayKeyframeRightClickRequested,
                    this.openReplayKeyframeRightClickClickQueued,
                    ReplayUI.isActive(),
                    TimelineWindow.runtimeSmokeKeyframeProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics()
            );
        }
        if (this.openReplayKeyframeRightClickWaitTicks > 360) {
            this.openReplayKeyframeRightClickFinished = true;
            logger.error(
                    "Replay keyframe right-click runtime smoke timed out: {}; requested={}, clickQueued={}, editorRendered={}, pinnedTrack={}, pinnedTick={}, expectedTrack={}, expectedTick={}, probe={}, injection={}",
                    reason,
                    this.openReplayKeyframeRightClickRequested,
                    this.openReplayKeyframeRightClickClickQueued,
                    this.openReplayKeyframeRightClickEditorRendered,
                    KeyframeEditWindow.pinnedTrack(),
                    KeyframeEditWindow.pinnedTick(),
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick,
                    TimelineWindow.runtimeSmokeKeyframeProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics()
            );
        }
    }

    private void tickOpenReplayCameraRig(Logger logger) {
        if (!this.openReplayFinished || this.openReplayCameraRigFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        CinematicRuntimeEditor backend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // Waits until a cinematic backend with an active shot exists. It gives up after 300 ticks,
        // with progress logs at ticks 40 and 160.
        if (replayServer == null || backend == null || backend.activeShot() == null) {
            this.openReplayCameraRigWaitTicks++;
            if (this.openReplayCameraRigWaitTicks == 40 || this.openReplayCameraRigWaitTicks == 160) {
                logger.info(
                        "[Flash Replay] Replay camera rig runtime smoke waiting; backend={}, replayServer={}",
                        backend != null,
                        replayServer != null
                );
            }
            if (this.openReplayCameraRigWaitTicks > 300) {
                this.openReplayCameraRigFinished = true;
                logger.error(
                        "Replay camera rig runtime smoke timed out; backend={}, replayServer={}",
                        backend != null,
                        replayServer != null
                );
            }
            return;
        }

        try {
            CinematicShot shot = backend.activeShot();
            // A negative source start is clamped to tick 0.
            int start = Math.max(0, shot.sourceStartTick);
            // The end is forced at least one tick past the start, so the rig and bake always get a
            // non-empty range even when sourceEndTick is at or before the start.
            int end = Math.max(start + 1, shot.sourceEndTick);
            CameraTrackWriter.WriteResult rigResult = backend.applyCameraRig(CameraRigRequest.dolly(
                    start,
                    end,
                    new CameraPose(new Vector3d(0.0, 72.0, 0.0), 0.0f, 0.0f, 0.0f, null),
                    new CameraPose(new Vector3d(12.0, 74.0, 12.0), 90.0f, -10.0f, 0.0f, null),
                    InterpolationType.LINEAR
            ).withTrackNamePrefix("Rig Smoke"));
            // A rig that reports no written track indices counts as a failure, and the bake is not
            // attempted.
            if (rigResult.trackIndices().isEmpty()) {
                this.openReplayCameraRigFinished = true;
                logger.error("Replay camera rig runtime smoke applied a rig but wrote no camera track");
                return;
            }

            // Keys scale with the shot length at one per five ticks plus the two endpoints, capped
            // at 64. For example, a 100-tick range gives 100 / 5 + 2 = 22 keys, a 1-tick range
            // gives 2, and a 400-tick range gives 82, which is capped to 64.
            int bakeKeys = Math.max(2, Math.min(64, ((end - start) / 5) + 2));
            CameraTrackWriter.WriteResult bakeResult = backend.bakeConstantSpeedCameraPath(
                    start,
                    end,
                    bakeKeys,
                    InterpolationType.SMOOTH
            );
            if (bakeResult.trackIndices().isEmpty()) {
                this.openReplayCameraRigFinished = true;
                logger.error("Replay camera rig runtime smoke baked a constant-speed path but wrote no track");
                return;
            }

            // The project is saved only after both the rig and the bake have written tracks.
            backend.saveIfNeeded();
            this.openReplayCameraRigFinished = true;
            logger.info(
                    "[Flash Replay] Replay camera rig runtime smoke applied rig and constant-speed bake tracks: rigTracks={}, bakeTracks={}, range={}-{}",
                    rigResult.trackIndices().size(),
                    bakeResult.trackIndices().size(),
                    start,
                    end
            );
        } catch (Throwable throwable) {
            this.openReplayCameraRigFinished = true;
            logger.error("Replay camera rig runtime smoke failed", throwable);
        }
    }

    private void tickOpenReplayReviewApprove(Minecraft minecraft, Logger logger) {
        if (!this.openReplayFinished || this.openReplayReviewApproveFinished) {
            return;
        }

        if (!this.openReplayReviewApproveRequested) {
            // This return skips waitForReviewApprove. Time spent waiting for another export is
            // therefore not counted toward the 600-tick limit.
            if (FlashReplay.hasExportJob()) {
                return; // wait for prior export jobs to settle before starting one
            }
            if (!ReplayUI.isActive()) {
                this.waitForReviewApprove(logger, "waiting for replay UI");
                return;
            }
            try {
                ExportSettings settings = this.createRuntimeSmoke4kExportSettings(minecraft, logger);
                if (settings == null) {
                    this.waitForReviewApprove(logger, "waiting for export settings prerequisites");
                    return;
                }
                // If no job is started, requested stays false and the next tick tries again. Those
                // retries do not advance the wait counter.
                if (FlashReplay.startExportJobIfIdle(settings) != null) {
                    this.openReplayReviewApproveRequested = true;
                    this.openReplayReviewApproveOutput = settings.output();
                }
            } catch (Throwable throwable) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke failed to start export", throwable);
            }
            return;
        }

        // Once requested, this waits until no export job is running. It also waits if the settings
        // gave no output path, because the deliverable is looked up by that path.
        if (FlashReplay.hasExportJob() || this.openReplayReviewApproveOutput == null) {
            this.waitForReviewApprove(logger, "waiting for export job to finish");
            return;
        }

        try {
            Path dataRoot = FlashReplay.getPublicDataDirectory();
            Path catalogPath = FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot);
            ExportDeliverable deliverable = ExportDeliverableIndex.load(catalogPath, dataRoot)
                    .findByOutputPath(this.openReplayReviewApproveOutput)
                    .orElse(null);
            // The catalog may be written after the job ends, so a missing entry is treated as a
            // wait, not a failure.
            if (deliverable == null) {
                this.waitForReviewApprove(logger, "waiting for export deliverable to be catalogued");
                return;
            }

            ExportReviewService reviewService = new ExportReviewService(catalogPath, dataRoot);
            long now = System.currentTimeMillis();
            // The deliverable is moved to SELECTED first and then to APPROVED. The approval gets a
            // timestamp one millisecond later, so the two updates never share a time.
            boolean selected = reviewService.updateReview(
                    deliverable.deliverableId(), ExportReview.Status.SELECTED, List.of(), now);
            boolean approved = reviewService.updateReview(
                    deliverable.deliverableId(), ExportReview.Status.APPROVED,
                    List.of("runtime smoke approval"), now + 1L);

            if (!selected || !approved) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke could not transition deliverable (selected={}, approved={}); qc={}",
                        selected, approved, deliverable.validationReport().status());
                return;
            }

            // The catalog is loaded again from disk, so the check sees what was persisted rather
            // than only the boolean results of updateReview.
            ExportDeliverable reloaded = ExportDeliverableIndex.load(catalogPath, dataRoot)
                    .findByOutputPath(this.openReplayReviewApproveOutput)
                    .orElse(null);
            // A deliverable missing on reload yields a null status, which fails the APPROVED check
            // below.
            ExportReview.Status finalStatus = reloaded == null ? null : reloaded.review().status();
            if (finalStatus != ExportReview.Status.APPROVED) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke deliverable did not persist APPROVED (was {})", finalStatus);
                return;
            }

            this.openReplayReviewApproveFinished = true;
            logger.info("[Flash Replay] Replay review runtime smoke selected and approved an export deliverable: deliverable={}, qc={}",
                    reloaded.deliverableId(), reloaded.validationReport().status());
        } catch (Throwable throwable) {
            this.openReplayReviewApproveFinished = true;
            logger.error("Replay review runtime smoke failed", throwable);
        }
    }

    /**
     * Review waits log at ticks 40 and 200 and give up after 600, since they span a full export.
     */
    private void waitForReviewApprove(Logger logger, String reason) {
        this.openReplayReviewApproveWaitTicks++;
        if (this.openReplayReviewApproveWaitTicks == 40 || this.openReplayReviewApproveWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay review runtime smoke {}; requested={}, exportJobActive={}",
                    reason,
                    this.openReplayReviewApproveRequested,
                    FlashReplay.hasExportJob()
            );
        }
        if (this.openReplayReviewApproveWaitTicks > 600) {
            this.openReplayReviewApproveFinished = true;
            logger.error("Replay review runtime smoke timed out: {}", reason);
        }
    }

    private void tickOpenReplayCurveEditor(Logger logger) {
        if (!this.openReplayFinished || this.openReplayCurveEditorFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null || !ReplayUI.isActive()) {
            this.waitForCurveEditor(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayCurveEditorRequested) {
            this.openReplayCurveEditorRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // The plot flag is cleared before authoring, so a plot drawn earlier cannot satisfy
            // the check.
            CinematicCurveEditorWindow.resetRuntimeSmokeRenderedPlot();
            if (!this.authorRuntimeSmokeCurves(editorState)) {
                this.openReplayCurveEditorFinished = true;
                logger.error("Replay curve editor runtime smoke failed to author FOV/speed curves");
                return;
            }
            // The curve editor window is registered as opened only after the curves were authored
            // successfully.
            FlashReplay.getConfig().internal.openedWindows.add("cinematic_curve_editor");
            replayServer.replayPaused = true;
        }

        if (CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()) {
            this.openReplayCurveEditorFinished = true;
            logger.info("[Flash Replay] Replay curve editor runtime smoke rendered plotted curves");
            return;
        }

        this.waitForCurveEditor(logger, "waiting for CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot");
    }

    private void waitForCurveEditor(Logger logger, String reason) {
        this.openReplayCurveEditorWaitTicks++;
        if (this.openReplayCurveEditorWaitTicks == 40 || this.openReplayCurveEditorWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay curve editor runtime smoke {}; requested={}, replayUiActive={}, plotted={}",
                    reason,
                    this.openReplayCurveEditorRequested,
                    ReplayUI.isActive(),
                    CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()
            );
        }
        if (this.openReplayCurveEditorWaitTicks > 320) {
            this.openReplayCurveEditorFinished = true;
            logger.error(
                    "Replay curve editor runtime smoke timed out: {}; requested={}, plotted={}",
                    reason,
                    this.openReplayCurveEditorRequested,
                    CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()
            );
        }
    }

}
