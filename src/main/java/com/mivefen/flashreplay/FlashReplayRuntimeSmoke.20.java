package com.mivefen.flashreplay;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.CameraHudKnobs;
import com.mivefen.flashreplay.editor.ui.windows.ExportQueueWindow;
import com.mivefen.flashreplay.editor.ui.windows.StartExportWindow;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportSidecar;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilities;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import com.mivefen.flashreplay.state.DialogueCue;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Drives each replay runtime smoke check as a small tick-driven state machine. Each check only
 * starts once openReplayFinished is set, and it stops being ticked once its own Finished flag is
 * set. The Requested flags make each setup step happen once, and the WaitTicks counters only drive
 * periodic progress logs and timeouts.
 */
final class FlashReplayRuntimeSmoke {
    private boolean openReplayFinished;
    private boolean openReplayExportRequested;
    private boolean openReplayExportFinished;
    private int openReplayExportWaitTicks;
    private boolean openReplayExportQueueRequested;
    private boolean openReplayExportQueueFinished;
    private int openReplayExportQueueWaitTicks;
    private boolean openReplay4kExportRequested;
    private boolean openReplay4kExportFinished;
    private Path openReplay4kExportOutput;
    private int openReplay4kExportWaitTicks;
    private boolean openReplayVisualInvariantsExportRequested;
    private boolean openReplayVisualInvariantsExportFinished;
    private Path openReplayVisualInvariantsExportOutput;
    private int openReplayVisualInvariantsExportWaitTicks;
    private boolean openReplayBlockOutlineExportRequested;
    private boolean openReplayBlockOutlineExportFinished;
    private Path openReplayBlockOutlineExportOutput;
    private int openReplayBlockOutlineExportWaitTicks;
    private boolean openReplayFastSeekRequested;
    private boolean openReplayFastSeekFinished;
    /**
     * Stays -1 until the fast-seek request is made, and is only used in the success log after
     * that.
     */
    private int openReplayFastSeekTargetTick = -1;
    private int openReplayFastSeekWaitTicks;

    /**
     * The knob HUD is switched on even when there is no editor state; only the visual overrides
     * need one.
     */
    private static void prepareOpenReplayEditorUiLensHudSmoke() {
        CameraHudKnobs.setUseKnobHud(true);

        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }

        editorState.replayVisuals.overrideFov = true;
        // Amounts below 1.0, for example an unset 0, are replaced with the configured default so
        // the lens HUD has a usable FOV.
        if (editorState.replayVisuals.overrideFovAmount < 1.0F) {
            editorState.replayVisuals.overrideFovAmount =
                    FlashReplay.getConfig().internal.defaultOverrideFov;
        }
        editorState.replayVisuals.overrideCameraShake = true;
    }

    /**
     * Idempotent: a cue whose text equals the fixture text means the fixture is already present,
     * so repeated calls add nothing.
     */
    private void ensureOpenReplayDialogueFixture() {
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null) {
            return;
        }

        String fixtureText = "Runtime smoke dialogue cue";
        for (DialogueCue cue : editorState.snapshotDialogueCues()) {
            if (fixtureText.equals(cue.text)) {
                return;
            }
        }

        // Clamped so the cue never starts before tick 0. For example, replay tick 300 gives a cue
        // from 300 to 360, and replay tick -5 gives a cue from 0 to 60.
        int tick = Math.max(0, replayServer.getReplayTick());
        editorState.addDialogueCue(new DialogueCue(fixtureText, tick, tick + 60, null));
        // Marks the state saved right after adding, so the fixture does not show as an unsaved
        // change.
        editorState.markSaved();
    }

    /**
     * Passes only when the export window reports that it rendered, not merely when it was opened.
     * There is no timeout, so this check keeps waiting and logging at ticks 40 and 200 until it
     * renders.
     */
    private void tickOpenReplayExport(Logger LOGGER) {
        if (!openReplayFinished || openReplayExportFinished) {
            return;
        }
        if (shouldRequestReplayExportOpen(
                openReplayFinished,
                openReplayExportFinished,
                ReplayUI.isActive(),
                openReplayExportRequested
        )) {
            openReplayExportRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            StartExportWindow.open();
        }
        // The render flag is consumed on read, so one render finishes this check once.
        if (StartExportWindow.consumeRuntimeSmokeExportWindowRendered()) {
            openReplayExportFinished = true;
            LOGGER.info("[Flash Replay] Replay export runtime smoke rendered export window");
            return;
        }

        openReplayExportWaitTicks++;
        if (openReplayExportWaitTicks == 40 || openReplayExportWaitTicks == 200) {
            LOGGER.info(
                    "[Flash Replay] Replay export runtime smoke waiting; replayUiActive={}, exportCapabilities={}, exportWindow={}",
                    ReplayUI.isActive(),
                    FfmpegExportCapabilities.currentState().status(),
                    StartExportWindow.runtimeSmokeExportWindowDiagnostics()
            );
        }
    }

    /**
     * Unlike the export window check, this one times out. Both "waiting" reasons share one
     * counter, so time spent waiting for the UI counts toward the limit.
     */
    private void tickOpenReplayExportQueue(Logger LOGGER) {
        if (!openReplayFinished || openReplayExportQueueFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null || !ReplayUI.isActive()) {
            waitForExportQueue(LOGGER, "waiting for replay UI/backend");
            return;
        }

        // One-time setup. The design snapshot is requested and the rendered flag is reset before
        // the first open, so only a render after this setup can pass the check.
        if (!openReplayExportQueueRequested) {
            openReplayExportQueueRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            prepareDesignExportQueueFixture();
            ExportQueueWindow.resetRuntimeSmokeRendered();
            // tickOpenReplayFastSeek unpauses on every tick before its seek request, so this pause
            // only holds while that check is not also running.
            replayServer.replayPaused = true;
        }

        // Called on every tick until a render is seen, not just once.
        ExportQueueWindow.open();
        if (ExportQueueWindow.hasRuntimeSmokeRendered()) {
            openReplayExportQueueFinished = true;
            LOGGER.info("[Flash Replay] Replay export queue runtime smoke rendered export queue modal");
            return;
        }

        waitForExportQueue(LOGGER, "waiting for ExportQueueWindow.hasRuntimeSmokeRendered");
    }

    private void waitForExportQueue(Logger LOGGER, String reason) {
        openReplayExportQueueWaitTicks++;
        if (openReplayExportQueueWaitTicks == 40 || openReplayExportQueueWaitTicks == 160) {
            LOGGER.info(
                    "[Flash Replay] Replay export queue runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
                    reason,
                    openReplayExportQueueRequested,
                    ReplayUI.isActive(),
                    ExportQueueWindow.hasRuntimeSmokeRendered()
            );
        }
        // Strictly greater than, so the error fires on wait tick 321 and ends the check without
        // success.
        if (openReplayExportQueueWaitTicks > 320) {
            openReplayExportQueueFinished = true;
            LOGGER.error(
                    "Replay export queue runtime smoke timed out: {}; requested={}, rendered={}",
                    reason,
                    openReplayExportQueueRequested,
                    ExportQueueWindow.hasRuntimeSmokeRendered()
            );
        }
    }

    /**
     * Four queued jobs covering landscape and portrait video, MP4 and WebM, a stills batch and a
     * longer draft. These names are only labels and output file names; no files need to exist for
     * the queue to render.
     */
    private static void prepareDesignExportQueueFixture() {
        ExportQueueWindow.requestRuntimeSmokeDesignSnapshot(List.of(
                runtimeSmokeExportQueueVideo(
                        "shot04_take3_master.mp4", 1920, 1080, 0, 940,
                        VideoContainer.MP4, VideoCodec.H264, "libx264"),
                runtimeSmokeExportQueueVideo(
                        "shot04_take3_social.webm", 1080, 1920, 0, 940,
                        VideoContainer.WEBM, VideoCodec.VP9, null),
                runtimeSmokeExportQueueStills(
                        "batch_shot04 (6 stills)", 3840, 3840,
                        List.of(1840, 1880, 1920, 1960, 2000, 2040)),
                runtimeSmokeExportQueueVideo(
                        "shot01_blockout_draft.mp4", 1280, 720, 0, 1200,
                        VideoContainer.MP4, VideoCodec.H264, "libx264")
        ));
    }

    /**
     * Each job gets its own new EditorState and a start position at the origin. The output lands
     * under the relative directory "runtime-smoke", for example
     * runtime-smoke/shot04_take3_master.mp4.
     */
    private static ExportSettings runtimeSmokeExportQueueVideo(
            String output,
            int width,
            int height,
            int startTick,
            int endTick,
            VideoContainer container,
            VideoCodec videoCodec,
            String ffmpegEncoder
    ) {
        return new ExportSettings(
                output,
                new EditorState(),
                Vec3.ZERO,
                0.0F,
                0.0F,
                width,
                height,
                startTick,
                endTick,
                60.0D,
                false,
                container,
                videoCodec,
                ffmpegEncoder,
                0,
                false,
                false,
                false,
                false,
                false,
                null,
                Path.of("runtime-smoke", output),
                null
        );
    }

    /**
     * The start and end ticks are taken from the first and last entries of stillTicks. The list
     * must therefore be non-empty, because getFirst throws on an empty list, and it should be in
     * ascending order. For example, 1840..2040 is the range for the six stills.
     */
    private static ExportSettings runtimeSmokeExportQueueStills(
            String output,
            int width,
            int height,
            List<Integer> stillTicks
    ) {
        return new ExportSettings(
                output,
                new EditorState(),
                Vec3.ZERO,
                0.0F,
                0.0F,
                width,
                height,
                stillTicks.getFirst(),
                stillTicks.getLast(),
                1.0D,
                false,
                VideoContainer.PNG_SEQUENCE,
                null,
                null,
                0,
                false,
                false,
                false,
                false,
                false,
                null,
                Path.of("runtime-smoke", output),
                "frame_%04d.png",
                null,
                null,
                null,
                null,
                null,
                null,
                stillTicks
        );
    }

    /**
     * Shared by the 4K, visual-invariants and block-outline checks. It fails if the output is not
     * catalogued, if QC status is FAILED, if any sidecar file is absent, or if there is no
     * VFX_JSON sidecar. Any throwable is logged and counts as a failure, never as a pass.
     */
    private boolean validateExport4kDeliverable(Path output, Logger LOGGER) {
        try {
            Path nonGameRoot = FlashReplay.getPublicDataDirectory();
            ExportDeliverableIndex index = ExportDeliverableIndex.load(
                    FlashReplayDataDirectories.exportDeliverablesCatalogFile(nonGameRoot),
                    nonGameRoot
            );
            ExportDeliverable deliverable = index.findByOutputPath(output).orElse(null);
            if (deliverable == null) {
                LOGGER.error(
                        "Replay 4K export runtime smoke output is not catalogued as a deliverable: {}",
                        output
                );
                return false;
            }
            // Only FAILED is rejected; every other status passes this step.
            if (deliverable.validationReport().status() == ExportValidationReport.Status.FAILED) {
                LOGGER.error(
                        "Replay 4K export runtime smoke deliverable failed validation: {}",
                        deliverable.validationReport()
                );
                return false;
            }

            boolean foundVfxSidecar = false;
            for (ExportSidecar sidecar : deliverable.sidecars()) {
                foundVfxSidecar |= sidecar.kind() == ExportSidecar.Kind.VFX_JSON;
                // Sidecar paths are stored relative to the public data directory, so they are
                // resolved against it here.
                Path sidecarPath = nonGameRoot.resolve(sidecar.path());
                if (!Files.isRegularFile(sidecarPath)) {
                    LOGGER.error(
                            "Replay 4K export runtime smoke sidecar {} missing on disk: {}",
                            sidecar.kind(),
                            sidecarPath
                    );
                    return false;
                }
            }

            // Checked after the loop, so a sidecar file missing on disk is reported first, even
            // when it is the VFX one.
            if (!foundVfxSidecar) {
                LOGGER.error(
                        "Replay 4K export runtime smoke deliverable is missing the VFX sidecar: {}",
                        deliverable.deliverableId()
                );
                return false;
            }

            LOGGER.info(
                    "Replay 4K export runtime smoke deliverable validated: qc={}, sidecars={}",
                    deliverable.validationReport().status(),
                    deliverable.sidecars().size()
            );
            return true;
        } catch (Throwable throwable) {
            LOGGER.error("Replay 4K export runtime smoke failed to validate export deliverable", throwable);
            return false;
        }
    }

    /**
     * A null settings result or a job that did not start leaves Requested false, and the start is
     * retried on the next tick. Only a thrown exception during start ends the check early.
     */
    private void tickOpenReplay4kExport(Minecraft minecraft, Logger LOGGER) {
        if (!openReplayFinished || openReplay4kExportFinished) {
            return;
        }
        if (shouldRequestReplay4kExport(
                openReplayFinished,
                openReplay4kExportFinished,
                ReplayUI.isActive(),
                openReplay4kExportRequested,
                FlashReplay.hasExportJob()
        )) {
            try {
                ExportSettings exportSettings = createRuntimeSmoke4kExportSettings(minecraft, LOGGER);
                if (exportSettings == null) {
                    return;
                }
                if (FlashReplay.startExportJobIfIdle(exportSettings) != null) {
                    openReplay4kExportRequested = true;
                    openReplay4kExportOutput = exportSettings.output();
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay 4K export runtime smoke started",
                            exportSettings.output()
                    );
                }
            } catch (Throwable throwable) {
                openReplay4kExportFinished = true;
                LOGGER.error("Replay 4K export runtime smoke failed to start", throwable);
            }
            return;
        }

        // Completion means the job has ended and the output is a non-empty regular file. If the
        // job ends without producing one, this check only keeps logging and never times out.
        if (openReplay4kExportRequested && openReplay4kExportOutput != null && !FlashReplay.hasExportJob()) {
            try {
                if (Files.isRegularFile(openReplay4kExportOutput) && Files.size(openReplay4kExportOutput) > 0) {
                    // Marked finished before validation, so a failed validation is reported once
                    // instead of on every tick.
                    openReplay4kExportFinished = true;
                    if (!validateExport4kDeliverable(openReplay4kExportOutput, LOGGER)) {
                        return;
                    }
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay 4K export runtime smoke finished",
                            openReplay4kExportOutput
                    );
                    return;
                }
            } catch (Throwable throwable) {
                openReplay4kExportFinished = true;
                LOGGER.error("Replay 4K export runtime smoke failed to inspect output", throwable);
                return;
            }
        }

        openReplay4kExportWaitTicks++;
        if (openReplay4kExportWaitTicks == 40 || openReplay4kExportWaitTicks == 200) {
            LOGGER.info(
                    "[Flash Replay] Replay 4K export runtime smoke waiting; replayUiActive={}, exportJobActive={}, output={}",
                    ReplayUI.isActive(),
                    FlashReplay.hasExportJob(),
                    openReplay4kExportOutput
            );
        }
    }

    /**
     * Same flow as the 4K check and uses the same request gate and deliverable validation; only
     * the settings and log text differ.
     */
    private void tickOpenReplayVisualInvariantsExport(Minecraft minecraft, Logger LOGGER) {
        if (!openReplayFinished || openReplayVisualInvariantsExportFinished) {
            return;
        }
        if (shouldRequestReplay4kExport(
                openReplayFinished,
                openReplayVisualInvariantsExportFinished,
                ReplayUI.isActive(),
                openReplayVisualInvariantsExportRequested,
                FlashReplay.hasExportJob()
        )) {
            try {
                ExportSettings exportSettings = createRuntimeSmokeVisualInvariantsExportSettings(minecraft, LOGGER);
                if (exportSettings == null) {
                    return;
                }
                if (FlashReplay.startExportJobIfIdle(exportSettings) != null) {
                    openReplayVisualInvariantsExportRequested = true;
                    openReplayVisualInvariantsExportOutput = exportSettings.output();
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay visual invariants export runtime smoke started",
                            exportSettings.output()
                    );
                }
            } catch (Throwable throwable) {
                openReplayVisualInvariantsExportFinished = true;
                LOGGER.error("Replay visual invariants export runtime smoke failed to start", throwable);
            }
            return;
        }

        if (openReplayVisualInvariantsExportRequested
                && openReplayVisualInvariantsExportOutput != null
                && !FlashReplay.hasExportJob()) {
            try {
                if (Files.isRegularFile(openReplayVisualInvariantsExportOutput)
                        && Files.size(openReplayVisualInvariantsExportOutput) > 0) {
                    openReplayVisualInvariantsExportFinished = true;
                    if (!validateExport4kDeliverable(openReplayVisualInvariantsExportOutput, LOGGER)) {
                        return;
                    }
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay visual invariants export runtime smoke finished",
                            openReplayVisualInvariantsExportOutput
                    );
                    return;
                }
            } catch (Throwable throwable) {
                openReplayVisualInvariantsExportFinished = true;
                LOGGER.error("Replay visual invariants export runtime smoke failed to inspect output", throwable);
                return;
            }
        }

        openReplayVisualInvariantsExportWaitTicks++;
        if (openReplayVisualInvariantsExportWaitTicks == 40
                || openReplayVisualInvariantsExportWaitTicks == 200) {
            LOGGER.info(
                    "[Flash Replay] Replay visual invariants export runtime smoke waiting; replayUiActive={}, exportJobActive={}, output={}",
                    ReplayUI.isActive(),
                    FlashReplay.hasExportJob(),
                    openReplayVisualInvariantsExportOutput
            );
        }
    }

    /**
     * Same flow as the 4K check, with a client-side block fixture placed before each start
     * attempt.
     */
    private void tickOpenReplayBlockOutlineExport(Minecraft minecraft, Logger LOGGER) {
        if (!openReplayFinished || openReplayBlockOutlineExportFinished) {
            return;
        }
        if (shouldRequestReplay4kExport(
                openReplayFinished,
                openReplayBlockOutlineExportFinished,
                ReplayUI.isActive(),
                openReplayBlockOutlineExportRequested,
                FlashReplay.hasExportJob()
        )) {
            try {
                ExportSettings exportSettings = createRuntimeSmokeBlockOutlineExportSettings(minecraft, LOGGER);
                if (exportSettings == null) {
                    return;
                }
                // Placed before the job starts, so the fixture is present for the export. If the
                // start returns null, it is placed again on the next attempt.
                runtimeSmokePlaceBlockOutlineClientFixture(minecraft);
                if (FlashReplay.startExportJobIfIdle(exportSettings) != null) {
                    openReplayBlockOutlineExportRequested = true;
                    openReplayBlockOutlineExportOutput = exportSettings.output();
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay block-outline export runtime smoke started",
                            exportSettings.output()
                    );
                }
            } catch (Throwable throwable) {
                openReplayBlockOutlineExportFinished = true;
                LOGGER.error("Replay block-outline export runtime smoke failed to start", throwable);
            }
            return;
        }

        if (openReplayBlockOutlineExportRequested
                && openReplayBlockOutlineExportOutput != null
                && !FlashReplay.hasExportJob()) {
            try {
                if (Files.isRegularFile(openReplayBlockOutlineExportOutput)
                        && Files.size(openReplayBlockOutlineExportOutput) > 0) {
                    openReplayBlockOutlineExportFinished = true;
                    if (!validateExport4kDeliverable(openReplayBlockOutlineExportOutput, LOGGER)) {
                        return;
                    }
                    LOGGER.info(
                            "{}: {}",
                            "[Flash Replay] Replay block-outline export runtime smoke finished",
                            openReplayBlockOutlineExportOutput
                    );
                    return;
                }
            } catch (Throwable throwable) {
                openReplayBlockOutlineExportFinished = true;
                LOGGER.error("Replay block-outline export runtime smoke failed to inspect output", throwable);
                return;
            }
        }

        openReplayBlockOutlineExportWaitTicks++;
        if (openReplayBlockOutlineExportWaitTicks == 40
                || openReplayBlockOutlineExportWaitTicks == 200) {
            LOGGER.info(
                    "[Flash Replay] Replay block-outline export runtime smoke waiting; replayUiActive={}, exportJobActive={}, output={}",
                    ReplayUI.isActive(),
                    FlashReplay.hasExportJob(),
                    openReplayBlockOutlineExportOutput
            );
        }
    }

    /**
     * Passes only when the seek restores from a keyframe and the parity report is an exact match.
     * Any other restore status except NOT_ATTEMPTED fails the check at once. A replay too short
     * for a plan fails on the first tick.
     */
    private void tickOpenReplayFastSeek(Logger LOGGER) {
        if (!openReplayFinished || openReplayFastSeekFinished) {
            return;
        }
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null) {
            return;
        }

        int totalReplayTicks = replayServer.getTotalReplayTicks();
        RuntimeSmokeFastSeekPlan fastSeekPlan = runtimeSmokeFastSeekPlan(totalReplayTicks);
        if (fastSeekPlan == null) {
            openReplayFastSeekFinished = true;
            LOGGER.error(
                    "Replay fast-seek runtime smoke replay is too short: totalTicks={}",
                    totalReplayTicks
            );
            return;
        }

        int targetTick = fastSeekPlan.targetTick();
        int currentReplayTick = replayServer.getReplayTick();
        // Diagnostics for the target are read on every tick, even before the request, because the
        // request waits until a restore candidate is ready.
        KeyframeWarmCache.Diagnostics diagnostics = replayServer.getFastSeekDiagnostics(targetTick);
        boolean restoreCandidateReady = runtimeSmokeFastSeekRestoreCandidateReady(diagnostics);
        // Re-applied on every tick until the seek is requested, so a pause set elsewhere, such as
        // by the export queue check, does not hold playback short of the warmup tick.
        if (!openReplayFastSeekRequested) {
            // Play at normal speed until the warmup tick is reached.
            replayServer.setDesiredTickRate(20.0F, true);
            replayServer.replayPaused = false;
        }

        if (shouldRequestReplayFastSeek(
                openReplayFinished,
                ReplayUI.isActive(),
                openReplayFastSeekRequested,
                totalReplayTicks,
                currentReplayTick,
                restoreCandidateReady
        )) {
            openReplayFastSeekRequested = true;
            openReplayFastSeekTargetTick = targetTick;
            // The wait counter is recomputed at the request, so the timeout is measured from a
            // value chosen for the post-seek phase.
            openReplayFastSeekWaitTicks = waitTicksAfterReplayFastSeekRequest(openReplayFastSeekWaitTicks);
            replayServer.goToReplayTick(targetTick);
            LOGGER.info(
                    "[Flash Replay] Replay fast-seek runtime smoke requested: target={}, diagnostics={}",
                    targetTick,
                    formatFastSeekDiagnostics(diagnostics)
            );
            return;
        }

        if (openReplayFastSeekRequested) {
            FastSeekRestoreResult restoreResult = diagnostics.restoreResult();
            if (restoreResult != null && restoreResult.status() == FastSeekRestoreResult.Status.RESTORED) {
                FastSeekParityReport parityReport = restoreResult.parityReport();
                if (parityReport != null && parityReport.exactMatch()) {
                    openReplayFastSeekFinished = true;
                    LOGGER.info(
                            "{}: target={}, base={}, cache={}",
                            "[Flash Replay] Replay fast-seek runtime smoke restored exact keyframe",
                            openReplayFastSeekTargetTick,
                            restoreResult.baseTick(),
                            formatPlaybackCacheDiagnostics(replayServer.getPlaybackCacheDiagnostics())
                    );
                } else {
                    openReplayFastSeekFinished = true;
                    LOGGER.error(
                            "Replay fast-seek runtime smoke parity failed: result={}, diagnostics={}",
                            formatRestoreResult(restoreResult),
                            formatFastSeekDiagnostics(diagnostics)
                    );
                }
                return;
            }
            // A null result or NOT_ATTEMPTED falls through, so the check keeps waiting until the
            // timeout decides.
            if (restoreResult != null && restoreResult.status() != FastSeekRestoreResult.Status.NOT_ATTEMPTED) {
                openReplayFastSeekFinished = true;
                LOGGER.error(
                        "Replay fast-seek runtime smoke restore did not use a keyframe: result={}, diagnostics={}",
                        formatRestoreResult(restoreResult),
                        formatFastSeekDiagnostics(diagnostics)
                );
                return;
            }
        }

        openReplayFastSeekWaitTicks++;
        if (openReplayFastSeekWaitTicks == 40
                || openReplayFastSeekWaitTicks == 160
                || openReplayFastSeekWaitTicks == 300) {
            LOGGER.info(
                    "[Flash Replay] Replay fast-seek runtime smoke waiting; replayTick={}, diagnostics={}",
                    currentReplayTick,
                    formatFastSeekDiagnostics(diagnostics)
            );
        }
        // The timeout considers the warmup tick as well as the wait counter, so a replay still
        // playing toward warmup is judged differently from a seek that was already requested.
        if (shouldTimeoutReplayFastSeek(
                openReplayFastSeekRequested,
                currentReplayTick,
                openReplayFastSeekWaitTicks,
                fastSeekPlan.warmupTick()
        )) {
            openReplayFastSeekFinished = true;
            LOGGER.error(
                    "Replay fast-seek runtime smoke timed out: replayTick={}, diagnostics={}",
                    currentReplayTick,
                    formatFastSeekDiagnostics(diagnostics)
            );
        }
    }

    /**
     * The seek destination, and the tick playback is expected to reach before the seek; the
     * timeout check uses the latter.
     */
    record RuntimeSmokeFastSeekPlan(int warmupTick, int targetTick) {
    }
}
