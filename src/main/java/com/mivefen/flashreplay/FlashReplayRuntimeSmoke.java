package com.mivefen.flashreplay;

import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.playback.ReplayServer;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import org.joml.Vector3d;

/**
 * Per-run state for the runtime smoke scenarios. Most checks keep a Requested flag, a Finished
 * flag and a WaitTicks counter, so each check keeps its progress across ticks. Java starts the
 * flags false and the counters at zero.
 */
final class FlashReplayRuntimeSmoke {
	/**
	 * The scenario names should stay distinct from one another, so that each name selects only one
	 * scenario.
	 */
	private static final String OPEN_REPLAY_DESIGN_CINEMATIC_METRICS_SCENARIO = "open-replay-design-cinematic-metrics";
	private static final String RECORD_CLIP_SCENARIO = "record-clip";
	private static final String RECORD_ROLLING_PRUNE_SCENARIO = "record-rolling-prune";
	private static final String RECORD_ENTITY_CLIP_SCENARIO = "record-entity-clip";
	/**
	 * Fixed actor ids for the smoke fixtures. They must stay distinct from one another. They run
	 * from a501 to a50e and are declared out of numeric order (a503 comes after a505), so check
	 * the whole list before adding one; a50f is the next unused value.
	 */
	private static final UUID OPEN_REPLAY_ACTOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a501");
	private static final UUID OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a502");
	private static final UUID OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a509");
	private static final UUID OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50a");
	private static final UUID OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a504");
	private static final UUID OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a505");
	private static final UUID OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a503");
	private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
	/**
	 * The child and parent bones must be different bones.
	 */
	private static final String OPEN_REPLAY_ACTOR_REPARENT_CHILD_BONE = "right_arm";
	private static final String OPEN_REPLAY_ACTOR_REPARENT_PARENT_BONE = "head";
	private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a507");
	private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50b");
	private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50c");
	private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50d");
	private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50e");
	private static final UUID OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a508");
	/**
	 * Identifier.parse runs once at class load, so a malformed id here fails class initialization
	 * rather than a single check.
	 */
	private static final Identifier STARCATCHER_ROD_ID = Identifier.parse("starcatcher:starcatcher_rod");
	private static final Identifier STARCATCHER_FISHING_BOB_ID = Identifier.parse("starcatcher:fishing_bob");
	/**
	 * A subset of OPEN_REPLAY_EDITOR_UI_ALL_WINDOWS. Every name here also appears in the full set
	 * below. Set.of rejects a duplicate entry at class load, and it gives no fixed iteration
	 * order.
	 */
	private static final Set<String> OPEN_REPLAY_EDITOR_UI_WINDOWS = Set.of(
			"render_filter",
			"cinematic_project",
			"cinematic_curve_editor",
			"cinematic_metrics",
			"actors"
	);
	/**
	 * The full window set adds player_list, movement, dialogue and capture_hub to the smaller set
	 * above. A name added to the smaller set should also be added here.
	 */
	private static final Set<String> OPEN_REPLAY_EDITOR_UI_ALL_WINDOWS = Set.of(
			"player_list",
			"movement",
			"render_filter",
			"dialogue",
			"cinematic_project",
			"cinematic_curve_editor",
			"cinematic_metrics",
			"actors",
			"capture_hub"
	);
	/**
	 * Tick budgets below assume 20 ticks per second. For example, 420 ticks is 21 seconds, 900 is
	 * 45 seconds, 1200 is one minute and 3600 is three minutes.
	 */
	private static final int FAST_SEEK_TARGET_TICK = 120;
	/**
	 * The warm-up tick lies 40 ticks past the target tick, not before it.
	 */
	private static final int FAST_SEEK_WARMUP_TICK = 160;
	private static final int FAST_SEEK_TIMEOUT_TICKS = 420;
	private static final int TRANSPORT_PLAY_STABLE_RELEASE_TICKS = 40;
	/**
	 * This is compared against openReplayTransportRepeatControlsCompletedPauses. With a value of
	 * 2, a single pause/resume cycle is not enough.
	 */
	private static final int TRANSPORT_REPEAT_REQUIRED_PAUSES = 2;
	private static final int SCRUB_STRESS_MIN_TOTAL_TICKS = 180;
	private static final int SCRUB_STRESS_PER_TARGET_TIMEOUT_TICKS = 900;
	private static final int SCRUB_STRESS_STABLE_TICKS = 4;
	/**
	 * The targets alternate between far and near points, so consecutive jumps span 70, 60, 50 and
	 * then 20 percentage points. On the minimum 180-tick replay they are ticks 18, 144, 36, 126
	 * and 90.
	 */
	private static final int[] SCRUB_STRESS_TARGET_PERCENTAGES = {10, 80, 20, 70, 50};
	/**
	 * Package-visible so that other smoke code in this package can share the same settle time.
	 */
	static final int OPEN_REPLAY_STABLE_MENU_TICKS = 40;
	private static final int FAST_SEEK_TARGET_PARITY_TIMEOUT_TICKS = 1200;
	private static final int RECORD_CLIP_TIMEOUT_TICKS = 3_600;
	private static final int RECORD_CLIP_AUTO_START_GRACE_TICKS = 80;
	/**
	 * The 5-second save window below covers 100 ticks, well above this 20-tick floor.
	 */
	private static final int RECORD_CLIP_MIN_CAPTURED_TICKS = 20;
	private static final int RECORD_CLIP_SAVE_SECONDS = 5;
	/**
	 * Each recording scenario uses its own level name, so a run of one scenario does not reuse
	 * another scenario's world.
	 */
	private static final String RECORD_CLIP_LEVEL_NAME = "flashreplay-rec-smoke";
	private static final int RECORD_ROLLING_PRUNE_MIN_TICKS = 250;
	private static final String RECORD_ROLLING_PRUNE_LEVEL_NAME = "flashreplay-rolling-smoke";
	/**
	 * The 14-second save window covers 280 ticks, which is 40 ticks more than this minimum.
	 */
	private static final int RECORD_ENTITY_CLIP_MIN_TICKS = 240;
	private static final int RECORD_ENTITY_CLIP_SAVE_SECONDS = 14;
	private static final int RECORD_ENTITY_CLIP_ENTITY_COUNT = 24;
	private static final String RECORD_ENTITY_CLIP_LEVEL_NAME = "flashreplay-entity-smoke";
	/**
	 * Package-visible. R=78, G=163, B=216. The block-outline constant holds the same value but is
	 * separate, so changing one does not change the other.
	 */
	static final int RUNTIME_SMOKE_VISUAL_INVARIANT_SKY_RGB = 0x4EA3D8;
	static final int RUNTIME_SMOKE_BLOCK_OUTLINE_SKY_RGB = 0x4EA3D8;
	/**
	 * A fixed fixture position at y=96.
	 */
	private static final BlockPos RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS = new BlockPos(0, 96, 0);

	private final String scenario;
	private final Path replayPath;
	/**
	 * The run settings below are final and are fixed per instance. The fast-seek ticks are copies
	 * that can differ from the class constants.
	 */
	private final boolean openReplay4kExportSsaa;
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
	private boolean exportCapabilitiesFinished;
	private boolean openReplayRequested;
	private boolean openReplayFinished;
	private int openReplayReadyTicks;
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
	 * -1 means not yet set. A plain 0 could not serve here because tick 0 can be a real value. The
	 * other -1 fields follow the same rule.
	 */
	private int openReplayFastSeekTargetTick = -1;
	private int openReplayFastSeekWaitTicks;
	private boolean openReplayFastSeekTargetParityFinished;
	/**
	 * The int phase fields start at 0. Each one steps its check through ordered stages across
	 * ticks.
	 */
	private int openReplayFastSeekTargetParityPhase;
	private boolean openReplayFastSeekTargetParityWarmSeekRequested;
	private boolean openReplayFastSeekTargetParityColdAwayRequested;
	private boolean openReplayFastSeekTargetParityColdSeekRequested;
	private int openReplayFastSeekTargetParityWaitTicks;
	/**
	 * Fingerprints taken after a warm seek and after a cold seek to the same target. Both stay
	 * null until their seek has been captured.
	 */
	private ReplayServer.TargetParityFingerprint openReplayFastSeekTargetParityWarmFingerprint;
	private ReplayServer.TargetParityFingerprint openReplayFastSeekTargetParityColdFingerprint;
	private boolean openReplayTransportControlsFinished;
	private int openReplayTransportControlsPhase;
	private int openReplayTransportControlsWaitTicks;
	private int openReplayTransportControlsStartTick = -1;
	private int openReplayTransportControlsLastPausedTick = -1;
	private int openReplayTransportControlsStableTicks;
	private int openReplayTransportControlsReleaseTicks;
	/**
	 * The last click serial seen. It lets a later tick tell whether a new click has arrived.
	 */
	private int openReplayTransportControlsLastClickSerial;
	private boolean openReplayTransportRepeatControlsFinished;
	private int openReplayTransportRepeatControlsPhase;
	private int openReplayTransportRepeatControlsWaitTicks;
	private int openReplayTransportRepeatControlsStartTick = -1;
	private int openReplayTransportRepeatControlsLastPausedTick = -1;
	private int openReplayTransportRepeatControlsStableTicks;
	private int openReplayTransportRepeatControlsReleaseTicks;
	private int openReplayTransportRepeatControlsLastClickSerial;
	/**
	 * Counts up toward TRANSPORT_REPEAT_REQUIRED_PAUSES.
	 */
	private int openReplayTransportRepeatControlsCompletedPauses;
	private boolean openReplayTransportSpeedControlsFinished;
	private int openReplayTransportSpeedControlsPhase;
	private int openReplayTransportSpeedControlsWaitTicks;
	private int openReplayTransportSpeedControlsReleaseTicks;
	private int openReplayTransportSpeedControlsLastClickSerial;
	/**
	 * Playback rates read during the speed check. They stay 0 until they are read.
	 */
	private float openReplayTransportSpeedControlsBaseRate;
	private float openReplayTransportSpeedControlsSlowerRate;
	private boolean openReplayScrubStressFinished;
	/**
	 * An index into SCRUB_STRESS_TARGET_PERCENTAGES. It must stay below the array's length of 5.
	 */
	private int openReplayScrubStressTargetIndex;
	private int openReplayScrubStressTargetTick = -1;
	private int openReplayScrubStressWaitTicks;
	/**
	 * Counted against SCRUB_STRESS_STABLE_TICKS for the current scrub target.
	 */
	private int openReplayScrubStressStableTicks;
	private boolean openReplayEditorUiRequested;
	private boolean openReplayEditorUiFinished;
	private int openReplayEditorUiWaitTicks;
	private boolean openReplayActorPanelFixtureAuthored;
	private boolean openReplayActorToolbarDisabledRequested;
	private boolean openReplayActorToolbarDisabledFinished;
	private int openReplayActorToolbarDisabledWaitTicks;
	private boolean openReplayActorScaleGizmoRequested;
	private boolean openReplayActorScaleGizmoFinished;
	private int openReplayActorScaleGizmoWaitTicks;
	private boolean openReplayActorDeleteUndoRequested;
	private boolean openReplayActorDeleteUndoFinished;
	private int openReplayActorDeleteUndoWaitTicks;
	private boolean openReplayActorMultiSelectRequested;
	private boolean openReplayActorMultiSelectFixtureAuthored;
	private boolean openReplayActorMultiSelectFinished;
	private int openReplayActorMultiSelectWaitTicks;
	private boolean openReplayActorAppearanceEquipmentRequested;
	private boolean openReplayActorAppearanceEquipmentFinished;
	private int openReplayActorAppearanceEquipmentWaitTicks;
	private boolean openReplayActorAppearanceEquipmentCommitRequested;
	private boolean openReplayActorAppearanceEquipmentCommitFinished;
	private int openReplayActorAppearanceEquipmentCommitWaitTicks;
	private boolean openReplayActorAppearanceEquipmentPlaybackRequested;
	private boolean openReplayActorAppearanceEquipmentPlaybackObserved;
	private boolean openReplayActorAppearanceEquipmentPlaybackCleanupRequested;
	private boolean openReplayActorAppearanceEquipmentPlaybackFinished;
	private int openReplayActorAppearanceEquipmentPlaybackWaitTicks;
	private int openReplayActorAppearanceEquipmentPlaybackTick = -1;
	private boolean openReplayActorAppearanceEquipmentExportRequested;
	private boolean openReplayActorAppearanceEquipmentExportObserved;
	private boolean openReplayActorAppearanceEquipmentExportStarted;
	private boolean openReplayActorAppearanceEquipmentExportFinished;
	private int openReplayActorAppearanceEquipmentExportWaitTicks;
	private int openReplayActorAppearanceEquipmentExportTick = -1;
	private int openReplayActorAppearanceEquipmentExportStartTick = -1;
	/**
	 * Actor positions and export paths stay null until their check records them.
	 */
	private Vector3d openReplayActorAppearanceEquipmentExportActorPosition;
	private Path openReplayActorAppearanceEquipmentExportOutput;
	private boolean openReplayActorRenderModifiersExportRequested;
	private boolean openReplayActorRenderModifiersExportObserved;
	private boolean openReplayActorRenderModifiersExportStarted;
	private boolean openReplayActorRenderModifiersExportFinished;
	private int openReplayActorRenderModifiersExportWaitTicks;
	private int openReplayActorRenderModifiersExportTick = -1;
	private Vector3d openReplayActorRenderModifiersExportActorPosition;
	private Path openReplayActorRenderModifiersExportOutput;
	private boolean openReplayActorAppearanceRenderStateRequested;
	private boolean openReplayActorAppearanceRenderStateObserved;
	private boolean openReplayActorAppearanceRenderStateExportStarted;
	private boolean openReplayActorAppearanceRenderStateCleanupRequested;
	private boolean openReplayActorAppearanceRenderStateFinished;
	private int openReplayActorAppearanceRenderStateWaitTicks;
	private int openReplayActorAppearanceRenderStateTick = -1;
	private Vector3d openReplayActorAppearanceRenderStateActorPosition;
	private Path openReplayActorAppearanceRenderStateExportOutput;
	private boolean openReplayActorStageCameraFinished;
	private boolean openReplayActorStageCameraRequested;
	private boolean openReplayActorStageCameraSeededCreated;
	/**
	 * -1 means the starting count has not been taken yet. A count of 0 is a real value here.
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
	private int openReplayActorMobAnimationStartTick = -1;
	private Vector3d openReplayActorMobAnimationExportActorPosition;
	private Path openReplayActorMobAnimationExportOutput;
	private boolean openReplayActorPerformanceSceneRequested;
	private boolean openReplayActorPerformanceSceneFixtureAuthored;
	private boolean openReplayActorPerformanceSceneFinished;
	private int openReplayActorPerformanceSceneWaitTicks;
	private int openReplayActorPerformanceSceneApplyTick = -1;
	private boolean openReplayActorPanelTabsRequested;
	private boolean openReplayActorPanelTabsFinished;
	private boolean openReplayActorPanelTabsVisualAnchorRequested;
	private int openReplayActorPanelTabsWaitTicks;
	private boolean openReplayActorPlacementRequested;
	private boolean openReplayActorPlacementFinished;
	private int openReplayActorPlacementWaitTicks;
	private boolean openReplayActorSpawnRequested;
	private boolean openReplayActorSpawnObserved;
	private boolean openReplayActorDespawnRequested;
	private boolean openReplayActorSpawnFinished;
	private int openReplayActorSpawnWaitTicks;
	private Vector3d openReplayActorSpawnPosition;
	private boolean openReplayActorActionRequested;
	private boolean openReplayActorActionSneakStartObserved;
	private boolean openReplayActorActionSneakStopObserved;
	private boolean openReplayActorActionCleanupRequested;
	private boolean openReplayActorActionFinished;
	private int openReplayActorActionWaitTicks;
	private int openReplayActorActionStartTick = -1;
	private int openReplayActorActionStopTick = -1;
	private Vector3d openReplayActorActionPosition;
	private boolean openReplayActorFishingUseRequested;
	private boolean openReplayActorFishingUseObserved;
	private boolean openReplayActorFishingUseCleanupRequested;
	private boolean openReplayActorFishingUseFinished;
	private int openReplayActorFishingUseWaitTicks;
	private int openReplayActorFishingUseTick = -1;
	private Vector3d openReplayActorFishingUsePosition;
	private boolean openReplayActorStarcatcherFishingUseRequested;
	private boolean openReplayActorStarcatcherFishingUseObserved;
	private boolean openReplayActorStarcatcherFishingUseCleanupRequested;
	private boolean openReplayActorStarcatcherFishingUseFinished;
	private int openReplayActorStarcatcherFishingUseWaitTicks;
	private int openReplayActorStarcatcherFishingUseTick = -1;
	private Vector3d openReplayActorStarcatcherFishingUsePosition;
	private boolean openReplayActorJumpRequested;
	private boolean openReplayActorJumpObserved;
	private boolean openReplayActorJumpCleanupRequested;
	private boolean openReplayActorJumpFinished;
	private int openReplayActorJumpWaitTicks;
	private int openReplayActorJumpTick = -1;
	private Vector3d openReplayActorJumpPosition;
	private boolean openReplayActorEquipmentRequested;
	private boolean openReplayActorEquipmentObserved;
	private boolean openReplayActorEquipmentCleanupRequested;
	private boolean openReplayActorEquipmentFinished;
	private int openReplayActorEquipmentWaitTicks;
	private int openReplayActorEquipmentTick = -1;
	private Vector3d openReplayActorEquipmentPosition;
	private boolean openReplayActorPersistFinished;
	private int openReplayActorPersistWaitTicks;
	private boolean openReplayActorPoseFlipRequested;
	private boolean openReplayActorPoseFlipFinished;
	private int openReplayActorPoseFlipWaitTicks;
	private int openReplayActorPoseFlipTick = -1;
	private boolean openReplayActorReparentRequested;
	private boolean openReplayActorReparentFinished;
	private int openReplayActorReparentWaitTicks;
	private int openReplayActorReparentTick = -1;
	private boolean openReplayCinematicActiveFinished;
	private int openReplayCinematicActiveWaitTicks;
	private boolean openReplayCinematicDirtySaveFinished;
	private int openReplayCinematicDirtySaveWaitTicks;
	private boolean openReplayCinematicReviewNotesRequested;
	private boolean openReplayCinematicReviewNotesFinished;
	private int openReplayCinematicReviewNotesWaitTicks;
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
	private int openReplayKeyframeRightClickTrackIndex = -1;
	private int openReplayKeyframeRightClickTick = -1;
	private boolean openReplayKeyframeRightClickEditorRendered;
	private boolean openReplayCameraRigFinished;
	private int openReplayCameraRigWaitTicks;
	private boolean openReplayReviewApproveRequested;
	private boolean openReplayReviewApproveFinished;
	private int openReplayReviewApproveWaitTicks;
	private Path openReplayReviewApproveOutput;
	private boolean openReplayCurveEditorRequested;
	private boolean openReplayCurveEditorFinished;
	private int openReplayCurveEditorWaitTicks;
	private boolean openReplayPreferencesRequested;
	private boolean openReplayPreferencesFinished;
	private int openReplayPreferencesWaitTicks;
	private boolean openReplayPreferencesRenderedLogged;
	private boolean openReplayPreferencesModeSwitched;
	/**
	 * The mode before the switch and the mode switched to. Both are null until the preferences
	 * check sets them.
	 */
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
	private boolean openReplayStudioModeGatingArmed;
	private boolean openReplayStudioModeGatingFinished;
	private int openReplayStudioModeGatingWaitTicks;
	private boolean openReplayCaptureHubRequested;
	/**
	 * Set separately from Requested and Finished, so the capture hub check can tell that a
	 * promotion happened in between.
	 */
	private boolean openReplayCaptureHubPromoted;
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
	private boolean recordClipWorldRequested;
	private boolean recordClipRecorderActive;
	private boolean recordClipSaveRequested;
	private boolean recordClipFinished;
	private int recordClipWaitTicks;
	private int recordClipReadyTicks;
	/**
	 * Save ids that existed before this recording. The set is null until captured, so it can be
	 * told apart from an empty set.
	 */
	private Set<UUID> recordClipPreexistingSaveLastIds;
	private boolean recordRollingPruneWorldRequested;
	private boolean recordRollingPruneFinished;
	private int recordRollingPruneWaitTicks;
	private int recordRollingPruneReadyTicks;
	private boolean recordEntityClipWorldRequested;
	/**
	 * Tracks whether the RECORD_ENTITY_CLIP_ENTITY_COUNT entities have been spawned, which should
	 * happen before the save is requested.
	 */
	private boolean recordEntityClipEntitiesSpawned;
	private boolean recordEntityClipSaveRequested;
}
