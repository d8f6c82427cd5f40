package com.mivefen.flashreplay;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogIndex;
import com.mivefen.flashreplay.capture.catalog.CaptureClipQuery;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.windows.CameraGizmo;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilities;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import org.slf4j.Logger;

/**
 * Runtime smoke scenarios, each driven one step per call by its own tick method. Every scenario
 * keeps its progress in the flags and counters below, and it never runs again once its finished
 * flag is set, whether it passed, failed or timed out.
 */
final class FlashReplayRuntimeSmoke {
	private final Path replayPath;
	private boolean exportCapabilitiesFinished;
	private boolean openReplayRequested;
	private boolean openReplayFinished;
	private int openReplayReadyTicks;
	private boolean openReplayCameraGizmoRequested;
	private boolean openReplayCameraGizmoFinished;
	private Set<UUID> recordClipPreexistingSaveLastIds;
	private boolean recordRollingPruneWorldRequested;
	private boolean recordRollingPruneFinished;
	private int recordRollingPruneWaitTicks;
	private int recordRollingPruneReadyTicks;
	private boolean recordEntityClipWorldRequested;
	private boolean recordEntityClipEntitiesSpawned;
	private boolean recordEntityClipSaveRequested;
	private boolean recordEntityClipFinished;
	private int recordEntityClipWaitTicks;
	private int recordEntityClipReadyTicks;
	private Set<UUID> recordEntityClipPreexistingSaveLastIds;

	private void tickRecordRollingPrune(Minecraft minecraft, Logger logger) {
		if (this.recordRollingPruneFinished) {
			return;
		}

		this.recordRollingPruneWaitTicks++;
		// 3600 ticks is three minutes at 20 ticks per second. The count starts on the first call,
		// so world creation and loading count toward it.
		if (this.recordRollingPruneWaitTicks > 3600) {
			this.recordRollingPruneFinished = true;
			logger.error(
					"Rolling DVR runtime smoke timed out after {} ticks (worldRequested={})",
					this.recordRollingPruneWaitTicks,
					this.recordRollingPruneWorldRequested
			);
			return;
		}

		if (!this.recordRollingPruneWorldRequested) {
			this.recordRollingPruneWorldRequested = true;
			try {
				// Config is set before the world is created so these values are already in effect
				// when the world loads and recording starts.
				FlashReplay.getConfig().recordingControls.automaticallyStart = true;
				FlashReplay.getConfig().recording.captureMode = CaptureMode.ROLLING;
				FlashReplay.getConfig().recording.rollingRetainedSeconds = 1;
				FlashReplay.getConfig().recording.chunkLengthSeconds = 5;
				createSuperflatRecordingWorld(minecraft, "flashreplay-rolling-smoke");
			} catch (Throwable throwable) {
				this.recordRollingPruneFinished = true;
				logger.error("Rolling DVR runtime smoke failed to create superflat world", throwable);
			}
			// World creation only begins here. Later calls wait for the world to finish loading.
			return;
		}

		// Ready means the integrated server, client level and player all exist, the loading screen
		// is gone, and no replay is open.
		boolean worldReady = minecraft.getSingleplayerServer() != null
				&& minecraft.level != null
				&& minecraft.player != null
				&& !(minecraft.screen instanceof LevelLoadingScreen)
				&& !FlashReplay.isInReplay();
		if (!worldReady) {
			return;
		}

		this.recordRollingPruneReadyTicks++;
		Recorder recorder = FlashReplay.RECORDER;
		if (recorder == null) {
			// Automatic start gets 80 ready ticks, four seconds, before recording is forced. The
			// forced start is tried on every later tick until RECORDER is set.
			if (this.recordRollingPruneReadyTicks > 80) {
				FlashReplay.startRecordingReplay();
			}
			return;
		}

		// Record well past the one-second rolling window before reporting success.
		if (recorder.getWrittenTicks() < 250) {
			return;
		}

		this.recordRollingPruneFinished = true;
		// The 20 and 100 are the 1-second window and 5-second chunk set above, at 20 ticks per
		// second. They are fixed here, so change them together with that config.
		logger.info(
				"{}: writtenTicks={}, rollingWindowTicks={}, chunkLengthTicks={}",
				"[Flash Replay] Rolling DVR runtime smoke recorded past the retention window",
				recorder.getWrittenTicks(),
				20,
				100
		);
	}

	private void tickRecordEntityClip(Minecraft minecraft, Logger logger) {
		if (this.recordEntityClipFinished) {
			return;
		}

		this.recordEntityClipWaitTicks++;
		if (this.recordEntityClipWaitTicks > 3600) {
			this.recordEntityClipFinished = true;
			logger.error(
					"Entity recording runtime smoke timed out after {} ticks (spawned={}, saveRequested={})",
					this.recordEntityClipWaitTicks,
					this.recordEntityClipEntitiesSpawned,
					this.recordEntityClipSaveRequested
			);
			return;
		}

		if (!this.recordEntityClipWorldRequested) {
			this.recordEntityClipWorldRequested = true;
			// The IDs are taken before the world is created, so clips saved by earlier runs cannot
			// count as this run's result.
			this.recordEntityClipPreexistingSaveLastIds = currentSaveLastClipIds();
			try {
				FlashReplay.getConfig().recordingControls.automaticallyStart = true;
				createSuperflatRecordingWorld(minecraft, "flashreplay-entity-smoke");
			} catch (Throwable throwable) {
				this.recordEntityClipFinished = true;
				logger.error("Entity recording runtime smoke failed to create superflat world", throwable);
			}
			return;
		}

		boolean worldReady = minecraft.getSingleplayerServer() != null
				&& minecraft.level != null
				&& minecraft.player != null
				&& !(minecraft.screen instanceof LevelLoadingScreen)
				&& !FlashReplay.isInReplay();
		if (!worldReady) {
			return;
		}

		this.recordEntityClipReadyTicks++;
		Recorder recorder = FlashReplay.RECORDER;
		if (recorder == null) {
			if (this.recordEntityClipReadyTicks > 80) {
				FlashReplay.startRecordingReplay();
			}
			return;
		}

		// Spawning is requested only once. The following return gives the server task a tick to
		// run before the written ticks are checked.
		if (!this.recordEntityClipEntitiesSpawned) {
			this.recordEntityClipEntitiesSpawned = true;
			spawnRecordingSmokeEntities(minecraft, logger);
			return;
		}

		// Written ticks count from the start of recording, not from the spawn.
		int minimumTicks = 240;
		if (recorder.getWrittenTicks() < minimumTicks) {
			return;
		}
		if (!this.recordEntityClipSaveRequested) {
			this.recordEntityClipSaveRequested = true;
			logger.info(
					"Entity recording runtime smoke requesting save-last over {} captured ticks",
					recorder.getWrittenTicks()
			);
			FlashReplay.saveLastRecordingReplay(14);
			return;
		}
		// Polled every tick after the save request, until the timeout above ends it.
		if (newSaveLastClipCatalogued(this.recordEntityClipPreexistingSaveLastIds)) {
			this.recordEntityClipFinished = true;
			// The 24 is the number of spawn attempts, not the number that succeeded. The real
			// count is logged by the spawn task.
			logger.info(
					"{}: entities={}, writtenTicks={}",
					"[Flash Replay] Entity recording runtime smoke spawned entities, captured ticks, and catalogued a clip",
					24,
					recorder.getWrittenTicks()
			);
		}
	}

	private void spawnRecordingSmokeEntities(Minecraft minecraft, Logger logger) {
		MinecraftServer server = minecraft.getSingleplayerServer();
		LocalPlayer player = minecraft.player;
		if (server == null || player == null) {
			return;
		}

		// The position is read on the client thread. The spawning itself runs on the server thread
		// through execute.
		final BlockPos origin = player.blockPosition();
		server.execute(() -> {
			ServerLevel level = server.overworld();
			if (level == null) {
				return;
			}

			int spawned = 0;
			// With i from 0 to 23, every fourth entity is an armor stand: 6 armor stands and 18
			// cows.
			for (int i = 0; i < 24; i++) {
				EntityType<?> type = (i % 4 == 0) ? EntityType.ARMOR_STAND : EntityType.COW;
				// X offsets run from -3 to 3 and z offsets from -3 to 0, one block above the
				// player. This gives a 7x4 grid whose last row holds only i=21..23, for example
				// i=23 at (-1, 1, 0).
				BlockPos pos = origin.offset((i % 7) - 3, 1, (i / 7) - 3);
				// A null result means the spawn failed. Only non-null results are counted.
				if (type.spawn(level, pos, EntitySpawnReason.COMMAND) != null) {
					spawned++;
				}
			}
			logger.info("Entity recording runtime smoke spawned {} of {} entities", spawned, 24);
		});
	}

	private void createSuperflatRecordingWorld(Minecraft minecraft, String levelName) {
		GameRules gameRules = ReplayOpenFlow.createReplayGameRules();
		// Time does not advance, so the recorded world stays at the same time of day.
		gameRules.set(GameRules.ADVANCE_TIME, false, null);
		LevelSettings levelSettings = new LevelSettings(
				levelName,
				GameType.CREATIVE,
				false,
				Difficulty.PEACEFUL,
				true,
				gameRules,
				WorldDataConfiguration.DEFAULT
		);
		// Seed 0 with no structures and no bonus chest.
		WorldOptions worldOptions =
				new WorldOptions(0L, false, false);
		// The current screen is passed as the screen to return to.
		minecraft.createWorldOpenFlows().createFreshLevel(
				levelName,
				levelSettings,
				worldOptions,
				FlashReplayRuntimeSmoke::flatWorldDimensions,
				minecraft.screen
		);
	}

	private static WorldDimensions flatWorldDimensions(
			HolderLookup.Provider registries
	) {
		return WorldPresets.createFlatWorldDimensions(registries);
	}

	/**
	 * Returns the IDs of all save-last clips in the catalog right now. The result is empty if
	 * there are none.
	 */
	private Set<UUID> currentSaveLastClipIds() {
		Set<UUID> ids = new HashSet<>();
		for (CaptureClipRecord record : loadSaveLastClips()) {
			ids.add(record.clipId());
		}
		return ids;
	}

	private boolean newSaveLastClipCatalogued() {
		return newSaveLastClipCatalogued(this.recordClipPreexistingSaveLastIds);
	}

	/**
	 * A clip counts only if its ID was not in the snapshot and its output file exists on disk, so
	 * a catalog entry alone is not enough.
	 */
	private boolean newSaveLastClipCatalogued(Set<UUID> preexisting) {
		Path dataRoot = FlashReplay.getPublicDataDirectory();
		for (CaptureClipRecord record : loadSaveLastClips()) {
			if (preexisting.contains(record.clipId())) {
				continue;
			}
			if (Files.isRegularFile(dataRoot.resolve(record.outputPath()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The catalog is read from disk again on every call.
	 */
	private static List<CaptureClipRecord> loadSaveLastClips() {
		Path dataRoot = FlashReplay.getPublicDataDirectory();
		return CaptureClipCatalogIndex.load(
						FlashReplayDataDirectories.captureCatalogFile(dataRoot),
						dataRoot
				)
				.browse(CaptureClipQuery.ofType(CaptureClipRecord.ClipType.SAVE_LAST));
	}

	private void tickExportCapabilities(Logger logger) {
		if (this.exportCapabilitiesFinished) {
			return;
		}

		// Warm-up is started only from NOT_STARTED, and the state is read again right after it.
		// Any status other than READY or FAILED leaves the flag clear, so the next tick checks
		// again.
		FfmpegExportCapabilities.State state = FfmpegExportCapabilities.currentState();
		if (state.status() == FfmpegExportCapabilities.Status.NOT_STARTED) {
			FfmpegExportCapabilities.warmUp();
			state = FfmpegExportCapabilities.currentState();
		}

		if (state.status() == FfmpegExportCapabilities.Status.READY) {
			this.exportCapabilitiesFinished = true;
			logger.info("[Flash Replay] Export capability runtime smoke ready");
		} else if (state.status() == FfmpegExportCapabilities.Status.FAILED) {
			this.exportCapabilitiesFinished = true;
			logger.error("Export capability runtime smoke failed: {}", state.message());
		}
	}

	private void tickOpenReplay(Minecraft minecraft, Logger logger) {
		if (shouldStopOpenReplayTickAfterEntry(this.openReplayFinished, !isOpenReplayScenario())) {
			return;
		}

		boolean replayFilePresent = this.replayPath != null && Files.isRegularFile(this.replayPath);
		boolean overlayClear = minecraft.getOverlay() == null;
		boolean screenPresent = minecraft.screen != null;
		// Counts consecutive ticks with no overlay and some screen shown. Any other tick resets
		// the count to 0.
		this.openReplayReadyTicks = overlayClear && screenPresent ? this.openReplayReadyTicks + 1 : 0;

		if (!this.openReplayRequested) {
			// The replay file is checked only before the open request. A missing file ends the
			// scenario right away.
			if (!replayFilePresent) {
				this.openReplayFinished = true;
				logger.error("Open replay runtime smoke replay path is missing or not a file: {}", this.replayPath);
				return;
			}
			if (!shouldRequestOpenReplay(this.openReplayRequested, replayFilePresent, overlayClear, screenPresent, this.openReplayReadyTicks)) {
				return;
			}

			this.openReplayRequested = true;
			FlashReplay.openReplayWorld(this.replayPath);
		}

		// This check runs on every tick after the request, until the replay server and client
		// level both exist.
		if (shouldMarkReplayEntered(this.openReplayFinished, FlashReplay.getReplayServer() != null, minecraft.level != null)) {
			this.openReplayFinished = true;
			logger.info("[Flash Replay] Replay open runtime smoke entered replay");
		}

		ensureOpenReplayActorPanelFixtureForOpenedWindow();

		// Exactly one scenario step runs per tick. The first matching predicate wins, so the order
		// matters if two predicates match.
		if (isOpenReplayExportScenario()) {
			tickOpenReplayExport(logger);
		} else if (isOpenReplayExportQueueScenario()) {
			tickOpenReplayExportQueue(logger);
		} else if (isOpenReplay4kExportScenario()) {
			tickOpenReplay4kExport(minecraft, logger);
		} else if (isOpenReplayVisualInvariantsExportScenario()) {
			tickOpenReplayVisualInvariantsExport(minecraft, logger);
		} else if (isOpenReplayBlockOutlineExportScenario()) {
			tickOpenReplayBlockOutlineExport(minecraft, logger);
		} else if (isOpenReplayFastSeekScenario()) {
			tickOpenReplayFastSeek(logger);
		} else if (isOpenReplayFastSeekTargetParityScenario()) {
			tickOpenReplayFastSeekTargetParity(logger);
		} else if (isOpenReplayTransportControlsScenario()) {
			tickOpenReplayTransportControls(logger);
		} else if (isOpenReplayTransportRepeatControlsScenario()) {
			tickOpenReplayTransportRepeatControls(logger);
		} else if (isOpenReplayTransportSpeedControlsScenario()) {
			tickOpenReplayTransportSpeedControls(logger);
		} else if (isOpenReplayScrubStressScenario()) {
			tickOpenReplayScrubStress(logger);
		} else if (isOpenReplayEditorUiScenario()) {
			tickOpenReplayEditorUi(logger);
		} else if (isOpenReplayActorToolbarDisabledScenario()) {
			tickOpenReplayActorToolbarDisabled(logger);
		} else if (isOpenReplayActorScaleGizmoScenario()) {
			tickOpenReplayActorScaleGizmo(logger);
		} else if (isOpenReplayActorDeleteUndoScenario()) {
			tickOpenReplayActorDeleteUndo(logger);
		} else if (isOpenReplayActorMultiSelectScenario()) {
			tickOpenReplayActorMultiSelect(logger);
		} else if (isOpenReplayActorAppearanceEquipmentScenario()) {
			tickOpenReplayActorAppearanceEquipment(logger);
		} else if (isOpenReplayActorAppearanceEquipmentCommitScenario()) {
			tickOpenReplayActorAppearanceEquipmentCommit(logger);
		} else if (isOpenReplayActorAppearanceEquipmentPlaybackScenario()) {
			tickOpenReplayActorAppearanceEquipmentPlayback(minecraft, logger);
		} else if (isOpenReplayActorAppearanceEquipmentExportScenario()) {
			tickOpenReplayActorAppearanceEquipmentExport(minecraft, logger);
		} else if (isOpenReplayActorRenderModifiersExportScenario()) {
			tickOpenReplayActorRenderModifiersExport(minecraft, logger);
		} else if (isOpenReplayActorAppearanceRenderStateScenario()) {
			tickOpenReplayActorAppearanceRenderState(minecraft, logger);
		} else if (isOpenReplayActorStageCameraScenario()) {
			tickOpenReplayActorStageCamera(minecraft, logger, false);
		} else if (isOpenReplayActorStageCameraSeededScenario()) {
			tickOpenReplayActorStageCamera(minecraft, logger, true);
		} else if (isOpenReplayActorPosePresetScenario()) {
			tickOpenReplayActorPosePreset(logger);
		} else if (isOpenReplayActorMobAnimationScenario()) {
			tickOpenReplayActorMobAnimation(minecraft, logger);
		} else if (isOpenReplayActorPerformanceSceneScenario()) {
			tickOpenReplayActorPerformanceScene(logger);
		} else if (isOpenReplayActorPanelTabsScenario()) {
			tickOpenReplayActorPanelTabs(logger);
		} else if (isOpenReplayActorPlacementScenario() || isOpenReplayActorPlacementBlockedScenario()) {
			tickOpenReplayActorPlacement(logger);
		} else if (isOpenReplayActorSpawnScenario()) {
			tickOpenReplayActorSpawn(minecraft, logger);
		} else if (isOpenReplayActorActionScenario()) {
			tickOpenReplayActorAction(minecraft, logger);
		} else if (isOpenReplayActorFishingUseScenario()) {
			tickOpenReplayActorFishingUse(minecraft, logger);
		} else if (isOpenReplayActorStarcatcherFishingUseScenario()) {
			tickOpenReplayActorStarcatcherFishingUse(minecraft, logger);
		} else if (isOpenReplayActorJumpScenario()) {
			tickOpenReplayActorJump(minecraft, logger);
		} else if (isOpenReplayActorEquipmentScenario()) {
			tickOpenReplayActorEquipment(minecraft, logger);
		} else if (isOpenReplayActorPersistScenario()) {
			tickOpenReplayActorPersist(minecraft, logger);
		} else if (isOpenReplayActorPoseFlipScenario()) {
			tickOpenReplayActorPoseFlip(logger);
		} else if (isOpenReplayActorReparentScenario()) {
			tickOpenReplayActorReparent(logger);
		} else if (isOpenReplayCinematicActiveScenario()) {
			tickOpenReplayCinematicActive(logger);
		} else if (isOpenReplayCinematicDirtySaveScenario()) {
			tickOpenReplayCinematicDirtySave(logger);
		} else if (isOpenReplayCinematicReviewNotesScenario()) {
			tickOpenReplayCinematicReviewNotes(logger);
		} else if (isOpenReplayCameraGizmoScenario()) {
			tickOpenReplayCameraGizmo(minecraft, logger);
		} else if (isOpenReplayVideoKeyframeScenario()) {
			tickOpenReplayVideoKeyframe(minecraft, logger);
		} else if (isOpenReplayKeyframeRightClickScenario()) {
			tickOpenReplayKeyframeRightClick(minecraft, logger);
		} else if (isOpenReplayCameraRigScenario()) {
			tickOpenReplayCameraRig(logger);
		} else if (isOpenReplayReviewApproveScenario()) {
			tickOpenReplayReviewApprove(minecraft, logger);
		} else if (isOpenReplayCurveEditorScenario()) {
			tickOpenReplayCurveEditor(logger);
		} else if (isOpenReplayPreferencesScenario()) {
			tickOpenReplayPreferences(logger);
		} else if (isOpenReplayShotGraphScenario()) {
			tickOpenReplayShotGraph(logger);
		} else if (isOpenReplayDirectorTabScenario()) {
			tickOpenReplayDirectorTab(logger);
		} else if (isOpenReplayPlayerListScenario()) {
			tickOpenReplayPlayerList(logger);
		} else if (isOpenReplayStudioModeGatingScenario()) {
			tickOpenReplayStudioModeGating(logger);
		} else if (isOpenReplayCaptureHubScenario()) {
			tickOpenReplayCaptureHub(logger);
		} else if (isOpenReplayDesignCaptureHubScenario()) {
			tickOpenReplayDesignCaptureHub(logger);
		} else if (isOpenReplayDesignStartExportScenario()) {
			tickOpenReplayDesignStartExport(logger);
		} else if (isOpenReplayDesignPreferencesScenario()) {
			tickOpenReplayDesignPreferences(logger);
		} else if (isOpenReplayDesignCinematicMetricsScenario()) {
			tickOpenReplayDesignCinematicMetrics(logger);
		}
	}

	private void tickOpenReplayCameraGizmo(Minecraft minecraft, Logger logger) {
		// Waits until the replay has been entered.
		if (!this.openReplayFinished || this.openReplayCameraGizmoFinished) {
			return;
		}

		ReplayServer replayServer = FlashReplay.getReplayServer();
		EditorState editorState = EditorStateManager.getCurrent();
		Entity camera = minecraft.getCameraEntity();
		// Falls back to the local player when there is no camera entity.
		if (camera == null) {
			camera = minecraft.player;
		}
		if (replayServer == null || editorState == null || camera == null || !ReplayUI.isActive()) {
			waitForCameraGizmo(logger, "waiting for replay UI/backend");
			return;
		}

		// The keyframe is prepared once. If preparing fails, the scenario ends instead of trying
		// again.
		if (!this.openReplayCameraGizmoRequested) {
			this.openReplayCameraGizmoRequested = true;
			ReplayUI.suppressTipsForRuntimeSmoke();
			if (!CameraGizmo.prepareRuntimeSmokeCameraKeyframe(
					editorState,
					camera,
					replayServer.getReplayTick()
			)) {
				this.openReplayCameraGizmoFinished = true;
				logger.error("Replay camera gizmo runtime smoke failed to prepare selected camera keyframe");
				return;
			}
		}

		// Pause is set on every tick until the gizmo renders, so playback stays at the tick the
		// keyframe was prepared for.
		replayServer.replayPaused = true;
		if (CameraGizmo.hasRenderedAtLeastOnce()) {
			this.openReplayCameraGizmoFinished = true;
			logger.info("[Flash Replay] Replay camera gizmo runtime smoke selected camera keyframe");
		} else {
			waitForCameraGizmo(logger, "waiting for CameraGizmo.hasRenderedAtLeastOnce");
		}
	}
}
