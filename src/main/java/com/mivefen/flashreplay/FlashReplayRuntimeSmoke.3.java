package com.mivefen.flashreplay;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.editor.ui.preferences.PreferencesHostScreen;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.flashui.screen.FlashUiScreen;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.screen.select_replay.ReplaySelectionEntry;
import com.mivefen.flashreplay.screen.select_replay.SelectReplayScreen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import org.slf4j.Logger;

final class FlashReplayRuntimeSmoke {
    /**
     * Targets alternate direction (10%, 80%, 20%, 70%, 50%), so each scrub seeks far forward or
     * back from the previous one rather than stepping through in order.
     */
    private static final int[] SCRUB_STRESS_TARGET_PERCENTAGES = {10, 80, 20, 70, 50};

    private final int fastSeekWarmupTick;
    private final int fastSeekTargetTick;

    private boolean flashUiOpened;
    private boolean selectReplayOpened;
    private boolean selectReplayCompatibilityDriftReset;
    private boolean selectReplayCompatibilityDriftFinished;
    private int selectReplayCompatibilityDriftWaitTicks;
    private boolean selectReplayCompatibilityConfirmRequested;
    private boolean selectReplayCompatibilityConfirmFinished;
    private int selectReplayCompatibilityConfirmWaitTicks;
    private boolean selectReplayAssemblyOpenRequested;
    private boolean selectReplayAssemblyReplayEntered;
    private boolean selectReplayAssemblyFinished;
    private Path selectReplayAssemblyOutput;
    private int selectReplayAssemblyWaitTicks;
    private boolean openReplayFinished;
    private boolean openReplay4kExportFinished;
    private Path openReplay4kExportOutput;
    private boolean recordClipWorldRequested;
    private boolean recordClipRecorderActive;
    private boolean recordClipSaveRequested;
    private boolean recordClipFinished;
    private int recordClipWaitTicks;
    private int recordClipReadyTicks;
    private Set<UUID> recordClipPreexistingSaveLastIds;

    record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {}

    record RuntimeSmokeFastSeekPlan(int warmupTick, int targetTick) {}

    /**
     * Only 1/true/yes/on (any case, surrounding spaces allowed) enable a flag. Empty or anything
     * else is false, and a null string throws.
     */
    private static boolean parseBooleanFlag(String requested) {
        return switch (requested.trim().toLowerCase(Locale.ROOT)) {
            case "1", "true", "yes", "on" -> true;
            default -> false;
        };
    }

    /**
     * Empty, non-numeric and negative values fall back to the default. Zero is accepted.
     */
    private static int parseTickSetting(String requested, int defaultValue) {
        String normalized = requested.trim();
        if (normalized.isEmpty()) {
            return defaultValue;
        }
        try {
            int value = Integer.parseInt(normalized);
            return value >= 0 ? value : defaultValue;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Like parseTickSetting, but zero also falls back to the default.
     */
    private static int parsePositiveIntSetting(String requested, int defaultValue) {
        String normalized = requested.trim();
        if (normalized.isEmpty()) {
            return defaultValue;
        }
        try {
            int value = Integer.parseInt(normalized);
            return value > 0 ? value : defaultValue;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    static boolean shouldMarkReplayEntered(boolean alreadyMarked, boolean replayServerPresent, boolean levelPresent) {
        return !alreadyMarked
            && replayServerPresent
            && levelPresent;
    }

    /**
     * The menu must have stayed up for 40 ticks before a replay is opened.
     */
    static boolean shouldRequestOpenReplay(boolean alreadyRequested, boolean replayFilePresent, boolean overlayClear, boolean screenPresent, int stableMenuTicks) {
        return !alreadyRequested
            && replayFilePresent
            && overlayClear
            && screenPresent
            && stableMenuTicks >= 40;
    }

    static boolean shouldRequestReplayExportOpen(boolean replayEntered, boolean exportFinished, boolean replayUiActive, boolean alreadyRequested) {
        return replayEntered
            && !exportFinished
            && replayUiActive
            && !alreadyRequested;
    }

    static boolean shouldRequestReplay4kExport(boolean replayEntered, boolean exportFinished, boolean replayUiActive, boolean alreadyRequested, boolean exportJobActive) {
        return replayEntered
            && !exportFinished
            && replayUiActive
            && !alreadyRequested
            && !exportJobActive;
    }

    /**
     * Without a plan (replay of 101 ticks or fewer) a fast seek is never requested.
     */
    static boolean shouldRequestReplayFastSeek(boolean replayEntered, boolean replayUiActive, boolean alreadyRequested, int totalTicks, int replayTick, boolean restoreCandidateReady) {
        RuntimeSmokeFastSeekPlan plan = resolveRuntimeSmokeFastSeekPlan(totalTicks);
        return replayEntered
            && replayUiActive
            && !alreadyRequested
            && plan != null
            && replayTick >= plan.warmupTick()
            && restoreCandidateReady;
    }

    static boolean shouldTimeoutReplayFastSeek(boolean alreadyRequested, int replayTick, int waitTicks) {
        // 160 matches the default warmup of resolveRuntimeSmokeFastSeekPlan.
        return shouldTimeoutReplayFastSeek(alreadyRequested, replayTick, waitTicks, 160);
    }

    static boolean shouldTimeoutReplayFastSeek(boolean alreadyRequested, int replayTick, int waitTicks, int warmupTick) {
        // No timeout before the replay reaches warmup unless the seek was already requested. After
        // that, 420 waited ticks are allowed.
        return waitTicks > 420 && (alreadyRequested || replayTick >= warmupTick);
    }

    static boolean shouldRequestReplayEditorUiWindows(boolean replayEntered, boolean editorUiFinished, boolean replayUiActive, boolean alreadyRequested) {
        return replayEntered
            && !editorUiFinished
            && replayUiActive
            && !alreadyRequested;
    }

    static boolean shouldMarkReplayEditorUiRendered(boolean timelineRendered, boolean workbenchWindowsRendered) {
        return timelineRendered
            && workbenchWindowsRendered;
    }

    /**
     * Each overload adds one more rendered element that must be present.
     */
    static boolean shouldMarkReplayEditorUiRendered(boolean timelineRendered, boolean workbenchWindowsRendered, boolean lensHudKnobRendered) {
        return timelineRendered
            && workbenchWindowsRendered
            && lensHudKnobRendered;
    }

    static boolean shouldMarkReplayEditorUiRendered(boolean timelineRendered, boolean workbenchWindowsRendered, boolean lensHudKnobRendered, boolean actorDetailsRendered) {
        return timelineRendered
            && workbenchWindowsRendered
            && lensHudKnobRendered
            && actorDetailsRendered;
    }

    static boolean shouldRequestReplayActorSpawn(boolean replayEntered, boolean actorSpawnFinished, boolean replayUiActive, boolean alreadyRequested) {
        return replayEntered
            && !actorSpawnFinished
            && replayUiActive
            && !alreadyRequested;
    }

    static boolean shouldMarkReplayActorSpawned(boolean actorAuthored, boolean puppetPresent, boolean puppetMatches) {
        return actorAuthored && puppetPresent && puppetMatches;
    }

    static boolean shouldMarkReplayActorDespawned(boolean despawnRequested, boolean puppetPresent) {
        return despawnRequested && !puppetPresent;
    }

    /**
     * The previous count is ignored on purpose.
     */
    static int waitTicksAfterReplayFastSeekRequest(int ignoredPreviousWaitTicks) {
        // The wait counter restarts after every fast-seek request.
        return 0;
    }

    /**
     * Returns at least three distinct scrub ticks in [1, totalTicks - 1], or an empty list.
     * Replays shorter than 180 ticks get none. Example for 200 ticks: 20, 160, 40, 140, 100.
     * Duplicates after rounding and clamping are dropped.
     */
    static List<Integer> runtimeSmokeScrubStressTargets(int totalTicks) {
        if (totalTicks < 180) {
            return List.of();
        }
        int maxTarget = Math.max(1, totalTicks - 1);
        List<Integer> targets = new ArrayList<>(SCRUB_STRESS_TARGET_PERCENTAGES.length);
        Set<Integer> seen = new HashSet<>();
        for (int percentage : SCRUB_STRESS_TARGET_PERCENTAGES) {
            int target = Math.round(totalTicks * (percentage / 100.0f));
            target = Math.max(1, Math.min(maxTarget, target));
            if (seen.add(target)) {
                targets.add(target);
            }
        }
        // Fewer than three distinct targets makes no meaningful stress run, so nothing is
        // returned. The result cannot be modified.
        return targets.size() >= 3 ? List.copyOf(targets) : List.of();
    }

    /**
     * About 5% into the timeline, at least tick 1 and at most the last tick. Example: 200 gives
     * 10, 10 gives 1, and 1 or less gives 0.
     */
    static int runtimeSmokeInteriorTimelineTick(int totalTicks) {
        if (totalTicks <= 1) {
            return 0;
        }
        return Math.min(totalTicks - 1, Math.max(1, totalTicks / 20));
    }

    static boolean shouldStopOpenReplayTickAfterEntry(boolean replayEntered, boolean hasFollowupScenario) {
        return replayEntered && !hasFollowupScenario;
    }

    /**
     * The export never spans more than 2 ticks past its start. Example: a shot of 50..300 in a
     * 400-tick replay exports 50..52. A negative totalTicks skips the clamp to the replay length.
     */
    static RuntimeSmoke4kExportPlan resolveRuntimeSmoke4kExportPlan(CinematicShot activeShot, ExportCinematicRef cinematicRef, int totalTicks) {
        if (activeShot != null) {
            int start = Math.max(0, activeShot.sourceStartTick);
            int end = Math.max(start, activeShot.sourceEndTick);
            if (totalTicks >= 0) {
                start = Math.min(start, totalTicks);
                end = Math.min(end, totalTicks);
            }
            end = Math.min(end, start + 2);
            return new RuntimeSmoke4kExportPlan(start, end, cinematicRef == null ? ExportCinematicRef.EMPTY : cinematicRef);
        }
        // Without a shot the export starts at 0. 1 tick gives 0..1, 5 ticks gives 0..2, and an
        // unknown or empty length (0 or less) gives 0..2.
        int endTick = totalTicks > 0 ? Math.max(1, Math.min(totalTicks, 2)) : 2;
        return new RuntimeSmoke4kExportPlan(0, endTick, ExportCinematicRef.EMPTY);
    }

    static RuntimeSmokeFastSeekPlan resolveRuntimeSmokeFastSeekPlan(int totalTicks) {
        return resolveRuntimeSmokeFastSeekPlan(totalTicks, 160, 120);
    }

    /**
     * Builds a backward seek: the replay first plays to warmupTick, then seeks back to targetTick.
     * The target is never below 100 and the replay must be longer than 101 ticks. Example with
     * defaults and 400 ticks: warmup 160, target 120. With 130 ticks: warmup 129, target 120. With
     * 102 ticks: warmup 101, target 100.
     */
    static RuntimeSmokeFastSeekPlan resolveRuntimeSmokeFastSeekPlan(int totalTicks, int requestedWarmupTick, int requestedTargetTick) {
        int firstWarmKeyframeTick = 100;
        if (totalTicks <= firstWarmKeyframeTick + 1) {
            return null;
        }
        int lastReplayTick = totalTicks - 1;
        int requestedWarmup = Math.max(firstWarmKeyframeTick + 1, requestedWarmupTick);
        int requestedTarget = Math.max(firstWarmKeyframeTick, requestedTargetTick);
        // A requested target at or past a warmup that fits in the replay would not be a backward
        // seek, so it is rejected. When the warmup does not fit, the target is pulled below the
        // clamped warmup instead. Example: warmup 200, target 300, 150 ticks gives (149, 148).
        if (requestedTarget >= requestedWarmup && requestedWarmup <= lastReplayTick) {
            return null;
        }
        int warmupTick = Math.min(requestedWarmup, lastReplayTick);
        int latestTargetBeforeWarmup = Math.max(firstWarmKeyframeTick, warmupTick - 1);
        int targetTick = Math.min(requestedTarget, latestTargetBeforeWarmup);
        if (targetTick >= warmupTick) {
            return null;
        }
        return new RuntimeSmokeFastSeekPlan(warmupTick, targetTick);
    }

    RuntimeSmokeFastSeekPlan runtimeSmokeFastSeekPlan(int totalTicks) {
        return resolveRuntimeSmokeFastSeekPlan(totalTicks, fastSeekWarmupTick, fastSeekTargetTick);
    }

    /**
     * Only the first matching scenario runs each tick. The FlashUI check is the fallback and stops
     * once the screen has been opened.
     */
    void tick(Minecraft minecraft, Function<Screen, Screen> configScreenFactory, Logger logger) {
        if (isExportCapabilitiesScenario()) {
            tickExportCapabilities(logger);
            return;
        }
        if (isSelectReplayAssemblyScenario()) {
            tickSelectReplayAssembly(minecraft, logger);
            return;
        }
        if (isSelectReplayScenario() || isSelectReplayCompatibilityDriftScenario() || isSelectReplayCompatibilityConfirmScenario()) {
            tickSelectReplay(minecraft, logger);
            return;
        }
        if (isRecordClipScenario()) {
            tickRecordClip(minecraft, logger);
            return;
        }
        if (isRecordRollingPruneScenario()) {
            tickRecordRollingPrune(minecraft, logger);
            return;
        }
        if (isRecordEntityClipScenario()) {
            tickRecordEntityClip(minecraft, logger);
            return;
        }
        if (isOpenReplayFamilyScenario()) {
            tickOpenReplay(minecraft, logger);
            return;
        }
        if (isFlashUiScenario() && !flashUiOpened) {
            // Wait while a loading overlay is up; a screen set now could be displaced.
            if (minecraft.getOverlay() != null) {
                return;
            }
            Screen currentScreen = minecraft.screen;
            // The target screen is already showing, so it is marked without being replaced.
            if (currentScreen instanceof FlashUiScreen || currentScreen instanceof PreferencesHostScreen) {
                markFlashUiOpened(logger);
                return;
            }
            try {
                // The current screen becomes the parent. The run is marked only when the factory
                // returns one of the expected types, so another result or an exception makes the
                // next tick try again.
                Screen flashUiScreen = configScreenFactory.apply(currentScreen);
                minecraft.setScreen(flashUiScreen);
                if (flashUiScreen instanceof FlashUiScreen || flashUiScreen instanceof PreferencesHostScreen) {
                    markFlashUiOpened(logger);
                }
            } catch (Throwable throwable) {
                logger.error("FlashUI runtime smoke failed to open config screen", throwable);
            }
        }
    }

    private void markFlashUiOpened(Logger logger) {
        flashUiOpened = true;
        logger.info("[Flash Replay] FlashUI runtime smoke opened config screen");
    }

    private void tickSelectReplay(Minecraft minecraft, Logger logger) {
        // The warning flag is cleared once, before the selector opens, so the drift and confirm
        // checks only react to a later render.
        if ((isSelectReplayCompatibilityDriftScenario() || isSelectReplayCompatibilityConfirmScenario()) && !selectReplayCompatibilityDriftReset) {
            selectReplayCompatibilityDriftReset = true;
            ReplaySelectionEntry.resetRuntimeSmokeCompatibilityWarningRendered();
        }
        // The plain scenario stops once the selector is open. Drift and confirm keep ticking until
        // either one finishes.
        if ((!isSelectReplayCompatibilityDriftScenario()
            && !isSelectReplayCompatibilityConfirmScenario()
            && selectReplayOpened)
            || selectReplayCompatibilityDriftFinished
            || selectReplayCompatibilityConfirmFinished) {
            return;
        }
        if (minecraft.getOverlay() != null) {
            return;
        }
        Screen currentScreen = minecraft.screen;
        if (currentScreen instanceof SelectReplayScreen) {
            if (!selectReplayOpened) {
                markSelectReplayOpened(logger);
            }
            tickSelectReplayCompatibilityDrift(logger);
            tickSelectReplayCompatibilityConfirm(logger);
            return;
        }
        try {
            minecraft.setScreen(new SelectReplayScreen(currentScreen));
            // Marked only if setScreen actually left the selector showing.
            if (minecraft.screen instanceof SelectReplayScreen) {
                markSelectReplayOpened(logger);
            }
        } catch (Throwable throwable) {
            logger.error("Select replay runtime smoke failed to open replay selector", throwable);
        }
    }

    private void tickSelectReplayCompatibilityDrift(Logger logger) {
        if (!isSelectReplayCompatibilityDriftScenario() || selectReplayCompatibilityDriftFinished) {
            return;
        }
        if (ReplaySelectionEntry.hasRuntimeSmokeRenderedCompatibilityWarning()) {
            selectReplayCompatibilityDriftFinished = true;
            logger.info("[Flash Replay] Select replay compatibility drift runtime smoke rendered blocking replay warning");
            return;
        }
        selectReplayCompatibilityDriftWaitTicks++;
        // Logs progress at 40 and 160 ticks. Both success and timeout set the finished flag, so
        // only the log tells them apart.
        if (selectReplayCompatibilityDriftWaitTicks == 40 || selectReplayCompatibilityDriftWaitTicks == 160) {
            logger.info("[Flash Replay] Select replay compatibility drift runtime smoke waiting for rendered warning row");
        }
        if (selectReplayCompatibilityDriftWaitTicks > 320) {
            selectReplayCompatibilityDriftFinished = true;
            logger.error("Select replay compatibility drift runtime smoke timed out waiting for rendered warning row");
        }
    }

    private void tickSelectReplayCompatibilityConfirm(Logger logger) {
        if (!isSelectReplayCompatibilityConfirmScenario() || selectReplayCompatibilityConfirmFinished) {
            return;
        }
        if (ReplaySelectionEntry.hasRuntimeSmokeOpenedCompatibilityConfirmation()) {
            selectReplayCompatibilityConfirmFinished = true;
            logger.info("[Flash Replay] Select replay compatibility runtime smoke opened blocking confirmation");
            return;
        }
        // The open is requested only once, after the warning row has rendered. The same wait
        // counter covers both phases, so 320 ticks bound the whole confirm check.
        if (ReplaySelectionEntry.hasRuntimeSmokeRenderedCompatibilityWarning() && !selectReplayCompatibilityConfirmRequested) {
            selectReplayCompatibilityConfirmRequested = true;
            ReplaySelectionEntry.requestRuntimeSmokeCompatibilityOpen();
        }
        selectReplayCompatibilityConfirmWaitTicks++;
        if (selectReplayCompatibilityConfirmWaitTicks == 40 || selectReplayCompatibilityConfirmWaitTicks == 160) {
            logger.info("[Flash Replay] Select replay compatibility confirm runtime smoke waiting for blocking confirmation screen");
        }
        if (selectReplayCompatibilityConfirmWaitTicks > 320) {
            selectReplayCompatibilityConfirmFinished = true;
            logger.error("Select replay compatibility confirm runtime smoke timed out waiting for blocking confirmation screen");
        }
    }

    private void tickSelectReplayAssembly(Minecraft minecraft, Logger logger) {
        if (selectReplayAssemblyFinished) {
            return;
        }
        // Counted before any other step, so the 3,600-tick cap covers assembly, world open and
        // export together.
        selectReplayAssemblyWaitTicks++;
        if (selectReplayAssemblyWaitTicks > 3_600) {
            selectReplayAssemblyFinished = true;
            logger.error("Select replay assembly runtime smoke timed out: output={}, openRequested={}, entered={}, exportFinished={}",
                selectReplayAssemblyOutput,
                selectReplayAssemblyOpenRequested,
                selectReplayAssemblyReplayEntered,
                openReplay4kExportFinished);
            return;
        }
        if (!selectReplayAssemblyOpenRequested) {
            if (minecraft.getOverlay() != null) {
                return;
            }
            Screen currentScreen = minecraft.screen;
            if (currentScreen instanceof SelectReplayScreen selectReplayScreen) {
                if (!selectReplayOpened) {
                    markSelectReplayOpened(logger);
                }
                // The assembly advances one step per tick on the selector screen.
                SelectReplayScreen.RuntimeSmokeAssemblyState state = selectReplayScreen.runRuntimeSmokeAssemblyStep();
                if (state.problem() != null) {
                    selectReplayAssemblyFinished = true;
                    logger.error("Select replay assembly runtime smoke failed: {}", state.problem());
                    return;
                }
                // The replay world is opened only once, after assembly reports completion with an
                // output path.
                if (state.complete() && state.output() != null) {
                    selectReplayAssemblyOutput = state.output();
                    selectReplayAssemblyOpenRequested = true;
                    FlashReplay.openReplayWorld(state.output());
                    return;
                }
                if (selectReplayAssemblyWaitTicks == 40 || selectReplayAssemblyWaitTicks == 200) {
                    logger.info("[Flash Replay] Select replay assembly runtime smoke waiting for assembled output: started={}, output={}",
                        state.started(),
                        state.output());
                }
                return;
            }
            // Opens the selector when it is not showing; assembly continues on a later tick.
            minecraft.setScreen(new SelectReplayScreen(currentScreen));
            return;
        }
        if (!selectReplayAssemblyReplayEntered) {
            // This branch is already guarded by the entered flag, so false is passed for it.
            if (shouldMarkReplayEntered(false, FlashReplay.getReplayServer() != null, minecraft.level != null)) {
                selectReplayAssemblyReplayEntered = true;
                // Entering the assembled replay also counts as a finished replay open.
                openReplayFinished = true;
                logger.info("[Flash Replay] Replay open runtime smoke entered replay");
            }
            return;
        }
        // Runs every tick until the export finishes; the scenario finishes with it.
        tickOpenReplay4kExport(minecraft, logger);
        if (openReplay4kExportFinished) {
            selectReplayAssemblyFinished = true;
            logger.info("{}: {}",
                "[Flash Replay] Select replay assembly runtime smoke assembled opened and exported output",
                openReplay4kExportOutput);
        }
    }

    private void markSelectReplayOpened(Logger logger) {
        selectReplayOpened = true;
        logger.info("[Flash Replay] Select replay runtime smoke opened replay selector");
    }

    // Creates a superflat singleplayer world, waits for the recorder to capture live ticks,
    // then requests a save-last and waits until the new clip is catalogued.
    private void tickRecordClip(Minecraft minecraft, Logger logger) {
        if (recordClipFinished) {
            return;
        }
        recordClipWaitTicks++;
        if (recordClipWaitTicks > 3_600) {
            recordClipFinished = true;
            logger.error("Recording runtime smoke timed out after {} ticks (recorderActive={}, saveRequested={})",
                recordClipWaitTicks, recordClipRecorderActive, recordClipSaveRequested);
            return;
        }

        if (!recordClipWorldRequested) {
            recordClipWorldRequested = true;
            // Snapshot taken before the world exists, so that clips present beforehand are already
            // recorded when the new clip is looked for.
            recordClipPreexistingSaveLastIds = currentSaveLastClipIds();
            try {
                // Enable auto-start so recording begins once the world's server starts.
                FlashReplay.getConfig().recordingControls.automaticallyStart = true;
                createSuperflatRecordingWorld(minecraft, "flashreplay-rec-smoke");
            } catch (Throwable throwable) {
                recordClipFinished = true;
                logger.error("Recording runtime smoke failed to create superflat world", throwable);
            }
            return;
        }

        // Ready ticks are counted only once the world is loaded and not in a replay, so the
        // 80-tick grace starts after loading.
        boolean worldReady = minecraft.getSingleplayerServer() != null
            && minecraft.level != null
            && minecraft.player != null
            && !(minecraft.screen instanceof LevelLoadingScreen)
            && !FlashReplay.isInReplay();
        if (!worldReady) {
            return;
        }

        recordClipReadyTicks++;
        Recorder recorder = FlashReplay.RECORDER;
        if (recorder == null) {
            // Give auto-start a few seconds, then force the recorder to start.
            if (recordClipReadyTicks > 80) {
                logger.info("Recording runtime smoke force-starting recorder (auto-start did not engage)");
                FlashReplay.startRecordingReplay();
            }
            return;
        }
        if (!recordClipRecorderActive) {
            recordClipRecorderActive = true;
            logger.info("Recording runtime smoke recorder is active");
        }

        // Let the recorder capture some ticks before clipping them.
        if (recorder.getWrittenTicks() < 20) {
            return;
        }
        // Save-last is requested exactly once; later ticks only poll for the clip.
        if (!recordClipSaveRequested) {
            recordClipSaveRequested = true;
            logger.info("Recording runtime smoke requesting save-last over {} captured ticks", recorder.getWrittenTicks());
            FlashReplay.saveLastRecordingReplay(5);
            return;
        }
        // Polled every tick until the clip appears or the 3,600-tick timeout fires.
        if (newSaveLastClipCatalogued()) {
            recordClipFinished = true;
            logger.info("[Flash Replay] Recording runtime smoke captured live ticks and catalogued a save-last clip");
        }
    }

}
