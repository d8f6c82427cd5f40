package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraPreset;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraService;
import com.mivefen.flashreplay.editor.ui.actor.StageStillBatchPlanner;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.joml.Vector3d;
import org.slf4j.Logger;

final class FlashReplayRuntimeSmoke {
    static record RuntimeSmoke4kExportPlan(int startTick, int endTick,
                                           ExportCinematicRef cinematicRef) {
    }

    /**
     * A fixed UUID lets every stage and the final removal address the same actor.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID
            .fromString("00000000-0000-0000-0000-00000000a506");

    private boolean openReplayFinished;

    private boolean openReplayActorAppearanceRenderStateRequested;
    private boolean openReplayActorAppearanceRenderStateCleanupRequested;
    private boolean openReplayActorAppearanceRenderStateObserved;
    private boolean openReplayActorAppearanceRenderStateExportStarted;
    private boolean openReplayActorAppearanceRenderStateFinished;
    /**
     * This stays -1 until the keyframe has been authored.
     */
    private int openReplayActorAppearanceRenderStateTick = -1;
    private int openReplayActorAppearanceRenderStateWaitTicks;
    private Vector3d openReplayActorAppearanceRenderStateActorPosition;
    private Path openReplayActorAppearanceRenderStateExportOutput;

    private boolean openReplayActorStageCameraFinished;
    private boolean openReplayActorStageCameraRequested;
    private boolean openReplayActorStageCameraSeededCreated;
    /**
     * -1 means no starting count has been captured yet.
     */
    private int openReplayActorStageCameraSeededStartingCount = -1;

    /**
     * This is a one-step-per-call state machine: author the identity and keyframe, observe the
     * puppet, start the 4K export, validate the output, remove the actor, then finish. Each branch
     * returns, so at most one stage runs per tick. Success, a caught failure or the timeout all
     * set the finished flag.
     */
    private void tickOpenReplayActorAppearanceRenderState(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorAppearanceRenderStateFinished) {
            return;
        }
        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }

        // Requested is set only after the fixture, skin file, cape file and a camera entity are
        // all available. Until then each call only waits.
        if (!openReplayActorAppearanceRenderStateRequested && ReplayUI.isActive()) {
            ensureOpenReplayActorPanelFixture();
            Optional<Path> skinPath = ensureRuntimeSmokeActorRenderStateSkinFile(logger);
            Optional<Path> capePath = ensureRuntimeSmokeActorCapeTextureFile(logger);
            if (skinPath.isEmpty() || capePath.isEmpty() || !runtimeSmokeActorPanelFixturePresent(editorState)) {
                waitForActorAppearanceRenderState(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            openReplayActorAppearanceRenderStateRequested = true;
            ActorPanelState.selectActorForCurrentContext(
                    editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
            Entity camera = minecraft.getCameraEntity();
            if (camera == null) {
                camera = minecraft.player;
            }
            if (camera == null) {
                waitForActorAppearanceRenderState(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            // The position is captured once and reused for both the motion keyframe and the export
            // camera placement.
            openReplayActorAppearanceRenderStateActorPosition =
                    runtimeSmokeActorExportActorPosition(camera);
            // Keyframe a few ticks ahead so playback reaches it after resuming.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            ActorCommandHistory.editActor(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                    actor -> {
                        ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                        identity.setSkinFromFile(skinPath.get().toString());
                        identity.capeFilePath = capePath.get().toString();
                        identity.pehkuiScales.put("pehkui:base", 1.5f);
                        identity.curios.put("curios:back", new ItemStack[]{
                                new ItemStack(Items.ELYTRA),
                                new ItemStack(Items.FIREWORK_ROCKET)});
                    },
                    "Edit actor appearance/equipment");
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor live = ActorSceneAccess.find(scene.actors(),
                        OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
                if (live != null) {
                    live.tracks.ensureMotionTrack(scene);
                    scene.setKeyframe(live.tracks.motionTrackIndex, keyframeTick,
                            new ActorMotionKeyframe(
                                    openReplayActorAppearanceRenderStateActorPosition,
                                    runtimeSmokeActorCustomCapeExportActorYaw(), 0.0f,
                                    runtimeSmokeActorCustomCapeExportActorYaw(),
                                    false, false, true));
                }
            });
            openReplayActorAppearanceRenderStateTick = keyframeTick;
            // Playback resumes at 20 ticks per second so the replay reaches the keyframe tick.
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            logger.info(
                    "[Flash Replay] Replay Actor Studio appearance runtime smoke authored render-state identity: tick={}",
                    keyframeTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean renderStateMatches = puppetPresent
                && runtimeSmokeActorAppearanceRenderStateMatches(editorState, puppet);
        int tick = replayServer.getReplayTick();
        // Observation needs both a matching puppet render state and a replay tick at or past the
        // keyframe tick.
        if (!openReplayActorAppearanceRenderStateObserved
                && openReplayActorAppearanceRenderStateRequested
                && renderStateMatches
                && tick >= openReplayActorAppearanceRenderStateTick) {
            openReplayActorAppearanceRenderStateObserved = true;
            // Playback is paused once the state is seen, so the export begins from a fixed tick.
            replayServer.replayPaused = true;
            logger.info(
                    "[Flash Replay] Replay Actor Studio appearance runtime smoke observed render-state identity: tick={}, puppet={}",
                    tick, puppet.getId());
            return;
        }

        if (openReplayActorAppearanceRenderStateObserved && !openReplayActorAppearanceRenderStateExportStarted
                && !FlashReplay.hasExportJob()) {
            try {
                int startTick = Math.max(0, openReplayActorAppearanceRenderStateTick);
                // The range is clamped to at least one tick. For example, start 43 with 1000 total
                // ticks gives end 45. Start 43 with only 43 total ticks still gives end 44.
                int endTick = Math.max(startTick + 1, Math.min(replayServer.getTotalReplayTicks(),
                        startTick + 2));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(minecraft, logger,
                        "actor-custom-cape-export.mp4", "runtime-smoke-actor-custom-cape-export",
                        new RuntimeSmoke4kExportPlan(startTick, endTick,
                                runtimeSmokeActiveExportRef()),
                        runtimeSmokeActorCustomCapeExportCameraPosition(
                                openReplayActorAppearanceRenderStateActorPosition),
                        runtimeSmokeActorCustomCapeExportCameraYaw(),
                        runtimeSmokeActorCustomCapeExportCameraPitch());
                // A null settings value returns without finishing, so the export start is tried
                // again on a later tick.
                if (settings == null) return;
                // A null result leaves exportStarted false, so the start is retried while another
                // job is running.
                if (FlashReplay.startExportJobIfIdle(settings) != null) {
                    openReplayActorAppearanceRenderStateExportStarted = true;
                    openReplayActorAppearanceRenderStateExportOutput = settings.output();
                    logger.info("{}: {}",
                            "[Flash Replay] Replay 4K export runtime smoke started",
                            settings.output());
                }
            } catch (Throwable throwable) {
                openReplayActorAppearanceRenderStateFinished = true;
                logger.error("Replay Actor Studio appearance custom-cape export runtime smoke failed to start",
                        throwable);
            }
            return;
        }

        if (openReplayActorAppearanceRenderStateExportStarted
                && openReplayActorAppearanceRenderStateExportOutput != null
                && !FlashReplay.hasExportJob() && !openReplayActorAppearanceRenderStateCleanupRequested) {
            try {
                // A missing or empty output file returns early, and the check repeats on the next
                // tick.
                if (!Files.isRegularFile(openReplayActorAppearanceRenderStateExportOutput)
                        || Files.size(openReplayActorAppearanceRenderStateExportOutput) <= 0L) return;
                if (!validateExport4kDeliverable(openReplayActorAppearanceRenderStateExportOutput,
                        logger)) return;
                // Removing the actor does not finish the smoke. Completion waits until the
                // inserted puppet is gone.
                ActorSceneAccess.mutate(editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                openReplayActorAppearanceRenderStateCleanupRequested = true;
            } catch (Throwable throwable) {
                openReplayActorAppearanceRenderStateFinished = true;
                logger.error("Replay Actor Studio appearance custom-cape export runtime smoke failed to inspect output",
                        throwable);
            }
            return;
        }

        if (openReplayActorAppearanceRenderStateCleanupRequested && !puppetPresent) {
            openReplayActorAppearanceRenderStateFinished = true;
            // The scene is marked saved here for the same reason, after the actor's removal is
            // confirmed.
            editorState.markSaved();
            logger.info(
                    "[Flash Replay] Replay Actor Studio appearance runtime smoke published skin and compat render state");
            logger.info("{}: {}",
                    "[Flash Replay] Replay Actor Studio appearance runtime smoke exported custom cape texture",
                    openReplayActorAppearanceRenderStateExportOutput);
            return;
        }

        waitForActorAppearanceRenderState(logger, tick, puppetPresent, renderStateMatches);
        // The smoke gives up once the wait counter passes 520. All stage flags are logged so the
        // log shows which step stalled.
        if (openReplayActorAppearanceRenderStateWaitTicks > 520) {
            openReplayActorAppearanceRenderStateFinished = true;
            logger.error(
                    "Replay Actor Studio appearance render-state runtime smoke timed out; requested={}, tick={}, actorTick={}, puppetPresent={}, renderStateMatches={}, observed={}, exportStarted={}, cleanup={}, output={}",
                    openReplayActorAppearanceRenderStateRequested, tick,
                    openReplayActorAppearanceRenderStateTick,
                    puppetPresent, renderStateMatches,
                    openReplayActorAppearanceRenderStateObserved,
                    openReplayActorAppearanceRenderStateExportStarted,
                    openReplayActorAppearanceRenderStateCleanupRequested,
                    openReplayActorAppearanceRenderStateExportOutput);
        }
    }

    /**
     * The first call resets the rendered-rail marker, opens the actors window and requests the
     * rail. Later calls wait until the rail has rendered. The seeded variant takes its own path,
     * and the plain path runs its whole check in one call.
     */
    private void tickOpenReplayActorStageCamera(Minecraft minecraft, Logger logger, boolean seededVisual) {
        if (!openReplayFinished || openReplayActorStageCameraFinished) return;
        if (!openReplayActorStageCameraRequested) {
            openReplayActorStageCameraRequested = true;
            openReplayActorStageCameraSeededCreated = false;
            openReplayActorStageCameraSeededStartingCount = -1;
            ActorStageCameraSection.resetRuntimeSmokeRenderedStageCameraRail();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
            ActorPanelWindow.requestRuntimeSmokeStageCameraRail();
        }
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        Entity camera = minecraft.getCameraEntity();
        // When no camera entity is set, the local player is used instead.
        if (camera == null) camera = minecraft.player;
        if (editorState == null || replayServer == null || camera == null) {
            waitForActorStageCamera(logger);
            return;
        }
        if (!ActorStageCameraSection.hasRuntimeSmokeRenderedStageCameraRail()) {
            waitForActorStageCamera(logger);
            return;
        }
        if (seededVisual) {
            tickOpenReplayActorStageCameraSeeded(editorState, replayServer, camera, logger);
            return;
        }

        String id = "runtime-smoke-stage-camera";
        // The write stamp is held for the whole check and is released in the finally block,
        // including on the early failure return.
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            String detailId = id + "-detail";
            // Presets left from an earlier run are removed first so both ids are free and
            // startingCount is a clean baseline.
            scene.stageCameraPresets().removeIf(preset -> preset != null
                    && (id.equals(preset.id()) || detailId.equals(preset.id())));
            int startingCount = scene.stageCameraPresets().size();
            int startingQueueCount = ExportJobQueue.count();

            CameraPose pose = new CameraPose(
                    new Vector3d(camera.getX(), camera.getY(), camera.getZ()),
                    camera.getYRot(), camera.getXRot(), 0f, 64f);
            // The detail pose is offset by 2 on X and Z and by 15 degrees of yaw, so the two
            // stills differ.
            CameraPose detailPose = new CameraPose(
                    new Vector3d(camera.getX() + 2.0d, camera.getY(), camera.getZ() + 2.0d),
                    camera.getYRot() + 15f, camera.getXRot(), 0f, 72f);
            Optional<StageCameraPreset> created = StageCameraService.createFromPoseInScene(scene, id,
                    "Runtime Wide", pose);
            // A second create with an existing id must return empty. The check relies on duplicate
            // ids being rejected.
            boolean duplicateDisabled = StageCameraService
                    .createFromPoseInScene(scene, id, "Runtime Duplicate", pose).isEmpty();
            Optional<StageCameraPreset> detail = StageCameraService.createFromPoseInScene(scene, detailId,
                    "Runtime Detail", detailPose);
            List<StageCameraPreset> stillCameras = created.isPresent() && detail.isPresent()
                    ? List.of(created.get(), detail.get())
                    : List.of();
            StageStillBatchPlanner.Options stillOptions = new StageStillBatchPlanner.Options(640, 360,
                    replayServer.getReplayTick(), false,
                    FMLPaths.GAMEDIR.get().resolve("runtime-smoke/stage-stills"), null, null, null, null,
                    StageStillBatchPlanner.PassMode.NO_GUI);
            List<StageStillBatchPlanner.PreviewRow> initialPreviewRows =
                    StageStillBatchPlanner.previewCameraRows(stillCameras, stillOptions);
            // The outputs are planned twice on purpose. After the first plan,
            // ensureExistingStageStillOutput is called, and the second plan must then show row 0
            // as WILL_OVERWRITE and row 1 as NEW_FILE. That is why exactly one overwrite row is
            // expected.
            ensureExistingStageStillOutput(initialPreviewRows, logger);
            List<StageStillBatchPlanner.PreviewRow> previewRows =
                    StageStillBatchPlanner.previewCameraRows(stillCameras, stillOptions);
            StageStillBatchPlanner.ReviewSummary summary =
                    StageStillBatchPlanner.reviewSummary(previewRows);
            List<ExportSettings> stillJobs = StageStillBatchPlanner.compileCameraJobs(
                    editorState, stillCameras, stillOptions);
            // The preview rows and the compiled jobs must agree row by row on output path and
            // resolution. The first job must be an opaque no-GUI beauty pass.
            boolean previewRowsMatchJobs = previewRows.size() == stillJobs.size()
                    && stillJobs.size() == 2
                    && summary.totalRows() == 2
                    && summary.readyRows() == 2
                    && summary.blockedRows() == 0
                    && summary.overwriteRows() == 1
                    && summary.allReady()
                    && previewRows.get(0).output().equals(stillJobs.get(0).output())
                    && previewRows.get(1).output().equals(stillJobs.get(1).output())
                    && previewRows.get(0).status() == StageStillBatchPlanner.PreviewStatus.READY
                    && previewRows.get(0).outputState() == StageStillBatchPlanner.OutputState.WILL_OVERWRITE
                    && previewRows.get(1).status() == StageStillBatchPlanner.PreviewStatus.READY
                    && previewRows.get(1).outputState() == StageStillBatchPlanner.OutputState.NEW_FILE
                    && previewRows.get(0).resolutionX() == 640
                    && previewRows.get(0).resolutionY() == 360
                    && stillJobs.get(0).resolutionX() == 640
                    && stillJobs.get(0).resolutionY() == 360
                    && "beauty/no-gui".equals(previewRows.get(0).passMode())
                    && !stillJobs.get(0).transparent()
                    && stillJobs.get(0).noGui();
            for (ExportSettings job : stillJobs) {
                ExportJobQueue.enqueue(job);
            }
            // The batch counts as queued only if the plan matched and the queue grew by exactly
            // the number of jobs.
            boolean queuedStillBatch = previewRowsMatchJobs
                    && ExportJobQueue.count() == startingQueueCount + stillJobs.size();
            // Jobs are removed at index startingQueueCount until the count drops back, so only
            // entries added past the starting size are taken out. Jobs queued before this check
            // stay where they are.
            while (ExportJobQueue.count() > startingQueueCount) {
                ExportJobQueue.remove(startingQueueCount);
            }
            boolean queueRestored = ExportJobQueue.count() == startingQueueCount;
            boolean renamed = StageCameraService.renameCameraInScene(scene, id, "Runtime Hero");
            // The detail camera is deleted before the main one, so the last undoable step is the
            // deletion of id.
            boolean deletedDetail = StageCameraService.deleteCameraInScene(scene, detailId);
            boolean deleted = StageCameraService.deleteCameraInScene(scene, id);
            boolean deletedState = StageCameraService.find(scene, id).isEmpty()
                    && StageCameraService.find(scene, detailId).isEmpty()
                    && scene.stageCameraPresets().size() == startingCount;

            // Undo reverts the last deletion, so the camera must come back under its renamed name
            // "Runtime Hero", not "Runtime Wide". Redo must delete it again and bring the count
            // back to startingCount.
            scene.undo(message -> {});
            boolean undoRestored = StageCameraService.find(scene, id)
                    .map(preset -> "Runtime Hero".equals(preset.name()))
                    .orElse(false);
            scene.redo(message -> {});
            boolean redoDeleted = StageCameraService.find(scene, id).isEmpty()
                    && scene.stageCameraPresets().size() == startingCount;

            // Failure and success both set the finished flag, so this check runs only once per
            // session.
            if (!created.isPresent() || !detail.isPresent() || !duplicateDisabled
                    || !queuedStillBatch || !queueRestored
                    || !renamed || !deletedDetail || !deleted
                    || !deletedState || !undoRestored || !redoDeleted) {
                openReplayActorStageCameraFinished = true;
                logger.error(
                        "Replay Actor Studio stage camera runtime smoke failed: created={}, detail={}, duplicateDisabled={}, previewRowsMatchJobs={}, queuedStillBatch={}, queueRestored={}, renamed={}, deletedDetail={}, deleted={}, deletedState={}, undoRestored={}, redoDeleted={}, cameras={}",
                        created.isPresent(), detail.isPresent(), duplicateDisabled,
                        previewRowsMatchJobs, queuedStillBatch, queueRestored, renamed, deletedDetail,
                        deleted, deletedState, undoRestored, redoDeleted,
                        scene.stageCameraPresets().size());
                return;
            }
            openReplayActorStageCameraFinished = true;
            // The scene is marked saved so the smoke edits do not leave it flagged as modified.
            editorState.markSaved();
            logger.info(
                    "{}: tick={}, cameras={}, previewRows={}, queuedStills={}",
                    "[Flash Replay] Replay Actor Studio stage camera runtime smoke created renamed deleted and undid camera",
                    replayServer.getReplayTick(), scene.stageCameraPresets().size(),
                    previewRows.size(), stillJobs.size());
        } finally {
            editorState.release(stamp);
        }
    }
}
