package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.animation.ActorAnimationBakeResult;
import com.mivefen.flashreplay.actor.animation.MobAnimationBakeRequest;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePresetSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraPreset;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraService;
import com.mivefen.flashreplay.editor.ui.actor.StageStillBatchPlanner;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3d;

/**
 * Tick-driven smoke scenarios for the Replay Actor Studio. Each scenario keeps its own flags and
 * wait counter and advances at most one step per call.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * A fixed id for the fixture actor. It is used for selection, the bake, the puppet lookup and
     * the final removal.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    /**
     * 20 * 45 = 900 calls to waitForActorMobAnimation. Ticks that make progress return before
     * reaching it, so only idle ticks count toward this limit.
     */
    private static final int OPEN_REPLAY_ACTOR_MOB_ANIMATION_MAX_WAIT_TICKS = 20 * 45;

    private boolean openReplayFinished;
    private boolean openReplayActorStageCameraFinished;
    private boolean openReplayActorStageCameraSeededCreated;
    /**
     * -1 until seeding has recorded the preset count left after removal.
     */
    private int openReplayActorStageCameraSeededStartingCount = -1;
    private int openReplayActorStageCameraWaitTicks;
    private boolean openReplayActorPosePresetRequested;
    private boolean openReplayActorPosePresetFinished;
    private int openReplayActorPosePresetWaitTicks;
    private boolean openReplayActorMobAnimationRequested;
    private boolean openReplayActorMobAnimationBaked;
    private boolean openReplayActorMobAnimationMovementObserved;
    private boolean openReplayActorMobAnimationExportStarted;
    private boolean openReplayActorMobAnimationCleanupRequested;
    private boolean openReplayActorMobAnimationFinished;
    private int openReplayActorMobAnimationWaitTicks;
    /**
     * -1 until a bake has been applied and verified.
     */
    private int openReplayActorMobAnimationStartTick = -1;
    private Vector3d openReplayActorMobAnimationExportActorPosition;
    private Path openReplayActorMobAnimationExportOutput;

    record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {}

    /**
     * Two phases. The first call seeds a wide preset and a detail preset under the write lock and
     * returns. Later calls wait for the inspector render, then re-verify under a read lock.
     */
    private void tickOpenReplayActorStageCameraSeeded(EditorState state,
                                                      ReplayServer server,
                                                      Entity cameraEntity,
                                                      org.slf4j.Logger logger) {
        String wideId = "runtime-smoke-stage-camera";
        String detailId = wideId + "-detail";

        if (!openReplayActorStageCameraSeededCreated) {
            long stamp = state.acquireWrite();
            try {
                EditorScene scene = state.getCurrentScene(stamp);
                // Drops presets left by an earlier run under the same ids, so the size check after
                // creation can expect exactly two more presets. Null entries are left in place.
                scene.stageCameraPresets().removeIf(preset -> preset != null
                        && (wideId.equals(preset.id()) || detailId.equals(preset.id())));
                int startingCount = scene.stageCameraPresets().size();
                openReplayActorStageCameraSeededStartingCount = startingCount;
                CameraPose wide = new CameraPose(new Vector3d(cameraEntity.getX(), cameraEntity.getY(), cameraEntity.getZ()),
                        cameraEntity.getYRot(), cameraEntity.getXRot(), 0.0F, 64.0F);
                // The detail pose sits 2 blocks off on X and Z and is turned 15 degrees, so the
                // two presets differ from each other.
                CameraPose detail = new CameraPose(new Vector3d(cameraEntity.getX() + 2.0D, cameraEntity.getY(), cameraEntity.getZ() + 2.0D),
                        cameraEntity.getYRot() + 15.0F, cameraEntity.getXRot(), 0.0F, 72.0F);
                java.util.Optional<StageCameraPreset> wideCreated =
                        StageCameraService.createFromPoseInScene(scene, wideId, "Runtime Wide", wide);
                java.util.Optional<StageCameraPreset> detailCreated =
                        StageCameraService.createFromPoseInScene(scene, detailId, "Runtime Detail", detail);
                boolean verified = wideCreated.isPresent()
                        && detailCreated.isPresent()
                        && scene.stageCameraPresets().size() == startingCount + 2;
                if (verified) {
                    openReplayActorStageCameraSeededCreated = true;
                    state.markSaved();
                    // Clears the rendered flag before requesting the rail, so a render from an
                    // earlier pass cannot satisfy the inspector check below.
                    ActorStageCameraSection.resetRuntimeSmokeRenderedStageCameraRail();
                    ActorPanelWindow.requestRuntimeSmokeStageCameraRail();
                } else {
                    // A seeding failure ends this scenario; it is not retried.
                    openReplayActorStageCameraFinished = true;
                    logger.error("Replay Actor Studio stage camera seeded runtime smoke failed to create cameras: created={}, detail={}, cameras={}, startingCount={}",
                            wideCreated.isPresent(),
                            detailCreated.isPresent(),
                            scene.stageCameraPresets().size(),
                            startingCount);
                }
            } finally {
                // Released in finally, so an exception while creating presets still frees the
                // write lock.
                state.release(stamp);
            }
            // Seeding and verification happen on separate ticks, so the inspector check only runs
            // after the panel has had later ticks to render.
            return;
        }

        if (!ActorStageCameraSection.hasRuntimeSmokeRenderedStageCameraInspector()) {
            waitForActorStageCamera(logger);
            return;
        }

        long readStamp = state.acquireRead();
        try {
            EditorScene scene = state.getCurrentScene(readStamp);
            // Compares against the count recorded when seeding. Any preset added or removed since
            // then fails the check even if both ids exist.
            int startingCount = openReplayActorStageCameraSeededStartingCount;
            boolean verified = StageCameraService.find(scene, wideId).isPresent()
                    && StageCameraService.find(scene, detailId).isPresent()
                    && scene.stageCameraPresets().size() == startingCount + 2;
            if (verified) {
                openReplayActorStageCameraFinished = true;
                state.markSaved();
                logger.info("{}: tick={}, cameras={}",
                        "[Flash Replay] Replay Actor Studio stage camera seeded runtime smoke rendered selected camera inspector",
                        server.getReplayTick(),
                        scene.stageCameraPresets().size());
            } else {
                openReplayActorStageCameraFinished = true;
                logger.error("Replay Actor Studio stage camera seeded runtime smoke failed after inspector render: wide={}, detail={}, cameras={}, startingCount={}",
                        StageCameraService.find(scene, wideId).isPresent(),
                        StageCameraService.find(scene, detailId).isPresent(),
                        scene.stageCameraPresets().size(),
                        startingCount);
            }
        } finally {
            state.release(readStamp);
        }
    }

    /**
     * Only logs, at the 40th and 160th waiting call. This wait has no timeout of its own.
     */
    private void waitForActorStageCamera(org.slf4j.Logger logger) {
        openReplayActorStageCameraWaitTicks++;
        if (openReplayActorStageCameraWaitTicks == 40 || openReplayActorStageCameraWaitTicks == 160) {
            logger.info("[Flash Replay] Replay Actor Studio stage camera runtime smoke waiting; replayFinished={}, editorState={}, replayServer={}",
                    openReplayFinished,
                    EditorStateManager.getCurrent() != null,
                    FlashReplay.getReplayServer() != null);
        }
    }

    /**
     * Deletes every row's output, then writes placeholder text into the first row's file only, so
     * exactly one output already exists. With no rows nothing is written. An IOException is logged
     * and skips the remaining steps.
     */
    private static void ensureExistingStageStillOutput(List<StageStillBatchPlanner.PreviewRow> rows,
                                                       org.slf4j.Logger logger) {
        try {
            for (StageStillBatchPlanner.PreviewRow row : rows) {
                Files.deleteIfExists(row.output());
            }
            if (rows.isEmpty()) {
                return;
            }
            Path first = rows.get(0).output();
            Files.createDirectories(first.getParent());
            Files.writeString(first, "existing stage still");
        } catch (IOException e) {
            logger.warn("Cannot prepare stage-camera still output review fixture", e);
        }
    }
    /**
     * Opens the actor panel on the pose preset tab for the fixture actor and finishes once that
     * tab reports it has rendered.
     */
    private void tickOpenReplayActorPosePreset(org.slf4j.Logger logger) {
        if (!openReplayFinished || openReplayActorPosePresetFinished) {
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();
        EditorState editorState = EditorStateManager.getCurrent();
        // The request is made once, and only while the replay UI is active. Until then the tab
        // check below keeps waiting.
        if (!openReplayActorPosePresetRequested && ReplayUI.isActive()) {
            openReplayActorPosePresetRequested = true;
            ActorPosePresetSection.resetRuntimeSmokeRenderedPosePresetTab();
            ensureOpenReplayActorPanelFixture();
            // Selects the fixture only when it is present. The tab is requested either way.
            if (editorState != null && runtimeSmokeActorPanelFixturePresent(editorState)) {
                ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            }
            ActorPanelWindow.requestRuntimeSmokePresetTab();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }

        if (ActorPosePresetSection.hasRuntimeSmokeRenderedPosePresetTab()) {
            openReplayActorPosePresetFinished = true;
            if (editorState != null) {
                editorState.markSaved();
            }
            logger.info("[Flash Replay] Replay Actor Studio pose preset runtime smoke rendered preset tab");
            return;
        }
        waitForActorPosePreset(logger);
    }

    private void waitForActorPosePreset(org.slf4j.Logger logger) {
        openReplayActorPosePresetWaitTicks++;
        if (openReplayActorPosePresetWaitTicks == 20 * 2 || openReplayActorPosePresetWaitTicks == 20 * 8) {
            logger.info("[Flash Replay] Replay Actor Studio pose preset runtime smoke waiting; replayFinished={}, editorState={}, replayServer={}, actorWindow={}",
                    openReplayFinished,
                    EditorStateManager.getCurrent() != null,
                    FlashReplay.getReplayServer() != null,
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"));
        }
        // Logs at 40 and 160 waiting calls and gives up after 420.
        if (openReplayActorPosePresetWaitTicks > 20 * 21) {
            openReplayActorPosePresetFinished = true;
            logger.error("Replay Actor Studio pose preset runtime smoke timed out waiting for preset tab");
        }
    }

    /**
     * Steps: arm the fixture as a zombie and open the bake tab; bake a walk once the controls
     * render; play until the puppet moves and is 10 ticks past the start; export a 4K clip and
     * validate it; remove the actor; finish when the puppet is gone.
     */
    private void tickOpenReplayActorMobAnimation(Minecraft minecraft, org.slf4j.Logger logger) {
        if (!openReplayFinished || openReplayActorMobAnimationFinished) {
            return;
        }
        ReplayServer server = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (server == null || editorState == null) {
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();

        if (!openReplayActorMobAnimationRequested && ReplayUI.isActive()) {
            ensureOpenReplayActorPanelFixture();
            // Arming is retried each tick until the fixture exists; the requested flag stays false
            // meanwhile.
            if (!runtimeSmokeActorPanelFixturePresent(editorState)) {
                waitForActorMobAnimation(logger, server.getReplayTick(), false, false, false);
                return;
            }
            openReplayActorMobAnimationRequested = true;
            ActorTracksSection.resetRuntimeSmokeRenderedAnimationBakeControls();
            ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
            // Falls back to the player when there is no camera entity. If both are missing, arming
            // is retried.
            Entity cameraEntity = minecraft.getCameraEntity();
            if (cameraEntity == null) {
                cameraEntity = minecraft.player;
            }
            if (cameraEntity == null) {
                waitForActorMobAnimation(logger, server.getReplayTick(), false, false, false);
                return;
            }
            openReplayActorMobAnimationExportActorPosition = runtimeSmokeActorExportActorPosition(cameraEntity);
            // The entity type matches the one named in the bake request below.
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
                if (actor != null) {
                    actor.entityTypeId = "minecraft:zombie";
                }
            });
            ActorPanelWindow.requestRuntimeSmokeAnimationBakeTab();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
            logger.info("[Flash Replay] Replay Actor Studio mob animation runtime smoke armed picker");
            return;
        }

        boolean render = ActorTracksSection.hasRuntimeSmokeRenderedAnimationBakeControls();
        if (openReplayActorMobAnimationRequested && render && !openReplayActorMobAnimationBaked) {
            // Places the bake a few ticks ahead of the current replay tick, clamped at zero; tick
            // 100 gives start 103. A failed bake or failed verification leaves the baked flag
            // false, so the next tick retries with a start recomputed from the new replay tick.
            int startTick = Math.max(0, server.getReplayTick() + 3);
            if (openReplayActorMobAnimationExportActorPosition == null) {
                Entity cameraEntity = minecraft.getCameraEntity();
                if (cameraEntity == null) {
                    cameraEntity = minecraft.player;
                }
                if (cameraEntity == null) {
                    waitForActorMobAnimation(logger, server.getReplayTick(), render, false, false);
                    return;
                }
                openReplayActorMobAnimationExportActorPosition = runtimeSmokeActorExportActorPosition(cameraEntity);
            }
            // The motion track must exist before a keyframe is written at its index.
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
                if (actor != null) {
                    actor.tracks.ensureMotionTrack(scene);
                    scene.setKeyframe(actor.tracks.motionTrackIndex, startTick,
                            new ActorMotionKeyframe(openReplayActorMobAnimationExportActorPosition,
                                    runtimeSmokeActorExportActorYaw(),
                                    0.0F,
                                    runtimeSmokeActorExportActorYaw(),
                                    false,
                                    false,
                                    true));
                }
            });
            ActorAnimationBakeResult result = ActorCommandHistory.bakeActorAnimation(
                    editorState,
                    OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                    new MobAnimationBakeRequest("minecraft:zombie", "walk", startTick, 1),
                    "Bake actor animation runtime smoke");
            if (result.applied() && runtimeSmokeActorMobAnimationAuthored(editorState, startTick)) {
                openReplayActorMobAnimationStartTick = startTick;
                openReplayActorMobAnimationBaked = true;
                // Unpauses at 20 ticks per second so the puppet plays through the baked frames.
                server.setDesiredTickRate(20.0F, true);
                server.replayPaused = false;
                logger.info("[Flash Replay] Replay Actor Studio mob animation runtime smoke authored bake: tick={}, animation={}, pose={}, motion={}",
                        startTick,
                        result.animationKeyframesWritten(),
                        result.poseKeyframesWritten(),
                        result.motionKeyframesWritten());
                return;
            }
        }

        int tick = server.getReplayTick();
        Entity puppet = server.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean authored = openReplayActorMobAnimationBaked
                && runtimeSmokeActorMobAnimationAuthored(editorState, openReplayActorMobAnimationStartTick);
        // Once movement has been observed it is not checked again.
        if (authored && puppetPresent && !openReplayActorMobAnimationMovementObserved) {
            openReplayActorMobAnimationMovementObserved = runtimeSmokeActorMobAnimationMovementObserved(
                    editorState,
                    puppet,
                    openReplayActorMobAnimationStartTick);
        }

        if (authored
                && puppetPresent
                && openReplayActorMobAnimationMovementObserved
                && tick >= openReplayActorMobAnimationStartTick + 10
                && !openReplayActorMobAnimationExportStarted
                && !FlashReplay.hasExportJob()) {
            // Playback is paused before the export is configured.
            server.replayPaused = true;
            try {
                // Uses the puppet's current position when no position was captured earlier.
                if (openReplayActorMobAnimationExportActorPosition == null) {
                    openReplayActorMobAnimationExportActorPosition = new Vector3d(
                            puppet.getX(),
                            puppet.getY(),
                            puppet.getZ());
                }
                // The clip covers 12 ticks from the baked start, trimmed to the replay length but
                // never empty. For example, start 103 with 5000 total ticks exports 103..115, with
                // 108 total it exports 103..108, and with 50 total it exports 103..104.
                int exportStart = Math.max(0, openReplayActorMobAnimationStartTick);
                int exportEnd = Math.max(exportStart + 1,
                        Math.min(server.getTotalReplayTicks(), exportStart + 12));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(
                        minecraft,
                        logger,
                        "actor-mob-animation-export.mp4",
                        "runtime-smoke-actor-mob-animation-export",
                        new RuntimeSmoke4kExportPlan(exportStart, exportEnd, runtimeSmokeActiveExportRef()),
                        runtimeSmokeActorMobAnimationExportCameraPosition(openReplayActorMobAnimationExportActorPosition),
                        runtimeSmokeActorMobAnimationExportCameraYaw(),
                        runtimeSmokeActorMobAnimationExportCameraPitch());
                // With no settings the started flag stays false and the replay stays paused, so
                // the export gate above is re-entered on the next tick.
                if (settings == null) {
                    return;
                }
                // The started flag and output path are recorded only when a job was actually
                // started; otherwise the next tick tries again.
                if (FlashReplay.startExportJobIfIdle(settings) != null) {
                    openReplayActorMobAnimationExportStarted = true;
                    openReplayActorMobAnimationExportOutput = settings.output();
                    logger.info("{}: {}",
                            "[Flash Replay] Replay 4K export runtime smoke started",
                            settings.output());
                }
            } catch (Throwable e) {
                openReplayActorMobAnimationFinished = true;
                logger.error("Replay Actor Studio mob animation export runtime smoke failed to start", e);
            }
            return;
        }

        if (openReplayActorMobAnimationExportStarted
                && openReplayActorMobAnimationExportOutput != null
                && !FlashReplay.hasExportJob()
                && !openReplayActorMobAnimationCleanupRequested) {
            try {
                // Returns without touching the wait counter, so this branch polls every tick until
                // the export file exists and has content; it does not count toward the timeout.
                if (!Files.isRegularFile(openReplayActorMobAnimationExportOutput)
                        || Files.size(openReplayActorMobAnimationExportOutput) <= 0L) {
                    return;
                }
                // A deliverable that fails validation also returns here and is checked again on
                // the next tick.
                if (!validateExport4kDeliverable(openReplayActorMobAnimationExportOutput, logger)) {
                    return;
                }
                // Removing the fixture actor is the cleanup step; the run finishes only once the
                // inserted puppet is gone.
                ActorSceneAccess.mutate(editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                openReplayActorMobAnimationCleanupRequested = true;
            } catch (Throwable e) {
                openReplayActorMobAnimationFinished = true;
                logger.error("Replay Actor Studio mob animation export runtime smoke failed to inspect output", e);
            }
            return;
        }

        // Reached only after cleanup, once the puppet lookup no longer returns a live entity.
        if (openReplayActorMobAnimationCleanupRequested && !puppetPresent) {
            openReplayActorMobAnimationFinished = true;
            editorState.markSaved();
            logger.info("[Flash Replay] Replay Actor Studio mob animation runtime smoke baked animation source and played timeline");
            logger.info("{}: {}",
                    "[Flash Replay] Replay Actor Studio mob animation runtime smoke exported baked movement frames",
                    openReplayActorMobAnimationExportOutput);
            return;
        }
        waitForActorMobAnimation(logger, tick, render, authored, puppetPresent);
    }

    /**
     * Logs at the 40th, 160th and 320th waiting call and times out once the count passes the
     * maximum.
     */
    private void waitForActorMobAnimation(org.slf4j.Logger logger,
                                          int tick,
                                          boolean render,
                                          boolean authored,
                                          boolean puppetPresent) {
        openReplayActorMobAnimationWaitTicks++;
        if (openReplayActorMobAnimationWaitTicks == 20 * 2
                || openReplayActorMobAnimationWaitTicks == 20 * 8
                || openReplayActorMobAnimationWaitTicks == 20 * 16) {
            logger.info("[Flash Replay] Replay Actor Studio mob animation runtime smoke waiting; replayUiActive={}, requested={}, actorWindowOpen={}, pickerRendered={}, baked={}, authored={}, movementObserved={}, exportStarted={}, tick={}, startTick={}, puppetPresent={}, cleanup={}, output={}",
                        ReplayUI.isActive(),
                    openReplayActorMobAnimationRequested,
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    render,
                    openReplayActorMobAnimationBaked,
                    authored,
                    openReplayActorMobAnimationMovementObserved,
                    openReplayActorMobAnimationExportStarted,
                    tick,
                    openReplayActorMobAnimationStartTick,
                    puppetPresent,
                    openReplayActorMobAnimationCleanupRequested,
                    openReplayActorMobAnimationExportOutput);
        }
        if (openReplayActorMobAnimationWaitTicks > OPEN_REPLAY_ACTOR_MOB_ANIMATION_MAX_WAIT_TICKS) {
            openReplayActorMobAnimationFinished = true;
            logger.error("Replay Actor Studio mob animation runtime smoke timed out; requested={}, pickerRendered={}, baked={}, authored={}, movementObserved={}, exportStarted={}, tick={}, startTick={}, puppetPresent={}, cleanup={}, output={}",
                    openReplayActorMobAnimationRequested,
                    render,
                    openReplayActorMobAnimationBaked,
                    authored,
                    openReplayActorMobAnimationMovementObserved,
                    openReplayActorMobAnimationExportStarted,
                    tick,
                    openReplayActorMobAnimationStartTick,
                    puppetPresent,
                    openReplayActorMobAnimationCleanupRequested,
                    openReplayActorMobAnimationExportOutput);
        }
    }

}
