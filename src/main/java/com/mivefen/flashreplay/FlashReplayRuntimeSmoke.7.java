package com.mivefen.flashreplay;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.ShotStatus;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.CaptureHubWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicMetricsWindow;
import com.mivefen.flashreplay.editor.ui.windows.PreferencesWindow;
import com.mivefen.flashreplay.editor.ui.windows.StartExportWindow;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.screen.RecoverRecordingsScreen;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Runs one-shot checks against the replay editor after a replay has opened. Each check has a
 * requested flag, a finished flag and a wait counter, and is advanced one tick at a time until it
 * passes or times out.
 */
final class FlashReplayRuntimeSmoke {
	private boolean openReplayFinished;
	private boolean openReplayExportRequested;
	private boolean openReplayExportFinished;
	private int openReplayExportWaitTicks;
	private boolean openReplayCinematicActiveFinished;
	private int openReplayCinematicActiveWaitTicks;
	private boolean openReplayShotGraphFixtureAuthored;
	private boolean openReplayCaptureHubRequested;
	private boolean openReplayCaptureHubFinished;
	private int openReplayCaptureHubWaitTicks;
	private boolean openReplayDesignCaptureHubRequested;
	private boolean openReplayDesignCaptureHubFinished;
	private int openReplayDesignCaptureHubWaitTicks;
	private boolean openReplayDesignPreferencesRequested;
	private boolean openReplayDesignPreferencesFinished;
	private int openReplayDesignPreferencesWaitTicks;
	private boolean openReplayDesignCinematicMetricsRequested;
	private boolean openReplayDesignCinematicMetricsFinished;
	private int openReplayDesignCinematicMetricsWaitTicks;
	private void tickOpenReplayDesignCaptureHub(Logger logger) {
		if (!openReplayFinished || openReplayDesignCaptureHubFinished) return;

		ReplayServer replayServer = FlashReplay.getReplayServer();
		if (replayServer == null || !ReplayUI.isActive()) {
			waitForDesignCaptureHub(logger, "waiting for replay UI/backend");
			return;
		}

		// The first ready tick only arms the check and returns, and later ticks poll for the
		// render.
		if (!openReplayDesignCaptureHubRequested) {
			openReplayDesignCaptureHubRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			FlashReplay.setStudioMode(StudioMode.DIRECTOR);
			// The opened-window set is emptied and then holds only the window under test, so no
			// other window renders next to it.
			Set<String> opened = FlashReplay.getConfig().internal.openedWindows;
			opened.clear();
			opened.add("capture_hub");
			CaptureHubWindow.resetRuntimeSmokeTabRender();
			CaptureHubWindow.requestRuntimeSmokeDesignCatalog();
			CaptureHubWindow.requestRuntimeSmokeClipsTab();
			// Playback is paused so the window is checked against a still replay frame.
			replayServer.replayPaused = true;
			logger.info("[Flash Replay] Replay design Capture Hub runtime smoke armed; openedWindows={}", opened);
			return;
		}

		if (!CaptureHubWindow.hasRuntimeSmokeRenderedClipsTab()) {
			waitForDesignCaptureHub(logger, "waiting for Clips tab to render; " + CaptureHubWindow.runtimeSmokeTabDiagnostics());
			return;
		}

		openReplayDesignCaptureHubFinished = true;
		logger.info("[Flash Replay] Replay design Capture Hub runtime smoke rendered Clips reference state");
	}
	private void waitForDesignCaptureHub(Logger logger, String reason) {
		openReplayDesignCaptureHubWaitTicks++;
		// Progress is logged only at the 40th and 160th waits, which keeps a long wait from
		// flooding the log.
		if (openReplayDesignCaptureHubWaitTicks == 40
				|| openReplayDesignCaptureHubWaitTicks == 160) {
			logger.info("[Flash Replay] Replay design Capture Hub runtime smoke {}; requested={}, replayUiActive={}",
					reason, openReplayDesignCaptureHubRequested, ReplayUI.isActive());
		}
		// The counter is shared by the backend wait and the render wait, so 400 is the total
		// budget across both. Marking the check finished on timeout stops any further ticks.
		if (openReplayDesignCaptureHubWaitTicks > 400) {
			openReplayDesignCaptureHubFinished = true;
			logger.error("Replay design Capture Hub runtime smoke timed out: {}; requested={}, tabs={}",
					reason, openReplayDesignCaptureHubRequested, CaptureHubWindow.runtimeSmokeTabDiagnostics());
		}
	}
	private void tickOpenReplayDesignStartExport(Logger logger) {
		if (!openReplayFinished || openReplayExportFinished) return;

		ReplayServer replayServer = FlashReplay.getReplayServer();
		if (replayServer == null || !ReplayUI.isActive()) {
			waitForDesignStartExport(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayExportRequested) {
			openReplayExportRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			FlashReplay.setStudioMode(StudioMode.DIRECTOR);
			Set<String> opened = FlashReplay.getConfig().internal.openedWindows;
			opened.clear();
			// The fixture is written before the window opens, so the window's first render already
			// sees the fixture names and range.
			prepareDesignStartExportFixture(replayServer);
			replayServer.replayPaused = true;
			StartExportWindow.open();
			StartExportWindow.runtimeSmokeUseDesignReferencePreflight();
			logger.info("[Flash Replay] Replay design Start Export runtime smoke armed; openedWindows={}", opened);
			return;
		}

		if (StartExportWindow.consumeRuntimeSmokeExportWindowRendered()) {
			openReplayExportFinished = true;
			logger.info("[Flash Replay] Replay design Start Export runtime smoke rendered isolated modal");
			return;
		}

		waitForDesignStartExport(logger, "waiting for StartExportWindow to render; "
				+ StartExportWindow.runtimeSmokeExportWindowDiagnostics());
	}
	private void waitForDesignStartExport(Logger logger, String reason) {
		openReplayExportWaitTicks++;
		if (openReplayExportWaitTicks == 40
				|| openReplayExportWaitTicks == 160) {
			logger.info("[Flash Replay] Replay design Start Export runtime smoke {}; requested={}, replayUiActive={}, exportWindow={}",
					reason, openReplayExportRequested, ReplayUI.isActive(), StartExportWindow.runtimeSmokeExportWindowDiagnostics());
		}
		if (openReplayExportWaitTicks > 400) {
			openReplayExportFinished = true;
			logger.error("Replay design Start Export runtime smoke timed out: {}; requested={}, exportWindow={}",
					reason, openReplayExportRequested, StartExportWindow.runtimeSmokeExportWindowDiagnostics());
		}
	}
	private void tickOpenReplayDesignPreferences(Logger logger) {
		if (!openReplayFinished || openReplayDesignPreferencesFinished) return;

		ReplayServer replayServer = FlashReplay.getReplayServer();
		if (replayServer == null || !ReplayUI.isActive()) {
			waitForDesignPreferences(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayDesignPreferencesRequested) {
			openReplayDesignPreferencesRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			// The render flag is reset before opening, so a flag left from an earlier render is
			// not taken as this run's result.
			PreferencesWindow.resetRuntimeSmokeRendered();
			FlashReplay.setStudioMode(StudioMode.DIRECTOR);
			prepareDesignPreferencesFixture();
			FlashReplay.getConfig().internal.openedWindows.clear();
			replayServer.replayPaused = true;
			logger.info("[Flash Replay] Replay design Preferences runtime smoke armed");
			PreferencesWindow.openDesignSurfaceForRuntimeSmoke();
		}

		if (!PreferencesWindow.hasRuntimeSmokeRendered()) {
			waitForDesignPreferences(logger, "waiting for PreferencesWindow.hasRuntimeSmokeRendered");
			return;
		}

		openReplayDesignPreferencesFinished = true;
		logger.info("[Flash Replay] Replay design Preferences runtime smoke rendered isolated modal");
	}
	private void waitForDesignPreferences(Logger logger, String reason) {
		openReplayDesignPreferencesWaitTicks++;
		if (openReplayDesignPreferencesWaitTicks == 40
				|| openReplayDesignPreferencesWaitTicks == 160) {
			logger.info("[Flash Replay] Replay design Preferences runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
					reason,
					openReplayDesignPreferencesRequested,
					ReplayUI.isActive(),
					PreferencesWindow.hasRuntimeSmokeRendered());
		}
		if (openReplayDesignPreferencesWaitTicks > 400) {
			openReplayDesignPreferencesFinished = true;
			logger.error("Replay design Preferences runtime smoke timed out: {}; requested={}, rendered={}",
					reason,
					openReplayDesignPreferencesRequested,
					PreferencesWindow.hasRuntimeSmokeRendered());
		}
	}
	private void tickOpenReplayDesignCinematicMetrics(Logger logger) {
		if (!openReplayFinished || openReplayDesignCinematicMetricsFinished) return;

		ReplayServer replayServer = FlashReplay.getReplayServer();
		if (replayServer == null || !ReplayUI.isActive()) {
			waitForDesignCinematicMetrics(logger, "waiting for replay UI/backend");
			return;
		}
		// This runs on every tick once the backend is ready, not only when arming, so a recovery
		// offer or recovery screen that shows up later is still dismissed.
		clearDesignRuntimeSmokeScreenBlocker();

		if (!openReplayDesignCinematicMetricsRequested) {
			openReplayDesignCinematicMetricsRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			FlashReplay.setStudioMode(StudioMode.DIRECTOR);
			Set<String> opened = FlashReplay.getConfig().internal.openedWindows;
			opened.clear();
			opened.add("cinematic_metrics");
			// The plot flag is reset before opening, so only a render after this point can finish
			// the check.
			CinematicMetricsWindow.resetRuntimeSmokeRenderedPlot();
			CinematicMetricsWindow.openDesignSurfaceForRuntimeSmoke();
			replayServer.replayPaused = true;
			logger.info("[Flash Replay] Replay design Cinematic Metrics runtime smoke armed; openedWindows={}", opened);
			return;
		}

		if (!CinematicMetricsWindow.hasRuntimeSmokeRenderedPlot()) {
			waitForDesignCinematicMetrics(logger, "waiting for CinematicMetricsWindow.hasRuntimeSmokeRenderedPlot; "
					+ CinematicMetricsWindow.runtimeSmokePlotDiagnostics());
			return;
		}

		openReplayDesignCinematicMetricsFinished = true;
		logger.info("[Flash Replay] Replay design Cinematic Metrics runtime smoke rendered isolated diagnostics");
	}
	private void waitForDesignCinematicMetrics(Logger logger, String reason) {
		openReplayDesignCinematicMetricsWaitTicks++;
		if (openReplayDesignCinematicMetricsWaitTicks == 40
				|| openReplayDesignCinematicMetricsWaitTicks == 160) {
			logger.info("[Flash Replay] Replay design Cinematic Metrics runtime smoke {}; requested={}, replayUiActive={}, metrics={}",
					reason,
					openReplayDesignCinematicMetricsRequested,
					ReplayUI.isActive(),
					CinematicMetricsWindow.runtimeSmokePlotDiagnostics());
		}
		if (openReplayDesignCinematicMetricsWaitTicks > 400) {
			openReplayDesignCinematicMetricsFinished = true;
			logger.error("Replay design Cinematic Metrics runtime smoke timed out: {}; requested={}, metrics={}",
					reason,
					openReplayDesignCinematicMetricsRequested,
					CinematicMetricsWindow.runtimeSmokePlotDiagnostics());
		}
	}
	private static void clearDesignRuntimeSmokeScreenBlocker() {
		// The pending recovery is discarded as well as closing its screen, so it does not stay
		// pending after the screen is gone.
		if (EditorStateManager.hasPendingRecoveryOffer()) {
			EditorStateManager.discardPendingRecovery();
		}
		Minecraft minecraft = Minecraft.getInstance();
		Screen screen = minecraft.screen;
		if (screen instanceof RecoverRecordingsScreen) {
			minecraft.setScreen(null);
		}
	}
	private static void prepareDesignPreferencesFixture() {
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		// These writes go to the config object returned by getConfig, so they replace the user's
		// values for the rest of the session.
		config.exporting.defaultExportFilename = "%date%T%time%";
		FlashReplayExtrasConfig.setExportProfilesEnabled(true);
		config.keyframes.defaultInterpolationType = InterpolationType.SMOOTH;
		config.keyframes.useRealtimeInterpolation = true;
		FlashReplayConfigV1.SubcategoryRecording recording = config.recording;
		recording.captureMode = CaptureMode.HYBRID;
		recording.rollingRetainedSeconds = 120;
		recording.eventMarkersEnabled = true;
		recording.chatKeywordMarkers = true;
		recording.chatKeywordList = "clutch, wow, gg";
	}
	private static void prepareDesignStartExportFixture(ReplayServer replayServer) {
		// With no cinematic backend this does nothing. Otherwise it renames the active scene, shot
		// and take in place, and skips whichever is null.
		CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (editor == null) return;
		CinematicScene scene = editor.activeScene();
		CinematicShot shot = editor.activeShot();
		CinematicTake take = editor.activeTake();
		if (scene != null) scene.name = "Scene 2";
		if (shot != null) {
			shot.name = "Shot 04";
			// The fixed range 1840-2980 is set only when the replay has at least that many ticks,
			// so the shot never ends past the replay. Otherwise the shot keeps its current range.
			if (replayServer.getTotalReplayTicks() >= 2980) {
				shot.sourceStartTick = 1840;
				shot.sourceEndTick = 2980;
			}
		}
		if (take != null) take.name = "Take 3";
	}
	private static void prepareDesignActorStudioFixture() {
		CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (editor == null) return;
		CinematicScene scene = editor.activeScene();
		CinematicShot shot = editor.activeShot();
		CinematicTake take = editor.activeTake();
		if (scene != null) scene.name = "Scene 2";
		if (shot != null) shot.name = "Shot 04";
		if (take != null) take.name = "Take 3";
	}
	@Nullable
	private static CaptureClipRecord runtimeSmokePromotableClip(CinematicRuntimeEditor editor) {
		CinematicShot activeShot = editor.activeShot();
		if (activeShot == null || activeShot.sourceId == null) return null;
		for (var source : editor.project().sources) {
			if (!activeShot.sourceId.equals(source.sourceId)
					|| source.replayUuid == null
					|| source.totalTicks < 4) {
				continue;
			}
			// The clip covers at most the first 40 ticks: a 25-tick source gives 0-25 and a
			// 300-tick source gives 0-40.
			int endTick = Math.min(source.totalTicks, 40);
			return new CaptureClipRecord(
					UUID.randomUUID(),
					CaptureClipRecord.ClipType.HIGHLIGHT,
					"Capture hub smoke clip",
					"capture_hub_smoke.zip",
					0,
					endTick,
					0,
					endTick,
					System.currentTimeMillis(),
					source.replayUuid,
					null,
					null,
					null,
					null);
		}
		return null;
	}
	private void waitForCaptureHub(Logger logger, String reason) {
		openReplayCaptureHubWaitTicks++;
		if (openReplayCaptureHubWaitTicks == 40
				|| openReplayCaptureHubWaitTicks == 160) {
			logger.info("[Flash Replay] Replay capture hub runtime smoke {}; requested={}, replayUiActive={}",
					reason, openReplayCaptureHubRequested, ReplayUI.isActive());
		}
		if (openReplayCaptureHubWaitTicks > 400) {
			openReplayCaptureHubFinished = true;
			logger.error("Replay capture hub runtime smoke timed out: {}; requested={}, tabs={}",
					reason, openReplayCaptureHubRequested, CaptureHubWindow.runtimeSmokeTabDiagnostics());
		}
	}
	private boolean authorRuntimeSmokeShotGraphFixture(CinematicRuntimeEditor editor) {
		if (openReplayShotGraphFixtureAuthored) return true;
		CinematicProject project = editor.project();
		CinematicShot activeShot = editor.activeShot();
		if (project == null || activeShot == null || activeShot.sourceId == null) return false;
		// If both fixture shots already exist, nothing is changed again, so repeated calls do not
		// stack extra shots.
		if (projectHasShot(project, "Graph Gap") && projectHasShot(project, "Graph Overlap")) return true;

		int totalTicks = sourceTotalTicks(project, activeShot.sourceId);
		// Below 24 ticks the clamps can no longer keep the three ranges apart, so nothing is
		// authored. A missing source also lands here, because its total reads as 0.
		if (totalTicks < 24) return false;
		// Lead shot, then a shot after a gap, then one overlapping the end of the gap shot.
		int leadEnd = clampTick(Math.max(8, totalTicks / 4), 2, totalTicks - 8);
		int gapStart = clampTick(leadEnd + Math.max(3, totalTicks / 12), leadEnd + 1, totalTicks - 5);
		int gapEnd = clampTick(gapStart + Math.max(6, totalTicks / 8), gapStart + 1, totalTicks - 2);
		int overlapStart = clampTick(gapEnd - Math.max(3, totalTicks / 20), gapStart + 1, gapEnd - 1);
		int overlapEnd = clampTick(overlapStart + Math.max(6, totalTicks / 8), overlapStart + 1, totalTicks);

		editor.renameActiveShot("Graph Lead");
		editor.trimActiveShot(0, leadEnd);
		editor.createShotInActiveScene("Graph Gap", gapStart, gapEnd);
		editor.createShotInActiveScene("Graph Overlap", overlapStart, overlapEnd);
		editor.setActiveShotStatus(ShotStatus.READY);
		return true;
	}
	private static boolean projectHasShot(CinematicProject project, String name) {
		return project.scenes.stream()
				.flatMap(scene -> scene.shots.stream())
				.anyMatch(shot -> name.equals(shot.name));
	}
	private static int sourceTotalTicks(CinematicProject project, UUID sourceId) {
		for (SourceReplayRef source : project.sources) {
			// Only the first matching source with a positive length counts, and 0 means none was
			// found.
			if (sourceId.equals(source.sourceId) && source.totalTicks > 0) return source.totalTicks;
		}
		return 0;
	}
	/**
	 * When min is above max, min wins: clampTick(5, 10, 8) returns 10.
	 */
	private static int clampTick(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}
	private void tickOpenReplayCinematicActive(Logger logger) {
		if (!openReplayFinished || openReplayCinematicActiveFinished) return;

		ReplayServer replayServer = FlashReplay.getReplayServer();
		CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (replayServer == null || editor == null) {
			openReplayCinematicActiveWaitTicks++;
			if (openReplayCinematicActiveWaitTicks == 40
					|| openReplayCinematicActiveWaitTicks == 160) {
				logger.info("[Flash Replay] Replay cinematic project runtime smoke waiting; backend={}, replayServer={}",
						editor != null, replayServer != null);
			}
			// This check allows 300 waits instead of the 400 used by the window checks. It waits
			// only for the backend and the replay server.
			if (openReplayCinematicActiveWaitTicks > 300) {
				openReplayCinematicActiveFinished = true;
				logger.error("Replay cinematic project runtime smoke timed out; backend={}, replayServer={}",
						editor != null, replayServer != null);
			}
			return;
		}

		try {
			CinematicShot activeShot = editor.activeShot();
			ExportCinematicRef ref = editor.activeExportRef();
			RuntimeSmoke4kExportPlan plan = resolveRuntimeSmoke4kExportPlan(
					activeShot,
					ref,
					replayServer.getTotalReplayTicks());
			if (!ref.isComplete()) {
				openReplayCinematicActiveFinished = true;
				logger.error("Replay cinematic project runtime smoke active ref is incomplete: {}", ref);
				return;
			}
			// A range whose start equals its end is accepted as a single tick. Only a reversed
			// range fails.
			if (plan.endTick() < plan.startTick()) {
				openReplayCinematicActiveFinished = true;
				logger.error("Replay cinematic project runtime smoke active shot range is invalid: {}-{}",
						plan.startTick(), plan.endTick());
				return;
			}
			// Success is logged only after the save call returns, and a save failure goes to the
			// catch below.
			editor.saveIfNeeded();
			openReplayCinematicActiveFinished = true;
			logger.info(
					"{}: project={}, scene={}, shot={}, take={}, range={}-{}",
					"[Flash Replay] Replay cinematic project runtime smoke loaded active shot",
					ref.projectId(),
					ref.sceneId(),
					ref.shotId(),
					ref.takeId(),
					plan.startTick(),
					plan.endTick());
		} catch (Throwable throwable) {
			openReplayCinematicActiveFinished = true;
			logger.error("Replay cinematic project runtime smoke failed", throwable);
		}
	}
	/**
	 * Pairs the tick range chosen for export with the cinematic reference it belongs to.
	 */
	record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {}
}
