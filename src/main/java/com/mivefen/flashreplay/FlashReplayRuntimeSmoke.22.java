package com.mivefen.flashreplay;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.playback.BlockOutlineSuppressionDiagnostic;
import com.mivefen.flashreplay.playback.ReplayPlaybackCacheDiagnostics;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekPlan;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Vector2f;
import org.slf4j.Logger;

final class FlashReplayRuntimeSmoke {
    private final boolean openReplay4kExportSsaa;
    private boolean openReplayFinished;
    private boolean openReplayTransportSpeedControlsFinished;
    private int openReplayTransportSpeedControlsPhase;
    private int openReplayTransportSpeedControlsWaitTicks;
    private int openReplayTransportSpeedControlsReleaseTicks;
    private int openReplayTransportSpeedControlsLastClickSerial;
    private float openReplayTransportSpeedControlsBaseRate;
    private float openReplayTransportSpeedControlsSlowerRate;
    private boolean openReplayScrubStressFinished;
    private int openReplayScrubStressTargetIndex;
    /**
     * -1 means no seek has been requested yet for the current target index. It is never a valid
     * target, so the first tick always issues one.
     */
    private int openReplayScrubStressTargetTick = -1;
    private int openReplayScrubStressWaitTicks;
    private int openReplayScrubStressStableTicks;

    /**
     * The tick range and cinematic ref given to an export run in place of its own choice of range.
     */
    record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {}

    private void tickOpenReplayTransportSpeedControls(Logger logger) {
        if (!openReplayFinished || openReplayTransportSpeedControlsFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null || !ReplayUI.isActive() || !TimelineWindow.hasRuntimeSmokeRenderedTimeline()) {
            return;
        }

        TimelineWindow.RuntimeSmokeTransportProbe transportProbe = TimelineWindow.runtimeSmokeTransportProbe();
        openReplayTransportSpeedControlsWaitTicks++;
        // The wait counter only advances once the replay, UI and timeline are all ready, so 600
        // ticks covers all phases after that point.
        if (openReplayTransportSpeedControlsWaitTicks > 600) {
            openReplayTransportSpeedControlsFinished = true;
            logger.error("Replay transport speed runtime smoke timed out: phase={}, rate={}, paused={}, releaseTicks={}, probe={}; injection={}",
                    openReplayTransportSpeedControlsPhase, replayServer.getDesiredTickRate(true), replayServer.replayPaused,
                    openReplayTransportSpeedControlsReleaseTicks, transportProbe.describe(), ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
            return;
        }

        // Logs the probe on each of the first 19 counted ticks and then every 40th tick, to keep
        // the log short during long waits.
        if (openReplayTransportSpeedControlsWaitTicks < 20 || openReplayTransportSpeedControlsWaitTicks % 40 == 0) {
            logger.info("Replay transport speed runtime smoke probe: {}; injection={}",
                    TimelineWindow.runtimeSmokeTransportProbe().describe(), ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
        }

        // Pause, click slow-down and check the rate dropped, then click fast-forward and check it rose again.
        switch (openReplayTransportSpeedControlsPhase) {
            case 0 -> {
                replayServer.setDesiredTickRate(20.0f, true);
                replayServer.requestReplayPause();
                // The base is read back from the server instead of taken as 20, so later
                // comparisons use the rate the server actually applied.
                openReplayTransportSpeedControlsBaseRate = replayServer.getDesiredTickRate(true);
                // Phase 2 waits for the click serial to move past this value. That way it only
                // reacts to the slow-down click queued in phase 1, not to a click seen earlier.
                openReplayTransportSpeedControlsLastClickSerial = transportProbe.clickSerial();
                openReplayTransportSpeedControlsReleaseTicks = 0;
                openReplayTransportSpeedControlsPhase = 1;
            }
            case 1 -> {
                // The slow-down click is held back until the pause requested in phase 0 has taken
                // effect.
                if (!replayServer.replayPaused) {
                    return;
                }
                requestRuntimeSmokeTransportSlowDownClick(logger);
                openReplayTransportSpeedControlsReleaseTicks = 0;
                openReplayTransportSpeedControlsPhase = 2;
            }
            case 2 -> {
                // The phase stays here until the injected click has been registered. Only one
                // phase advances per tick.
                if (transportProbe.clickSerial() <= openReplayTransportSpeedControlsLastClickSerial) {
                    return;
                }
                openReplayTransportSpeedControlsLastClickSerial = transportProbe.clickSerial();
                openReplayTransportSpeedControlsReleaseTicks = 0;
                openReplayTransportSpeedControlsPhase = 3;
            }
            case 3 -> {
                // A held button restarts the release count, so the rate is read only after 2
                // consecutive ticks with both buttons up. This gives the click time to take
                // effect.
                if (transportProbe.leftMouseDown() || transportProbe.rightMouseDown()) {
                    openReplayTransportSpeedControlsReleaseTicks = 0;
                    return;
                }
                openReplayTransportSpeedControlsReleaseTicks++;
                if (openReplayTransportSpeedControlsReleaseTicks < 2) {
                    return;
                }

                float slowerRate = replayServer.getDesiredTickRate(true);
                // The slow-down must strictly lower the rate. An equal rate fails too, and failing
                // marks the smoke finished with no retry.
                if (slowerRate >= openReplayTransportSpeedControlsBaseRate) {
                    openReplayTransportSpeedControlsFinished = true;
                    logger.error("Replay transport speed runtime smoke did not change rate: action=slow-down, before={}, after={}, probe={}",
                            openReplayTransportSpeedControlsBaseRate, slowerRate, transportProbe.describe());
                    return;
                }

                openReplayTransportSpeedControlsSlowerRate = slowerRate;
                // The serial is captured before the fast-forward click is queued, so phase 4 waits
                // only for that new click.
                openReplayTransportSpeedControlsLastClickSerial = transportProbe.clickSerial();
                requestRuntimeSmokeTransportFastForwardClick(logger);
                openReplayTransportSpeedControlsReleaseTicks = 0;
                openReplayTransportSpeedControlsPhase = 4;
            }
            case 4 -> {
                if (transportProbe.clickSerial() <= openReplayTransportSpeedControlsLastClickSerial) {
                    return;
                }
                openReplayTransportSpeedControlsLastClickSerial = transportProbe.clickSerial();
                openReplayTransportSpeedControlsReleaseTicks = 0;
                openReplayTransportSpeedControlsPhase = 5;
            }
            case 5 -> {
                if (transportProbe.leftMouseDown() || transportProbe.rightMouseDown()) {
                    openReplayTransportSpeedControlsReleaseTicks = 0;
                    return;
                }
                openReplayTransportSpeedControlsReleaseTicks++;
                if (openReplayTransportSpeedControlsReleaseTicks < 2) {
                    return;
                }

                float fasterRate = replayServer.getDesiredTickRate(true);
                // The fast-forward is compared with the slowed rate, not the base rate, so it
                // passes as long as it raises the rate above the slowed value.
                if (fasterRate <= openReplayTransportSpeedControlsSlowerRate) {
                    openReplayTransportSpeedControlsFinished = true;
                    logger.error("Replay transport speed runtime smoke did not change rate: action=fast-forward, before={}, after={}, probe={}",
                            openReplayTransportSpeedControlsSlowerRate, fasterRate, transportProbe.describe());
                    return;
                }

                // Success needs both a drop on slow-down and a rise on fast-forward, checked in
                // that order.
                openReplayTransportSpeedControlsFinished = true;
                logger.info("{}: baseRate={}, slowerRate={}, fasterRate={}",
                        "[Flash Replay] Replay transport runtime smoke stepped slow and fast controls",
                        openReplayTransportSpeedControlsBaseRate,
                        openReplayTransportSpeedControlsSlowerRate,
                        fasterRate);
            }
            default -> {
            }
        }
    }

    private void tickOpenReplayScrubStress(Logger logger) {
        if (!openReplayFinished || openReplayScrubStressFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null || !ReplayUI.isActive() || !TimelineWindow.hasRuntimeSmokeRenderedTimeline()) {
            return;
        }

        int totalTicks = replayServer.getTotalReplayTicks();
        // Targets are rebuilt from the current total every tick, so the index stays meaningful
        // only while the replay length does not change.
        List<Integer> targets = runtimeSmokeScrubStressTargets(totalTicks);
        // No targets means the replay is too short to scrub, which is reported once as an error.
        if (targets.isEmpty()) {
            openReplayScrubStressFinished = true;
            logger.error("Replay scrub-stress runtime smoke replay is too short: totalTicks={}", totalTicks);
            return;
        }
        // Success is logged only after every target has landed. The cache diagnostics are included
        // to show what the repeated seeks left behind.
        if (openReplayScrubStressTargetIndex >= targets.size()) {
            openReplayScrubStressFinished = true;
            logger.info("{}: targets={}, cache={}",
                    "[Flash Replay] Replay scrub-stress runtime smoke completed repeated seeks",
                    targets,
                    formatPlaybackCacheDiagnostics(replayServer.getPlaybackCacheDiagnostics()));
            return;
        }

        int targetTick = targets.get(openReplayScrubStressTargetIndex);
        // Read before the seek is requested, so the "requested" log shows the tick the seek
        // started from.
        int replayTick = replayServer.getReplayTick();
        if (openReplayScrubStressTargetTick != targetTick) {
            openReplayScrubStressTargetTick = targetTick;
            openReplayScrubStressWaitTicks = 0;
            openReplayScrubStressStableTicks = 0;
            replayServer.setDesiredTickRate(20.0f, true);
            // Sets the field directly rather than through requestReplayPause(), so the seek starts
            // from an already paused state. The landing check begins next tick, because this
            // branch returns right after the seek request.
            replayServer.replayPaused = true;
            replayServer.goToReplayTick(targetTick);
            logger.info("[Flash Replay] Replay scrub-stress runtime smoke requested: index={}/{}, target={}, " +
                            "replayTick={}, diagnostics={}",
                    openReplayScrubStressTargetIndex + 1,
                    targets.size(),
                    targetTick,
                    replayTick,
                    formatFastSeekDiagnostics(replayServer.getFastSeekDiagnostics(targetTick)));
            return;
        }

        openReplayScrubStressWaitTicks++;
        // The 900-tick budget applies to each target, since the wait counter is reset whenever a
        // new target is requested.
        if (openReplayScrubStressWaitTicks > 900) {
            openReplayScrubStressFinished = true;
            logger.error("Replay scrub-stress runtime smoke timed out: index={}/{}, target={}, replayTick={}, " +
                            "stableTicks={}, diagnostics={}, cache={}",
                    openReplayScrubStressTargetIndex + 1,
                    targets.size(),
                    targetTick,
                    replayTick,
                    openReplayScrubStressStableTicks,
                    formatFastSeekDiagnostics(replayServer.getFastSeekDiagnostics(targetTick)),
                    formatPlaybackCacheDiagnostics(replayServer.getPlaybackCacheDiagnostics()));
            return;
        }

        if (replayTick != targetTick) {
            openReplayScrubStressStableTicks = 0;
            if (openReplayScrubStressWaitTicks == 40 || openReplayScrubStressWaitTicks == 160
                    || openReplayScrubStressWaitTicks == 420) {
                logger.info("[Flash Replay] Replay scrub-stress runtime smoke waiting: index={}/{}, target={}, " +
                                "replayTick={}, diagnostics={}, cache={}",
                        openReplayScrubStressTargetIndex + 1,
                        targets.size(),
                        targetTick,
                        replayTick,
                        formatFastSeekDiagnostics(replayServer.getFastSeekDiagnostics(targetTick)),
                        formatPlaybackCacheDiagnostics(replayServer.getPlaybackCacheDiagnostics()));
            }
            return;
        }

        // Pausing again on every landed tick stops playback from carrying the replay past the
        // target while stability is being counted.
        replayServer.replayPaused = true;
        openReplayScrubStressStableTicks++;
        // A target counts as landed only after 4 consecutive ticks at it; any tick off target
        // resets this count to 0.
        if (openReplayScrubStressStableTicks < 4) {
            return;
        }

        logger.info("[Flash Replay] Replay scrub-stress runtime smoke landed: index={}/{}, target={}, cache={}",
                openReplayScrubStressTargetIndex + 1,
                targets.size(),
                targetTick,
                formatPlaybackCacheDiagnostics(replayServer.getPlaybackCacheDiagnostics()));
        openReplayScrubStressTargetIndex++;
        // Resetting to -1 forces the next target to issue its own seek even when it has the same
        // tick value as the one just landed.
        openReplayScrubStressTargetTick = -1;
        openReplayScrubStressWaitTicks = 0;
        openReplayScrubStressStableTicks = 0;
    }

    private void requestRuntimeSmokeTransportClick(Logger logger, String action) {
        Vector2f position = TimelineWindow.runtimeSmokeTransportPlayPauseCenter();
        // Button 0 is the left mouse button. The action text is used only in the log line.
        ReplayUI.imguiGlfw.requestRuntimeSmokeMouseClick(position.x(), position.y(), 0);
        logger.info("[Flash Replay] Replay transport runtime smoke queued {} click: x={}, y={}",
                action,
                position.x(),
                position.y());
    }

    private void requestRuntimeSmokeTransportSlowDownClick(Logger logger) {
        // The ID string must match the ImGui ID of the slow-down button drawn by TimelineWindow,
        // or no center position is found for it.
        Vector2f position = TimelineWindow.runtimeSmokeTransportCenter("##TransportSlowDown");
        ReplayUI.imguiGlfw.requestRuntimeSmokeMouseClick(position.x(), position.y(), 0);
        logger.info("[Flash Replay] Replay transport speed runtime smoke queued slow-down click: x={}, y={}",
                position.x(),
                position.y());
    }

    private void requestRuntimeSmokeTransportFastForwardClick(Logger logger) {
        Vector2f position = TimelineWindow.runtimeSmokeTransportCenter("##TransportFastForwards");
        ReplayUI.imguiGlfw.requestRuntimeSmokeMouseClick(position.x(), position.y(), 0);
        logger.info("[Flash Replay] Replay transport speed runtime smoke queued fast-forward click: x={}, y={}",
                position.x(),
                position.y());
    }

    private static String formatFastSeekDiagnostics(KeyframeWarmCache.Diagnostics diagnostics) {
        // A null input is written as "missing", so the log line still prints.
        if (diagnostics == null) {
            return "missing";
        }
        FastSeekPlan plan = diagnostics.plan();
        FastSeekPlan restorePlan = diagnostics.restoreReadinessPlan();
        return "retained=" + diagnostics.retainedKeyframes()
                + ", latest=" + diagnostics.latestTick()
                + ", capture=" + diagnostics.lastMeaningfulCaptureStatus()
                + ", plan=" + formatPlan(plan)
                + ", restorePlan=" + formatPlan(restorePlan)
                + ", restoreResult=" + formatRestoreResult(diagnostics.restoreResult());
    }

    static String formatPlaybackCacheDiagnostics(ReplayPlaybackCacheDiagnostics diagnostics) {
        if (diagnostics == null) {
            return "missing";
        }

        var chunkCache = diagnostics.chunkCache();
        var readerCache = diagnostics.readerCache();
        var chunkResidency = diagnostics.chunkResidency();
        // Cache counts are shown as used/budget pairs, for example decodedPackets=120/512.
        return "chunkIndexes=" + chunkCache.indexedShardCount()
                + ", unavailableIndexes=" + chunkCache.unavailableShardCount()
                + ", decodedPackets=" + chunkCache.decodedPacketEntries() + "/" + chunkCache.decodedPacketEntryBudget()
                + ", decodedBytes=" + chunkCache.retainedDecodedPacketBodyBytes() + "/"
                + chunkCache.decodedPacketBodyByteBudget()
                + ", readers=" + readerCache.retainedReaders() + "/" + readerCache.readerEntryBudget()
                + ", worldLoadedChunks=" + diagnostics.worldLoadedChunks()
                + ", worldResidentChunks=" + chunkResidency.residentChunks()
                + ", worldSendableChunks=" + chunkResidency.sendableChunks()
                + ", worldPinnedChunks=" + chunkResidency.pinnedChunks()
                + ", worldVisibleChunks=" + chunkResidency.visibleChunks()
                + ", worldUpdatingChunks=" + chunkResidency.updatingChunks()
                + ", worldPendingUnloads=" + chunkResidency.pendingUnloads()
                + ", worldPendingReady=" + chunkResidency.pendingReadyUnloads()
                + ", worldPendingSavePending=" + chunkResidency.pendingSavePending()
                + ", worldPendingGenerationRefs=" + chunkResidency.pendingGenerationReferences()
                + ", worldToDrop=" + chunkResidency.toDrop()
                + ", replayCurrentTick=" + diagnostics.replayCurrentTick()
                + ", replayTargetTick=" + diagnostics.replayTargetTick()
                + ", replayPendingJumpTick=" + diagnostics.replayPendingJumpTick()
                + ", replayPaused=" + diagnostics.replayPaused()
                + ", replayFastForwarding=" + diagnostics.replayFastForwarding()
                + ", replayPauseRequested=" + diagnostics.replayPauseRequested();
    }

    private static String formatPlan(FastSeekPlan plan) {
        if (plan == null) {
            return "missing";
        }
        return plan.baseKind() + "/base=" + plan.baseTick()
                + "/catchup=" + plan.catchupTicks()
                + "/reason=" + plan.fallbackReason()
                + "/candidate=" + (plan.keyframeCandidate() == null ? -1 : plan.keyframeCandidate().tick());
    }

    private static String formatRestoreResult(FastSeekRestoreResult result) {
        if (result == null) {
            return "missing";
        }
        FastSeekParityReport parity = result.parityReport();
        return result.status()
                + "/base=" + result.baseTick()
                + "/catchup=" + result.catchupTicks()
                + "/reason=" + result.planFallbackReason()
                + "/failure=" + result.failureType()
                + "/parity=" + (parity == null ? "missing" : parity.summary(6));
    }

    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft minecraft, Logger logger) throws Exception {
        Map<String, String> env = System.getenv();
        String defaultOutputName = openReplay4kExportSsaa ? "4k-export-ssaa.mp4" : "4k-export.mp4";
        // An unset or whitespace-only name falls back to the default, which depends on the SSAA
        // flag.
        String requestedOutputName = env.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_EXPORT_OUTPUT_NAME", "").trim();
        String outputName = requestedOutputName.isEmpty() ? defaultOutputName : requestedOutputName;
        String exportName = openReplay4kExportSsaa ? "runtime-smoke-4k-ssaa-export" : "runtime-smoke-4k-export";
        // Width and height fall back to 3840x2160 through parsePositiveIntSetting.
        int width = parsePositiveIntSetting(env.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_EXPORT_WIDTH", ""), 3840);
        int height = parsePositiveIntSetting(env.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_EXPORT_HEIGHT", ""), 2160);
        // A null plan is passed, so this export is not given a forced tick range.
        return createRuntimeSmoke4kExportSettings(minecraft, logger, outputName, exportName, null, width, height);
    }

    private ExportSettings createRuntimeSmokeVisualInvariantsExportSettings(Minecraft minecraft, Logger logger) throws Exception {
        var player = minecraft.player;
        var editorState = EditorStateManager.getCurrent();
        var replayServer = FlashReplay.getReplayServer();
        // Returns null when there is no player, editor state or replay server, so callers must
        // handle a null result.
        if (player == null || editorState == null || replayServer == null) {
            return null;
        }

        // Example: a 10-tick replay ends at 3 and a 2-tick replay at 2. A replay of 0 or 1 ticks
        // falls back to 3. With Math.max below, the range starts at tick 1 and ends at tick 2 or
        // later.
        int endTick = replayServer.getTotalReplayTicks() > 1
                ? Math.min(replayServer.getTotalReplayTicks(), 3)
                : 3;
        var plan = new RuntimeSmoke4kExportPlan(1, Math.max(2, endTick), runtimeSmokeActiveExportRef());
        var exportEditorState = runtimeSmokeVisualInvariantEditorState(editorState.copy());
        return createRuntimeSmoke4kExportSettings(
                minecraft,
                logger,
                "visual-invariants-export.mp4",
                "runtime-smoke-visual-invariants-export",
                plan,
                runtimeSmokeVisualInvariantCameraPosition(player),
                runtimeSmokeVisualInvariantCameraYaw(),
                runtimeSmokeVisualInvariantCameraPitch(),
                exportEditorState);
    }

    private ExportSettings createRuntimeSmokeBlockOutlineExportSettings(Minecraft minecraft, Logger logger) throws Exception {
        var player = minecraft.player;
        var editorState = EditorStateManager.getCurrent();
        var replayServer = FlashReplay.getReplayServer();
        if (player == null || editorState == null || replayServer == null) {
            return null;
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        // Logged before the export so the run records whether outline suppression should apply for
        // the current camera entity.
        var outlineDiagnostic = BlockOutlineSuppressionDiagnostic.of(
                FlashReplay.isInReplay(),
                cameraEntity == player,
                cameraEntity != null && cameraEntity.isSpectator());
        logger.info("[Flash Replay] Replay block-outline export runtime smoke diagnostic: {}", outlineDiagnostic.describe());

        // Example: a 1-tick replay ends at 1 and an empty one falls back to 2. With Math.max
        // below, the range starts at tick 0 and ends at tick 1 or later.
        int endTick = replayServer.getTotalReplayTicks() > 0
                ? Math.min(replayServer.getTotalReplayTicks(), 2)
                : 2;
        var plan = new RuntimeSmoke4kExportPlan(0, Math.max(1, endTick), runtimeSmokeActiveExportRef());
        var exportEditorState = runtimeSmokeBlockOutlineEditorState(editorState.copy());
        return createRuntimeSmoke4kExportSettings(
                minecraft,
                logger,
                "block-outline-export.mp4",
                "runtime-smoke-block-outline-export",
                plan,
                runtimeSmokeBlockOutlineCameraPosition(player),
                runtimeSmokeBlockOutlineCameraYaw(),
                runtimeSmokeBlockOutlineCameraPitch(),
                exportEditorState);
    }

    private static ExportCinematicRef runtimeSmokeActiveExportRef() {
        // Returns EMPTY when there is no cinematic runtime backend, when it reports no active ref,
        // or when asking for the ref throws IllegalStateException.
        CinematicRuntimeEditor runtimeEditor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (runtimeEditor == null) {
            return ExportCinematicRef.EMPTY;
        }
        try {
            ExportCinematicRef activeRef = runtimeEditor.activeExportRef();
            return activeRef == null ? ExportCinematicRef.EMPTY : activeRef;
        } catch (IllegalStateException ignored) {
            return ExportCinematicRef.EMPTY;
        }
    }

    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft minecraft,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan) throws Exception {
        // The forced-plan overload always uses the 3840x2160 defaults; it does not read the size
        // overrides.
        return createRuntimeSmoke4kExportSettings(minecraft, logger, outputName, exportName, forcedPlan, 3840, 2160);
    }

}
