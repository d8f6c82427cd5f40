package com.mivefen.flashreplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekPlan;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import org.slf4j.Logger;

/**
 * Per-call state machines that drive runtime smoke checks against an open replay: fast-seek target
 * parity, and timeline play/pause through injected clicks. Each method advances at most one phase
 * per call. It returns early without counting toward its timeout while the server, replay UI or
 * rendered timeline is missing.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * Ticks for the parity smoke. The replay pauses at the warmup tick before the warm seek, and
     * the cold seek starts from it.
     */
    record RuntimeSmokeFastSeekPlan(int warmupTick, int targetTick) {
    }

    private boolean openReplayFinished;
    // Runtime target parity smoke: seeks to the target with keyframe restore on (warm) and off (cold),
    // waiting for each seek to complete before capturing fingerprints.
    private boolean openReplayFastSeekTargetParityFinished;
    private int openReplayFastSeekTargetParityPhase;
    private boolean openReplayFastSeekTargetParityWarmSeekRequested;
    private boolean openReplayFastSeekTargetParityColdAwayRequested;
    private boolean openReplayFastSeekTargetParityColdSeekRequested;
    private int openReplayFastSeekTargetParityWaitTicks;
    private ReplayServer.TargetParityFingerprint openReplayFastSeekTargetParityWarmFingerprint;
    private ReplayServer.TargetParityFingerprint openReplayFastSeekTargetParityColdFingerprint;
    // Runtime smoke for the replay timeline transport controls: waits for the timeline to render,
    // then requires real mouse clicks to play and pause.
    private boolean openReplayTransportControlsFinished;
    private int openReplayTransportControlsPhase;
    private int openReplayTransportControlsWaitTicks;
    /**
     * Stays -1 until phase 1 records the tick at which play was requested.
     */
    private int openReplayTransportControlsStartTick = -1;
    /**
     * Holds the last tick seen while paused. Phase 5 counts stability against it.
     */
    private int openReplayTransportControlsLastPausedTick = -1;
    private int openReplayTransportControlsStableTicks;
    private int openReplayTransportControlsReleaseTicks;
    private int openReplayTransportControlsLastClickSerial;
    /**
     * Repeat smoke state mirrors the single transport smoke, with its own counters plus the number
     * of completed play/pause cycles.
     */
    private boolean openReplayTransportRepeatControlsFinished;
    private int openReplayTransportRepeatControlsPhase;
    private int openReplayTransportRepeatControlsWaitTicks;
    private int openReplayTransportRepeatControlsStartTick = -1;
    private int openReplayTransportRepeatControlsLastPausedTick = -1;
    private int openReplayTransportRepeatControlsStableTicks;
    private int openReplayTransportRepeatControlsReleaseTicks;
    private int openReplayTransportRepeatControlsLastClickSerial;
    private int openReplayTransportRepeatControlsCompletedPauses;

    private void tickOpenReplayFastSeekTargetParity(Logger logger) {
        // Each smoke starts only after the replay-open smoke has finished, and stops for good once
        // its own finished flag is set.
        if (!openReplayFinished || openReplayFastSeekTargetParityFinished) {
            return;
        }

        ReplayServer server = FlashReplay.getReplayServer();
        if (server == null || !ReplayUI.isActive()) {
            return;
        }

        int totalTicks = server.getTotalReplayTicks();
        RuntimeSmokeFastSeekPlan plan = runtimeSmokeFastSeekPlan(totalTicks);
        // A null plan ends the smoke at once with an error. It is not retried on later calls.
        if (plan == null) {
            openReplayFastSeekTargetParityFinished = true;
            logger.error("Replay fast-seek target-parity runtime smoke replay is too short: totalTicks={}",
                    totalTicks);
            return;
        }
        final int smokeTargetTick = plan.targetTick();
        final int smokeWarmupTick = plan.warmupTick();

        int replayTick = server.getReplayTick();
        KeyframeWarmCache.Diagnostics diagnostics = server.getFastSeekDiagnostics(smokeTargetTick);
        boolean restoreCandidateReady = runtimeSmokeFastSeekRestoreCandidateReady(diagnostics);
        openReplayFastSeekTargetParityWaitTicks++;
        // The counter only advances on calls that got past the gates above, whatever the phase: 20
        // * 60 = 1200 counted calls. The timeout re-enables restore even in phases that never
        // disabled it.
        if (openReplayFastSeekTargetParityWaitTicks > 20 * 60) {
            openReplayFastSeekTargetParityFinished = true;
            // Fail-closed: if we time out mid-handshake, ensure keyframe restore is
            // re-enabled so the rest of the app is not left running with it disabled.
            server.flashReplay$setFastSeekKeyframeRestoreEnabled(true);
            logger.error("Replay fast-seek target-parity runtime smoke timed out: phase={}, replayTick={}, target={}",
                    openReplayFastSeekTargetParityPhase, replayTick, smokeTargetTick);
            return;
        }

        switch (openReplayFastSeekTargetParityPhase) {
            case 0 -> {
                // Playback is kept unpaused at 20 ticks per second on every call until both pause
                // conditions below hold.
                server.setDesiredTickRate(20.0f, true);
                server.replayPaused = false;
                // Both conditions are needed. Reaching the warmup tick alone does not mean the
                // plan for the target has a keyframe base.
                if (replayTick >= smokeWarmupTick && restoreCandidateReady) {
                    // Pause once the warmup tick is reached and a keyframe restore is ready.
                    server.replayPaused = true;
                    openReplayFastSeekTargetParityPhase = 1;
                    logger.info("[Flash Replay] Replay fast-seek target-parity: keyframe ring warm at replayTick={}, diagnostics={}",
                            replayTick, formatFastSeekDiagnostics(diagnostics));
                }
            }
            case 1 -> {
                // The flag sends the warm seek only once. The return skips the rest of this call
                // because replayTick was read before the seek was requested. Later calls wait
                // below until the server reports the target tick.
                if (!openReplayFastSeekTargetParityWarmSeekRequested) {
                    openReplayFastSeekTargetParityWarmSeekRequested = true;
                    server.goToReplayTick(smokeTargetTick);
                    return;
                }
                if (replayTick != smokeTargetTick) {
                    return;
                }

                FastSeekRestoreResult result = server.getFastSeekDiagnostics(smokeTargetTick).restoreResult();
                // If the warm seek did not restore from a keyframe, the two fingerprints would
                // compare two cold paths. So the smoke ends as a failure instead of capturing, and
                // a null result also counts as failure.
                if (result == null || result.status() != FastSeekRestoreResult.Status.RESTORED) {
                    openReplayFastSeekTargetParityFinished = true;
                    logger.error("Replay fast-seek target-parity warm seek did not use a keyframe: result={}",
                            formatRestoreResult(result));
                    return;
                }

                openReplayFastSeekTargetParityWarmFingerprint = server.flashReplay$captureCurrentParityFingerprint();
                openReplayFastSeekTargetParityPhase = 2;
                logger.info("[Flash Replay] Replay fast-seek target-parity: warm capture at target={}, base={}",
                        smokeTargetTick, result.baseTick());
            }
            case 2 -> {
                // Restore is switched off on every call in this phase and stays off through phase
                // 3, so the seek back to the target cannot use a keyframe. Only phase 4 and the
                // timeout path switch it back on.
                server.flashReplay$setFastSeekKeyframeRestoreEnabled(false);
                // The replay first seeks away to the warmup tick, so the cold seek in phase 3
                // starts from a tick other than the target. The flag limits this to one
                // goToReplayTick request.
                if (!openReplayFastSeekTargetParityColdAwayRequested) {
                    openReplayFastSeekTargetParityColdAwayRequested = true;
                    server.goToReplayTick(smokeWarmupTick);
                    return;
                }

                // The phase only advances once the replay reports the warmup tick.
                if (replayTick == smokeWarmupTick) {
                    openReplayFastSeekTargetParityPhase = 3;
                }
            }
            case 3 -> {
                if (!openReplayFastSeekTargetParityColdSeekRequested) {
                    openReplayFastSeekTargetParityColdSeekRequested = true;
                    server.goToReplayTick(smokeTargetTick);
                    return;
                }
                if (replayTick != smokeTargetTick) {
                    return;
                }

                // As with the warm capture, the fingerprint is taken only once the replay reports
                // the target tick.
                openReplayFastSeekTargetParityColdFingerprint = server.flashReplay$captureCurrentParityFingerprint();
                openReplayFastSeekTargetParityPhase = 4;
                logger.info("[Flash Replay] Replay fast-seek target-parity: cold capture at target={}", smokeTargetTick);
            }
            case 4 -> {
                // Always re-enable restore before completing so live playback is not
                // left with keyframe restore disabled.
                server.flashReplay$setFastSeekKeyframeRestoreEnabled(true);
                FastSeekParityReport report = server.flashReplay$compareTargetParity(
                        openReplayFastSeekTargetParityWarmFingerprint,
                        openReplayFastSeekTargetParityColdFingerprint);
                openReplayFastSeekTargetParityFinished = true;
                if (report.exactMatch()) {
                    logger.info("{}: target={}, warmup={}, status={}",
                            "[Flash Replay] Replay fast-seek runtime smoke target-tick parity exact",
                            smokeTargetTick, smokeWarmupTick, report.status());
                } else {
                    logger.error("Replay fast-seek target-parity runtime smoke MISMATCH at target {}: {}",
                            smokeTargetTick, report.summary(8));
                }
            }
            default -> {
            }
        }
    }

    private void tickOpenReplayTransportControls(Logger logger) {
        if (!openReplayFinished || openReplayTransportControlsFinished) {
            return;
        }

        ReplayServer server = FlashReplay.getReplayServer();
        if (server == null || !ReplayUI.isActive() || !TimelineWindow.hasRuntimeSmokeRenderedTimeline()) {
            return;
        }

        int replayTick = server.getReplayTick();
        TimelineWindow.RuntimeSmokeTransportProbe probe = TimelineWindow.runtimeSmokeTransportProbe();
        openReplayTransportControlsWaitTicks++;
        // 20 * 30 = 600 counted calls, half the budget of the other two smokes.
        if (openReplayTransportControlsWaitTicks > 20 * 30) {
            openReplayTransportControlsFinished = true;
            logger.error("Replay transport runtime smoke timed out: phase={}, replayTick={}, paused={}, startTick={}, stableTicks={}, releaseTicks={}",
                    openReplayTransportControlsPhase,
                    replayTick,
                    server.replayPaused,
                    openReplayTransportControlsStartTick,
                    openReplayTransportControlsStableTicks,
                    openReplayTransportControlsReleaseTicks);
            logger.error("Replay transport runtime smoke probe: {}; injection={}",
                    probe.describe(), ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
            return;
        }
        // The probe is logged on each of the first 19 counted calls, then on every 40th.
        if (openReplayTransportControlsWaitTicks < 20 || openReplayTransportControlsWaitTicks % 40 == 0) {
            logger.info("Replay transport runtime smoke probe: {}; injection={}",
                    TimelineWindow.runtimeSmokeTransportProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
        }

        switch (openReplayTransportControlsPhase) {
            case 0 -> {
                // This phase runs once. Phase 1 then waits for replayPaused instead of assuming
                // the pause request took effect on the same call.
                server.setDesiredTickRate(20.0f, true);
                server.requestReplayPause();
                openReplayTransportControlsLastPausedTick = replayTick;
                openReplayTransportControlsStableTicks = 0;
                openReplayTransportControlsReleaseTicks = 0;
                openReplayTransportControlsPhase = 1;
            }
            case 1 -> {
                if (!server.replayPaused) {
                    return;
                }
                // The start tick and click serial are taken only after the pause is confirmed, so
                // the play check in phase 3 measures progress from a stopped replay.
                openReplayTransportControlsStartTick = replayTick;
                openReplayTransportControlsLastClickSerial = probe.clickSerial();
                requestRuntimeSmokeTransportClick(logger, "play");
                openReplayTransportControlsReleaseTicks = 0;
                openReplayTransportControlsPhase = 2;
            }
            case 2 -> {
                // The serial was captured before the click was requested, so only a higher serial
                // shows that the injected click reached the timeline. Until then this phase waits,
                // bounded by the timeout.
                if (probe.clickSerial() > openReplayTransportControlsLastClickSerial) {
                    openReplayTransportControlsLastClickSerial = probe.clickSerial();
                    openReplayTransportControlsReleaseTicks = 0;
                    openReplayTransportControlsPhase = 3;
                }
            }
            case 3 -> {
                // While either button is still held, the release count restarts, so the checks
                // below only judge the state after release.
                if (probe.leftMouseDown() || probe.rightMouseDown()) {
                    openReplayTransportControlsReleaseTicks = 0;
                    return;
                }
                // A pause seen after release means the play click did not latch. This ends the
                // smoke as a failure at once rather than at the timeout.
                if (server.replayPaused) {
                    openReplayTransportControlsFinished = true;
                    logger.error("Replay transport runtime smoke play collapsed after release: replayTick={}, startTick={}, releaseTicks={}, probe={}",
                            replayTick,
                            openReplayTransportControlsStartTick,
                            openReplayTransportControlsReleaseTicks,
                            probe.describe());
                    return;
                }

                openReplayTransportControlsReleaseTicks++;
                // Play must have advanced more than 4 ticks past the start and stayed released for
                // 40 consecutive calls before the pause click is sent. For example, a start tick
                // of 100 needs replay tick 105.
                if (replayTick > openReplayTransportControlsStartTick + 4 && openReplayTransportControlsReleaseTicks >= 40) {
                    // A sentinel of -1 differs from any non-negative replay tick, so phase 5
                    // records its first paused tick instead of counting it as stable.
                    openReplayTransportControlsLastPausedTick = -1;
                    openReplayTransportControlsStableTicks = 0;
                    openReplayTransportControlsLastClickSerial = probe.clickSerial();
                    requestRuntimeSmokeTransportClick(logger, "pause");
                    openReplayTransportControlsReleaseTicks = 0;
                    openReplayTransportControlsPhase = 4;
                }
            }
            case 4 -> {
                if (probe.clickSerial() > openReplayTransportControlsLastClickSerial) {
                    openReplayTransportControlsLastClickSerial = probe.clickSerial();
                    openReplayTransportControlsReleaseTicks = 0;
                    openReplayTransportControlsPhase = 5;
                }
            }
            case 5 -> {
                if (probe.leftMouseDown() || probe.rightMouseDown()) {
                    openReplayTransportControlsReleaseTicks = 0;
                    return;
                }

                openReplayTransportControlsReleaseTicks++;
                // At least 2 released calls must pass before the pause is judged.
                if (openReplayTransportControlsReleaseTicks < 2) {
                    return;
                }
                if (!server.replayPaused) {
                    return;
                }

                // The paused replay must hold the same tick for 12 consecutive calls. Any tick
                // change restarts the count, so a pause that still lets playback drift does not
                // pass.
                if (openReplayTransportControlsLastPausedTick != replayTick) {
                    openReplayTransportControlsLastPausedTick = replayTick;
                    openReplayTransportControlsStableTicks = 0;
                    return;
                }

                openReplayTransportControlsStableTicks++;
                if (openReplayTransportControlsStableTicks < 12) {
                    return;
                }

                openReplayTransportControlsFinished = true;
                logger.info("{}: startTick={}, pausedTick={}",
                        "[Flash Replay] Replay transport runtime smoke latched play and pause",
                        openReplayTransportControlsStartTick,
                        openReplayTransportControlsLastPausedTick);
            }
            default -> {
            }
        }
    }

    private void tickOpenReplayTransportRepeatControls(Logger logger) {
        if (!openReplayFinished || openReplayTransportRepeatControlsFinished) {
            return;
        }

        ReplayServer server = FlashReplay.getReplayServer();
        if (server == null || !ReplayUI.isActive() || !TimelineWindow.hasRuntimeSmokeRenderedTimeline()) {
            return;
        }

        int replayTick = server.getReplayTick();
        TimelineWindow.RuntimeSmokeTransportProbe probe = TimelineWindow.runtimeSmokeTransportProbe();
        openReplayTransportRepeatControlsWaitTicks++;
        // 20 * 60 = 1200 counted calls, twice the single-cycle budget, since two play/pause cycles
        // must fit.
        if (openReplayTransportRepeatControlsWaitTicks > 20 * 60) {
            openReplayTransportRepeatControlsFinished = true;
            logger.error("Replay transport repeat runtime smoke timed out: phase={}, completedPauses={}, replayTick={}, paused={}, startTick={}, stableTicks={}, releaseTicks={}",
                    openReplayTransportRepeatControlsPhase,
                    openReplayTransportRepeatControlsCompletedPauses,
                    replayTick,
                    server.replayPaused,
                    openReplayTransportRepeatControlsStartTick,
                    openReplayTransportRepeatControlsStableTicks,
                    openReplayTransportRepeatControlsReleaseTicks);
            logger.error("Replay transport repeat runtime smoke probe: {}; injection={}",
                    probe.describe(), ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
            return;
        }
        if (openReplayTransportRepeatControlsWaitTicks < 20
                || openReplayTransportRepeatControlsWaitTicks % 40 == 0) {
            logger.info("Replay transport repeat runtime smoke probe: completedPauses={}, {}; injection={}",
                    openReplayTransportRepeatControlsCompletedPauses,
                    TimelineWindow.runtimeSmokeTransportProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics());
        }

        switch (openReplayTransportRepeatControlsPhase) {
            case 0 -> {
                server.setDesiredTickRate(20.0f, true);
                server.requestReplayPause();
                openReplayTransportRepeatControlsLastPausedTick = replayTick;
                openReplayTransportRepeatControlsStableTicks = 0;
                openReplayTransportRepeatControlsReleaseTicks = 0;
                // The cycle count is reset only here. Returning to phase 1 for the next cycle
                // keeps it.
                openReplayTransportRepeatControlsCompletedPauses = 0;
                openReplayTransportRepeatControlsPhase = 1;
            }
            case 1 -> {
                if (!server.replayPaused) {
                    return;
                }
                openReplayTransportRepeatControlsStartTick = replayTick;
                openReplayTransportRepeatControlsLastClickSerial = probe.clickSerial();
                requestRuntimeSmokeTransportClick(
                        logger,
                        "play-repeat-" + (openReplayTransportRepeatControlsCompletedPauses + 1));
                openReplayTransportRepeatControlsReleaseTicks = 0;
                openReplayTransportRepeatControlsPhase = 2;
            }
            case 2 -> {
                if (probe.clickSerial() > openReplayTransportRepeatControlsLastClickSerial) {
                    openReplayTransportRepeatControlsLastClickSerial = probe.clickSerial();
                    openReplayTransportRepeatControlsReleaseTicks = 0;
                    openReplayTransportRepeatControlsPhase = 3;
                }
            }
            case 3 -> {
                if (probe.leftMouseDown() || probe.rightMouseDown()) {
                    openReplayTransportRepeatControlsReleaseTicks = 0;
                    return;
                }
                if (server.replayPaused) {
                    openReplayTransportRepeatControlsFinished = true;
                    logger.error("Replay transport repeat runtime smoke play collapsed after release: cycle={}, replayTick={}, startTick={}, releaseTicks={}, probe={}",
                            openReplayTransportRepeatControlsCompletedPauses + 1,
                            replayTick,
                            openReplayTransportRepeatControlsStartTick,
                            openReplayTransportRepeatControlsReleaseTicks,
                            probe.describe());
                    return;
                }

                openReplayTransportRepeatControlsReleaseTicks++;
                if (replayTick > openReplayTransportRepeatControlsStartTick + 4
                        && openReplayTransportRepeatControlsReleaseTicks >= 40) {
                    openReplayTransportRepeatControlsLastPausedTick = -1;
                    openReplayTransportRepeatControlsStableTicks = 0;
                    openReplayTransportRepeatControlsLastClickSerial = probe.clickSerial();
                    requestRuntimeSmokeTransportClick(
                            logger,
                            "pause-repeat-" + (openReplayTransportRepeatControlsCompletedPauses + 1));
                    openReplayTransportRepeatControlsReleaseTicks = 0;
                    openReplayTransportRepeatControlsPhase = 4;
                }
            }
            case 4 -> {
                if (probe.clickSerial() > openReplayTransportRepeatControlsLastClickSerial) {
                    openReplayTransportRepeatControlsLastClickSerial = probe.clickSerial();
                    openReplayTransportRepeatControlsReleaseTicks = 0;
                    openReplayTransportRepeatControlsPhase = 5;
                }
            }
            case 5 -> {
                if (probe.leftMouseDown() || probe.rightMouseDown()) {
                    openReplayTransportRepeatControlsReleaseTicks = 0;
                    return;
                }

                openReplayTransportRepeatControlsReleaseTicks++;
                if (openReplayTransportRepeatControlsReleaseTicks < 2) {
                    return;
                }
                if (!server.replayPaused) {
                    return;
                }

                if (openReplayTransportRepeatControlsLastPausedTick != replayTick) {
                    openReplayTransportRepeatControlsLastPausedTick = replayTick;
                    openReplayTransportRepeatControlsStableTicks = 0;
                    return;
                }

                openReplayTransportRepeatControlsStableTicks++;
                if (openReplayTransportRepeatControlsStableTicks < 12) {
                    return;
                }

                // Two completed cycles finish the smoke. After the first, the counters reset and
                // phase 1 takes a fresh start tick and click serial before clicking play again.
                openReplayTransportRepeatControlsCompletedPauses++;
                if (openReplayTransportRepeatControlsCompletedPauses >= 2) {
                    openReplayTransportRepeatControlsFinished = true;
                    logger.info("{}: completedPauses={}, finalPausedTick={}",
                            "[Flash Replay] Replay transport runtime smoke repeated released play/pause toggles",
                            openReplayTransportRepeatControlsCompletedPauses,
                            openReplayTransportRepeatControlsLastPausedTick);
                    return;
                }

                openReplayTransportRepeatControlsStableTicks = 0;
                openReplayTransportRepeatControlsReleaseTicks = 0;
                openReplayTransportRepeatControlsPhase = 1;
            }
            default -> {
            }
        }
    }
    /**
     * A candidate is ready only when the plan for the target would start from a keyframe with no
     * fallback. A null plan means not ready, but the diagnostics argument itself is dereferenced
     * and must not be null.
     */
    private static boolean runtimeSmokeFastSeekRestoreCandidateReady(KeyframeWarmCache.Diagnostics diagnostics) {
        FastSeekPlan plan = diagnostics.restoreReadinessPlan();
        return plan != null
                && plan.baseKind() == FastSeekPlan.BaseKind.KEYFRAME
                && plan.fallbackReason() == FastSeekPlan.FallbackReason.NONE;
    }

}
