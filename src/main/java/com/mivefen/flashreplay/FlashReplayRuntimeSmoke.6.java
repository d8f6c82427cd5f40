package com.mivefen.flashreplay;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.CaptureHubWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicProjectWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicShotGraphRenderer;
import com.mivefen.flashreplay.editor.ui.windows.PlayerListWindow;
import com.mivefen.flashreplay.editor.ui.windows.PreferencesWindow;
import com.mivefen.flashreplay.editor.ui.windows.StartExportWindow;
import com.mivefen.flashreplay.editor.ui.windows.StudioModeLayout;
import com.mivefen.flashreplay.editor.ui.windows.WindowType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.Set;
import org.slf4j.Logger;

/**
 * Each runtime smoke is a tick-driven state machine that starts only after openReplayFinished is
 * set. Its Finished flag is set on success, on failure and on timeout, so every check reports
 * exactly once and then its tick method returns immediately.
 */
final class FlashReplayRuntimeSmoke {

	/**
	 * Requested flags guard one-shot setup. WaitTicks counters count only the ticks spent waiting,
	 * so the timeouts are measured in waiting ticks rather than wall time.
	 */
	private boolean openReplayFinished;
	private boolean openReplayPreferencesRequested;
	private boolean openReplayPreferencesFinished;
	private int openReplayPreferencesWaitTicks;
	private boolean openReplayPreferencesRenderedLogged;
	private boolean openReplayPreferencesModeSwitched;
	private StudioMode openReplayPreferencesOriginalMode;
	private StudioMode openReplayPreferencesTargetMode;
	private boolean openReplayShotGraphRequested;
	private boolean openReplayShotGraphFixtureAuthored;
	private boolean openReplayShotGraphFinished;
	private int openReplayShotGraphWaitTicks;
	private boolean openReplayDirectorTabRequested;
	private boolean openReplayDirectorTabFinished;
	private int openReplayDirectorTabWaitTicks;
	private boolean openReplayPlayerListRequested;
	private boolean openReplayPlayerListFinished;
	private int openReplayPlayerListWaitTicks;

	/**
	 * Armed plays the role of Requested for this check; its counter also advances on the tick that
	 * finally observes the result.
	 */
	private boolean openReplayStudioModeGatingArmed;
	private boolean openReplayStudioModeGatingFinished;
	private int openReplayStudioModeGatingWaitTicks;

	/**
	 * Promoted separates the promote/export step from the last wait for StartExportWindow, so the
	 * promotion runs only once.
	 */
	private boolean openReplayCaptureHubRequested;
	private boolean openReplayCaptureHubPromoted;
	private boolean openReplayCaptureHubFinished;

	/**
	 * Runs in three phases across ticks: wait for the modal to render, switch to the other studio
	 * mode, then wait until both the window set and the visible sections match that mode before
	 * restoring the original.
	 */
	private void tickOpenReplayPreferences(Logger logger) {
		if (!openReplayFinished || openReplayPreferencesFinished) {
			return;
		}

		ReplayServer server = FlashReplay.getReplayServer();
		if (server == null || !ReplayUI.isActive()) {
			waitForPreferences(logger, "waiting for replay UI/backend");
			return;
		}

		// One-time setup. Tips are suppressed and playback is paused so later frames render the
		// same state the probes check.
		if (!openReplayPreferencesRequested) {
			openReplayPreferencesRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			PreferencesWindow.resetRuntimeSmokeRendered();
			server.replayPaused = true;
		}

		// Re-open every tick until the preferences modal reports a rendered frame.
		PreferencesWindow.open();
		if (!openReplayPreferencesRenderedLogged) {
			if (!PreferencesWindow.hasRuntimeSmokeRendered()) {
				waitForPreferences(logger, "waiting for PreferencesWindow.hasRuntimeSmokeRendered");
				return;
			}
			openReplayPreferencesRenderedLogged = true;
			logger.info("[Flash Replay] Replay preferences runtime smoke rendered preferences modal");
		}

		// Switch to the other studio mode, wait until its window set and section set have applied,
		// then restore the original mode.
		if (!openReplayPreferencesModeSwitched) {
			// The original mode's sections must match before switching; otherwise a mismatch after
			// the switch could not be attributed to the switch.
			StudioMode original = FlashReplay.getConfig().interfaceOptions.studioMode();
			String visibleByOriginal = PreferencesWindow.runtimeSmokeVisibleSections();
			String expectedForOriginal = PreferencesWindow.runtimeSmokeExpectedSections(original);
			if (!expectedForOriginal.equals(visibleByOriginal)) {
				waitForPreferences(logger, "waiting for " + original + " section set, saw '" + visibleByOriginal + "'");
				return;
			}
			openReplayPreferencesOriginalMode = original;
			// Any mode other than SIMPLE is treated as PRO here, so the target is always SIMPLE or
			// PRO.
			openReplayPreferencesTargetMode = original == StudioMode.SIMPLE ? StudioMode.PRO : StudioMode.SIMPLE;
			FlashReplay.setStudioMode(openReplayPreferencesTargetMode);
			openReplayPreferencesModeSwitched = true;
			logger.info("[Flash Replay] Replay preferences runtime smoke applying mode {} -> {} (window set: {})",
				original, openReplayPreferencesTargetMode, FlashReplay.getConfig().internal.openedWindows);
			// Returning gives the switch a tick to apply before the target window and section sets
			// are read.
			return;
		}

		StudioMode target = openReplayPreferencesTargetMode;
		// containsAll, not equality, so extra windows that are already open do not hold the check
		// back.
		if (!FlashReplay.getConfig().internal.openedWindows
				.containsAll(StudioModeLayout.defaultOpenWindowIds(target))) {
			waitForPreferences(logger, "waiting for applyMode window set for " + target);
			return;
		}
		String expectedForTarget = PreferencesWindow.runtimeSmokeExpectedSections(target);
		if (!expectedForTarget.equals(PreferencesWindow.runtimeSmokeVisibleSections())) {
			waitForPreferences(logger, "waiting for gated section set for " + target);
			return;
		}

		// Finished is set before the restore so the restore runs only once. The restore itself is
		// not verified.
		openReplayPreferencesFinished = true;
		// Restore the mode that was active before the check.
		FlashReplay.setStudioMode(openReplayPreferencesOriginalMode);
		logger.info("[Flash Replay] Replay preferences runtime smoke verified per-mode section gating and applyMode window set");
	}

	/**
	 * Shared timeout helper. It logs progress on the 40th and 160th waiting tick and gives up on
	 * the 321st, after which the caller's early return ends the check.
	 */
	private void waitForPreferences(Logger logger, String reason) {
		openReplayPreferencesWaitTicks++;
		if (openReplayPreferencesWaitTicks == 40 || openReplayPreferencesWaitTicks == 160) {
			logger.info(
				"[Flash Replay] Replay preferences runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
				reason,
				openReplayPreferencesRequested,
				ReplayUI.isActive(),
				PreferencesWindow.hasRuntimeSmokeRendered()
			);
		}
		if (openReplayPreferencesWaitTicks > 320) {
			openReplayPreferencesFinished = true;
			logger.error(
				"Replay preferences runtime smoke timed out: {}; requested={}, rendered={}",
				reason,
				openReplayPreferencesRequested,
				PreferencesWindow.hasRuntimeSmokeRendered()
			);
		}
	}

	/**
	 * The linked-shot fixture is authored once, and the dashboard window is opened so the renderer
	 * has a host. Success is only the render probe firing.
	 */
	private void tickOpenReplayShotGraph(Logger logger) {
		if (!openReplayFinished || openReplayShotGraphFinished) {
			return;
		}

		ReplayServer server = FlashReplay.getReplayServer();
		CinematicRuntimeEditor backend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (server == null || backend == null || !ReplayUI.isActive()) {
			waitForShotGraph(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayShotGraphRequested) {
			openReplayShotGraphRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			CinematicShotGraphRenderer.resetRuntimeSmokeRenderedShotGraph();
			// A fixture failure ends the check at once; waiting would only run into the timeout.
			if (!authorRuntimeSmokeShotGraphFixture(backend)) {
				openReplayShotGraphFinished = true;
				logger.error("Replay shot graph runtime smoke failed to author linked shot fixture");
				return;
			}
			openReplayShotGraphFixtureAuthored = true;
			// openedWindows is the persisted config set, so the window stays open after the check.
			FlashReplay.getConfig().internal.openedWindows.add("cinematic_project");
			server.replayPaused = true;
		}

		if (!CinematicShotGraphRenderer.hasRuntimeSmokeRenderedShotGraph()) {
			waitForShotGraph(logger, "waiting for CinematicShotGraphRenderer.hasRuntimeSmokeRenderedShotGraph");
			return;
		}

		openReplayShotGraphFinished = true;
		logger.info("[Flash Replay] Replay shot graph runtime smoke rendered NodeEditor graph");
	}

	private void waitForShotGraph(Logger logger, String reason) {
		openReplayShotGraphWaitTicks++;
		if (openReplayShotGraphWaitTicks == 40 || openReplayShotGraphWaitTicks == 160) {
			logger.info(
				"[Flash Replay] Replay shot graph runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
				reason,
				openReplayShotGraphRequested,
				ReplayUI.isActive(),
				CinematicShotGraphRenderer.hasRuntimeSmokeRenderedShotGraph()
			);
		}
		if (openReplayShotGraphWaitTicks > 320) {
			openReplayShotGraphFinished = true;
			logger.error(
				"Replay shot graph runtime smoke timed out: {}; requested={}, rendered={}",
				reason,
				openReplayShotGraphRequested,
				CinematicShotGraphRenderer.hasRuntimeSmokeRenderedShotGraph()
			);
		}
	}

	/**
	 * Waits for both director-tab probes, then does a single shot-range round-trip bounded by the
	 * replay's total tick count.
	 */
	private void tickOpenReplayDirectorTab(Logger logger) {
		if (!openReplayFinished || openReplayDirectorTabFinished) {
			return;
		}

		ReplayServer server = FlashReplay.getReplayServer();
		CinematicRuntimeEditor backend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (server == null || backend == null || !ReplayUI.isActive()) {
			waitForDirectorTab(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayDirectorTabRequested) {
			openReplayDirectorTabRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			CinematicProjectWindow.resetRuntimeSmokeDirectorTabProbes();
			// Request the director tab and host the dashboard window.
			CinematicProjectWindow.requestRuntimeSmokeDirectorTab();
			FlashReplay.getConfig().internal.openedWindows.add("cinematic_project");
			server.replayPaused = true;
		}

		// Wait until both the sections and the pose badges probes have fired, then check the
		// shot-range round-trip.
		if (!CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorSections()
				|| !CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorPoseBadges()) {
			waitForDirectorTab(logger, "waiting for director sections and pose badges to render");
			return;
		}

		// Finished is set before the round-trip so a failing round-trip is logged once and not
		// retried on the next tick.
		openReplayDirectorTabFinished = true;
		String error = CinematicProjectWindow.runtimeSmokeShotRangeRoundTrip(backend, server.getTotalReplayTicks());
		if (error != null) {
			logger.error("Replay director tab runtime smoke shot-range round-trip failed: {}", error);
			return;
		}
		logger.info("[Flash Replay] Replay director tab runtime smoke rendered grouped sections and round-tripped shot range");
	}

	private void waitForDirectorTab(Logger logger, String reason) {
		openReplayDirectorTabWaitTicks++;
		if (openReplayDirectorTabWaitTicks == 40 || openReplayDirectorTabWaitTicks == 160) {
			logger.info(
				"[Flash Replay] Replay director tab runtime smoke {}; requested={}, replayUiActive={}, sections={}, badges={}",
				reason,
				openReplayDirectorTabRequested,
				ReplayUI.isActive(),
				CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorSections(),
				CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorPoseBadges()
			);
		}
		if (openReplayDirectorTabWaitTicks > 320) {
			openReplayDirectorTabFinished = true;
			logger.error(
				"Replay director tab runtime smoke timed out: {}; requested={}, sections={}, badges={}",
				reason,
				openReplayDirectorTabRequested,
				CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorSections(),
				CinematicProjectWindow.hasRuntimeSmokeRenderedDirectorPoseBadges()
			);
		}
	}

	/**
	 * Once both render probes have fired, three round-trips run in order. The first one that
	 * returns an error message is logged, and the rest are skipped.
	 */
	private void tickOpenReplayPlayerList(Logger logger) {
		if (!openReplayFinished || openReplayPlayerListFinished) {
			return;
		}

		ReplayServer server = FlashReplay.getReplayServer();
		EditorState editorState = EditorStateManager.getCurrent();
		if (server == null || editorState == null || !ReplayUI.isActive()) {
			waitForPlayerList(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayPlayerListRequested) {
			openReplayPlayerListRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			PlayerListWindow.resetRuntimeSmokeProbes();
			FlashReplay.getConfig().internal.openedWindows.add("player_list");
			server.replayPaused = true;
		}

		// Wait until both the filter pills and the global visibility probes have fired, then run the
		// absent-subject gate, bulk visibility and director-subject pin checks.
		if (!PlayerListWindow.hasRuntimeSmokeRenderedFilterPills()
				|| !PlayerListWindow.hasRuntimeSmokeRenderedGlobalVisibility()) {
			waitForPlayerList(logger, "waiting for filter pills and global visibility to render");
			return;
		}

		// Set first, so any failure below still ends the check.
		openReplayPlayerListFinished = true;
		String absent = PlayerListWindow.runtimeSmokeAbsentSubjectGate();
		if (absent != null) {
			logger.error("Replay player list runtime smoke absent-subject gate failed: {}", absent);
			return;
		}
		String error = PlayerListWindow.runtimeSmokeBulkVisibilityRoundTrip();
		if (error != null) {
			logger.error("Replay player list runtime smoke bulk visibility round-trip failed: {}", error);
			return;
		}
		error = PlayerListWindow.runtimeSmokePinDirectorSubjectRoundTrip();
		if (error != null) {
			logger.error("Replay player list runtime smoke director-subject pin failed: {}", error);
			return;
		}
		logger.info("[Flash Replay] Replay player list runtime smoke rendered filter pills and verified subject gating, bulk visibility, and director-subject pin");
	}

	private void waitForPlayerList(Logger logger, String reason) {
		openReplayPlayerListWaitTicks++;
		if (openReplayPlayerListWaitTicks == 40 || openReplayPlayerListWaitTicks == 160) {
			logger.info(
				"[Flash Replay] Replay player list runtime smoke {}; requested={}, replayUiActive={}, pills={}, globalVisibility={}",
				reason,
				openReplayPlayerListRequested,
				ReplayUI.isActive(),
				PlayerListWindow.hasRuntimeSmokeRenderedFilterPills(),
				PlayerListWindow.hasRuntimeSmokeRenderedGlobalVisibility()
			);
		}
		if (openReplayPlayerListWaitTicks > 320) {
			openReplayPlayerListFinished = true;
			logger.error(
				"Replay player list runtime smoke timed out: {}; requested={}, pills={}, globalVisibility={}",
				reason,
				openReplayPlayerListRequested,
				PlayerListWindow.hasRuntimeSmokeRenderedFilterPills(),
				PlayerListWindow.hasRuntimeSmokeRenderedGlobalVisibility()
			);
		}
	}

	/**
	 * Unlike the other checks, this one needs no replay server or backend, only an active UI.
	 */
	private void tickOpenReplayStudioModeGating(Logger logger) {
		if (!openReplayFinished || openReplayStudioModeGatingFinished) {
			return;
		}
		// Arm only once the replay UI is active, then observe the rendered windows.
		if (!ReplayUI.isActive()) {
			return;
		}
		if (!openReplayStudioModeGatingArmed) {
			// Writes the config field directly instead of calling FlashReplay.setStudioMode, then
			// opens the pro windows by hand. If gating works, they stay out of the rendered set
			// even though they are marked open.
			FlashReplay.getConfig().interfaceOptions.studioMode = StudioMode.SIMPLE;
			Set<String> openedWindows = FlashReplay.getConfig().internal.openedWindows;
			openedWindows.add("cinematic_project");
			openedWindows.add("cinematic_curve_editor");
			openedWindows.add("cinematic_metrics");
			// Cleared after the windows are marked open, so only renders from later frames count.
			WindowType.clearRuntimeSmokeRenderedWindows();
			openReplayStudioModeGatingArmed = true;
			logger.info("[Flash Replay] Replay studio mode runtime smoke armed SIMPLE gating; openedWindows={}", openedWindows);
			// Returning leaves at least one frame between arming and the first observation.
			return;
		}

		openReplayStudioModeGatingWaitTicks++;
		StudioMode studioMode = FlashReplay.getConfig().interfaceOptions.studioMode();
		boolean dashboardRendered = WindowType.hasRuntimeSmokeRenderedWindow("cinematic_project");
		boolean curveEditorSuppressed = !WindowType.hasRuntimeSmokeRenderedWindow("cinematic_curve_editor");
		boolean metricsSuppressed = !WindowType.hasRuntimeSmokeRenderedWindow("cinematic_metrics");
		boolean timelineGated = !StudioModeLayout.showsTimeline(studioMode);
		// The check completes only while the mode is still SIMPLE and the dashboard has rendered;
		// that render shows that frames were drawn after arming. Until then it waits.
		if (studioMode == StudioMode.SIMPLE && dashboardRendered) {
			openReplayStudioModeGatingFinished = true;
			if (curveEditorSuppressed && metricsSuppressed && timelineGated) {
				logger.info("{}; rendered={}",
					"[Flash Replay] Replay studio mode runtime smoke gated pro windows in SIMPLE mode",
					WindowType.runtimeSmokeRenderedWindowDiagnostics());
			} else {
				logger.error("Replay studio mode runtime smoke gating FAILED in SIMPLE: curveEditorSuppressed={}, metricsSuppressed={}, timelineGated={}, rendered={}",
					curveEditorSuppressed, metricsSuppressed, timelineGated,
					WindowType.runtimeSmokeRenderedWindowDiagnostics());
			}
			return;
		}
		// Progress is logged at 40 and 200 here, not 40 and 160; the timeout is still after 320.
		if (openReplayStudioModeGatingWaitTicks == 40 || openReplayStudioModeGatingWaitTicks == 200) {
			logger.info("[Flash Replay] Replay studio mode runtime smoke waiting; mode={}, dashboardRendered={}, rendered={}",
				studioMode, dashboardRendered, WindowType.runtimeSmokeRenderedWindowDiagnostics());
		}
		if (openReplayStudioModeGatingWaitTicks > 320) {
			openReplayStudioModeGatingFinished = true;
			logger.error("Replay studio mode runtime smoke timed out: mode={}, dashboardRendered={}, rendered={}",
				studioMode, dashboardRendered, WindowType.runtimeSmokeRenderedWindowDiagnostics());
		}
	}

	/**
	 * Runs in three phases: migrate the legacy window id and cycle the hub tabs, promote a clip
	 * and export it through the hub, then wait for StartExportWindow to render the prefilled
	 * range.
	 */
	private void tickOpenReplayCaptureHub(Logger logger) {
		if (!openReplayFinished || openReplayCaptureHubFinished) {
			return;
		}

		ReplayServer server = FlashReplay.getReplayServer();
		CinematicRuntimeEditor backend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if (server == null || backend == null || !ReplayUI.isActive()) {
			waitForCaptureHub(logger, "waiting for replay UI/backend");
			return;
		}

		if (!openReplayCaptureHubRequested) {
			openReplayCaptureHubRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			// Switch to PRO, seed the legacy clip browser id and check that the migration replaces
			// it with the hub id.
			FlashReplay.setStudioMode(StudioMode.PRO);
			Set<String> openedWindows = FlashReplay.getConfig().internal.openedWindows;
			// Removing the hub id first makes the migration responsible for adding it back.
			openedWindows.remove("capture_hub");
			openedWindows.add("capture_clip_browser");
			// Passes only if the migration reports a change, adds capture_hub and drops
			// capture_clip_browser.
			boolean migrated = CaptureHubWindow.migrateLegacyOpenedWindows(openedWindows);
			if (!migrated || !openedWindows.contains("capture_hub") || openedWindows.contains("capture_clip_browser")) {
				openReplayCaptureHubFinished = true;
				logger.error("Replay capture hub runtime smoke legacy-id migration FAILED; openedWindows={}", openedWindows);
				return;
			}
			CaptureHubWindow.resetRuntimeSmokeTabRender();
			CaptureHubWindow.requestRuntimeSmokeTabCycle();
			server.replayPaused = true;
			logger.info("[Flash Replay] Replay capture hub runtime smoke armed; openedWindows={}", openedWindows);
			// Returning gives the requested tab cycle its first frame before the all-tabs probe is
			// read.
			return;
		}

		// Wait until every hub tab has rendered.
		if (!CaptureHubWindow.hasRuntimeSmokeRenderedAllTabs()) {
			waitForCaptureHub(logger, "waiting for all hub tabs to render; " + CaptureHubWindow.runtimeSmokeTabDiagnostics());
			return;
		}

		if (!openReplayCaptureHubPromoted) {
			// A null fixture ends the check with an error instead of waiting for the timeout.
			CaptureClipRecord clip = runtimeSmokePromotableClip(backend);
			if (clip == null) {
				openReplayCaptureHubFinished = true;
				logger.error("Replay capture hub runtime smoke could not derive a promotable clip fixture");
				return;
			}
			if (!CaptureHubWindow.promoteClipToShotFromHub(backend, clip)) {
				openReplayCaptureHubFinished = true;
				logger.error("Replay capture hub runtime smoke promoteClipToShot FAILED for {}", clip.name());
				return;
			}
			// Export through the hub and check that the exported range is the clip's actual span.
			CaptureHubWindow.exportClipFromHub(clip);
			int[] lastExport = CaptureHubWindow.runtimeSmokeLastExportRange();
			// Index 0 is the start tick and 1 is the end tick. Both must match the clip's actual
			// span, not a requested one.
			if (lastExport[0] != clip.actualStartTick() || lastExport[1] != clip.actualEndTick()) {
				openReplayCaptureHubFinished = true;
				logger.error("Replay capture hub runtime smoke export deep-link range mismatch: {}..{} vs {}..{}",
					lastExport[0], lastExport[1], clip.actualStartTick(), clip.actualEndTick());
				return;
			}
			openReplayCaptureHubPromoted = true;
			// Returning leaves a tick for StartExportWindow to render before its probe is read.
			return;
		}

		// Finally wait for StartExportWindow to render the prefilled range.
		if (!StartExportWindow.consumeRuntimeSmokeExportWindowRendered()) {
			waitForCaptureHub(logger, "waiting for StartExportWindow to render the prefilled range; " + StartExportWindow.runtimeSmokeExportWindowDiagnostics());
			return;
		}

		openReplayCaptureHubFinished = true;
		logger.info("[Flash Replay] Replay capture hub runtime smoke rendered tabs, migrated legacy ids, promoted clip, and prefilled export range");
	}

}
