package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.animation.ActorAnimationBakeResult;
import com.mivefen.flashreplay.actor.animation.MobAnimationBakeRequest;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.placement.ActorPlacementConfig;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.Bone;
import com.mivefen.flashreplay.actor.skeleton.BoneParentOverrideValidator;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogIndex;
import com.mivefen.flashreplay.capture.catalog.CaptureClipQuery;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigRequest;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraTrackWriter;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.ShotStatus;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.compat.pehkui.PehkuiScaleSync;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorActionInspectorSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorIdentitySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorInventoryGrid;
import com.mivefen.flashreplay.editor.ui.actor.ActorLifecycleSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPlacementSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPoseEditor;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePresetSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneComposerSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSelectionModel;
import com.mivefen.flashreplay.editor.ui.actor.ActorStageCameraSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorStudioToolbar;
import com.mivefen.flashreplay.editor.ui.actor.ActorSummarySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorTransformSession;
import com.mivefen.flashreplay.editor.ui.actor.PerformanceClipService;
import com.mivefen.flashreplay.editor.ui.actor.SceneComposerService;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraPreset;
import com.mivefen.flashreplay.editor.ui.actor.StageCameraService;
import com.mivefen.flashreplay.editor.ui.actor.StageStillBatchPlanner;
import com.mivefen.flashreplay.editor.ui.preferences.PreferencesHostScreen;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.editor.ui.windows.ActorTransformGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CameraGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CameraHudKnobs;
import com.mivefen.flashreplay.editor.ui.windows.CaptureHubWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicCurveEditorWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicMetricsWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicProjectWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicShotGraphRenderer;
import com.mivefen.flashreplay.editor.ui.windows.DialoguePanelWindow;
import com.mivefen.flashreplay.editor.ui.windows.ExportQueueWindow;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditWindow;
import com.mivefen.flashreplay.editor.ui.windows.PlayerListWindow;
import com.mivefen.flashreplay.editor.ui.windows.PreferencesWindow;
import com.mivefen.flashreplay.editor.ui.windows.StartExportWindow;
import com.mivefen.flashreplay.editor.ui.windows.StudioModeLayout;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.editor.ui.windows.WindowType;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.H264ExportCompatibilityPlan;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportReview;
import com.mivefen.flashreplay.exporting.deliverable.ExportReviewService;
import com.mivefen.flashreplay.exporting.deliverable.ExportSidecar;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilities;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.flashui.screen.FlashUiScreen;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.impl.BlockOverrideKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.BlockOverrideKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.playback.BlockOutlineSuppressionDiagnostic;
import com.mivefen.flashreplay.playback.ReplayPlaybackCacheDiagnostics;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekPlan;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.screen.RecoverRecordingsScreen;
import com.mivefen.flashreplay.screen.select_replay.ReplaySelectionEntry;
import com.mivefen.flashreplay.screen.select_replay.SelectReplayScreen;
import com.mivefen.flashreplay.state.DialogueCue;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.slf4j.Logger;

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

    /**
     * A fixed id lets both stages find, select, key and later remove the same fixture actor across
     * ticks.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID =
        UUID.fromString("00000000-0000-0000-0000-00000000a506");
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
    /**
     * Holds one accepted lowercase scenario name, or the empty string when the smoke is disabled.
     */
    private final String scenario;
    /**
     * Null when no replay path was supplied.
     */
    private final Path replayPath;
	/**
	 * The run settings below are final and are fixed per instance. The fast-seek ticks are copies
	 * that can differ from the class constants.
	 */
	private final boolean openReplay4kExportSsaa;
    /**
     * Tick settings come from their own environment variables, with fallbacks of 160 for warmup
     * and 120 for target.
     */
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

    /**
     * Gates every flow. None of the tick methods act until this is true.
     */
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
    // Runtime target parity smoke: seeks to the target with keyframe restore on (warm) and off (cold),
    // waiting for each seek to complete before capturing fingerprints.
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
	/**
	 * The last click serial seen. It lets a later tick tell whether a new click has arrived.
	 */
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
    /**
     * -1 means no seek has been requested yet for the current target index. It is never a valid
     * target, so the first tick always issues one.
     */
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
    /**
     * Stays -1 until the playback keyframe has been authored, and then holds that keyframe's tick.
     */
    private int openReplayActorAppearanceEquipmentPlaybackTick = -1;
	private boolean openReplayActorAppearanceEquipmentExportRequested;
	private boolean openReplayActorAppearanceEquipmentExportObserved;
	private boolean openReplayActorAppearanceEquipmentExportStarted;
	private boolean openReplayActorAppearanceEquipmentExportFinished;
    /**
     * Counts only the ticks that fall through to the bottom of the method. Stage transitions
     * return before reaching the increment, so they are not counted.
     */
    private int openReplayActorAppearanceEquipmentExportWaitTicks;
    /**
     * Stays -1 until the keys are authored. Once set, observation waits until the replay tick
     * reaches it.
     */
    private int openReplayActorAppearanceEquipmentExportTick = -1;
    /**
     * Stays -1 until the puppet is observed. When set, the export starts here instead of at the
     * keyed tick.
     */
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
    /**
     * This stays -1 until the keyframe has been authored.
     */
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
    /**
     * -1 until a bake has been applied and verified.
     */
    private int openReplayActorMobAnimationStartTick = -1;
	private Vector3d openReplayActorMobAnimationExportActorPosition;
	private Path openReplayActorMobAnimationExportOutput;
	private boolean openReplayActorPerformanceSceneRequested;
	private boolean openReplayActorPerformanceSceneFixtureAuthored;
	private boolean openReplayActorPerformanceSceneFinished;
	private int openReplayActorPerformanceSceneWaitTicks;
	/**
	 * Stays -1 until fixture authoring finds a motion keyframe, so logs show -1 while nothing has
	 * been placed.
	 */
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
    /**
     * Stays -1 until authoring sets it. A -1 would pass any tick comparison, so observation also
     * requires the matching Requested flag.
     */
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
    /**
     * Stays -1 until authoring stores the keyframe tick. The observe checks compare the replay
     * tick against it.
     */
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
    /**
     * -1 means no keyframe tick has been chosen yet. The value is only used in the failure log.
     */
    private int openReplayActorPoseFlipTick = -1;
	private boolean openReplayActorReparentRequested;
	private boolean openReplayActorReparentFinished;
	private int openReplayActorReparentWaitTicks;
    /**
     * -1 marks that no keyframe tick has been recorded yet.
     */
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
    /**
     * Both values are -1 until the right-click flow has authored its keyframe.
     */
    private int openReplayKeyframeRightClickTrackIndex = -1;
	private int openReplayKeyframeRightClickTick = -1;
	private boolean openReplayKeyframeRightClickEditorRendered;
	private boolean openReplayCameraRigFinished;
	private int openReplayCameraRigWaitTicks;
	private boolean openReplayReviewApproveRequested;
	private boolean openReplayReviewApproveFinished;
	private int openReplayReviewApproveWaitTicks;
    /**
     * The remembered export output path is the key used to find the deliverable in the catalog.
     */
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

/*
 * Reads the runtime smoke settings from environment variables and reports which scenario is
 * active. It also lists the release smoke rows and the manual live gates.
 */
    private boolean recordEntityClipFinished;
    private int recordEntityClipWaitTicks;
    private int recordEntityClipReadyTicks;
    private Set<UUID> recordEntityClipPreexistingSaveLastIds;
	/**
	 * Pairs the tick range chosen for export with the cinematic reference it belongs to.
	 */
	record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {}

    record RuntimeSmokeFastSeekPlan(int warmupTick, int targetTick) {}

    /**
     * Each environmentScenario value must be one of the lowercase names accepted in
     * fromEnvironment. Any other value, once set in FLASHREPLAY_RUNTIME_SMOKE, would leave the
     * smoke disabled. List.of returns an unmodifiable list.
     */
    static List<ReleaseSmokeScenario> releaseSmokeMatrix() {
        return List.of(
                new ReleaseSmokeScenario(
                        "edit_timeline_master_closed",
                        "Edit opens with Timeline Master closed",
                        "open-replay-editor-ui",
                        "[Flash Replay] Replay editor UI runtime smoke rendered workbench windows",
                        "Open the editor workbench with the optional Timeline Master closed and verify the lower Timeline Editor keeps the legacy layout."),
                new ReleaseSmokeScenario(
                        "timeline_master_scrub",
                        "Timeline Master opens and scrubs",
                        "open-replay-scrub-stress",
                        "[Flash Replay] Replay scrub-stress runtime smoke completed repeated seeks",
                        "Run the scrub-stress gate after enabling Timeline Master; the master overview and lower zoomed editor must report the same canonical timestamp."),
                new ReleaseSmokeScenario(
                        "scene_visuals_right_edge",
                        "Scene Visuals opens without right-edge clipping",
                        "open-replay-editor-ui-all-windows",
                        "[Flash Replay] Replay editor UI runtime smoke rendered all workbench windows",
                        "Open all editor rails and inspect Scene Visuals at narrow and ultrawide sizes for clipped buttons, dividers, or value text."),
                new ReleaseSmokeScenario(
                        "start_export_preflight",
                        "Start Export shows preflight",
                        "open-replay-design-start-export",
                        "[Flash Replay] Replay design Start Export runtime smoke rendered isolated modal",
                        "Start Export must render the production preflight state before an export can begin."),
                new ReleaseSmokeScenario(
                        "actor_studio_docked_panel",
                        "Actor Studio opens and the actor panel remains docked",
                        "open-replay-actor-panel-tabs",
                        "[Flash Replay] Replay Actor Studio panel tabs runtime smoke rendered all legacy sections under four tabs",
                        "Actor Studio must open on the docked Actors rail and keep the tabbed actor panel anchored."),
                new ReleaseSmokeScenario(
                        "export_done_validation_status",
                        "Export Done renders validation status",
                        "open-replay-review-approve",
                        "[Flash Replay] Replay review runtime smoke selected and approved an export deliverable",
                        "Complete a short export and verify the finished export card exposes validation status and support diagnostics.")
        );
    }

    /**
     * Every gate here uses the three-argument constructor, so all seven entries require owner
     * authorization. The returned list is unmodifiable.
     */
    static List<ManualLiveSmokeGate> manualLiveReleaseMatrix() {
        return List.of(
                new ManualLiveSmokeGate("ui_1024x768", "1024x768 UI pass", "Run the release matrix on a 1024x768 window and verify no controls clip or overlap."),
                new ManualLiveSmokeGate("ui_ultrawide", "Ultrawide UI pass", "Run the release matrix on an ultrawide window and verify rails, timeline, and modals align."),
                new ManualLiveSmokeGate("shader_off_playback", "Shader-off replay playback", "Open a replay with shaders disabled and verify playback, scrubbing, and chunk refresh."),
                new ManualLiveSmokeGate("shader_on_playback", "Shader-on replay playback", "Open the same replay with shaders enabled when supported and verify no color/export bypass."),
                new ManualLiveSmokeGate("short_export_without_audio", "Short export without audio", "Render a short clip with audio disabled and verify video stream, sidecar, and validation status."),
                new ManualLiveSmokeGate("short_export_with_audio", "Short export with audio where supported", "Render a short clip with audio enabled and verify preflight explains unsupported audio or validation reports an audio stream."),
                new ManualLiveSmokeGate("reload_project_chunk_refresh", "Reload project and verify chunks refresh", "Close/reopen the project, scrub the same shot, and verify missing/stale chunks are refreshed or reported with Timeline Master diagnostics.")
        );
    }

    /**
     * Instances are created through fromEnvironment, which passes an empty scenario when the
     * requested name was not accepted.
     */
    private FlashReplayRuntimeSmoke(String scenario, Path replayPath, boolean openReplay4kExportSsaa, int fastSeekWarmupTick, int fastSeekTargetTick) {
        this.scenario = scenario;
        this.replayPath = replayPath;
        this.openReplay4kExportSsaa = openReplay4kExportSsaa;
        this.fastSeekWarmupTick = fastSeekWarmupTick;
        this.fastSeekTargetTick = fastSeekTargetTick;
    }

    static FlashReplayRuntimeSmoke fromEnvironment(Map<String, String> environment) {
        String requested = environment.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE", "");
        // Trimming and lowercasing with Locale.ROOT lets a value such as " Open-Replay " match
        // "open-replay", and keeps the case mapping independent of the default locale (for example
        // the Turkish dotless i).
        String scenario = requested.trim().toLowerCase(Locale.ROOT);
        // Unknown scenario names leave the runtime smoke disabled.
        if (!"flashui".equals(scenario)
                && !"select-replay".equals(scenario)
                && !"select-replay-compat-drift".equals(scenario)
                && !"select-replay-compat-confirm".equals(scenario)
                && !"select-replay-assembly".equals(scenario)
                && !"export-capabilities".equals(scenario)
                && !"open-replay".equals(scenario)
                && !"open-replay-export".equals(scenario)
                && !"open-replay-export-queue".equals(scenario)
                && !"open-replay-4k-export".equals(scenario)
                && !"open-replay-visual-invariants-export".equals(scenario)
                && !"open-replay-block-outline-export".equals(scenario)
                && !"open-replay-fast-seek".equals(scenario)
                && !"open-replay-fast-seek-target-parity".equals(scenario)
                && !"open-replay-transport-controls".equals(scenario)
                && !"open-replay-transport-repeat-controls".equals(scenario)
                && !"open-replay-transport-speed-controls".equals(scenario)
                && !"open-replay-scrub-stress".equals(scenario)
                && !"open-replay-editor-ui".equals(scenario)
                && !"open-replay-editor-ui-all-windows".equals(scenario)
                && !"open-replay-actor-toolbar-disabled".equals(scenario)
                && !"open-replay-actor-scale-gizmo".equals(scenario)
                && !"open-replay-actor-delete-undo".equals(scenario)
                && !"open-replay-actor-multiselect".equals(scenario)
                && !"open-replay-actor-appearance-equipment".equals(scenario)
                && !"open-replay-actor-appearance-equipment-commit".equals(scenario)
                && !"open-replay-actor-appearance-equipment-playback".equals(scenario)
                && !"open-replay-actor-appearance-equipment-export".equals(scenario)
                && !"open-replay-actor-render-modifiers-export".equals(scenario)
                && !"open-replay-actor-spawn".equals(scenario)
                && !"open-replay-actor-action".equals(scenario)
                && !"open-replay-actor-fishing-use".equals(scenario)
                && !"open-replay-actor-starcatcher-fishing-use".equals(scenario)
                && !"open-replay-actor-jump".equals(scenario)
                && !"open-replay-actor-equipment".equals(scenario)
                && !"open-replay-actor-persist".equals(scenario)
                && !"open-replay-actor-pose-flip".equals(scenario)
                && !"open-replay-actor-reparent".equals(scenario)
                && !"open-replay-actor-appearance-render-state".equals(scenario)
                && !"open-replay-actor-stage-camera".equals(scenario)
                && !"open-replay-actor-stage-camera-seeded".equals(scenario)
                && !"open-replay-actor-pose-preset".equals(scenario)
                && !"open-replay-actor-mob-animation".equals(scenario)
                && !"open-replay-actor-performance-scene".equals(scenario)
                && !"open-replay-actor-panel-tabs".equals(scenario)
                && !"open-replay-actor-placement".equals(scenario)
                && !"open-replay-actor-placement-blocked".equals(scenario)
                && !"open-replay-cinematic-active".equals(scenario)
                && !"open-replay-cinematic-dirty-save".equals(scenario)
                && !"open-replay-cinematic-review-notes".equals(scenario)
                && !"open-replay-camera-gizmo".equals(scenario)
                && !"open-replay-video-keyframe".equals(scenario)
                && !"open-replay-keyframe-right-click".equals(scenario)
                && !"open-replay-camera-rig".equals(scenario)
                && !"open-replay-review-approve".equals(scenario)
                && !"open-replay-curve-editor".equals(scenario)
                && !"open-replay-preferences".equals(scenario)
                && !"open-replay-shot-graph".equals(scenario)
                && !"open-replay-director-tab".equals(scenario)
                && !"open-replay-player-list".equals(scenario)
                && !"open-replay-studio-mode-gating".equals(scenario)
                && !"open-replay-capture-hub".equals(scenario)
                && !"open-replay-design-capture-hub".equals(scenario)
                && !"open-replay-design-start-export".equals(scenario)
                && !"open-replay-design-preferences".equals(scenario)
                && !"open-replay-design-cinematic-metrics".equals(scenario)
                && !"record-clip".equals(scenario)
                && !"record-rolling-prune".equals(scenario)
                && !"record-entity-clip".equals(scenario)) {
            // With the empty name every isXScenario predicate, isOpenReplayFamilyScenario
            // included, returns false. A new scenario needs an entry in the list above as well as
            // its own predicate; otherwise setting it turns the smoke off without any error.
            scenario = "";
        }
        // A missing or blank variable yields a null path. These settings are read even when the
        // scenario name was rejected.
        Path replayPath = parseReplayPath(environment.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_REPLAY", ""));
        boolean openReplay4kExportSsaa = parseBooleanFlag(environment.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_4K_SSAA", ""));
        // The fallbacks passed here are 160 for the warmup tick and 120 for the target tick. By
        // default the target therefore lies 40 ticks before the warmup point.
        int fastSeekWarmupTick = parseTickSetting(environment.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_FAST_SEEK_WARMUP_TICK", ""), 160);
        int fastSeekTargetTick = parseTickSetting(environment.getOrDefault("FLASHREPLAY_RUNTIME_SMOKE_FAST_SEEK_TARGET_TICK", ""), 120);
        return new FlashReplayRuntimeSmoke(scenario, replayPath, openReplay4kExportSsaa, fastSeekWarmupTick, fastSeekTargetTick);
    }

    /**
     * Returns null for an empty or whitespace-only value, so callers of replayPath() must handle
     * null. Path.of throws InvalidPathException for a string the default file system cannot parse,
     * and that exception propagates out of fromEnvironment.
     */
    private static Path parseReplayPath(String requested) {
        String normalized = requested.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        return Path.of(normalized);
    }

    boolean isFlashUiScenario() {
        return "flashui".equals(scenario);
    }

    boolean isSelectReplayScenario() {
        return "select-replay".equals(scenario);
    }

    boolean isSelectReplayCompatibilityDriftScenario() {
        return "select-replay-compat-drift".equals(scenario);
    }

    boolean isSelectReplayCompatibilityConfirmScenario() {
        return "select-replay-compat-confirm".equals(scenario);
    }

    boolean isSelectReplayAssemblyScenario() {
        return "select-replay-assembly".equals(scenario);
    }

    boolean isExportCapabilitiesScenario() {
        return "export-capabilities".equals(scenario);
    }

    boolean isOpenReplayScenario() {
        return "open-replay".equals(scenario);
    }

    boolean isOpenReplayExportScenario() {
        return "open-replay-export".equals(scenario);
    }

    boolean isOpenReplayExportQueueScenario() {
        return "open-replay-export-queue".equals(scenario);
    }

    boolean isOpenReplay4kExportScenario() {
        return "open-replay-4k-export".equals(scenario);
    }

    boolean isOpenReplayVisualInvariantsExportScenario() {
        return "open-replay-visual-invariants-export".equals(scenario);
    }

    boolean isOpenReplayBlockOutlineExportScenario() {
        return "open-replay-block-outline-export".equals(scenario);
    }

    boolean isOpenReplayFastSeekScenario() {
        return "open-replay-fast-seek".equals(scenario);
    }

    boolean isOpenReplayFastSeekTargetParityScenario() {
        return "open-replay-fast-seek-target-parity".equals(scenario);
    }

    boolean isOpenReplayTransportControlsScenario() {
        return "open-replay-transport-controls".equals(scenario);
    }

    boolean isOpenReplayTransportRepeatControlsScenario() {
        return "open-replay-transport-repeat-controls".equals(scenario);
    }

    boolean isOpenReplayTransportSpeedControlsScenario() {
        return "open-replay-transport-speed-controls".equals(scenario);
    }

    boolean isOpenReplayScrubStressScenario() {
        return "open-replay-scrub-stress".equals(scenario);
    }

    boolean isOpenReplayEditorUiScenario() {
        // Both the single-window and the all-windows editor variants answer true.
        return "open-replay-editor-ui".equals(scenario) || "open-replay-editor-ui-all-windows".equals(scenario);
    }

    boolean isOpenReplayActorToolbarDisabledScenario() {
        return "open-replay-actor-toolbar-disabled".equals(scenario);
    }

    boolean isOpenReplayActorScaleGizmoScenario() {
        return "open-replay-actor-scale-gizmo".equals(scenario);
    }

    boolean isOpenReplayActorDeleteUndoScenario() {
        return "open-replay-actor-delete-undo".equals(scenario);
    }

    boolean isOpenReplayActorMultiSelectScenario() {
        return "open-replay-actor-multiselect".equals(scenario);
    }

    boolean isOpenReplayActorAppearanceEquipmentScenario() {
        return "open-replay-actor-appearance-equipment".equals(scenario);
    }

    boolean isOpenReplayActorAppearanceEquipmentCommitScenario() {
        return "open-replay-actor-appearance-equipment-commit".equals(scenario);
    }

    boolean isOpenReplayActorAppearanceEquipmentPlaybackScenario() {
        return "open-replay-actor-appearance-equipment-playback".equals(scenario);
    }

    boolean isOpenReplayActorAppearanceEquipmentExportScenario() {
        return "open-replay-actor-appearance-equipment-export".equals(scenario);
    }

    /**
     * True for the four appearance-equipment variants: plain, commit, playback and export.
     */
    private boolean runtimeSmokeActorPanelUsesPlayerPuppet() {
        return isOpenReplayActorAppearanceEquipmentScenario()
                || isOpenReplayActorAppearanceEquipmentCommitScenario()
                || isOpenReplayActorAppearanceEquipmentPlaybackScenario()
                || isOpenReplayActorAppearanceEquipmentExportScenario();
    }

    boolean isOpenReplayActorRenderModifiersExportScenario() {
        return "open-replay-actor-render-modifiers-export".equals(scenario);
    }

    boolean isOpenReplayActorAppearanceRenderStateScenario() {
        return "open-replay-actor-appearance-render-state".equals(scenario);
    }

    boolean isOpenReplayActorStageCameraScenario() {
        return "open-replay-actor-stage-camera".equals(scenario);
    }

    boolean isOpenReplayActorStageCameraSeededScenario() {
        return "open-replay-actor-stage-camera-seeded".equals(scenario);
    }

    boolean isOpenReplayActorPosePresetScenario() {
        return "open-replay-actor-pose-preset".equals(scenario);
    }

    boolean isOpenReplayActorMobAnimationScenario() {
        return "open-replay-actor-mob-animation".equals(scenario);
    }

    boolean isOpenReplayActorPerformanceSceneScenario() {
        return "open-replay-actor-performance-scene".equals(scenario);
    }

    boolean isOpenReplayActorPanelTabsScenario() {
        return "open-replay-actor-panel-tabs".equals(scenario);
    }

    /**
     * True for the multiselect and panel-tabs scenarios.
     */
    private boolean isOpenReplayActorStudioDesignReferenceScenario() {
        return isOpenReplayActorMultiSelectScenario()
                || isOpenReplayActorPanelTabsScenario();
    }

    boolean isOpenReplayActorPlacementScenario() {
        return "open-replay-actor-placement".equals(scenario);
    }

    boolean isOpenReplayActorPlacementBlockedScenario() {
        return "open-replay-actor-placement-blocked".equals(scenario);
    }

    boolean isOpenReplayActorSpawnScenario() {
        return "open-replay-actor-spawn".equals(scenario);
    }

    boolean isOpenReplayActorActionScenario() {
        return "open-replay-actor-action".equals(scenario);
    }

    boolean isOpenReplayActorFishingUseScenario() {
        return "open-replay-actor-fishing-use".equals(scenario);
    }

    boolean isOpenReplayActorStarcatcherFishingUseScenario() {
        return "open-replay-actor-starcatcher-fishing-use".equals(scenario);
    }

    boolean isOpenReplayActorJumpScenario() {
        return "open-replay-actor-jump".equals(scenario);
    }

    boolean isOpenReplayActorEquipmentScenario() {
        return "open-replay-actor-equipment".equals(scenario);
    }

    boolean isOpenReplayActorPersistScenario() {
        return "open-replay-actor-persist".equals(scenario);
    }

    boolean isOpenReplayActorPoseFlipScenario() {
        return "open-replay-actor-pose-flip".equals(scenario);
    }

    boolean isOpenReplayActorReparentScenario() {
        return "open-replay-actor-reparent".equals(scenario);
    }

    boolean isOpenReplayCinematicActiveScenario() {
        return "open-replay-cinematic-active".equals(scenario);
    }

    boolean isOpenReplayCinematicDirtySaveScenario() {
        return "open-replay-cinematic-dirty-save".equals(scenario);
    }

    boolean isOpenReplayCinematicReviewNotesScenario() {
        return "open-replay-cinematic-review-notes".equals(scenario);
    }

    boolean isOpenReplayCameraGizmoScenario() {
        return "open-replay-camera-gizmo".equals(scenario);
    }

    boolean isOpenReplayVideoKeyframeScenario() {
        return "open-replay-video-keyframe".equals(scenario);
    }

    boolean isOpenReplayKeyframeRightClickScenario() {
        return "open-replay-keyframe-right-click".equals(scenario);
    }

    boolean isOpenReplayCameraRigScenario() {
        return "open-replay-camera-rig".equals(scenario);
    }

    boolean isOpenReplayReviewApproveScenario() {
        return "open-replay-review-approve".equals(scenario);
    }

    boolean isOpenReplayCurveEditorScenario() {
        return "open-replay-curve-editor".equals(scenario);
    }

    boolean isOpenReplayPreferencesScenario() {
        return "open-replay-preferences".equals(scenario);
    }

    boolean isOpenReplayShotGraphScenario() {
        return "open-replay-shot-graph".equals(scenario);
    }

    boolean isOpenReplayDirectorTabScenario() {
        return "open-replay-director-tab".equals(scenario);
    }

    boolean isOpenReplayPlayerListScenario() {
        return "open-replay-player-list".equals(scenario);
    }

    boolean isOpenReplayStudioModeGatingScenario() {
        return "open-replay-studio-mode-gating".equals(scenario);
    }

    boolean isOpenReplayCaptureHubScenario() {
        return "open-replay-capture-hub".equals(scenario);
    }

    boolean isOpenReplayDesignCaptureHubScenario() {
        return "open-replay-design-capture-hub".equals(scenario);
    }

    boolean isOpenReplayDesignStartExportScenario() {
        return "open-replay-design-start-export".equals(scenario);
    }

    boolean isOpenReplayDesignPreferencesScenario() {
        return "open-replay-design-preferences".equals(scenario);
    }

    boolean isOpenReplayDesignCinematicMetricsScenario() {
        return "open-replay-design-cinematic-metrics".equals(scenario);
    }

    /**
     * True when any predicate in this chain matches. A new open-replay scenario counts as part of
     * the family only once its predicate is added here too.
     */
    boolean isOpenReplayFamilyScenario() {
        return isOpenReplayScenario() || isOpenReplayExportScenario() || isOpenReplayExportQueueScenario()
                || isOpenReplay4kExportScenario()
                || isOpenReplayVisualInvariantsExportScenario()
                || isOpenReplayBlockOutlineExportScenario()
                || isOpenReplayFastSeekScenario()
                || isOpenReplayFastSeekTargetParityScenario() || isOpenReplayTransportControlsScenario()
                || isOpenReplayTransportRepeatControlsScenario()
                || isOpenReplayTransportSpeedControlsScenario()
                || isOpenReplayScrubStressScenario()
                || isOpenReplayEditorUiScenario()
                || isOpenReplayActorToolbarDisabledScenario()
                || isOpenReplayActorScaleGizmoScenario()
                || isOpenReplayActorDeleteUndoScenario()
                || isOpenReplayActorMultiSelectScenario()
                || isOpenReplayActorAppearanceEquipmentScenario()
                || isOpenReplayActorAppearanceEquipmentCommitScenario()
                || isOpenReplayActorAppearanceEquipmentPlaybackScenario()
                || isOpenReplayActorAppearanceEquipmentExportScenario()
                || isOpenReplayActorRenderModifiersExportScenario()
                || isOpenReplayActorSpawnScenario()
                || isOpenReplayActorActionScenario()
                || isOpenReplayActorFishingUseScenario()
                || isOpenReplayActorStarcatcherFishingUseScenario()
                || isOpenReplayActorJumpScenario()
                || isOpenReplayActorEquipmentScenario()
                || isOpenReplayActorPersistScenario()
                || isOpenReplayActorPoseFlipScenario()
                || isOpenReplayActorReparentScenario()
                || isOpenReplayActorAppearanceRenderStateScenario()
                || isOpenReplayActorStageCameraScenario()
                || isOpenReplayActorStageCameraSeededScenario()
                || isOpenReplayActorPosePresetScenario()
                || isOpenReplayActorMobAnimationScenario()
                || isOpenReplayActorPerformanceSceneScenario()
                || isOpenReplayActorPanelTabsScenario()
                || isOpenReplayActorPlacementScenario()
                || isOpenReplayActorPlacementBlockedScenario()
                || isOpenReplayCinematicActiveScenario()
                || isOpenReplayCinematicDirtySaveScenario()
                || isOpenReplayCinematicReviewNotesScenario() || isOpenReplayCameraGizmoScenario()
                || isOpenReplayVideoKeyframeScenario() || isOpenReplayKeyframeRightClickScenario()
                || isOpenReplayCameraRigScenario() || isOpenReplayReviewApproveScenario()
                || isOpenReplayCurveEditorScenario() || isOpenReplayPreferencesScenario()
                || isOpenReplayStudioModeGatingScenario() || isOpenReplayCaptureHubScenario()
                || isOpenReplayDesignCaptureHubScenario()
                || isOpenReplayDesignStartExportScenario()
                || isOpenReplayDesignPreferencesScenario()
                || isOpenReplayDesignCinematicMetricsScenario()
                || isOpenReplayDirectorTabScenario()
                || isOpenReplayPlayerListScenario() || isOpenReplayShotGraphScenario();
    }

    boolean isRecordClipScenario() {
        return "record-clip".equals(scenario);
    }

    boolean isRecordRollingPruneScenario() {
        return "record-rolling-prune".equals(scenario);
    }

    boolean isRecordEntityClipScenario() {
        return "record-entity-clip".equals(scenario);
    }

    boolean isOpenReplay4kExportSsaa() {
        return openReplay4kExportSsaa;
    }

    /**
     * May return null when FLASHREPLAY_RUNTIME_SMOKE_REPLAY is unset or blank.
     */
    Path replayPath() {
        return replayPath;
    }

    /**
     * environmentScenario holds a FLASHREPLAY_RUNTIME_SMOKE value, so it follows the same
     * accepted-name rule as fromEnvironment.
     */
    record ReleaseSmokeScenario(
            String id,
            String title,
            String environmentScenario,
            String marker,
            String verificationFocus
    ) {
    }

    record ManualLiveSmokeGate(
            String id,
            String title,
            String verificationFocus,
            boolean requiresOwnerAuthorization
    ) {
        /**
         * Gates built through this constructor have requiresOwnerAuthorization set to true.
         */
        ManualLiveSmokeGate(String id, String title, String verificationFocus) {
            this(id, title, verificationFocus, true);
        }
    }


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

/*
 * Runtime smoke scenarios, each driven one step per call by its own tick method. Every scenario
 * keeps its progress in the flags and counters below, and it never runs again once its finished
 * flag is set, whether it passed, failed or timed out.
 */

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

/*
 * Drives runtime smoke checks for the replay editor: the video keyframe, keyframe
 * right-click, camera rig, review approval and curve editor flows, each with its
 * wait and timeout logic.
 */

    private void tickOpenReplayVideoKeyframe(Minecraft minecraft, Logger logger) {
        // Each flow does nothing until the replay has opened. After it is marked finished by
        // success, failure or timeout, it also stays inert.
        if (!this.openReplayFinished || this.openReplayVideoKeyframeFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        Entity cameraEntity = minecraft.getCameraEntity();
        // Falls back to the local player when no camera entity is set.
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }

        // Every tick with a missing prerequisite counts toward the timeout, so the flow ends even
        // if the replay UI never becomes active.
        if (replayServer == null || editorState == null || cameraEntity == null || !ReplayUI.isActive()) {
            this.waitForVideoKeyframe(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayVideoKeyframeRequested) {
            this.openReplayVideoKeyframeRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // A negative replay tick is clamped to 0 before the keyframe is authored there.
            int keyTick = Math.max(0, replayServer.getReplayTick());
            if (!CameraGizmo.prepareRuntimeSmokeCameraKeyframe(editorState, cameraEntity, keyTick)) {
                this.openReplayVideoKeyframeFinished = true;
                logger.error("Replay video keyframe runtime smoke failed to author camera keyframe");
                return;
            }
            int trackIndex = runtimeSmokeTrackIndex(editorState, CameraKeyframeType.INSTANCE);
            if (trackIndex < 0) {
                this.openReplayVideoKeyframeFinished = true;
                logger.error("Replay video keyframe runtime smoke failed to resolve authored camera keyframe track");
                return;
            }
            // The return value is ignored. This call only drops an earlier render signal, so only
            // a render after this open can satisfy the check below.
            KeyframeEditWindow.consumeRuntimeSmokeRendered();
            KeyframeEditWindow.open(trackIndex, keyTick);
        }

        // Playback is paused again on every tick, not just once, so the replay stays still while
        // the flow waits.
        replayServer.replayPaused = true;
        // The render signal is consumed when read, so once it has been seen the result is latched
        // in the field.
        if (!this.openReplayVideoKeyframeEditorRendered) {
            this.openReplayVideoKeyframeEditorRendered = KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }
        // Both the gizmo and the keyframe editor must have rendered before the flow passes.
        if (CameraGizmo.hasRenderedAtLeastOnce() && this.openReplayVideoKeyframeEditorRendered) {
            this.openReplayVideoKeyframeFinished = true;
            logger.info("[Flash Replay] Replay video keyframe runtime smoke rendered camera keyframe on timeline");
            return;
        }

        this.waitForVideoKeyframe(logger, "waiting for CameraGizmo.hasRenderedAtLeastOnce");
    }

    private void tickOpenReplayKeyframeRightClick(Minecraft minecraft, Logger logger) {
        if (!this.openReplayFinished || this.openReplayKeyframeRightClickFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }

        if (replayServer == null || editorState == null || cameraEntity == null || !ReplayUI.isActive()) {
            this.waitForKeyframeRightClick(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayKeyframeRightClickRequested) {
            this.openReplayKeyframeRightClickRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            TimelineWindow.open().set(true);
            // The tick is stored so that the authored keyframe, the probe lookup and the
            // pinned-tick check all use the same value.
            this.openReplayKeyframeRightClickTick = runtimeSmokeInteriorTimelineTick(replayServer.getTotalReplayTicks());
            if (!CameraGizmo.prepareRuntimeSmokeCameraKeyframe(editorState, cameraEntity, this.openReplayKeyframeRightClickTick)) {
                this.openReplayKeyframeRightClickFinished = true;
                logger.error("Replay keyframe right-click runtime smoke failed to author camera keyframe");
                return;
            }
            this.openReplayKeyframeRightClickTrackIndex = runtimeSmokeTrackIndex(editorState, CameraKeyframeType.INSTANCE);
            if (this.openReplayKeyframeRightClickTrackIndex < 0) {
                this.openReplayKeyframeRightClickFinished = true;
                logger.error("Replay keyframe right-click runtime smoke failed to resolve authored camera keyframe track");
                return;
            }
            // Any open keyframe editor is closed and its render signal cleared. Only an editor
            // opened by the injected right click can pass the check below.
            KeyframeEditWindow.close();
            KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }

        replayServer.replayPaused = true;
        // The click is queued only once. Until the timeline reports a marker position, the flow
        // waits without clicking.
        if (!this.openReplayKeyframeRightClickClickQueued) {
            Vector2f probe = TimelineWindow.runtimeSmokeKeyframeProbeCenter(
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick
            );
            if (probe == null) {
                this.waitForKeyframeRightClick(logger, "waiting for rendered keyframe marker probe");
                return;
            }

            // Button 1 is the right mouse button
            ReplayUI.imguiGlfw.requestRuntimeSmokeMouseClick(probe.x(), probe.y(), 1);
            this.openReplayKeyframeRightClickClickQueued = true;
            logger.info("[Flash Replay] Replay keyframe right-click runtime smoke queued right click: track={}, tick={}, x={}, y={}",
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick,
                    probe.x(),
                    probe.y()
            );
        }

        if (!this.openReplayKeyframeRightClickEditorRendered) {
            this.openReplayKeyframeRightClickEditorRendered = KeyframeEditWindow.consumeRuntimeSmokeRendered();
        }
        // The pinned track and tick must match the authored keyframe, so an editor pinned to some
        // other keyframe does not count.
        if (this.openReplayKeyframeRightClickEditorRendered
                && KeyframeEditWindow.hasPinnedKeyframe()
                && KeyframeEditWindow.pinnedTrack() == this.openReplayKeyframeRightClickTrackIndex
                && KeyframeEditWindow.pinnedTick() == this.openReplayKeyframeRightClickTick) {
            this.openReplayKeyframeRightClickFinished = true;
            logger.info("[Flash Replay] Replay keyframe right-click runtime smoke opened dedicated keyframe editor");
            return;
        }

        this.waitForKeyframeRightClick(logger, "waiting for KeyframeEditWindow right-click render");
    }

    /**
     * Returns the index of the first track whose type is this exact instance (compared by
     * identity). Returns -1 when there is no scene or no such track. The read stamp is released in
     * the finally block on every path, including the early returns.
     */
    private static int runtimeSmokeTrackIndex(EditorState editorState, KeyframeType<?> type) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return -1;
            }
            for (int i = 0; i < scene.keyframeTracks.size(); i++) {
                if (scene.keyframeTracks.get(i).keyframeType == type) {
                    return i;
                }
            }
            return -1;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Progress is logged once at wait tick 40 and once at 160. Because the counter is raised
     * before the check, the flow gives up on the 321st waiting tick.
     */
    private void waitForCameraGizmo(Logger logger, String reason) {
        this.openReplayCameraGizmoWaitTicks++;
        if (this.openReplayCameraGizmoWaitTicks == 40 || this.openReplayCameraGizmoWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay camera gizmo runtime smoke {}; requested={}, replayUiActive={}",
                    reason,
                    this.openReplayCameraGizmoRequested,
                    ReplayUI.isActive()
            );
        }
        if (this.openReplayCameraGizmoWaitTicks > 320) {
            this.openReplayCameraGizmoFinished = true;
            logger.error(
                    "Replay camera gizmo runtime smoke timed out: {}; requested={}, available={}",
                    reason,
                    this.openReplayCameraGizmoRequested,
                    CameraGizmo.hasRenderedAtLeastOnce()
            );
        }
    }

    private void waitForVideoKeyframe(Logger logger, String reason) {
        this.openReplayVideoKeyframeWaitTicks++;
        if (this.openReplayVideoKeyframeWaitTicks == 40 || this.openReplayVideoKeyframeWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay video keyframe runtime smoke {}; requested={}, replayUiActive={}",
                    reason,
                    this.openReplayVideoKeyframeRequested,
                    ReplayUI.isActive()
            );
        }
        if (this.openReplayVideoKeyframeWaitTicks > 320) {
            this.openReplayVideoKeyframeFinished = true;
            logger.error(
                    "Replay video keyframe runtime smoke timed out: {}; requested={}, rendered={}",
                    reason,
                    this.openReplayVideoKeyframeRequested,
                    CameraGizmo.hasRenderedAtLeastOnce()
            );
        }
    }

    /**
     * This flow allows 360 wait ticks instead of 320. Logs include probe and mouse-injection
     * diagnostics to show why the click did not land.
     */
    private void waitForKeyframeRightClick(Logger logger, String reason) {
        this.openReplayKeyframeRightClickWaitTicks++;
        if (this.openReplayKeyframeRightClickWaitTicks == 40 || this.openReplayKeyframeRightClickWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay keyframe right-click runtime smoke {}; requested={}, clickQueued={}, replayUiActive={}, probe={}, injection={}",
                    reason,
                    this.openReplayKeyframeRightClickRequested,
                    this.openReplayKeyframeRightClickClickQueued,
                    ReplayUI.isActive(),
                    TimelineWindow.runtimeSmokeKeyframeProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics()
            );
        }
        if (this.openReplayKeyframeRightClickWaitTicks > 360) {
            this.openReplayKeyframeRightClickFinished = true;
            logger.error(
                    "Replay keyframe right-click runtime smoke timed out: {}; requested={}, clickQueued={}, editorRendered={}, pinnedTrack={}, pinnedTick={}, expectedTrack={}, expectedTick={}, probe={}, injection={}",
                    reason,
                    this.openReplayKeyframeRightClickRequested,
                    this.openReplayKeyframeRightClickClickQueued,
                    this.openReplayKeyframeRightClickEditorRendered,
                    KeyframeEditWindow.pinnedTrack(),
                    KeyframeEditWindow.pinnedTick(),
                    this.openReplayKeyframeRightClickTrackIndex,
                    this.openReplayKeyframeRightClickTick,
                    TimelineWindow.runtimeSmokeKeyframeProbe().describe(),
                    ReplayUI.imguiGlfw.runtimeSmokeMouseInjectionDiagnostics()
            );
        }
    }

    private void tickOpenReplayCameraRig(Logger logger) {
        if (!this.openReplayFinished || this.openReplayCameraRigFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        CinematicRuntimeEditor backend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // Waits until a cinematic backend with an active shot exists. It gives up after 300 ticks,
        // with progress logs at ticks 40 and 160.
        if (replayServer == null || backend == null || backend.activeShot() == null) {
            this.openReplayCameraRigWaitTicks++;
            if (this.openReplayCameraRigWaitTicks == 40 || this.openReplayCameraRigWaitTicks == 160) {
                logger.info(
                        "[Flash Replay] Replay camera rig runtime smoke waiting; backend={}, replayServer={}",
                        backend != null,
                        replayServer != null
                );
            }
            if (this.openReplayCameraRigWaitTicks > 300) {
                this.openReplayCameraRigFinished = true;
                logger.error(
                        "Replay camera rig runtime smoke timed out; backend={}, replayServer={}",
                        backend != null,
                        replayServer != null
                );
            }
            return;
        }

        try {
            CinematicShot shot = backend.activeShot();
            // A negative source start is clamped to tick 0.
            int start = Math.max(0, shot.sourceStartTick);
            // The end is forced at least one tick past the start, so the rig and bake always get a
            // non-empty range even when sourceEndTick is at or before the start.
            int end = Math.max(start + 1, shot.sourceEndTick);
            CameraTrackWriter.WriteResult rigResult = backend.applyCameraRig(CameraRigRequest.dolly(
                    start,
                    end,
                    new CameraPose(new Vector3d(0.0, 72.0, 0.0), 0.0f, 0.0f, 0.0f, null),
                    new CameraPose(new Vector3d(12.0, 74.0, 12.0), 90.0f, -10.0f, 0.0f, null),
                    InterpolationType.LINEAR
            ).withTrackNamePrefix("Rig Smoke"));
            // A rig that reports no written track indices counts as a failure, and the bake is not
            // attempted.
            if (rigResult.trackIndices().isEmpty()) {
                this.openReplayCameraRigFinished = true;
                logger.error("Replay camera rig runtime smoke applied a rig but wrote no camera track");
                return;
            }

            // Keys scale with the shot length at one per five ticks plus the two endpoints, capped
            // at 64. For example, a 100-tick range gives 100 / 5 + 2 = 22 keys, a 1-tick range
            // gives 2, and a 400-tick range gives 82, which is capped to 64.
            int bakeKeys = Math.max(2, Math.min(64, ((end - start) / 5) + 2));
            CameraTrackWriter.WriteResult bakeResult = backend.bakeConstantSpeedCameraPath(
                    start,
                    end,
                    bakeKeys,
                    InterpolationType.SMOOTH
            );
            if (bakeResult.trackIndices().isEmpty()) {
                this.openReplayCameraRigFinished = true;
                logger.error("Replay camera rig runtime smoke baked a constant-speed path but wrote no track");
                return;
            }

            // The project is saved only after both the rig and the bake have written tracks.
            backend.saveIfNeeded();
            this.openReplayCameraRigFinished = true;
            logger.info(
                    "[Flash Replay] Replay camera rig runtime smoke applied rig and constant-speed bake tracks: rigTracks={}, bakeTracks={}, range={}-{}",
                    rigResult.trackIndices().size(),
                    bakeResult.trackIndices().size(),
                    start,
                    end
            );
        } catch (Throwable throwable) {
            this.openReplayCameraRigFinished = true;
            logger.error("Replay camera rig runtime smoke failed", throwable);
        }
    }

    private void tickOpenReplayReviewApprove(Minecraft minecraft, Logger logger) {
        if (!this.openReplayFinished || this.openReplayReviewApproveFinished) {
            return;
        }

        if (!this.openReplayReviewApproveRequested) {
            // This return skips waitForReviewApprove. Time spent waiting for another export is
            // therefore not counted toward the 600-tick limit.
            if (FlashReplay.hasExportJob()) {
                return; // wait for prior export jobs to settle before starting one
            }
            if (!ReplayUI.isActive()) {
                this.waitForReviewApprove(logger, "waiting for replay UI");
                return;
            }
            try {
                ExportSettings settings = this.createRuntimeSmoke4kExportSettings(minecraft, logger);
                if (settings == null) {
                    this.waitForReviewApprove(logger, "waiting for export settings prerequisites");
                    return;
                }
                // If no job is started, requested stays false and the next tick tries again. Those
                // retries do not advance the wait counter.
                if (FlashReplay.startExportJobIfIdle(settings) != null) {
                    this.openReplayReviewApproveRequested = true;
                    this.openReplayReviewApproveOutput = settings.output();
                }
            } catch (Throwable throwable) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke failed to start export", throwable);
            }
            return;
        }

        // Once requested, this waits until no export job is running. It also waits if the settings
        // gave no output path, because the deliverable is looked up by that path.
        if (FlashReplay.hasExportJob() || this.openReplayReviewApproveOutput == null) {
            this.waitForReviewApprove(logger, "waiting for export job to finish");
            return;
        }

        try {
            Path dataRoot = FlashReplay.getPublicDataDirectory();
            Path catalogPath = FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot);
            ExportDeliverable deliverable = ExportDeliverableIndex.load(catalogPath, dataRoot)
                    .findByOutputPath(this.openReplayReviewApproveOutput)
                    .orElse(null);
            // The catalog may be written after the job ends, so a missing entry is treated as a
            // wait, not a failure.
            if (deliverable == null) {
                this.waitForReviewApprove(logger, "waiting for export deliverable to be catalogued");
                return;
            }

            ExportReviewService reviewService = new ExportReviewService(catalogPath, dataRoot);
            long now = System.currentTimeMillis();
            // The deliverable is moved to SELECTED first and then to APPROVED. The approval gets a
            // timestamp one millisecond later, so the two updates never share a time.
            boolean selected = reviewService.updateReview(
                    deliverable.deliverableId(), ExportReview.Status.SELECTED, List.of(), now);
            boolean approved = reviewService.updateReview(
                    deliverable.deliverableId(), ExportReview.Status.APPROVED,
                    List.of("runtime smoke approval"), now + 1L);

            if (!selected || !approved) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke could not transition deliverable (selected={}, approved={}); qc={}",
                        selected, approved, deliverable.validationReport().status());
                return;
            }

            // The catalog is loaded again from disk, so the check sees what was persisted rather
            // than only the boolean results of updateReview.
            ExportDeliverable reloaded = ExportDeliverableIndex.load(catalogPath, dataRoot)
                    .findByOutputPath(this.openReplayReviewApproveOutput)
                    .orElse(null);
            // A deliverable missing on reload yields a null status, which fails the APPROVED check
            // below.
            ExportReview.Status finalStatus = reloaded == null ? null : reloaded.review().status();
            if (finalStatus != ExportReview.Status.APPROVED) {
                this.openReplayReviewApproveFinished = true;
                logger.error("Replay review runtime smoke deliverable did not persist APPROVED (was {})", finalStatus);
                return;
            }

            this.openReplayReviewApproveFinished = true;
            logger.info("[Flash Replay] Replay review runtime smoke selected and approved an export deliverable: deliverable={}, qc={}",
                    reloaded.deliverableId(), reloaded.validationReport().status());
        } catch (Throwable throwable) {
            this.openReplayReviewApproveFinished = true;
            logger.error("Replay review runtime smoke failed", throwable);
        }
    }

    /**
     * Review waits log at ticks 40 and 200 and give up after 600, since they span a full export.
     */
    private void waitForReviewApprove(Logger logger, String reason) {
        this.openReplayReviewApproveWaitTicks++;
        if (this.openReplayReviewApproveWaitTicks == 40 || this.openReplayReviewApproveWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay review runtime smoke {}; requested={}, exportJobActive={}",
                    reason,
                    this.openReplayReviewApproveRequested,
                    FlashReplay.hasExportJob()
            );
        }
        if (this.openReplayReviewApproveWaitTicks > 600) {
            this.openReplayReviewApproveFinished = true;
            logger.error("Replay review runtime smoke timed out: {}", reason);
        }
    }

    private void tickOpenReplayCurveEditor(Logger logger) {
        if (!this.openReplayFinished || this.openReplayCurveEditorFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null || !ReplayUI.isActive()) {
            this.waitForCurveEditor(logger, "waiting for replay UI/backend");
            return;
        }

        if (!this.openReplayCurveEditorRequested) {
            this.openReplayCurveEditorRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // The plot flag is cleared before authoring, so a plot drawn earlier cannot satisfy
            // the check.
            CinematicCurveEditorWindow.resetRuntimeSmokeRenderedPlot();
            if (!this.authorRuntimeSmokeCurves(editorState)) {
                this.openReplayCurveEditorFinished = true;
                logger.error("Replay curve editor runtime smoke failed to author FOV/speed curves");
                return;
            }
            // The curve editor window is registered as opened only after the curves were authored
            // successfully.
            FlashReplay.getConfig().internal.openedWindows.add("cinematic_curve_editor");
            replayServer.replayPaused = true;
        }

        if (CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()) {
            this.openReplayCurveEditorFinished = true;
            logger.info("[Flash Replay] Replay curve editor runtime smoke rendered plotted curves");
            return;
        }

        this.waitForCurveEditor(logger, "waiting for CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot");
    }

    private void waitForCurveEditor(Logger logger, String reason) {
        this.openReplayCurveEditorWaitTicks++;
        if (this.openReplayCurveEditorWaitTicks == 40 || this.openReplayCurveEditorWaitTicks == 160) {
            logger.info(
                    "[Flash Replay] Replay curve editor runtime smoke {}; requested={}, replayUiActive={}, plotted={}",
                    reason,
                    this.openReplayCurveEditorRequested,
                    ReplayUI.isActive(),
                    CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()
            );
        }
        if (this.openReplayCurveEditorWaitTicks > 320) {
            this.openReplayCurveEditorFinished = true;
            logger.error(
                    "Replay curve editor runtime smoke timed out: {}; requested={}, plotted={}",
                    reason,
                    this.openReplayCurveEditorRequested,
                    CinematicCurveEditorWindow.hasRuntimeSmokeRenderedPlot()
            );
        }
    }

/*
 * Each runtime smoke is a tick-driven state machine that starts only after openReplayFinished is
 * set. Its Finished flag is set on success, on failure and on timeout, so every check reports
 * exactly once and then its tick method returns immediately.
 */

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

/*
 * Runs one-shot checks against the replay editor after a replay has opened. Each check has a
 * requested flag, a finished flag and a wait counter, and is advanced one tick at a time until it
 * passes or times out.
 */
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

/*
 * Runs once per opened replay as a set of tick-driven runtime checks. Each check sets its Finished
 * flag on success, on error or on timeout, so it logs one result and then stops.
 */

    /**
     * Changes zoomMin on the active take, saves it, reads the take back through a new project
     * store and compares the value. Every path except waiting sets the Finished flag.
     */
    private void tickOpenReplayCinematicDirtySave(Logger logger) {
        if (!openReplayFinished || openReplayCinematicDirtySaveFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        var editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (replayServer == null || editor == null) {
            // Only ticks spent waiting for the backend and replay server count. It logs at waiting
            // ticks 40 and 160 and gives up on the 301st.
            openReplayCinematicDirtySaveWaitTicks++;
            if (openReplayCinematicDirtySaveWaitTicks == 40 || openReplayCinematicDirtySaveWaitTicks == 160) {
                logger.info("[Flash Replay] Replay cinematic dirty-take runtime smoke waiting; backend={}, replayServer={}",
                    editor != null, replayServer != null);
            }
            if (openReplayCinematicDirtySaveWaitTicks > 300) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke timed out; backend={}, replayServer={}",
                    editor != null, replayServer != null);
            }
            return;
        }

        try {
            EditorState activeState = editor.current();
            if (activeState == null) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke has no active editor state");
                return;
            }
            var activeRef = editor.activeExportRef();
            // An incomplete ref fails the check here, before anything is changed or saved.
            if (!activeRef.isComplete()) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke active ref is incomplete: {}", activeRef);
                return;
            }
            // The take is captured before the save, and the reload below reads this same take
            // back.
            var activeTake = editor.activeTake();
            // Alternate the target so the save always writes a changed value.
            double targetZoomMin = Math.abs(activeState.zoomMin - 0.37d) < 1e-9d ? 0.38d : 0.37d;
            activeState.zoomMin = targetZoomMin;
            activeState.markDirty();
            editor.saveIfNeeded();
            // A state that is still dirty means the save did not go through. Checking the file
            // would then only find the old value.
            if (activeState.isDirty()) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke left active state dirty after save");
                return;
            }

            // This is a separate store on the data directory, so the check reads the persisted
            // take rather than the editor's in-memory state.
            var projectStore = new CinematicProjectStore(FlashReplay.getDataDirectory());
            EditorState loadedState = projectStore.loadTakeState(editor.project(), activeTake);
            if (loadedState == null) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke could not reload take state");
                return;
            }
            // The comparison uses the same 1e-9 tolerance as the alternation above, not exact
            // double equality.
            if (Math.abs(loadedState.zoomMin - targetZoomMin) > 1e-9d) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke reload mismatch: expectedZoomMin={}, actualZoomMin={}",
                    targetZoomMin, loadedState.zoomMin);
                return;
            }
            openReplayCinematicDirtySaveFinished = true;
            logger.info("{}: project={}, scene={}, shot={}, take={}, zoomMin={}",
                "[Flash Replay] Replay cinematic dirty-take runtime smoke persisted active take",
                activeRef.projectId(), activeRef.sceneId(), activeRef.shotId(), activeRef.takeId(), targetZoomMin);
        } catch (Throwable error) {
            // Any Throwable ends the check, so a failure is logged once instead of on every tick.
            openReplayCinematicDirtySaveFinished = true;
            logger.error("Replay cinematic dirty-take runtime smoke failed", error);
        }
    }

    /**
     * The request block runs once. Later ticks only poll until the project window reports that it
     * rendered the shot's review notes.
     */
    private void tickOpenReplayCinematicReviewNotes(Logger logger) {
        if (!openReplayFinished || openReplayCinematicReviewNotesFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        var editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // The check needs an active shot and an active replay UI before it can open the project
        // window.
        if (replayServer == null || editor == null || editor.activeShot() == null || !ReplayUI.isActive()) {
            waitForCinematicReviewNotes(logger, "waiting for replay UI/backend");
            return;
        }

        if (!openReplayCinematicReviewNotesRequested) {
            openReplayCinematicReviewNotesRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // The rendered flag is cleared here, so only a render after this request can finish
            // the check.
            CinematicProjectWindow.resetRuntimeSmokeRenderedShotReviewNotes();
            CinematicProjectWindow.requestRuntimeSmokeInspectorTab();
            var shot = editor.activeShot();
            // The note is added only when no note with this exact text exists, so repeated runs on
            // a persisted shot do not add duplicates.
            boolean hasRuntimeNote = shot.reviewNotes().stream().anyMatch(note -> "Runtime smoke review note".equals(note.text));
            if (!hasRuntimeNote) {
                editor.addReviewNoteToActiveShot("runtime smoke", "Runtime smoke review note", System.currentTimeMillis());
            }
            FlashReplay.getConfig().internal.openedWindows.add("cinematic_project");
            replayServer.replayPaused = true;
        }

        if (!CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes()) {
            waitForCinematicReviewNotes(logger, "waiting for CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes");
            return;
        }

        openReplayCinematicReviewNotesFinished = true;
        logger.info("[Flash Replay] Replay cinematic review-notes runtime smoke rendered shot review notes");
    }

    /**
     * Counts every tick the review-notes check waits, both before and after the request. It logs
     * at 40 and 160 and times out with an error after 320.
     */
    private void waitForCinematicReviewNotes(Logger logger, String reason) {
        openReplayCinematicReviewNotesWaitTicks++;
        if (openReplayCinematicReviewNotesWaitTicks == 40 || openReplayCinematicReviewNotesWaitTicks == 160) {
            logger.info("[Flash Replay] Replay cinematic review-notes runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
                reason,
                openReplayCinematicReviewNotesRequested,
                ReplayUI.isActive(),
                CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes());
        }
        if (openReplayCinematicReviewNotesWaitTicks > 320) {
            openReplayCinematicReviewNotesFinished = true;
            logger.error("Replay cinematic review-notes runtime smoke timed out: {}; requested={}, rendered={}",
                reason,
                openReplayCinematicReviewNotesRequested,
                CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes());
        }
    }

    private void tickOpenReplayActorSpawn(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorSpawnFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        // Returning here does not count toward the timeout. The spawn check waits without limit
        // until a replay server and editor state exist.
        if (replayServer == null || editorState == null) {
            return;
        }
        if (shouldRequestReplayActorSpawn(openReplayFinished, openReplayActorSpawnFinished, ReplayUI.isActive(), openReplayActorSpawnRequested)) {
            openReplayActorSpawnRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // If authoring fails, the check ends at once. Otherwise the method returns, and the
            // puppet is looked for from the next tick on.
            if (!authorRuntimeSmokeActor(minecraft, editorState, replayServer)) {
                openReplayActorSpawnFinished = true;
                logger.error("Replay actor spawn runtime smoke failed to author actor");
            }
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokePuppetMatches(puppet);
        // The spawn is recorded once, and the despawn is requested in the same tick. The next
        // branch can therefore only finish on a later tick.
        if (!openReplayActorSpawnObserved && shouldMarkReplayActorSpawned(openReplayActorSpawnRequested, puppetPresent, puppetMatches)) {
            openReplayActorSpawnObserved = true;
            requestRuntimeSmokeActorDespawn(editorState);
            openReplayActorDespawnRequested = true;
            logger.info("[Flash Replay] Replay actor spawn runtime smoke observed puppet: id={}, uuid={}, pos={}",
                puppet.getId(),
                puppet.getUUID(),
                puppet.position());
            return;
        }
        if (shouldMarkReplayActorDespawned(openReplayActorDespawnRequested, puppetPresent)) {
            // The smoke actor is cleaned up before the check is marked finished.
            cleanupRuntimeSmokeActor(editorState);
            openReplayActorSpawnFinished = true;
            logger.info("[Flash Replay] Replay actor spawn runtime smoke spawned and despawned inserted actor");
            return;
        }

        // Only ticks with no state change count. It logs at 40, 160 and 300 and times out after
        // 420.
        openReplayActorSpawnWaitTicks++;
        if (openReplayActorSpawnWaitTicks == 40 || openReplayActorSpawnWaitTicks == 160 || openReplayActorSpawnWaitTicks == 300) {
            logger.info("[Flash Replay] Replay actor spawn runtime smoke waiting; replayUiActive={}, requested={}, spawned={}, despawnRequested={}, puppetPresent={}, puppetMatches={}",
                ReplayUI.isActive(),
                openReplayActorSpawnRequested,
                openReplayActorSpawnObserved,
                openReplayActorDespawnRequested,
                puppetPresent,
                puppetMatches);
        }
        if (openReplayActorSpawnWaitTicks > 420) {
            openReplayActorSpawnFinished = true;
            logger.error("Replay actor spawn runtime smoke timed out; requested={}, spawned={}, despawnRequested={}, puppetPresent={}, puppetMatches={}",
                openReplayActorSpawnRequested,
                openReplayActorSpawnObserved,
                openReplayActorDespawnRequested,
                puppetPresent,
                puppetMatches);
        }
    }

    private void tickOpenReplayActorAction(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorActionFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }
        // Authoring happens once, and only after the replay UI is active. Until then, no wait
        // ticks are counted.
        if (!openReplayActorActionRequested && ReplayUI.isActive()) {
            openReplayActorActionRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            if (!authorRuntimeSmokeActorActions(minecraft, editorState, replayServer)) {
                openReplayActorActionFinished = true;
                logger.error("Replay actor action runtime smoke failed to author action actor");
                return;
            }
            // The replay runs at 20 ticks per second and is unpaused, so the replay tick advances
            // past the authored start and stop keyframes.
            replayServer.setDesiredTickRate(20f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor action runtime smoke authored keyframes: start={}, stop={}",
                openReplayActorActionStartTick,
                openReplayActorActionStopTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokeActionPuppetMatches(puppet);
        int tick = replayServer.getReplayTick();
        // Sneak start counts only when the puppet matches, the replay tick has reached the start
        // keyframe and the puppet is sneaking.
        if (!openReplayActorActionSneakStartObserved
            && openReplayActorActionRequested
            && puppetMatches
            && tick >= openReplayActorActionStartTick
            && puppet.isShiftKeyDown()) {
            openReplayActorActionSneakStartObserved = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke observed sneak start: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        // Stop requires an earlier observed start. A puppet that never sneaks, or never stops
        // sneaking, cannot pass.
        if (!openReplayActorActionSneakStopObserved
            && openReplayActorActionSneakStartObserved
            && puppetMatches
            && tick >= openReplayActorActionStopTick
            && !puppet.isShiftKeyDown()) {
            openReplayActorActionSneakStopObserved = true;
            // Removing the actor from the scene is the cleanup. Completion waits below for the
            // puppet to disappear.
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID));
            openReplayActorActionCleanupRequested = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke observed sneak stop: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        // The check finishes only after the requested removal has actually taken the puppet out of
        // the world.
        if (openReplayActorActionCleanupRequested && !puppetPresent) {
            openReplayActorActionFinished = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke applied sneak start and stop");
            return;
        }

        openReplayActorActionWaitTicks++;
        // Logs at 40, 160 and 320 counted wait ticks and times out after 520.
        if (openReplayActorActionWaitTicks == 40 || openReplayActorActionWaitTicks == 160 || openReplayActorActionWaitTicks == 320) {
            logger.info("[Flash Replay] Replay actor action runtime smoke waiting; replayUiActive={}, requested={}, tick={}, start={}, stop={}, puppetPresent={}, puppetMatches={}, sneakStart={}, sneakStop={}, cleanup={}",
                ReplayUI.isActive(),
                openReplayActorActionRequested,
                tick,
                openReplayActorActionStartTick,
                openReplayActorActionStopTick,
                puppetPresent,
                puppetMatches,
                openReplayActorActionSneakStartObserved,
                openReplayActorActionSneakStopObserved,
                openReplayActorActionCleanupRequested);
        }
        if (openReplayActorActionWaitTicks > 520) {
            openReplayActorActionFinished = true;
            logger.error("Replay actor action runtime smoke timed out; requested={}, tick={}, start={}, stop={}, puppetPresent={}, puppetMatches={}, sneakStart={}, sneakStop={}, cleanup={}",
                openReplayActorActionRequested,
                tick,
                openReplayActorActionStartTick,
                openReplayActorActionStopTick,
                puppetPresent,
                puppetMatches,
                openReplayActorActionSneakStartObserved,
                openReplayActorActionSneakStopObserved,
                openReplayActorActionCleanupRequested);
        }
    }

    private void tickOpenReplayActorFishingUse(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorFishingUseFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }
        // Authoring happens once, and only after the replay UI is active. If it fails, the check
        // ends without unpausing the replay.
        if (!openReplayActorFishingUseRequested && ReplayUI.isActive()) {
            openReplayActorFishingUseRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            if (!authorRuntimeSmokeActorFishingUse(minecraft, editorState, replayServer)) {
                openReplayActorFishingUseFinished = true;
                logger.error("Replay actor fishing-use runtime smoke failed to author fishing actor");
                return;
            }
            // The replay runs at 20 ticks per second and is unpaused, so the replay tick can reach
            // the authored use keyframe.
            replayServer.setDesiredTickRate(20f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke authored keyframes: use={}",
                openReplayActorFishingUseTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokeFishingUsePuppetMatches(puppet);
        // A hook is searched for only when the puppet matches. Otherwise it counts as absent.
        Optional<FishingHook> hook = puppetMatches ? findRuntimeSmokeFishingHook(replayServer.overworld(), puppet) : Optional.empty();
        boolean hookPresent = hook.isPresent();
        int tick = replayServer.getReplayTick();
        // A hook alone is not enough. The replay tick must also have reached the use keyframe.
        if (!openReplayActorFishingUseObserved
            && openReplayActorFishingUseRequested
            && puppetMatches
            && hookPresent
            && tick >= openReplayActorFishingUseTick) {
            openReplayActorFishingUseObserved = true;
            // The hook is discarded in the same tick the actor is removed. The finish check below
            // waits only for the puppet to disappear, not the hook.
            hook.ifPresent(Entity::discard);
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID));
            openReplayActorFishingUseCleanupRequested = true;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke observed fishing hook: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        if (openReplayActorFishingUseCleanupRequested && !puppetPresent) {
            openReplayActorFishingUseFinished = true;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke spawned fishing hook from USE_ITEM");
            return;
        }

        openReplayActorFishingUseWaitTicks++;
        // Logs at 40, 160 and 320 counted wait ticks and times out after 520.
        if (openReplayActorFishingUseWaitTicks == 40 || openReplayActorFishingUseWaitTicks == 160 || openReplayActorFishingUseWaitTicks == 320) {
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke waiting; replayUiActive={}, requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, hookPresent={}, cleanup={}",
                ReplayUI.isActive(),
                openReplayActorFishingUseRequested,
                tick,
                openReplayActorFishingUseTick,
                puppetPresent,
                puppetMatches,
                hookPresent,
                openReplayActorFishingUseCleanupRequested);
        }
        if (openReplayActorFishingUseWaitTicks > 520) {
            openReplayActorFishingUseFinished = true;
            logger.error("Replay actor fishing-use runtime smoke timed out; requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, hookPresent={}, cleanup={}",
                openReplayActorFishingUseRequested,
                tick,
                openReplayActorFishingUseTick,
                puppetPresent,
                puppetMatches,
                hookPresent,
                openReplayActorFishingUseCleanupRequested);
        }
    }

/*
 * Runtime smoke checks for replay actors: each tick they author keyframes, watch the inserted
 * puppets and the bob, jump and equipment state, clean up, and check that persisted actors reload.
 */

    /**
     * Returns false when there is neither a camera entity nor a player, because the spawn pose is
     * copied from that entity. The actor spawns 2 blocks along +X from it, with the same yaw,
     * pitch and head yaw.
     */
    private boolean authorRuntimeSmokeActor(Minecraft mc, EditorState state, ReplayServer replayServer) {
    Entity cameraEntity = mc.getCameraEntity();
    if (cameraEntity == null) {
        cameraEntity = mc.player;
    }
    if (cameraEntity == null) {
        return Boolean.FALSE;
    }

    int spawnTick = replayServer.getReplayTick();
    Vector3d spawnPosition = new Vector3d(cameraEntity.getX() + 2.0, cameraEntity.getY(), cameraEntity.getZ());

    com.mivefen.flashreplay.actor.Actor actor = new com.mivefen.flashreplay.actor.Actor(OPEN_REPLAY_ACTOR_SMOKE_ID, "Runtime Smoke Actor", 44783);
    // Negative replay ticks are clamped, so the actor's spawn tick is never below 0.
    actor.spawnTick = Math.max(0, spawnTick);
    actor.despawnTick = -1;
    actor.entityTypeId = "minecraft:player";
    ActorMotionKeyframe spawnMotion = new ActorMotionKeyframe(spawnPosition, cameraEntity.getYRot(), cameraEntity.getXRot(), cameraEntity.getYHeadRot(), false, false, true);

    com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> {
        // Removing by ID before adding keeps a single actor with this ID when authoring runs more
        // than once in the same scene.
        scene.removeActor(OPEN_REPLAY_ACTOR_SMOKE_ID);
        scene.actors().add(actor);
        // All four tracks are ensured before the keyframe is written. The write goes through
        // motionTrackIndex, which is read only after ensureMotionTrack.
        actor.tracks.ensureMotionTrack(scene);
        actor.tracks.ensureActionTrack(scene);
        actor.tracks.ensureEquipmentTrack(scene);
        actor.tracks.ensurePoseTrack(scene);
        scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, spawnMotion);
    });

    this.openReplayActorSpawnPosition = spawnPosition;

    return true;
}

    /**
     * Runs once per call as a small state machine. It authors once the replay UI is active. It
     * observes a matching puppet with a fishing bob at or after the use tick. It then discards the
     * bob and removes the actor, and finishes once the puppet is gone. Every other call counts
     * toward the timeout.
     */
    private void tickOpenReplayActorStarcatcherFishingUse(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorStarcatcherFishingUseFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    // The requested flag is set before authoring, so a failed authoring is never retried. It
    // finishes the check with an error instead.
    if (!this.openReplayActorStarcatcherFishingUseRequested && ReplayUI.isActive()) {
        this.openReplayActorStarcatcherFishingUseRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorStarcatcherFishingUse(mc, state, replayServer)) {
            this.openReplayActorStarcatcherFishingUseFinished = true;
            logger.error("Replay actor Starcatcher fishing-use runtime smoke failed to author Starcatcher actor");
            return;
        } else {
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke authored keyframes: use={}", Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeStarcatcherFishingUsePuppetMatches(puppet);
    // The bob is searched for only after the puppet matches. Otherwise it stays empty and cannot
    // trigger the observation.
    Optional<Entity> bob = puppetMatches 
        ? findRuntimeSmokeEntityByType(replayServer.overworld(), STARCATCHER_FISHING_BOB_ID, puppet) 
        : Optional.<Entity>empty();
    boolean bobPresent = bob.isPresent();
    int replayTick = replayServer.getReplayTick();

    // Requiring replayTick >= the use tick keeps a bob seen before the use keyframe from counting.
    if (!this.openReplayActorStarcatcherFishingUseObserved && this.openReplayActorStarcatcherFishingUseRequested && 
        puppetMatches && bobPresent && replayTick >= this.openReplayActorStarcatcherFishingUseTick) {
        this.openReplayActorStarcatcherFishingUseObserved = true;
        // Cleanup only starts here. Success is logged on a later call, once the puppet itself has
        // disappeared.
        bob.ifPresent(Entity::discard);
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID));
        this.openReplayActorStarcatcherFishingUseCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke observed fishing bob: tick={}, puppet={}", Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()));
        return;
    }

    // Finishing waits for the puppet to vanish. This confirms that removing the actor from the
    // scene also removes its inserted puppet.
    if (this.openReplayActorStarcatcherFishingUseCleanupRequested && !puppetPresent) {
        this.openReplayActorStarcatcherFishingUseFinished = true;
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke spawned fishing bob from USE_ITEM");
        return;
    }

    // This counter also runs while the replay UI is not yet active. The timeout therefore covers
    // waiting for the UI as well as waiting for the bob.
    this.openReplayActorStarcatcherFishingUseWaitTicks++;
    // Progress is logged at 40, 160 and 320 waiting calls, so a stalled run shows which condition
    // is still false.
    if (this.openReplayActorStarcatcherFishingUseWaitTicks == 40 
        || this.openReplayActorStarcatcherFishingUseWaitTicks == 160 
        || this.openReplayActorStarcatcherFishingUseWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke waiting; replayUiActive={}, requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, bobPresent={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(bobPresent), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseCleanupRequested)});
    }

    // The check ends on the 521st waiting call. A timeout is only logged as an error and never
    // thrown.
    if (this.openReplayActorStarcatcherFishingUseWaitTicks > 520) {
        this.openReplayActorStarcatcherFishingUseFinished = true;
        logger.error("Replay actor Starcatcher fishing-use runtime smoke timed out; requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, bobPresent={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorStarcatcherFishingUseRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(bobPresent), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseCleanupRequested)});
    }
}

    /**
     * Same state machine as the fishing-use check. The observation needs a matching puppet at or
     * after the jump tick that is off the ground and moving upward.
     */
    private void tickOpenReplayActorJump(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorJumpFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    if (!this.openReplayActorJumpRequested && ReplayUI.isActive()) {
        this.openReplayActorJumpRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorJump(mc, state, replayServer)) {
            this.openReplayActorJumpFinished = true;
            logger.error("Replay actor jump runtime smoke failed to author jump actor");
            return;
        } else {
            // This check plays the replay at 2.0 ticks per second, while the fishing-use and
            // equipment checks use 20.0.
            replayServer.setDesiredTickRate(2.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor jump runtime smoke authored keyframe: jump={}", Integer.valueOf(this.openReplayActorJumpTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeJumpPuppetMatches(puppet);
    int replayTick = replayServer.getReplayTick();
    // With no puppet the velocity reads 0.0, which can never pass the 0.35 threshold.
    double yVelocity = puppetPresent ? puppet.getDeltaMovement().y : 0.0;
    boolean airborne = puppetPresent && !puppet.onGround();

    if (!this.openReplayActorJumpObserved && this.openReplayActorJumpRequested && 
        puppetMatches && replayTick >= this.openReplayActorJumpTick && yVelocity >= 0.35 && airborne) {
        this.openReplayActorJumpObserved = true;
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID));
        this.openReplayActorJumpCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor jump runtime smoke observed jump: tick={}, puppet={}, yVelocity={}, onGround={}", new Object[]{Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()), Double.valueOf(yVelocity), Boolean.valueOf(puppet.onGround())});
        return;
    }

    if (this.openReplayActorJumpCleanupRequested && !puppetPresent) {
        this.openReplayActorJumpFinished = true;
        logger.info("[Flash Replay] Replay actor jump runtime smoke applied jump impulse");
        return;
    }

    this.openReplayActorJumpWaitTicks++;
    if (this.openReplayActorJumpWaitTicks == 40 
        || this.openReplayActorJumpWaitTicks == 160 
        || this.openReplayActorJumpWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor jump runtime smoke waiting; replayUiActive={}, requested={}, tick={}, jump={}, puppetPresent={}, puppetMatches={}, yVelocity={}, airborne={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorJumpRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorJumpTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Double.valueOf(yVelocity), Boolean.valueOf(airborne), Boolean.valueOf(this.openReplayActorJumpCleanupRequested)});
    }

    if (this.openReplayActorJumpWaitTicks > 520) {
        this.openReplayActorJumpFinished = true;
        logger.error("Replay actor jump runtime smoke timed out; requested={}, tick={}, jump={}, puppetPresent={}, puppetMatches={}, yVelocity={}, airborne={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorJumpRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorJumpTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Double.valueOf(yVelocity), Boolean.valueOf(airborne), Boolean.valueOf(this.openReplayActorJumpCleanupRequested)});
    }
}

    private void tickOpenReplayActorEquipment(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorEquipmentFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    if (!this.openReplayActorEquipmentRequested && ReplayUI.isActive()) {
        this.openReplayActorEquipmentRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorEquipment(mc, state, replayServer)) {
            this.openReplayActorEquipmentFinished = true;
            logger.error("Replay actor equipment runtime smoke failed to author equipment actor");
            return;
        } else {
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor equipment runtime smoke authored keyframe: equipment={}", Integer.valueOf(this.openReplayActorEquipmentTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeEquipmentPuppetMatches(puppet);
    // The equipment check runs only when the puppet is a LivingEntity. Any other entity type
    // leaves equipmentApplied false.
    boolean equipmentApplied = puppetMatches && puppet instanceof LivingEntity livingPuppet && runtimeSmokeEquipmentMatches(livingPuppet);
    int replayTick = replayServer.getReplayTick();

    // Observation needs the equipment to match at or after the equipment keyframe tick. A match
    // seen earlier is ignored.
    if (!this.openReplayActorEquipmentObserved && this.openReplayActorEquipmentRequested && 
        equipmentApplied && replayTick >= this.openReplayActorEquipmentTick) {
        this.openReplayActorEquipmentObserved = true;
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID));
        this.openReplayActorEquipmentCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor equipment runtime smoke observed equipment: tick={}, puppet={}", Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()));
        return;
    }

    if (this.openReplayActorEquipmentCleanupRequested && !puppetPresent) {
        this.openReplayActorEquipmentFinished = true;
        logger.info("[Flash Replay] Replay actor equipment runtime smoke applied held and worn items");
        return;
    }

    this.openReplayActorEquipmentWaitTicks++;
    if (this.openReplayActorEquipmentWaitTicks == 40 
        || this.openReplayActorEquipmentWaitTicks == 160 
        || this.openReplayActorEquipmentWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor equipment runtime smoke waiting; replayUiActive={}, requested={}, tick={}, equipment={}, puppetPresent={}, puppetMatches={}, equipmentApplied={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorEquipmentRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorEquipmentTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(equipmentApplied), Boolean.valueOf(this.openReplayActorEquipmentCleanupRequested)});
    }

    if (this.openReplayActorEquipmentWaitTicks > 520) {
        this.openReplayActorEquipmentFinished = true;
        logger.error("Replay actor equipment runtime smoke timed out; requested={}, tick={}, equipment={}, puppetPresent={}, puppetMatches={}, equipmentApplied={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorEquipmentRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorEquipmentTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(equipmentApplied), Boolean.valueOf(this.openReplayActorEquipmentCleanupRequested)});
    }
}

    /**
     * Unlike the other checks, this one does not wait for the replay UI. It runs in a single call
     * as soon as the cinematic backend and the replay server are both available. Every path after
     * that point marks it finished.
     */
    private void tickOpenReplayActorPersist(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorPersistFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    CinematicRuntimeEditor runtime = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
    if (replayServer == null || runtime == null) {
        // Waiting here has its own budget: progress is logged at 40 and 160 calls, and the check
        // gives up after 300.
        this.openReplayActorPersistWaitTicks++;
        if (this.openReplayActorPersistWaitTicks == 40 || this.openReplayActorPersistWaitTicks == 160) {
            logger.info("[Flash Replay] Replay actor persistence runtime smoke waiting; backend={}, replayServer={}", runtime != null, replayServer != null);
        }
        if (this.openReplayActorPersistWaitTicks > 300) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke timed out; backend={}, replayServer={}", runtime != null, replayServer != null);
        }
        return;
    }

    try {
        EditorState state = runtime.current();
        if (state == null) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke has no active editor state");
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokePersistedActor(mc, state, replayServer)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke failed to author actor graph");
            return;
        }

        // A separate store instance reads the take back from the data directory. The check
        // therefore sees what was written, not the live editor state.
        CinematicProjectStore store = new CinematicProjectStore(FlashReplay.getDataDirectory());
        // The take is captured once, so the reloads after the save and after the delete read the
        // same take.
        CinematicTake take = runtime.activeTake();
        runtime.saveIfNeeded();
        EditorState loadedAfterSave = store.loadTakeState(runtime.project(), take);
        // After the save, the reloaded state must contain the authored actor graph.
        if (!persistedActorGraphPresent(loadedAfterSave, OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke did not reload authored actor graph");
            return;
        }

        // The actor is removed through the live state and saved again. A reload that still finds
        // the actor counts as a failure.
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID));
        runtime.saveIfNeeded();
        EditorState loadedAfterDelete = store.loadTakeState(runtime.project(), take);
        if (persistedActorPresent(loadedAfterDelete, OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke reloaded removed actor graph");
            return;
        }

        this.openReplayActorPersistFinished = true;
        logger.info("[Flash Replay] Replay actor persistence runtime smoke saved and removed actor graph");
    } catch (Throwable throwable) {
        this.openReplayActorPersistFinished = true;
        logger.error("Replay actor persistence runtime smoke failed", throwable);
    }
}

/*
 * Authors fixed smoke-test actors into the editor scene and later recognises their replay puppets.
 * Each author method stores the tick and position it used so the matching checks can compare
 * against them. Tick fields start at -1 until their method succeeds.
 */

    /**
     * Falls back from the camera entity to the player and returns false if neither exists. In that
     * case nothing is authored and the stored ticks keep their previous values.
     */
    private boolean authorRuntimeSmokeActorActions(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // With a replay tick of 100, sneaking starts at 103 and stops at 109.
        int startTick = spawnTick + 3;
        int stopTick = startTick + 6;
        // Every actor spawns two blocks along +X from the camera. The puppet checks accept
        // anything within two blocks of this stored point.
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID, "Runtime Smoke Action Actor", 0x62D26F);
        // Only the spawn tick is clamped at zero. The keyframes below use the unclamped spawnTick.
        actor.spawnTick = Math.max(0, spawnTick);
        // Every actor except the persisted one gets -1 here. The persisted actor gets a despawn
        // tick 40 ticks after spawn.
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            // Removing first keeps rerunning the smoke from leaving two actors with the same UUID.
            scene.removeActor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID);
            scene.actors().add(actor);
            // The ensure calls must run after the actor is in the scene and before setKeyframe.
            // The keyframes are written to the track indices these calls set.
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.actionTrackIndex, startTick, new ActorActionKeyframe(ActorAction.SNEAK_START, "", 0));
            scene.setKeyframe(actor.tracks.actionTrackIndex, stopTick, new ActorActionKeyframe(ActorAction.SNEAK_STOP, "", 0));
        });

        this.openReplayActorActionStartTick = startTick;
        this.openReplayActorActionStopTick = stopTick;
        this.openReplayActorActionPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorFishingUse(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // The rod is equipped at spawn+2 and used at spawn+8, so it is held for six ticks before
        // the use action. With a replay tick of 100, that is 102 and 108.
        int equipmentTick = spawnTick + 2;
        int useTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        // Pitch is fixed at 0 here instead of copying the camera pitch as the non-fishing actors
        // do.
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), 0.0F, camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        // Slot 0 holds the rod that USE_ITEM acts on.
        identity.inventory[0] = new ItemStack(Items.FISHING_ROD);

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID, "Runtime Smoke Fishing Actor", 0x4AA3DF);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
            scene.setKeyframe(actor.tracks.actionTrackIndex, useTick, new ActorActionKeyframe(ActorAction.USE_ITEM, "", 0));
        });

        this.openReplayActorFishingUseTick = useTick;
        this.openReplayActorFishingUsePosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorStarcatcherFishingUse(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        // An unregistered id maps to ItemStack.EMPTY. Nothing is authored, and the Starcatcher
        // tick stays -1.
        ItemStack rod = BuiltInRegistries.ITEM.getOptional(STARCATCHER_ROD_ID)
            .map(ItemStack::new)
            .orElse(ItemStack.EMPTY);
        if (rod.isEmpty()) {
            FlashReplay.LOGGER.warn("[Flash Replay] Starcatcher rod is not registered in this runtime; skipping Starcatcher fishing-use smoke");
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        int equipmentTick = spawnTick + 2;
        int useTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), 0.0F, camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        identity.inventory[0] = rod;

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID, "Runtime Smoke Starcatcher Fishing Actor", 0x8E5CF7);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
            scene.setKeyframe(actor.tracks.actionTrackIndex, useTick, new ActorActionKeyframe(ActorAction.USE_ITEM, "", 0));
        });

        this.openReplayActorStarcatcherFishingUseTick = useTick;
        this.openReplayActorStarcatcherFishingUsePosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorJump(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        int jumpTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID, "Runtime Smoke Jump Actor", 0x5DADEC);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.actionTrackIndex, jumpTick, new ActorActionKeyframe(ActorAction.JUMP, "", 0));
        });

        this.openReplayActorJumpTick = jumpTick;
        this.openReplayActorJumpPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorEquipment(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // With a replay tick of 100, the equipment keyframe lands at 103.
        int equipmentTick = spawnTick + 3;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        // runtimeSmokeEquipmentMatches expects the sword in the main hand, the helmet on the head
        // and the shield in the off hand. Indices 0, 39 and 40 must keep landing in those slots.
        identity.inventory[0] = new ItemStack(Items.DIAMOND_SWORD);
        identity.inventory[39] = new ItemStack(Items.GOLDEN_HELMET);
        identity.inventory[40] = new ItemStack(Items.SHIELD);

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID, "Runtime Smoke Equipment Actor", 0xF7D154);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
        });

        this.openReplayActorEquipmentTick = equipmentTick;
        this.openReplayActorEquipmentPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokePersistedActor(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int tick = replayServer.getReplayTick();
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID, "Runtime Smoke Persisted Actor", 0xFFB347);
        // With a replay tick of 100, the actor spawns at 100, sneaks at 102, unsneaks at 104 and
        // despawns at 140. Both actions fall inside its lifetime.
        actor.spawnTick = Math.max(0, tick);
        actor.despawnTick = tick + 40;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, tick, initialMotion);
            // These two action keyframes meet the ">= 2 action keyframes" rule in
            // persistedActorGraphPresent.
            scene.setKeyframe(actor.tracks.actionTrackIndex, tick + 2, new ActorActionKeyframe(ActorAction.SNEAK_START, "", 0));
            scene.setKeyframe(actor.tracks.actionTrackIndex, tick + 4, new ActorActionKeyframe(ActorAction.SNEAK_STOP, "", 0));
        });
        return true;
    }

    /**
     * The one-element array carries the result out of the lambda, since a local boolean could not
     * be assigned inside it. The result stays false if the lambda never runs.
     */
    private boolean authorRuntimeSmokeCurves(EditorState editorState) {
        boolean[] authored = new boolean[] { false };
        ActorSceneAccess.mutate(editorState, scene -> {
            // Iterating backwards keeps removal by index from skipping the element that shifts
            // into the removed slot. Both tracks share this name, so both are removed on a rerun.
            for (int index = scene.keyframeTracks.size() - 1; index >= 0; index--) {
                KeyframeTrack track = scene.keyframeTracks.get(index);
                if ("Runtime Smoke Curve Editor".equals(track.customName)) {
                    scene.removeKeyframeTrack(index);
                }
            }

            KeyframeTrack fovTrack = new KeyframeTrack(FOVKeyframeType.INSTANCE);
            fovTrack.customName = "Runtime Smoke Curve Editor";
            // FOV goes 55 → 82 → 42 and tick rate goes 10 → 20 → 5, both at ticks 0, 48 and 96.
            // This gives each curve one rise and one fall.
            fovTrack.keyframesByTick.put(0, new FOVKeyframe(55.0F));
            fovTrack.keyframesByTick.put(48, new FOVKeyframe(82.0F));
            fovTrack.keyframesByTick.put(96, new FOVKeyframe(42.0F));

            KeyframeTrack speedTrack = new KeyframeTrack(SpeedKeyframeType.INSTANCE);
            speedTrack.customName = "Runtime Smoke Curve Editor";
            speedTrack.keyframesByTick.put(0, new TickrateKeyframe(10.0F));
            speedTrack.keyframesByTick.put(48, new TickrateKeyframe(20.0F));
            speedTrack.keyframesByTick.put(96, new TickrateKeyframe(5.0F));

            scene.keyframeTracks.add(fovTrack);
            scene.keyframeTracks.add(speedTrack);
            authored[0] = true;
        });
        return authored[0];
    }

    /**
     * A puppet matches only if its entity id is at least 2,000,000, its UUID is the smoke actor's,
     * and it is within 2 blocks of the stored spawn point. Squared distance 4.0 corresponds to 2
     * blocks.
     */
    private boolean runtimeSmokePuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorSpawnPosition;
        // Null until an author method has stored a position, so nothing matches before authoring.
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The actor must exist, have a non-empty motion track, and have at least two action keyframes.
     * This is the shape authorRuntimeSmokePersistedActor writes. The stamp is released in finally
     * on every return path.
     */
    private static boolean persistedActorGraphPresent(EditorState editorState, UUID actorId) {
        if (editorState == null) {
            return false;
        }
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return false;
            }
            Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
            if (actor == null) {
                return false;
            }
            KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
            KeyframeTrack actionTrack = actor.tracks.getActionTrack(scene);
            return motionTrack != null
                && actionTrack != null
                && !motionTrack.keyframesByTick.isEmpty()
                && actionTrack.keyframesByTick.size() >= 2;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Checks only that the actor exists in the current scene, not its tracks. A null state or
     * scene counts as absent.
     */
    private static boolean persistedActorPresent(EditorState editorState, UUID actorId) {
        if (editorState == null) {
            return false;
        }
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene != null && ActorSceneAccess.find(scene.actors(), actorId) != null;
        } finally {
            editorState.release(stamp);
        }
    }

    private boolean runtimeSmokeActionPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorActionPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The same three rules as the other puppet checks, written as one expression.
     */
    private boolean runtimeSmokeFishingUsePuppetMatches(Entity puppet) {
        Vector3d expected = this.openReplayActorFishingUsePosition;
        return puppet.getId() >= 2_000_000
            && OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID.equals(puppet.getUUID())
            && expected != null
            && puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The box is inflated by 24 and then trimmed to a 24-block radius, which is 576 squared. The
     * box alone would also admit its corners, up to about 41.6 blocks away. Returns the first live
     * bobber found.
     */
    private static Optional<FishingHook> findRuntimeSmokeFishingHook(ServerLevel level, Entity puppet) {
        return level.getEntities(EntityType.FISHING_BOBBER, puppet.getBoundingBox().inflate(24.0D), hook -> !hook.isRemoved()).stream()
            .filter(hook -> hook.distanceToSqr(puppet) <= 24.0D * 24.0D)
            .findFirst();
    }

    private boolean runtimeSmokeStarcatcherFishingUsePuppetMatches(Entity puppet) {
        Vector3d expected = this.openReplayActorStarcatcherFishingUsePosition;
        return puppet.getId() >= 2_000_000
            && OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID.equals(puppet.getUUID())
            && expected != null
            && puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * An unregistered type id gives an empty result instead of an exception. A match must be a
     * live Projectile of that type whose owner is this puppet.
     */
    private static Optional<Entity> findRuntimeSmokeEntityByType(ServerLevel level, Identifier entityTypeId, Entity puppet) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityTypeId).orElse(null);
        if (type == null) {
            return Optional.empty();
        }
        // The cast picks the overload that takes an excluded entity. Passing null excludes none.
        return level.getEntities((Entity) null, puppet.getBoundingBox().inflate(24.0D), entity ->
            entity != null
                && !entity.isRemoved()
                && entity.getType() == type
                && entity instanceof Projectile projectile
                && projectile.getOwner() == puppet
        ).stream().findFirst();
    }

    private boolean runtimeSmokeJumpPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorJumpPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    private boolean runtimeSmokeEquipmentPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorEquipmentPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * is(Item) compares only the item, so stack count and components do not affect the match.
     */
    private static boolean runtimeSmokeEquipmentMatches(LivingEntity living) {
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD)
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET)
            && living.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD);
    }

/*
 * Runs replay-editor smoke scenarios one tick at a time. Each scenario keeps its own requested
 * flag, finished flag and wait-tick counter, so scenarios do not share progress.
 */

    /**
     * Despawns by clearing enabled, so the actor stays in the scene. cleanupRuntimeSmokeActor
     * removes it.
     */
    private void requestRuntimeSmokeActorDespawn(EditorState editorState) {
        ActorSceneAccess.mutateActor(editorState, OPEN_REPLAY_ACTOR_SMOKE_ID, actor -> actor.enabled = false);
    }

    private void cleanupRuntimeSmokeActor(EditorState editorState) {
        ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_SMOKE_ID));
    }

    private void tickOpenReplayEditorUi(Logger logger) {
        // Nothing runs until the replay is open, and nothing runs after the scenario has finished.
        if (!openReplayFinished || openReplayEditorUiFinished) return;

        // Called every tick, before any window is requested or checked.
        ReplayUI.suppressTipsForRuntimeSmoke();
        Set<String> requiredWindows = openReplayEditorUiRequiredWindows();
        if (FlashReplayRuntimeSmoke.shouldRequestReplayEditorUiWindows(
                openReplayFinished,
                openReplayEditorUiFinished,
                ReplayUI.isActive(),
                openReplayEditorUiRequested
        )) {
            // Set first, so later ticks pass true to the request check.
            openReplayEditorUiRequested = true;
            // Clear the rendered markers before the windows open. Otherwise a marker left from an
            // earlier render could finish the scenario early.
            CameraHudKnobs.resetRuntimeSmokeRenderedActiveKnob();
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            CinematicMetricsWindow.resetRuntimeSmokeRenderedPlot();
            DialoguePanelWindow.resetRuntimeSmokeRenderedGroups();
            CinematicProjectWindow.resetRuntimeSmokeRenderedInspectorBody();
            prepareOpenReplayEditorUiLensHudSmoke();
            ensureOpenReplayActorPanelFixture();
            // The dialogue fixture is needed only when "dialogue" is among the required windows.
            if ("open-replay-editor-ui-all-windows".equals(scenario)) {
                ensureOpenReplayDialogueFixture();
            }
            // Adds to the windows already open and does not replace them.
            FlashReplay.getConfig().internal.openedWindows.addAll(requiredWindows);
        }

        // A window that is not required for this scenario counts as rendered.
        boolean actorDetailsRendered = !requiredWindows.contains("actors")
                || ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        boolean metricsPlotRendered = !requiredWindows.contains("cinematic_metrics")
                || CinematicMetricsWindow.hasRuntimeSmokeRenderedPlot();
        boolean dialogueGroupsRendered = !requiredWindows.contains("dialogue")
                || DialoguePanelWindow.hasRuntimeSmokeRenderedGroups();
        boolean inspectorBodyRendered = !requiredWindows.contains("cinematic_project")
                || CinematicProjectWindow.hasRuntimeSmokeRenderedInspectorBody();
        boolean timelineRendered = TimelineWindow.hasRuntimeSmokeRenderedTimeline();
        boolean workbenchWindowsRendered = WindowType.hasRuntimeSmokeRenderedWindows(requiredWindows);
        boolean lensHudKnobRendered = CameraHudKnobs.hasRuntimeSmokeRenderedActiveKnob();
        // Finishes only when every marker is set on the same tick. Until then the scenario keeps
        // polling without a time limit.
        if (metricsPlotRendered && inspectorBodyRendered && dialogueGroupsRendered && shouldMarkReplayEditorUiRendered(
                timelineRendered,
                workbenchWindowsRendered,
                lensHudKnobRendered,
                actorDetailsRendered
        )) {
            openReplayEditorUiFinished = true;
            logger.info(
                    "{}; lensHudActive={}, actorDetailsRendered={}",
                    openReplayEditorUiRenderedMarker(),
                    CameraHudKnobs.isActive(),
                    actorDetailsRendered
            );
            return;
        }

        openReplayEditorUiWaitTicks++;
        // The counter keeps growing, but the waiting state is logged only at ticks 40 and 200 to
        // limit log noise. A stalled scenario never fails on its own.
        if (openReplayEditorUiWaitTicks == 40 || openReplayEditorUiWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay editor UI runtime smoke waiting; replayUiActive={}, timelineRendered={}, workbenchWindowsRendered={}, lensHudKnobRendered={}, actorDetailsRendered={}, metricsPlotRendered={}, metricsDiagnostics={}, inspectorBodyRendered={}, windows={}",
                    ReplayUI.isActive(),
                    timelineRendered,
                    workbenchWindowsRendered,
                    lensHudKnobRendered,
                    actorDetailsRendered,
                    metricsPlotRendered,
                    CinematicMetricsWindow.runtimeSmokePlotDiagnostics(),
                    inspectorBodyRendered,
                    WindowType.runtimeSmokeRenderedWindowDiagnostics()
            );
        }
    }

    private Set<String> openReplayEditorUiRequiredWindows() {
        if ("open-replay-editor-ui-all-windows".equals(scenario)) {
            return OPEN_REPLAY_EDITOR_UI_ALL_WINDOWS;
        }
        return OPEN_REPLAY_EDITOR_UI_WINDOWS;
    }

    private String openReplayEditorUiRenderedMarker() {
        if ("open-replay-editor-ui-all-windows".equals(scenario)) {
            return "[Flash Replay] Replay editor UI runtime smoke rendered all workbench windows";
        }
        return "[Flash Replay] Replay editor UI runtime smoke rendered workbench windows";
    }

    /**
     * Checks that the toolbar shows destructive actions as disabled while a transform session is
     * active.
     */
    private void tickOpenReplayActorToolbarDisabled(Logger logger) {
        if (!openReplayFinished || openReplayActorToolbarDisabledFinished) return;

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (FlashReplayRuntimeSmoke.shouldRequestReplayEditorUiWindows(
                openReplayFinished,
                openReplayActorToolbarDisabledFinished,
                ReplayUI.isActive(),
                openReplayActorToolbarDisabledRequested
        )) {
            openReplayActorToolbarDisabledRequested = true;
            ActorStudioToolbar.resetRuntimeSmokeRenderedDisabledDestructiveActions();
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ensureOpenReplayActorPanelFixture();
            ActorToolModeService.INSTANCE.setMode(ActorToolModeService.ToolMode.TRANSLATE);
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }

        UUID primary = ActorPanelState.SELECTION.primary();
        // Retried every tick until there is a primary selection. A session is started only if none
        // is active, so an open session is never restarted.
        if (primary != null && !ActorTransformGizmo.isTransformSessionActive()) {
            ActorTransformGizmo.beginRuntimeSmokeTransformSession(
                    primary,
                    new ActorTransformSession.Pose(0.0, 0.0, 0.0, 0.0f, 0.0f, 0.0f)
            );
        }

        if (ActorStudioToolbar.hasRuntimeSmokeRenderedDisabledDestructiveActions()) {
            openReplayActorToolbarDisabledFinished = true;
            // Closes the session and returns the tool mode to select, so later scenarios do not
            // start mid-transform.
            ActorTransformGizmo.cancelRuntimeSmokeTransformSession();
            ActorToolModeService.INSTANCE.cancelToSelect();
            logger.info("[Flash Replay] Replay Actor Studio toolbar runtime smoke rendered disabled destructive actions during transform");
            return;
        }

        openReplayActorToolbarDisabledWaitTicks++;
        if (openReplayActorToolbarDisabledWaitTicks == 40 || openReplayActorToolbarDisabledWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay Actor Studio toolbar runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, transformSessionActive={}, toolbarDisabledRendered={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    ActorTransformGizmo.isTransformSessionActive(),
                    ActorStudioToolbar.hasRuntimeSmokeRenderedDisabledDestructiveActions()
            );
        }
    }

    /**
     * Waits while the fixture is missing or its scale is not 1.0. After that it makes one attempt
     * and finishes whether that attempt passes or fails.
     */
    private void tickOpenReplayActorScaleGizmo(Logger logger) {
        if (!openReplayFinished || openReplayActorScaleGizmoFinished) return;

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (FlashReplayRuntimeSmoke.shouldRequestReplayEditorUiWindows(
                openReplayFinished,
                openReplayActorScaleGizmoFinished,
                ReplayUI.isActive(),
                openReplayActorScaleGizmoRequested
        )) {
            openReplayActorScaleGizmoRequested = true;
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }

        // Called every tick, so a fixture removed between ticks is recreated.
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorScaleGizmo(logger, false, false, false, false);
            return;
        }

        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        // A scale other than 1.0 keeps the scenario waiting, because the 1.5 check could otherwise
        // pass on a leftover value.
        boolean baseline = runtimeSmokeActorScaleEquals(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, 1.0f);
        if (!baseline) {
            waitForActorScaleGizmo(logger, false, false, false, false);
            return;
        }

        boolean committedByGizmo = ActorTransformGizmo.commitRuntimeSmokeScale(
                OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                1.5,
                true,
                0.25
        );
        // The gizmo's return value alone is not trusted. The scene itself must hold 1.5.
        boolean committed = runtimeSmokeActorScaleEquals(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, 1.5f);
        // Single-element arrays let the lambda report results, since it cannot assign to local
        // variables.
        boolean[] undone = new boolean[1];
        boolean[] redone = new boolean[1];
        boolean[] restored = new boolean[1];
        // Undo, redo and undo again so the scene ends at the original scale.
        ActorSceneAccess.mutate(editorState, scene -> {
            // Undo and redo messages are discarded.
            scene.undo(message -> {
            });
            undone[0] = runtimeSmokeActorScaleEquals(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, 1.0f);
            scene.redo(message -> {
            });
            redone[0] = runtimeSmokeActorScaleEquals(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, 1.5f);
            scene.undo(message -> {
            });
            restored[0] = runtimeSmokeActorScaleEquals(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, 1.0f);
        });
        // Runs on both success and failure, so the tool mode never stays in scale.
        ActorToolModeService.INSTANCE.cancelToSelect();

        if (committedByGizmo && committed && undone[0] && redone[0] && restored[0]) {
            openReplayActorScaleGizmoFinished = true;
            // Called only on success. The failure path leaves the editor state untouched.
            editorState.markSaved();
            logger.info("[Flash Replay] Replay Actor Studio scale gizmo runtime smoke committed and undid actor scale");
            return;
        }

        // Failure also finishes the scenario, so the error is logged once and not repeated every
        // tick.
        openReplayActorScaleGizmoFinished = true;
        logger.error(
                "Replay Actor Studio scale gizmo runtime smoke failed: baseline={}, committedByGizmo={}, committed={}, undone={}, redone={}, restored={}",
                baseline,
                committedByGizmo,
                committed,
                undone[0],
                redone[0],
                restored[0]
        );
    }

    private void waitForActorScaleGizmo(Logger logger, boolean baseline, boolean committed, boolean undone, boolean redone) {
        openReplayActorScaleGizmoWaitTicks++;
        if (openReplayActorScaleGizmoWaitTicks == 40 || openReplayActorScaleGizmoWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay Actor Studio scale gizmo runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, baseline={}, committed={}, undone={}, redone={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    baseline,
                    committed,
                    undone,
                    redone
            );
        }
    }

    /**
     * Deleting must remove the actor and at least one keyframe track. Undo must bring back the
     * actor with valid tracks and the exact original track count.
     */
    private void tickOpenReplayActorDeleteUndo(Logger logger) {
        if (!openReplayFinished || openReplayActorDeleteUndoFinished) return;

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (FlashReplayRuntimeSmoke.shouldRequestReplayEditorUiWindows(
                openReplayFinished,
                openReplayActorDeleteUndoFinished,
                ReplayUI.isActive(),
                openReplayActorDeleteUndoRequested
        )) {
            openReplayActorDeleteUndoRequested = true;
            ensureOpenReplayActorPanelFixture();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }

        EditorState editorState = EditorStateManager.getCurrent();
        // Waits until the actor fixture is selected as primary.
        if (editorState == null || ActorPanelState.SELECTION.primary() == null) {
            waitForActorDeleteUndo(logger);
            return;
        }

        // The primary is read once, so every step below uses the same actor even if the selection
        // changes.
        UUID actorId = ActorPanelState.SELECTION.primary();
        boolean[] beforeValid = new boolean[1];
        int[] beforeTrackCount = new int[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
            beforeValid[0] = FlashReplayRuntimeSmoke.runtimeSmokeActorTracksValid(scene, actor);
            beforeTrackCount[0] = scene.keyframeTracks.size();
        });
        // If the actor's tracks are not valid before the delete, the scenario keeps waiting
        // instead of failing.
        if (!beforeValid[0]) {
            waitForActorDeleteUndo(logger);
            return;
        }

        // Goes through the command history so that scene.undo can revert the delete.
        ActorCommandHistory.deleteActors(editorState, List.of(actorId));

        boolean[] deleted = new boolean[1];
        boolean[] restored = new boolean[1];
        int[] afterDeleteTrackCount = new int[1];
        int[] afterUndoTrackCount = new int[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            deleted[0] = ActorSceneAccess.find(scene.actors(), actorId) == null;
            afterDeleteTrackCount[0] = scene.keyframeTracks.size();
            scene.undo(message -> {
            });
            Actor restoredActor = ActorSceneAccess.find(scene.actors(), actorId);
            restored[0] = FlashReplayRuntimeSmoke.runtimeSmokeActorTracksValid(scene, restoredActor);
            afterUndoTrackCount[0] = scene.keyframeTracks.size();
        });
        // Strictly fewer tracks after the delete, e.g. 5 before, 3 after delete, 5 after undo,
        // passes. A delete that leaves the count at 5 fails.
        if (deleted[0] && restored[0] && afterDeleteTrackCount[0] < beforeTrackCount[0] && afterUndoTrackCount[0] == beforeTrackCount[0]) {
            // Reselects the restored actor, so the selection points at it for later scenarios.
            ActorPanelState.selectActorForCurrentContext(editorState, actorId);
            openReplayActorDeleteUndoFinished = true;
            logger.info("[Flash Replay] Replay Actor Studio delete runtime smoke deleted and undid actor graph");
            return;
        }

        logger.error(
                "Replay Actor Studio delete runtime smoke failed: beforeValid={}, deleted={}, restored={}, beforeTracks={}, afterDeleteTracks={}, afterUndoTracks={}",
                beforeValid[0],
                deleted[0],
                restored[0],
                beforeTrackCount[0],
                afterDeleteTrackCount[0],
                afterUndoTrackCount[0]
        );
        // Failure also finishes the scenario, so the error is logged only once.
        openReplayActorDeleteUndoFinished = true;
    }

    private void waitForActorDeleteUndo(Logger logger) {
        openReplayActorDeleteUndoWaitTicks++;
        if (openReplayActorDeleteUndoWaitTicks == 40 || openReplayActorDeleteUndoWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay Actor Studio delete runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary()
            );
        }
    }

    /**
     * Unlike the other scenarios, this keeps running after it finishes and reasserts the fixture
     * and selection on every tick.
     */
    private void tickOpenReplayActorMultiSelect(Logger logger) {
        if (!openReplayFinished) return;

        ReplayUI.suppressTipsForRuntimeSmoke();
        prepareDesignActorStudioFixture();
        if (openReplayActorMultiSelectFinished) {
            keepOpenReplayActorDesignReferenceSelection();
            return;
        }

        if (FlashReplayRuntimeSmoke.shouldRequestReplayEditorUiWindows(
                openReplayFinished,
                openReplayActorMultiSelectFinished,
                ReplayUI.isActive(),
                openReplayActorMultiSelectRequested
        )) {
            openReplayActorMultiSelectRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorPanelWindow.resetRuntimeSmokeRenderedMultiSelection();
            FlashReplay.setStudioMode(StudioMode.DIRECTOR);
            ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
            // Clearing first leaves the actor window as the only open window.
            FlashReplay.getConfig().internal.openedWindows.clear();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }

        ensureOpenReplayActorPanelFixture();
        ensureOpenReplayActorMultiSelectFixture();
        keepOpenReplayActorDesignReferenceSelection();
        // Both rendered markers must be set, and the three-actor selection must still be in place
        // on the same tick.
        if (ActorPanelWindow.hasRuntimeSmokeRenderedMultiSelection()
                && ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails()
                && runtimeSmokeActorDesignReferenceSelectionActive()) {
            openReplayActorMultiSelectFinished = true;
            logger.info("[Flash Replay] Replay Actor Studio multiselect runtime smoke rendered multi-selection inspector");
            return;
        }

        openReplayActorMultiSelectWaitTicks++;
        if (openReplayActorMultiSelectWaitTicks == 40 || openReplayActorMultiSelectWaitTicks == 200) {
            logger.info(
                    "[Flash Replay] Replay Actor Studio multiselect runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, selectionCount={}, multiSelectionRendered={}, actorDetailsRendered={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.size(),
                    ActorPanelWindow.hasRuntimeSmokeRenderedMultiSelection(),
                    ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails()
            );
        }
    }

    /**
     * Rebuilds the three-actor selection with the panel fixture as primary. Adding actors may move
     * the primary, so it is set again at the end.
     */
    private void keepOpenReplayActorDesignReferenceSelection() {
        ensureOpenReplayActorPanelFixture();
        ensureOpenReplayActorMultiSelectFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        // Does nothing until all three fixture actors are present.
        if (editorState == null || !runtimeSmokeActorPanelMultiSelectFixturePresent(editorState)) return;

        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.SELECTION.add(OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID, ActorSelectionModel.Source.COMMAND);
        ActorPanelState.SELECTION.add(OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID, ActorSelectionModel.Source.COMMAND);
        ActorPanelState.SELECTION.setPrimary(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, ActorSelectionModel.Source.COMMAND);
        ActorPanelState.closeItemPicker();
    }

// Runtime smoke checks for the replay actor's appearance and equipment: opening the UI,
// committing edits with undo and redo, and confirming the edits play back on the live actor.

    private static boolean runtimeSmokeActorDesignReferenceSelectionActive() {
        // The reference selection must be exactly these three actors, with the actor-panel fixture
        // as the primary.
        return ActorPanelState.SELECTION.size() == 3
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID)
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID)
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID)
                && ActorPanelState.SELECTION.isPrimary(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
    }

    private void tickOpenReplayActorAppearanceEquipment(Logger logger) {
        // Runs only after the replay has opened, and stops once this check has finished.
        if (!openReplayFinished || openReplayActorAppearanceEquipmentFinished) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorAppearanceEquipmentFinished, ReplayUI.isActive(), openReplayActorAppearanceEquipmentRequested)) {
            openReplayActorAppearanceEquipmentRequested = true;
            // Clears the rendered flags before opening the window, so controls drawn before this
            // request do not count as rendered.
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorIdentitySection.resetRuntimeSmokeRenderedAppearanceControls();
            ActorInventoryGrid.resetRuntimeSmokeRenderedEquipmentControls();
            ActorTracksSection.resetRuntimeSmokeRenderedEquipmentAuthoringControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        // The actor is reselected every tick until the check finishes, so a selection change in
        // between does not leave the details panel showing another actor.
        if (editorState != null && runtimeSmokeActorPanelFixturePresent(editorState)) {
            ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
        }

        boolean appearanceRendered = ActorIdentitySection.hasRuntimeSmokeRenderedAppearanceControls();
        boolean equipmentRendered = ActorInventoryGrid.hasRuntimeSmokeRenderedEquipmentControls();
        boolean trackAuthoringRendered = ActorTracksSection.hasRuntimeSmokeRenderedEquipmentAuthoringControls();
        // Requests one tab at a time in a fixed order: identity, then inventory, then tracks. A
        // tab is requested only until its controls report having rendered.
        if (!appearanceRendered) {
            ActorPanelWindow.requestRuntimeSmokeIdentityTab();
        } else if (!equipmentRendered) {
            ActorPanelWindow.requestRuntimeSmokeInventoryTab();
        } else if (!trackAuthoringRendered) {
            ActorPanelWindow.requestRuntimeSmokeTracksTab();
        }
        if (appearanceRendered && equipmentRendered && trackAuthoringRendered && ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails()) {
            openReplayActorAppearanceEquipmentFinished = true;
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke rendered identity, inventory, and track authoring UI");
            return;
        }

        openReplayActorAppearanceEquipmentWaitTicks++;
        // Logs progress only at 40 and 200 waiting ticks. This method has no timeout and keeps
        // waiting until every section has rendered.
        if (openReplayActorAppearanceEquipmentWaitTicks == 40 || openReplayActorAppearanceEquipmentWaitTicks == 200) {
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, appearanceRendered={}, equipmentRendered={}, trackAuthoringRendered={}, actorDetailsRendered={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    appearanceRendered,
                    equipmentRendered,
                    trackAuthoringRendered,
                    ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails());
        }
    }

    private void tickOpenReplayActorAppearanceEquipmentCommit(Logger logger) {
        if (!openReplayFinished || openReplayActorAppearanceEquipmentCommitFinished) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorAppearanceEquipmentCommitFinished, ReplayUI.isActive(), openReplayActorAppearanceEquipmentCommitRequested)) {
            openReplayActorAppearanceEquipmentCommitRequested = true;
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        // Edits only start from the known baseline. Otherwise the commit and undo checks would
        // compare against the wrong starting state, so this waits and retries on the next tick.
        boolean baselineBefore = runtimeSmokeActorAppearanceEquipmentBaseline(editorState);
        if (!baselineBefore) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        Optional<Path> skinPath = ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);
        if (skinPath.isEmpty()) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        ActorCommandHistory.editActor(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, actor -> {
            ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
            identity.setSkinFromFile(skinPath.get().toString());
            identity.pehkuiScales.put("pehkui:base", 1.5f);
            // The item kinds match the vanilla player slot layout: 0 is a hotbar slot, 38 the
            // chest, 39 the head and 40 the offhand.
            identity.inventory[0] = new net.minecraft.world.item.ItemStack(Items.NETHERITE_SWORD);
            identity.inventory[38] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_CHESTPLATE);
            identity.inventory[39] = new net.minecraft.world.item.ItemStack(Items.DIAMOND_HELMET);
            identity.inventory[40] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_APPLE);
            identity.curios.put("curios:back", new net.minecraft.world.item.ItemStack[] {
                    new net.minecraft.world.item.ItemStack(Items.ELYTRA),
                    new net.minecraft.world.item.ItemStack(Items.FIREWORK_ROCKET)
            });
        }, "Edit actor appearance/equipment");
        // Read right after editActor, before undo, so it reflects the committed edit.
        boolean committed = runtimeSmokeActorAppearanceEquipmentCommitted(editorState);

        // Single-element arrays let the mutate lambda report results, because Java lambdas can
        // only capture effectively final locals.
        boolean[] undone = new boolean[] {false};
        boolean[] redone = new boolean[] {false};
        // Undo and redo run inside one mutate, in this order. After undo the actor must match the
        // baseline again, and redo must bring back exactly the edit undo removed. Swapping the
        // steps or checking outside the mutate would test a different state.
        ActorSceneAccess.mutate(editorState, scene -> {
            scene.undo(ignored -> {
            });
            Actor undoneActor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            undone[0] = runtimeSmokeActorAppearanceEquipmentBaseline(undoneActor);
            scene.redo(ignored -> {
            });
            Actor redoneActor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            redone[0] = runtimeSmokeActorAppearanceEquipmentCommitted(redoneActor);
        });

        // A failed check still marks the commit smoke finished, so it logs the failure once
        // instead of retrying each tick.
        if (!committed || !undone[0] || !redone[0]) {
            logger.error("Replay Actor Studio appearance/equipment commit runtime smoke failed: baselineBefore={}, committed={}, undone={}, redone={}",
                    baselineBefore,
                    committed,
                    undone[0],
                    redone[0]);
            openReplayActorAppearanceEquipmentCommitFinished = true;
            return;
        }

        openReplayActorAppearanceEquipmentCommitFinished = true;
        // Marks the state saved only after a successful commit, undo and redo.
        editorState.markSaved();
        logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke committed undoable identity and inventory edits");
    }

    private void tickOpenReplayActorAppearanceEquipmentPlayback(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorAppearanceEquipmentPlaybackFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        // Authoring happens at most once per run. A missing fixture returns before the requested
        // flag is set, so it is retried on the next tick.
        if (!openReplayActorAppearanceEquipmentPlaybackRequested && ReplayUI.isActive()) {
            ensureOpenReplayActorPanelFixture();
            if (!runtimeSmokeActorPanelFixturePresent(editorState)) {
                waitForActorAppearanceEquipmentPlayback(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            // The flag is set before the skin lookup, so a missing skin file is not retried. The
            // run then falls through to observation and waits out the timeout.
            openReplayActorAppearanceEquipmentPlaybackRequested = true;
            ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
            Optional<Path> skinPath = ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);
            if (skinPath.isEmpty()) {
                waitForActorAppearanceEquipmentPlayback(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            ActorCommandHistory.editActor(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, actor -> {
                ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                identity.setSkinFromFile(skinPath.get().toString());
                identity.pehkuiScales.put("pehkui:base", 1.5f);
                identity.inventory[0] = new net.minecraft.world.item.ItemStack(Items.NETHERITE_SWORD);
                identity.inventory[38] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_CHESTPLATE);
                identity.inventory[39] = new net.minecraft.world.item.ItemStack(Items.DIAMOND_HELMET);
                identity.inventory[40] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_APPLE);
                identity.curios.put("curios:back", new net.minecraft.world.item.ItemStack[] {
                        new net.minecraft.world.item.ItemStack(Items.ELYTRA),
                        new net.minecraft.world.item.ItemStack(Items.FIREWORK_ROCKET)
                });
            }, "Edit actor appearance/equipment");
            // Places the keyframe three ticks ahead of the current replay tick so playback reaches
            // it only after unpausing below. For example, tick 100 gives 103. The clamp keeps it
            // at 0 or above if the reported tick is negative.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
                if (live == null) {
                    return;
                }
                live.tracks.ensureEquipmentTrack(scene);
                scene.setKeyframe(live.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(runtimeSmokeIdentityForWrite(live).copy()));
            });
            openReplayActorAppearanceEquipmentPlaybackTick = keyframeTick;
            // Playback is unpaused at 20 ticks per second so the replay advances up to and past
            // the keyframe tick.
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            FlashReplay.getConfig().internal.openedWindows.add("actors");
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke authored committed equipment keyframe: tick={}", openReplayActorAppearanceEquipmentPlaybackTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        // A removed entity can still be returned here, so it counts as absent.
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean playbackMatches = puppetPresent
                && puppet instanceof LivingEntity living
                && runtimeSmokeCommittedEquipmentMatches(living);
        int replayTick = replayServer.getReplayTick();
        // The equipment counts as observed only once, and only after the replay has reached the
        // keyframe tick. A match seen earlier could come from state that playback has not applied
        // yet.
        if (!openReplayActorAppearanceEquipmentPlaybackObserved
                && openReplayActorAppearanceEquipmentPlaybackRequested
                && playbackMatches
                && replayTick >= openReplayActorAppearanceEquipmentPlaybackTick) {
            openReplayActorAppearanceEquipmentPlaybackObserved = true;
            // Removing the actor is the cleanup step. The smoke finishes only after its puppet is
            // also gone from the replay server.
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
            openReplayActorAppearanceEquipmentPlaybackCleanupRequested = true;
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke observed committed equipment: tick={}, puppet={}",
                    replayTick,
                    puppet.getId());
            return;
        }
        // Cleanup must have been requested; a puppet that is merely missing before observation
        // does not finish the run.
        if (openReplayActorAppearanceEquipmentPlaybackCleanupRequested && !puppetPresent) {
            openReplayActorAppearanceEquipmentPlaybackFinished = true;
            editorState.markSaved();
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke reflected committed equipment on live actor playback");
            return;
        }

        // Ticks that returned early, such as those with no replay server or editor state, do not
        // count toward the wait.
        openReplayActorAppearanceEquipmentPlaybackWaitTicks++;
        if (openReplayActorAppearanceEquipmentPlaybackWaitTicks == 40
                || openReplayActorAppearanceEquipmentPlaybackWaitTicks == 160
                || openReplayActorAppearanceEquipmentPlaybackWaitTicks == 320) {
            waitForActorAppearanceEquipmentPlayback(logger, replayTick, puppetPresent, playbackMatches);
        }
        // After more than 520 waiting ticks, about 26 seconds at 20 ticks per second, the smoke
        // gives up and logs its state once.
        if (openReplayActorAppearanceEquipmentPlaybackWaitTicks > 520) {
            openReplayActorAppearanceEquipmentPlaybackFinished = true;
            logger.error("Replay Actor Studio appearance/equipment playback runtime smoke timed out; requested={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, cleanup={}",
                    openReplayActorAppearanceEquipmentPlaybackRequested,
                    replayTick,
                    openReplayActorAppearanceEquipmentPlaybackTick,
                    puppetPresent,
                    playbackMatches,
                    openReplayActorAppearanceEquipmentPlaybackCleanupRequested);
        }
    }

/*
 * Drives two runtime smoke stages, one step per call. Each stage moves through requested,
 * observed, started and finished flags that are only ever set, never cleared. Once finished is
 * set, by success, failure or timeout, the stage does nothing more.
 */
    /**
     * The same value sets the replay tick rate when a stage resumes playback.
     */
    private static final int RUNTIME_SMOKE_EXPORT_FPS = 20;

    /**
     * Edits the fixture actor's skin, scale and equipment, keys its motion and equipment a few ticks
     * ahead, waits until the live puppet shows the committed equipment, then exports a short 4K clip
     * and removes the actor once the output validates. Each stage logs; the smoke gives up after 900
     * waiting ticks.
     */
    private void tickOpenReplayActorAppearanceEquipmentExport(Minecraft minecraft, Logger logger)
    {
        // Both success and every failure path set finished, so this guard ends the stage for good.
        if (!openReplayFinished || openReplayActorAppearanceEquipmentExportFinished)
        {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();

        if (replayServer == null || editorState == null)
        {
            return;
        }

        // Runs every tick, before any stage check.
        ReplayUI.suppressTipsForRuntimeSmoke();

        // Authoring happens once and only while the replay UI is active. Until then the method
        // falls through, and the wait counter still advances.
        if (!openReplayActorAppearanceEquipmentExportRequested && ReplayUI.isActive())
        {
            ensureOpenReplayActorPanelFixture();

            // These early returns come before requested is set, so authoring is retried on the
            // next tick. They do not advance the wait counter.
            if (!runtimeSmokeActorPanelFixturePresent(editorState))
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorAppearanceEquipmentExportRequested = true;

            ActorPanelState.selectActorForCurrentContext(
                editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();

            // The camera entity is preferred, with the local player as fallback. The actor
            // position and the export camera are both derived from it.
            Entity camera = minecraft.getCameraEntity();

            if (camera == null)
            {
                camera = minecraft.player;
            }

            if (camera == null)
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorAppearanceEquipmentExportActorPosition = runtimeSmokeActorExportActorPosition(camera);

            Optional<Path> skinPath =
                ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);

            if (skinPath.isEmpty())
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            // The edit goes through the command history under a label rather than mutating the
            // scene directly. It runs before the keys below are written, so the equipment key
            // captures the skin, scale and items set here.
            ActorCommandHistory.editActor(
                editorState,
                OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                actor ->
                {
                    ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                    identity.setSkinFromFile(skinPath.get().toString());
                    identity.pehkuiScales.put("pehkui:base", 1.5F);
                    // Indices follow the vanilla player inventory numbering, as the items placed
                    // show: 0 is the first hotbar slot, 38 the chest, 39 the head and 40 the
                    // offhand.
                    identity.inventory[0] = new ItemStack(Items.NETHERITE_SWORD);
                    identity.inventory[38] = new ItemStack(Items.GOLDEN_CHESTPLATE);
                    identity.inventory[39] = new ItemStack(Items.DIAMOND_HELMET);
                    identity.inventory[40] = new ItemStack(Items.GOLDEN_APPLE);
                    identity.curios.put("curios:back", new ItemStack[] {
                        new ItemStack(Items.ELYTRA),
                        new ItemStack(Items.FIREWORK_ROCKET)});
                },
                "Edit actor appearance/equipment");

            // Key the actor a few ticks ahead of the current replay tick.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            // If the actor is missing here, no keys are written. The stage tick is still recorded
            // afterwards.
            ActorSceneAccess.mutate(
                editorState,
                scene ->
                {
                    Actor actor = ActorSceneAccess.find(
                        scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);

                    if (actor == null)
                    {
                        return;
                    }

                    // Both tracks must exist before their indices are read for setKeyframe.
                    actor.tracks.ensureEquipmentTrack(scene);
                    actor.tracks.ensureMotionTrack(scene);

                    // The motion key places the actor at the position derived from the camera.
                    scene.setKeyframe(
                        actor.tracks.motionTrackIndex,
                        keyframeTick,
                        new ActorMotionKeyframe(
                            openReplayActorAppearanceEquipmentExportActorPosition,
                            runtimeSmokeActorExportActorYaw(),
                            0.0F,
                            runtimeSmokeActorExportActorYaw(),
                            false,
                            false,
                            true));

                    // The motion and equipment keys share one tick, so the observed puppet
                    // reflects both at once.
                    scene.setKeyframe(
                        actor.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(
                            runtimeSmokeIdentityForWrite(actor).copy()));
                });

            // Observation requires both a matching puppet and the replay having reached this tick.
            openReplayActorAppearanceEquipmentExportTick = keyframeTick;

            // Resume playback at 20 ticks per second.
            replayServer.setDesiredTickRate(RUNTIME_SMOKE_EXPORT_FPS, true);
            // Unpausing lets the replay advance to the keyed tick. Observation pauses it again.
            replayServer.replayPaused = false;

            logger.info(
                "[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke authored committed equipment keyframe: tick={}",
                openReplayActorAppearanceEquipmentExportTick);
            return;
        }

        Entity puppet =
            replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        // A removed entity counts as absent even if the server still returns it.
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        // A puppet that is not a LivingEntity never matches.
        boolean playbackMatches = puppetPresent
            && puppet instanceof LivingEntity living
            && runtimeSmokeCommittedEquipmentMatches(living);
        int replayTick = replayServer.getReplayTick();

        // The match alone is not enough. The replay must also have reached the keyed tick, so the
        // check reflects playback of the key.
        if (!openReplayActorAppearanceEquipmentExportObserved
            && openReplayActorAppearanceEquipmentExportRequested
            && playbackMatches
            && replayTick >= openReplayActorAppearanceEquipmentExportTick)
        {
            openReplayActorAppearanceEquipmentExportObserved = true;
            // This can be later than the keyed tick. For example, with keys at 103 and the puppet
            // observed at 105, the export starts at 105.
            openReplayActorAppearanceEquipmentExportStartTick = replayTick;
            // Playback is held at the observed tick while the export is set up.
            replayServer.replayPaused = true;
            logger.info(
                "[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke observed committed equipment before export: tick={}, puppet={}",
                replayTick,
                puppet.getId());
            return;
        }

        // While another export job is running, this branch is skipped and the tick counts toward
        // the timeout.
        if (openReplayActorAppearanceEquipmentExportObserved
            && !openReplayActorAppearanceEquipmentExportStarted
            && !FlashReplay.hasExportJob())
        {
            try
            {
                int startTick =
                    Math.max(0, openReplayActorAppearanceEquipmentExportTick);

                if (openReplayActorAppearanceEquipmentExportStartTick >= 0)
                {
                    startTick = Math.max(
                        0, openReplayActorAppearanceEquipmentExportStartTick);
                }

                // The clip runs two ticks, clamped to the replay length but never shorter than one
                // tick. For example, start 105 with 500 total gives end 107, and start 105 with
                // 105 total gives end 106.
                int endTick = Math.max(startTick + 1,
                    Math.min(replayServer.getTotalReplayTicks(), startTick + 2));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(
                    minecraft,
                    logger,
                    "actor-appearance-equipment-export.mp4",
                    "runtime-smoke-actor-appearance-equipment-export",
                    new RuntimeSmoke4kExportPlan(startTick, endTick, runtimeSmokeActiveExportRef()),
                    runtimeSmokeActorExportCameraPosition(
                        openReplayActorAppearanceEquipmentExportActorPosition),
                    runtimeSmokeActorExportCameraYaw(),
                    runtimeSmokeActorExportCameraPitch());

                // This whole branch always returns. A null settings value or a refused job is
                // retried next tick without advancing the wait counter.
                if (settings == null)
                {
                    return;
                }

                // A null result leaves started false, so the start is attempted again.
                if (FlashReplay.startExportJobIfIdle(settings) != null)
                {
                    openReplayActorAppearanceEquipmentExportStarted = true;
                    openReplayActorAppearanceEquipmentExportOutput = settings.output();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay 4K export runtime smoke started",
                        settings.output());
                }
            }
            catch (Throwable throwable)
            {
                // Any throwable while starting ends the stage.
                openReplayActorAppearanceEquipmentExportFinished = true;
                logger.error(
                    "Replay Actor Studio appearance/equipment export runtime smoke failed to start",
                    throwable);
            }

            return;
        }

        // This checks the output only after the job has finished. A missing or empty file falls
        // through to the wait counter, so a failed export ends by timeout.
        if (openReplayActorAppearanceEquipmentExportStarted
            && openReplayActorAppearanceEquipmentExportOutput != null
            && !FlashReplay.hasExportJob())
        {
            try
            {
                if (Files.isRegularFile(openReplayActorAppearanceEquipmentExportOutput)
                    && Files.size(openReplayActorAppearanceEquipmentExportOutput) > 0L)
                {
                    // Finished is set before validation, so a failed validation also ends the
                    // stage, with the fixture actor left in the scene.
                    openReplayActorAppearanceEquipmentExportFinished = true;

                    if (!validateExport4kDeliverable(openReplayActorAppearanceEquipmentExportOutput, logger))
                    {
                        return;
                    }

                    // The fixture is removed only after the output validates.
                    ActorSceneAccess.mutate(
                        editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                    editorState.markSaved();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke exported committed equipment state",
                        openReplayActorAppearanceEquipmentExportOutput);
                    return;
                }
            }
            catch (Throwable throwable)
            {
                // An I/O or other failure while inspecting the output ends the stage.
                openReplayActorAppearanceEquipmentExportFinished = true;
                logger.error(
                    "Replay Actor Studio appearance/equipment export runtime smoke failed to inspect output",
                    throwable);
                return;
            }
        }

        openReplayActorAppearanceEquipmentExportWaitTicks++;

        // Progress is logged at 40, 160 and 320 counted ticks.
        if (openReplayActorAppearanceEquipmentExportWaitTicks == 40
            || openReplayActorAppearanceEquipmentExportWaitTicks == 160
            || openReplayActorAppearanceEquipmentExportWaitTicks == 320)
        {
            waitForActorAppearanceEquipmentExport(
                logger, replayTick, puppetPresent, playbackMatches);
        }

        // This fires on the 901st counted tick. It fires only once, because it sets finished.
        if (openReplayActorAppearanceEquipmentExportWaitTicks > 900)
        {
            openReplayActorAppearanceEquipmentExportFinished = true;
            logger.error(
                "Replay Actor Studio appearance/equipment export runtime smoke timed out; requested={}, observed={}, started={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, exportJobActive={}, output={}",
                openReplayActorAppearanceEquipmentExportRequested,
                openReplayActorAppearanceEquipmentExportObserved,
                openReplayActorAppearanceEquipmentExportStarted,
                replayTick,
                openReplayActorAppearanceEquipmentExportTick,
                puppetPresent,
                playbackMatches,
                FlashReplay.hasExportJob(),
                openReplayActorAppearanceEquipmentExportOutput);
        }
    }

    /**
     * Runs the same stages as the appearance and equipment smoke, but edits opacity, tint and
     * glint suppression. The export starts from the keyed tick, because this stage records no
     * observed tick.
     */
    private void tickOpenReplayActorRenderModifiersExport(Minecraft minecraft, Logger logger)
    {
        if (!openReplayFinished || openReplayActorRenderModifiersExportFinished)
        {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();

        if (replayServer == null || editorState == null)
        {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();

        if (!openReplayActorRenderModifiersExportRequested && ReplayUI.isActive())
        {
            ensureOpenReplayActorPanelFixture();

            if (!runtimeSmokeActorPanelFixturePresent(editorState))
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorRenderModifiersExportRequested = true;

            ActorPanelState.selectActorForCurrentContext(
                editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();

            Entity camera = minecraft.getCameraEntity();

            if (camera == null)
            {
                camera = minecraft.player;
            }

            if (camera == null)
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorRenderModifiersExportActorPosition = runtimeSmokeActorExportActorPosition(camera);

            Optional<Path> skinPath =
                ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);

            if (skinPath.isEmpty())
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            // Fade and tint the actor, suppress its glint and give it glint items to check the suppression.
            ActorCommandHistory.editActor(
                editorState,
                OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                actor ->
                {
                    actor.opacity = 0.42F;
                    actor.bodyTint = 0xFFFF7A30;
                    actor.suppressGlint = true;
                    ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                    identity.setSkinFromFile(skinPath.get().toString());
                    identity.inventory[0] = runtimeSmokeGlintOverrideStack();
                    identity.inventory[39] = runtimeSmokeGlintArmorStack();
                    // Slot 40 is emptied rather than left as it was, so whatever it held before is
                    // not keyed.
                    identity.inventory[40] = ItemStack.EMPTY;
                },
                "Edit actor render modifiers");

            // Key the actor a few ticks ahead of the current replay tick.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            ActorSceneAccess.mutate(
                editorState,
                scene ->
                {
                    Actor actor = ActorSceneAccess.find(
                        scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);

                    if (actor == null)
                    {
                        return;
                    }

                    actor.tracks.ensureEquipmentTrack(scene);
                    actor.tracks.ensureMotionTrack(scene);
                    scene.setKeyframe(
                        actor.tracks.motionTrackIndex,
                        keyframeTick,
                        new ActorMotionKeyframe(
                            openReplayActorRenderModifiersExportActorPosition,
                            runtimeSmokeActorExportActorYaw(),
                            0.0F,
                            runtimeSmokeActorExportActorYaw(),
                            false,
                            false,
                            true));
                    scene.setKeyframe(
                        actor.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(
                            runtimeSmokeIdentityForWrite(actor).copy()));
                });

            openReplayActorRenderModifiersExportTick = keyframeTick;

            // Resume playback at 20 ticks per second.
            replayServer.setDesiredTickRate(RUNTIME_SMOKE_EXPORT_FPS, true);
            replayServer.replayPaused = false;

            logger.info(
                "[Flash Replay] Replay Actor Studio render modifiers export runtime smoke authored faded non-glint actor keyframe: tick={}",
                openReplayActorRenderModifiersExportTick);
            return;
        }

        Entity puppet =
            replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        // Unlike the equipment check, this match also consults the editor state.
        boolean renderStateMatches = puppetPresent
            && puppet instanceof LivingEntity living
            && runtimeSmokeRenderModifierEquipmentMatches(editorState, living);
        int replayTick = replayServer.getReplayTick();

        if (!openReplayActorRenderModifiersExportObserved
            && openReplayActorRenderModifiersExportRequested
            && renderStateMatches
            && replayTick >= openReplayActorRenderModifiersExportTick)
        {
            openReplayActorRenderModifiersExportObserved = true;
            // Unlike the equipment stage, the observed tick is not stored here.
            replayServer.replayPaused = true;
            logger.info(
                "[Flash Replay] Replay Actor Studio render modifiers export runtime smoke observed live faded non-glint actor: tick={}, puppet={}",
                replayTick,
                puppet.getId());
            return;
        }

        if (openReplayActorRenderModifiersExportObserved
            && !openReplayActorRenderModifiersExportStarted
            && !FlashReplay.hasExportJob())
        {
            try
            {
                // The export starts at the keyed tick even if the puppet was observed later.
                int startTick = Math.max(0, openReplayActorRenderModifiersExportTick);
                int endTick = Math.max(startTick + 1,
                    Math.min(replayServer.getTotalReplayTicks(), startTick + 2));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(
                    minecraft,
                    logger,
                    "actor-render-modifiers-export.mp4",
                    "runtime-smoke-actor-render-modifiers-export",
                    new RuntimeSmoke4kExportPlan(startTick, endTick, runtimeSmokeActiveExportRef()),
                    runtimeSmokeActorExportCameraPosition(
                        openReplayActorRenderModifiersExportActorPosition),
                    runtimeSmokeActorExportCameraYaw(),
                    runtimeSmokeActorExportCameraPitch());

                if (settings == null)
                {
                    return;
                }

                if (FlashReplay.startExportJobIfIdle(settings) != null)
                {
                    openReplayActorRenderModifiersExportStarted = true;
                    openReplayActorRenderModifiersExportOutput = settings.output();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay 4K export runtime smoke started",
                        settings.output());
                }
            }
            catch (Throwable throwable)
            {
                openReplayActorRenderModifiersExportFinished = true;
                logger.error(
                    "Replay Actor Studio render modifiers export runtime smoke failed to start",
                    throwable);
            }

            return;
        }

        if (openReplayActorRenderModifiersExportStarted
            && openReplayActorRenderModifiersExportOutput != null
            && !FlashReplay.hasExportJob())
        {
            try
            {
                if (Files.isRegularFile(openReplayActorRenderModifiersExportOutput)
                    && Files.size(openReplayActorRenderModifiersExportOutput) > 0L)
                {
                    // As in the equipment stage, a failed validation still ends the stage and
                    // leaves the actor in place.
                    openReplayActorRenderModifiersExportFinished = true;

                    if (!validateExport4kDeliverable(openReplayActorRenderModifiersExportOutput, logger))
                    {
                        return;
                    }

                    ActorSceneAccess.mutate(
                        editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                    editorState.markSaved();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay Actor Studio render modifiers runtime smoke exported faded non-glint actor state",
                        openReplayActorRenderModifiersExportOutput);
                    return;
                }
            }
            catch (Throwable throwable)
            {
                openReplayActorRenderModifiersExportFinished = true;
                logger.error(
                    "Replay Actor Studio render modifiers export runtime smoke failed to inspect output",
                    throwable);
                return;
            }
        }

        // Counts waiting, export running and missing output alike, so 900 also bounds the export
        // itself.
        openReplayActorRenderModifiersExportWaitTicks++;

        if (openReplayActorRenderModifiersExportWaitTicks == 40
            || openReplayActorRenderModifiersExportWaitTicks == 160
            || openReplayActorRenderModifiersExportWaitTicks == 320)
        {
            waitForActorRenderModifiersExport(
                logger, replayTick, puppetPresent, renderStateMatches);
        }

        if (openReplayActorRenderModifiersExportWaitTicks > 900)
        {
            openReplayActorRenderModifiersExportFinished = true;
            logger.error(
                "Replay Actor Studio render modifiers export runtime smoke timed out; requested={}, observed={}, started={}, tick={}, modifierTick={}, puppetPresent={}, renderStateMatches={}, exportJobActive={}, output={}",
                openReplayActorRenderModifiersExportRequested,
                openReplayActorRenderModifiersExportObserved,
                openReplayActorRenderModifiersExportStarted,
                replayTick,
                openReplayActorRenderModifiersExportTick,
                puppetPresent,
                renderStateMatches,
                FlashReplay.hasExportJob(),
                openReplayActorRenderModifiersExportOutput);
        }
    }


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

/*
 * Tick-driven smoke scenarios for the Replay Actor Studio. Each scenario keeps its own flags and
 * wait counter and advances at most one step per call.
 */
    /**
     * 20 * 45 = 900 calls to waitForActorMobAnimation. Ticks that make progress return before
     * reaching it, so only idle ticks count toward this limit.
     */
    private static final int OPEN_REPLAY_ACTOR_MOB_ANIMATION_MAX_WAIT_TICKS = 20 * 45;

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

/*
 * Runtime smoke checks for the replay Actor Studio, including the performance scene check and the
 * panel tabs check.
 */

	/**
	 * Per-tick driver for the performance scene check; it does nothing until the replay has
	 * opened, and stops once finished or timed out.
	 */
	private void tickOpenReplayActorPerformanceScene(Logger logger) {
		if (!openReplayFinished || openReplayActorPerformanceSceneFinished) {
			return;
		}
		ReplayUI.suppressTipsForRuntimeSmoke();
		// Runs once per check; the rendered flags are reset first so renders from an earlier check
		// do not count.
		if (shouldRequestReplayEditorUiWindows(
				openReplayFinished,
				openReplayActorPerformanceSceneFinished,
				ReplayUI.isActive(),
				openReplayActorPerformanceSceneRequested)) {
			openReplayActorPerformanceSceneRequested = true;
			ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
			ActorSceneComposerSection.resetRuntimeSmokePerformanceSceneControls();
			ensureOpenReplayActorPanelFixture();
			FlashReplay.getConfig().internal.openedWindows.add("actors");
		}
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
			waitForActorPerformanceScene(logger, false);
			return;
		}
		// Selection, picker and tab are requested again every tick, so UI changes between ticks
		// cannot stall the check.
		ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
		ActorPanelState.closeItemPicker();
		ActorPanelWindow.requestRuntimeSmokeComposerTab();
		FlashReplay.getConfig().internal.openedWindows.add("actors");
		// Authoring runs until it succeeds once; save/apply is requested only after a successful
		// pass, and a failed pass retries on the next tick.
		if (!openReplayActorPerformanceSceneFixtureAuthored) {
			openReplayActorPerformanceSceneFixtureAuthored = authorRuntimeSmokePerformanceSceneFixture(editorState, logger);
			if (!openReplayActorPerformanceSceneFixtureAuthored) {
				waitForActorPerformanceScene(logger, false);
				return;
			}
			ActorSceneComposerSection.requestRuntimeSmokeSaveApply();
		}
		boolean rendered = ActorSceneComposerSection.hasRuntimeSmokeRenderedPerformanceSceneControls();
		boolean saved = ActorSceneComposerSection.hasRuntimeSmokeSavedPerformanceScene();
		boolean applied = ActorSceneComposerSection.hasRuntimeSmokeAppliedPerformanceScene();
		// The && short-circuits, so undo is only tried once rendered, saved and applied all report
		// true.
		if (rendered && saved && applied && runtimeSmokePerformanceSceneApplyUndoVerified(editorState)) {
			openReplayActorPerformanceSceneFinished = true;
			editorState.markSaved();
			logger.info("[Flash Replay] Replay Actor Studio performance scene runtime smoke saved and applied reusable scene");
		} else {
			waitForActorPerformanceScene(logger, rendered);
		}
	}

	// Bakes a clip from the fixture actor's first motion keyframe and places it in the scene at a
	// later tick, clearing earlier runtime-scene entries and any keyframe already at that tick.
	private boolean authorRuntimeSmokePerformanceSceneFixture(EditorState editorState, Logger logger) {
		// A one-element array lets the lambda report back; it is true only when the placement was
		// actually added.
		boolean[] ready = new boolean[1];
		ActorSceneAccess.mutate(editorState, scene -> {
			Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
			if (actor == null) {
				return;
			}
			KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
			if (motionTrack == null || motionTrack.keyframesByTick.isEmpty()) {
				return;
			}
			int sourceTick = motionTrack.keyframesByTick.firstKey();
			// The placement goes 24 ticks after the first motion keyframe; a first keyframe at
			// tick 100 gives an apply tick of 124.
			openReplayActorPerformanceSceneApplyTick = sourceTick + 24;
			// Drops entries left by an earlier authoring pass, so the fixed "runtime-scene-" ids
			// are not duplicated; null entries are skipped.
			scene.performanceClips().removeIf(clip -> clip != null && clip.id().startsWith("runtime-scene-"));
			scene.clipInstances().removeIf(instance -> instance != null && instance.id().startsWith("runtime-scene-"));
			scene.performanceScenes().removeIf(performanceScene -> performanceScene != null
					&& performanceScene.id().startsWith("runtime-scene-"));
			// Clears any keyframe already at the apply tick, so the later check can only pass if
			// applying the scene wrote one there.
			motionTrack.keyframesByTick.remove(Integer.valueOf(openReplayActorPerformanceSceneApplyTick));
			// Start and end are both the source tick, so the clip holds a single sampled tick.
			Optional<ActorPerformanceClip> clip = PerformanceClipService.bakeFromActorInScene(
					scene,
					actor.actorId,
					"runtime-scene-clip",
					"Runtime Scene Clip",
					sourceTick,
					sourceTick);
			if (clip.isEmpty()) {
				return;
			}
			ready[0] = SceneComposerService.addInstanceInScene(
							scene,
							"runtime-scene-placement",
							clip.get().id(),
							actor.actorId,
							openReplayActorPerformanceSceneApplyTick)
					.isPresent();
		});
		if (!ready[0]) {
			logger.info("[Flash Replay] Replay Actor Studio performance scene runtime smoke waiting for fixture authoring");
		}
		return ready[0];
	}

	/**
	 * True only when the apply tick holds a motion keyframe and undo then removes it.
	 */
	private boolean runtimeSmokePerformanceSceneApplyUndoVerified(EditorState editorState) {
		boolean[] applied = new boolean[1];
		boolean[] undone = new boolean[1];
		ActorSceneAccess.mutate(editorState, scene -> {
			Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
			if (actor == null) {
				return;
			}
			KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
			// instanceof is false for a missing entry, so an empty apply tick counts as not
			// applied.
			applied[0] = motionTrack != null
					&& motionTrack.keyframesByTick.get(openReplayActorPerformanceSceneApplyTick)
							instanceof ActorMotionKeyframe;
			if (!applied[0]) {
				return;
			}
			// Undo is part of the check, so a passing check also undoes the apply; the undo
			// description is ignored.
			scene.undo(description -> { });
			KeyframeTrack afterUndo = actor.tracks.getMotionTrack(scene);
			// A motion track that is gone after undo also counts as undone.
			undone[0] = afterUndo == null || !afterUndo.keyframesByTick.containsKey(openReplayActorPerformanceSceneApplyTick);
		});
		return applied[0] && undone[0];
	}

	/**
	 * Counts ticks that ended without finishing; the count is never reset within a run.
	 */
	private void waitForActorPerformanceScene(Logger logger, boolean rendered) {
		openReplayActorPerformanceSceneWaitTicks++;
		// Logs progress only at 40, 160 and 320 waits, not on every tick.
		if (openReplayActorPerformanceSceneWaitTicks == 40
				|| openReplayActorPerformanceSceneWaitTicks == 160
				|| openReplayActorPerformanceSceneWaitTicks == 320) {
			logger.info("[Flash Replay] Replay Actor Studio performance scene runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, fixture={}, rendered={}, saved={}, applied={}, applyTick={}",
					ReplayUI.isActive(),
					FlashReplay.getConfig().internal.openedWindows.contains("actors"),
					ActorPanelState.SELECTION.primary(),
					openReplayActorPerformanceSceneFixtureAuthored,
					rendered,
					ActorSceneComposerSection.hasRuntimeSmokeSavedPerformanceScene(),
					ActorSceneComposerSection.hasRuntimeSmokeAppliedPerformanceScene(),
					openReplayActorPerformanceSceneApplyTick);
		}
		// After more than 520 waits the check is marked finished with an error, so it stops
		// ticking.
		if (openReplayActorPerformanceSceneWaitTicks > 520) {
			openReplayActorPerformanceSceneFinished = true;
			logger.error("Replay Actor Studio performance scene runtime smoke timed out; requested={}, fixture={}, rendered={}, saved={}, applied={}, applyTick={}",
					openReplayActorPerformanceSceneRequested,
					openReplayActorPerformanceSceneFixtureAuthored,
					ActorSceneComposerSection.hasRuntimeSmokeRenderedPerformanceSceneControls(),
					ActorSceneComposerSection.hasRuntimeSmokeSavedPerformanceScene(),
					ActorSceneComposerSection.hasRuntimeSmokeAppliedPerformanceScene(),
					openReplayActorPerformanceSceneApplyTick);
		}
	}

	/**
	 * Per-tick driver for the panel tabs check; it walks the tabs one at a time until every
	 * section has reported a render.
	 */
	private void tickOpenReplayActorPanelTabs(Logger logger) {
		if (!openReplayFinished || openReplayActorPanelTabsFinished) {
			return;
		}
		ReplayUI.suppressTipsForRuntimeSmoke();
		// These run every tick, before any window is requested, so each tick starts from the
		// design fixture in translate mode.
		clearDesignRuntimeSmokeScreenBlocker();
		prepareDesignActorStudioFixture();
		ActorToolModeService.INSTANCE.setMode(ActorToolModeService.ToolMode.TRANSLATE);
		if (shouldRequestReplayEditorUiWindows(
				openReplayFinished,
				openReplayActorPanelTabsFinished,
				ReplayUI.isActive(),
				openReplayActorPanelTabsRequested)) {
			// Every rendered flag is reset at request time, so only renders after this point count
			// toward finishing.
			openReplayActorPanelTabsRequested = true;
			openReplayActorPanelTabsVisualAnchorRequested = false;
			ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
			ActorPanelWindow.resetRuntimeSmokeRenderedPoseExpansion();
			ActorPanelWindow.resetRuntimeSmokeRenderedPoseOutliner();
			ActorTracksSection.resetRuntimeSmokeRenderedPoseFlipControls();
			ActorSceneComposerSection.resetRuntimeSmokePerformanceSceneControls();
			ActorActionInspectorSection.resetRuntimeSmokeRenderedActionInspector();
			ActorSummarySection.resetRuntimeSmokeRenderedSummary();
			ActorIdentitySection.resetRuntimeSmokeRenderedAppearanceControls();
			ActorLifecycleSection.resetRuntimeSmokeRenderedLifecycleControls();
			ActorTracksSection.resetRuntimeSmokeRenderedEquipmentAuthoringControls();
			ActorInventoryGrid.resetRuntimeSmokeRenderedEquipmentControls();
			ActorPosePresetSection.resetRuntimeSmokeRenderedPosePresetTab();
			ActorTracksSection.resetRuntimeSmokeRenderedAnimationBakeControls();
			ActorPerformanceSection.resetRuntimeSmokeRenderedPerformanceTab();
			ensureOpenReplayActorPanelFixture();
			FlashReplay.getConfig().internal.openedWindows.add("actors");
		}
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
			waitForActorPanelTabs(logger);
			return;
		}
		keepOpenReplayActorDesignReferenceSelection();
		boolean editorPose = ActorTracksSection.hasRuntimeSmokeRenderedPoseFlipControls();
		boolean editorPoseExpansion = ActorPanelWindow.hasRuntimeSmokeRenderedPoseExpansion();
		boolean editorPerformance = ActorSceneComposerSection.hasRuntimeSmokeRenderedPerformanceSceneControls();
		boolean editorActions = ActorActionInspectorSection.hasRuntimeSmokeRenderedActionInspector();
		boolean identityNow = ActorSummarySection.hasRuntimeSmokeRenderedSummary();
		boolean identityWardrobe = ActorIdentitySection.hasRuntimeSmokeRenderedAppearanceControls();
		boolean identityEntity = ActorLifecycleSection.hasRuntimeSmokeRenderedLifecycleControls();
		boolean equipKeyframes = ActorTracksSection.hasRuntimeSmokeRenderedEquipmentAuthoringControls();
		boolean equipInventory = ActorInventoryGrid.hasRuntimeSmokeRenderedEquipmentControls();
		boolean libPosePresets = ActorPosePresetSection.hasRuntimeSmokeRenderedPosePresetTab();
		boolean libAnimation = ActorTracksSection.hasRuntimeSmokeRenderedAnimationBakeControls();
		boolean libPerformanceClips = ActorPerformanceSection.hasRuntimeSmokeRenderedPerformanceTab();
		// In PRO studio mode the pose outliner must also render before the check can finish.
		boolean proPoseOutliner = FlashReplay.getConfig().interfaceOptions.studioMode() == StudioMode.PRO;
		// Request the first tab whose section has not rendered yet, then re-check the pose view last.
		if (!editorPose || !editorPoseExpansion) {
			ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
		} else if (!editorPerformance) {
			ActorPanelWindow.requestRuntimeSmokeComposerTab();
		} else if (!editorActions) {
			ActorPanelWindow.requestRuntimeSmokeActionsSection();
		} else if (!identityNow || !identityWardrobe) {
			ActorPanelWindow.requestRuntimeSmokeIdentityTab();
		} else if (!identityEntity) {
			ActorPanelWindow.requestRuntimeSmokeEntitySection();
		} else if (!equipKeyframes) {
			ActorPanelWindow.requestRuntimeSmokeTracksTab();
		} else if (!equipInventory) {
			ActorPanelWindow.requestRuntimeSmokeInventoryTab();
		} else if (!libPosePresets) {
			ActorPanelWindow.requestRuntimeSmokePresetTab();
		} else if (!libAnimation) {
			ActorPanelWindow.requestRuntimeSmokeAnimationBakeTab();
		} else if (!libPerformanceClips) {
			ActorPanelWindow.requestRuntimeSmokePerformanceClipsSection();
		} else {
			// Once every section has rendered, the pose flags are reset and the pose view is
			// requested again, so the final pass needs a fresh pose render.
			if (!openReplayActorPanelTabsVisualAnchorRequested) {
				openReplayActorPanelTabsVisualAnchorRequested = true;
				ActorPanelWindow.resetRuntimeSmokeRenderedPoseExpansion();
				ActorPanelWindow.resetRuntimeSmokeRenderedPoseOutliner();
				ActorTracksSection.resetRuntimeSmokeRenderedPoseFlipControls();
				if (proPoseOutliner) {
					ActorPanelWindow.requestRuntimeSmokePoseOutlinerOpen();
				} else {
					ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
				}
			} else if (ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails()
					&& ActorPanelWindow.hasRuntimeSmokeRenderedPoseExpansion()
					&& (!proPoseOutliner || ActorPanelWindow.hasRuntimeSmokeRenderedPoseOutliner())
					&& ActorTracksSection.hasRuntimeSmokeRenderedPoseFlipControls()
					&& runtimeSmokeActorDesignReferenceSelectionActive()) {
				openReplayActorPanelTabsFinished = true;
				editorState.markSaved();
				logger.info("[Flash Replay] Replay Actor Studio panel tabs runtime smoke rendered all legacy sections under four tabs");
				return;
			}
		}
		waitForActorPanelTabs(logger);
	}

	private void waitForActorPanelTabs(Logger logger) {
		openReplayActorPanelTabsWaitTicks++;
		// Logs progress only at 40 and 200 waits.
		if (openReplayActorPanelTabsWaitTicks == 40 || openReplayActorPanelTabsWaitTicks == 200) {
			logger.info("[Flash Replay] Replay Actor Studio panel tabs runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, pose={}, poseExpanded={}, poseOutliner={}, performance={}, actions={}, identityNow={}, wardrobe={}, entity={}, equipKeyframes={}, inventory={}, presets={}, animation={}, clips={}, detailsRendered={}",
					ReplayUI.isActive(),
					FlashReplay.getConfig().internal.openedWindows.contains("actors"),
					ActorPanelState.SELECTION.primary(),
					ActorTracksSection.hasRuntimeSmokeRenderedPoseFlipControls(),
					ActorPanelWindow.hasRuntimeSmokeRenderedPoseExpansion(),
					ActorPanelWindow.hasRuntimeSmokeRenderedPoseOutliner(),
					ActorSceneComposerSection.hasRuntimeSmokeRenderedPerformanceSceneControls(),
					ActorActionInspectorSection.hasRuntimeSmokeRenderedActionInspector(),
					ActorSummarySection.hasRuntimeSmokeRenderedSummary(),
					ActorIdentitySection.hasRuntimeSmokeRenderedAppearanceControls(),
					ActorLifecycleSection.hasRuntimeSmokeRenderedLifecycleControls(),
					ActorTracksSection.hasRuntimeSmokeRenderedEquipmentAuthoringControls(),
					ActorInventoryGrid.hasRuntimeSmokeRenderedEquipmentControls(),
					ActorPosePresetSection.hasRuntimeSmokeRenderedPosePresetTab(),
					ActorTracksSection.hasRuntimeSmokeRenderedAnimationBakeControls(),
					ActorPerformanceSection.hasRuntimeSmokeRenderedPerformanceTab(),
					ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails());
		}
		// After more than 520 waits the check gives up with an error and is marked finished.
		if (openReplayActorPanelTabsWaitTicks > 520) {
			openReplayActorPanelTabsFinished = true;
			logger.error("Replay Actor Studio panel tabs runtime smoke timed out before all legacy sections rendered");
		}
	}

// Runtime smoke checks for the replay actor editor: actor placement, appearance render state,
// and pose flip, along with their wait-state logging.

    private void tickOpenReplayActorPlacement(Logger logger) {
        if (!this.openReplayFinished || this.openReplayActorPlacementFinished) return;
        ReplayUI.suppressTipsForRuntimeSmoke();
        // The windows and fixtures are requested once; the requested flag stops later ticks from
        // resetting the render markers again.
        if (shouldRequestReplayEditorUiWindows(this.openReplayFinished, this.openReplayActorPlacementFinished, ReplayUI.isActive(), this.openReplayActorPlacementRequested)) {
            this.openReplayActorPlacementRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorPlacementSection.resetRuntimeSmokeRenderedPlacementControls();
            ensureOpenReplayActorPanelFixture();
            // The blocker actor exists only in the blocked scenario. It is removed again once the
            // blocked preview has been seen.
            if (isOpenReplayActorPlacementBlockedScenario()) {
                ensureOpenReplayActorPlacementBlockerFixture();
            }
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorPlacement(logger, false, false, false);
            return;
        }
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPlacementSection.requestRuntimeSmokePlacementPopup();
        boolean placementRendered = ActorPlacementSection.hasRuntimeSmokeRenderedPlacementControls();
        boolean placementPreviewRendered = ActorPlacementSection.hasRuntimeSmokeRenderedPlacementPreview();
        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        // All three UI parts must have rendered before placement is tested; until then the tick
        // only counts toward the timeout.
        if (!placementRendered || !placementPreviewRendered || !actorDetailsRendered) {
            waitForActorPlacement(logger, placementRendered, placementPreviewRendered, actorDetailsRendered);
            return;
        }
        // In the blocked scenario nothing is placed. The check passes when the preview shows as
        // blocked and the commit control is disabled; otherwise it keeps waiting.
        if (isOpenReplayActorPlacementBlockedScenario()) {
            boolean blockedPreviewRendered = ActorPlacementSection.hasRuntimeSmokeRenderedBlockedPlacementPreview();
            boolean commitDisabled = ActorPlacementSection.hasRuntimeSmokeDisabledPlacementCommit();
            if (blockedPreviewRendered && commitDisabled) {
                // The blocker is removed before the state is marked saved, so the fixture scene is
                // left without it.
                ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID));
                this.openReplayActorPlacementFinished = true;
                editorState.markSaved();
                logger.info("{}: blockedPreviewRendered={}, commitDisabled={}",
                    "[Flash Replay] Replay Actor Studio placement runtime smoke blocked occupied preview row",
                    blockedPreviewRendered, commitDisabled);
                return;
            }
            waitForActorPlacement(logger, placementRendered, placementPreviewRendered, actorDetailsRendered);
            return;
        }
        // Lambdas may only capture effectively final locals, so results leave the mutate callbacks
        // through one-element arrays and an AtomicReference.
        boolean[] verified = new boolean[]{false};
        int[] startingCount = new int[]{0};
        AtomicReference<Optional<Vector3d>> sourcePosition = new AtomicReference<>(Optional.empty());
        ActorSceneAccess.mutate(editorState, scene -> {
            startingCount[0] = scene.actors().size();
            // The source position is read before placement so the expected offsets are measured
            // from the unmoved actor.
            sourcePosition.set(runtimeSmokeActorFirstMotionPosition(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
        });
        // ActorPlacementConfig.line(2, 2.0) is expected to create two copies stepped 2.0 along x
        // from the source. For a source at (10, 64, 5), the checks below expect (12, 64, 5) and
        // (14, 64, 5).
        List<UUID> created = ActorCommandHistory.placeActors(editorState, List.of(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID), ActorPlacementConfig.line(2, 2.0));
        ActorSceneAccess.mutate(editorState, scene -> {
            Optional<Vector3d> source = sourcePosition.get();
            Optional<Vector3d> first = created.size() > 0 ? runtimeSmokeActorFirstMotionPosition(scene, created.get(0)) : Optional.empty();
            Optional<Vector3d> second = created.size() > 1 ? runtimeSmokeActorFirstMotionPosition(scene, created.get(1)) : Optional.empty();
            boolean positionsMatch = source.isPresent()
                && first.isPresent()
                && second.isPresent()
                && runtimeSmokeVectorEquals(first.get(), new Vector3d(source.get()).add(2.0, 0.0, 0.0))
                && runtimeSmokeVectorEquals(second.get(), new Vector3d(source.get()).add(4.0, 0.0, 0.0));
            // The count check requires that placement added exactly the returned actors and
            // nothing else.
            boolean createdPresent = created.size() == 2
                && ActorSceneAccess.find(scene.actors(), created.get(0)) != null
                && ActorSceneAccess.find(scene.actors(), created.get(1)) != null
                && scene.actors().size() == startingCount[0] + created.size();
            // One undo must remove both placed actors and bring the actor count back to
            // startingCount. The undo runs inside the same mutate so the checks read the scene it
            // just changed.
            scene.undo(description -> {});
            boolean undone = created.stream().noneMatch(id -> ActorSceneAccess.find(scene.actors(), id) != null)
                && scene.actors().size() == startingCount[0];
            verified[0] = createdPresent && positionsMatch && undone;
        });
        // Finished is set whether or not verification passed, so the placement check runs to
        // completion only once.
        this.openReplayActorPlacementFinished = true;
        if (verified[0]) {
            editorState.markSaved();
            logger.info("{}: created={}", "[Flash Replay] Replay Actor Studio placement runtime smoke placed and undid actor crowd", created.size());
        } else {
            logger.error("Replay Actor Studio placement runtime smoke failed: created={}, sourcePresent={}, startingCount={}",
                created.size(), sourcePosition.get().isPresent(), startingCount[0]);
        }
    }

    /**
     * Takes the keyframe with the lowest tick on the motion track. It returns empty when the
     * actor, the track or its keyframes are missing, or when that first keyframe is not a motion
     * keyframe.
     */
    private static Optional<Vector3d> runtimeSmokeActorFirstMotionPosition(EditorScene scene, UUID actorId) {
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        if (actor == null) return Optional.empty();
        KeyframeTrack track = actor.tracks.getMotionTrack(scene);
        if (track == null || track.keyframesByTick.isEmpty()) return Optional.empty();
        Keyframe first = track.keyframesByTick.firstEntry().getValue();
        // Copies the position so later scene edits or undo cannot change the value held by the
        // caller.
        if (first instanceof ActorMotionKeyframe motion) return Optional.of(new Vector3d(motion.position));
        return Optional.empty();
    }

    /**
     * Absolute tolerance of 1e-6 on each axis. For example, 12.0000004 matches 12.0, but 12.00001
     * does not.
     */
    private static boolean runtimeSmokeVectorEquals(Vector3d actual, Vector3d expected) {
        return Math.abs(actual.x - expected.x) < 0.000001
            && Math.abs(actual.y - expected.y) < 0.000001
            && Math.abs(actual.z - expected.z) < 0.000001;
    }

    /**
     * Counts calls, not elapsed time. It logs progress at 40, 160 and 320, and gives up on the
     * 521st call. The counter is never reset here.
     */
    private void waitForActorPlacement(Logger logger, boolean placementRendered, boolean placementPreviewRendered, boolean actorDetailsRendered) {
        this.openReplayActorPlacementWaitTicks++;
        if (this.openReplayActorPlacementWaitTicks == 40
            || this.openReplayActorPlacementWaitTicks == 160
            || this.openReplayActorPlacementWaitTicks == 320) {
            logger.info("[Flash Replay] Replay Actor Studio placement runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, placementRendered={}, placementPreviewRendered={}, actorDetailsRendered={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                ActorPanelState.SELECTION.primary(),
                placementRendered,
                placementPreviewRendered,
                actorDetailsRendered);
        }
        if (this.openReplayActorPlacementWaitTicks > 520) {
            this.openReplayActorPlacementFinished = true;
            logger.error("Replay Actor Studio placement runtime smoke timed out; requested={}, placementRendered={}, placementPreviewRendered={}, actorDetailsRendered={}, actorPresent={}",
                this.openReplayActorPlacementRequested,
                placementRendered,
                placementPreviewRendered,
                actorDetailsRendered,
                EditorStateManager.getCurrent() != null && runtimeSmokeActorPanelFixturePresent(EditorStateManager.getCurrent()));
        }
    }

    /**
     * This path sits under runtime-smoke directly, not under flashreplay/runtime-smoke like the
     * render-state files.
     */
    private static Optional<Path> ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(Logger logger) {
        return ensureRuntimeSmokeSkinFile(
            FMLPaths.GAMEDIR.get().resolve("runtime-smoke/actor-appearance-equipment.png"),
            logger);
    }

    private static Optional<Path> ensureRuntimeSmokeActorRenderStateSkinFile(Logger logger) {
        return ensureRuntimeSmokeSkinFile(
            FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/actor-render-state-skin.png"),
            logger);
    }

    /**
     * Unlike the skin files, the cape is rewritten on every call. It has four 32x32 quadrants, and
     * the top-left and bottom-right quadrants share a colour.
     */
    private static Optional<Path> ensureRuntimeSmokeActorCapeTextureFile(Logger logger) {
        Path path = FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/actor-render-state-cape.png");
        try {
            Files.createDirectories(path.getParent());
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    int shade = y < 32
                        ? (x < 32 ? 0xFFFF2AFD : 0xFFFFE45C)
                        : (x < 32 ? 0xFF7C1DFF : 0xFFFF2AFD);
                    image.setRGB(x, y, shade);
                }
            }
            ImageIO.write(image, "png", path.toFile());
            return Optional.of(path);
        } catch (Exception e) {
            logger.error("Replay Actor Studio appearance runtime smoke could not prepare cape texture file", e);
            return Optional.empty();
        }
    }

    /**
     * An existing file at the path is reused as it is; an image is generated only when no regular
     * file exists. Any failure is logged and returns empty.
     */
    private static Optional<Path> ensureRuntimeSmokeSkinFile(Path path, Logger logger) {
        try {
            Files.createDirectories(path.getParent());
            if (!Files.isRegularFile(path)) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        // An 8x8 checkerboard. Pixel (9, 3) falls in cell 1 + 0 = 1, which is odd,
                        // so it gets the second colour.
                        int shade = ((x / 8) + (y / 8)) % 2 == 0 ? 0xFF4EA3FF : 0xFF1F2937;
                        image.setRGB(x, y, shade);
                    }
                }
                ImageIO.write(image, "png", path.toFile());
            }
            return Optional.of(path);
        } catch (Exception e) {
            logger.error("Replay Actor Studio appearance runtime smoke could not prepare skin file", e);
            return Optional.empty();
        }
    }

    /**
     * Passes only for the fixture actor's puppet, and only when all four overrides and the Pehkui
     * scale cache are present.
     */
    private static boolean runtimeSmokeActorAppearanceRenderStateMatches(EditorState editorState, Entity puppet) {
        if (editorState == null || puppet == null || !OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID.equals(puppet.getUUID())) return false;
        UUID id = puppet.getUUID();
        FilePlayerSkin skin = editorState.actorSkinOverrideFromFile.get(id);
        FilePlayerSkin cape = editorState.actorCapeOverrideFromFile.get(id);
        Map<String, Integer> curios = editorState.actorCuriosSlotCounts.get(id);
        Map<String, Float> scales = editorState.actorPehkuiScales.get(id);
        // The Map.of comparison is exact, so any curios slot other than curios:back=2 fails the
        // match. The 1.5F scale compare is exact too, which works because 1.5 is representable in
        // a float.
        return skin != null
            && cape != null
            && skin.pathToSkin().endsWith("actor-render-state-skin.png")
            && cape.pathToSkin().endsWith("actor-render-state-cape.png")
            && Map.of("curios:back", 2).equals(curios)
            && scales != null
            && Float.valueOf(1.5F).equals(scales.get("pehkui:base"))
            && PehkuiScaleSync.hasCachedActorScales(id);
    }

    /**
     * This method only logs, at 40, 160 and 320 calls. It never ends the smoke, so any time limit
     * has to come from the caller.
     */
    private void waitForActorAppearanceRenderState(Logger logger, int replayTick, boolean puppetPresent, boolean renderStateMatches) {
        this.openReplayActorAppearanceRenderStateWaitTicks++;
        if (this.openReplayActorAppearanceRenderStateWaitTicks == 40
            || this.openReplayActorAppearanceRenderStateWaitTicks == 160
            || this.openReplayActorAppearanceRenderStateWaitTicks == 320) {
            EditorState editorState = EditorStateManager.getCurrent();
            logger.info("[Flash Replay] Replay Actor Studio appearance render-state runtime smoke waiting; requested={}, tick={}, puppetPresent={}, renderStateMatches={}, skin={}, cape={}, curios={}, pehkui={}, cache={}",
                this.openReplayActorAppearanceRenderStateRequested,
                replayTick,
                puppetPresent,
                renderStateMatches,
                editorState != null && editorState.actorSkinOverrideFromFile.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorCapeOverrideFromFile.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorCuriosSlotCounts.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorPehkuiScales.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                PehkuiScaleSync.hasCachedActorScales(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
        }
    }

    private void tickOpenReplayActorPoseFlip(Logger logger) {
        if (!this.openReplayFinished || this.openReplayActorPoseFlipFinished) return;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(this.openReplayFinished, this.openReplayActorPoseFlipFinished, ReplayUI.isActive(), this.openReplayActorPoseFlipRequested)) {
            this.openReplayActorPoseFlipRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorTracksSection.resetRuntimeSmokeRenderedPoseFlipControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        // Unlike the placement check, the fixture is ensured on every tick, not only when the
        // windows are first requested.
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorPoseFlip(logger, false, false, false, false);
            return;
        }
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
        ActorTracksSection.requestRuntimeSmokePoseEditorOpen();
        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        boolean poseFlipControlsRendered = ActorTracksSection.hasRuntimeSmokeRenderedPoseFlipControls();
        if (!actorDetailsRendered || !poseFlipControlsRendered) {
            waitForActorPoseFlip(logger, actorDetailsRendered, poseFlipControlsRendered, false, false);
            return;
        }
        // Clamps a negative replay tick to 0, so the keyframe never lands before tick 0.
        int keyframeTick = Math.max(0, replayServer.getReplayTick());
        this.openReplayActorPoseFlipTick = keyframeTick;
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live == null) return;
            live.tracks.ensurePoseTrack(scene);
            // The pose keyframe is written again on every tick that reaches this point, so the
            // checks always start from the same known pose at keyframeTick.
            scene.setKeyframe(live.tracks.poseTrackIndex, keyframeTick, new ActorPoseKeyframe(runtimeSmokeActorPoseFlipRightArmPose()));
        });
        // If the seeded pose does not read back, the flip is not attempted and the next tick tries
        // again.
        boolean seeded = runtimeSmokeActorPoseFlipOriginal(editorState, keyframeTick);
        if (!seeded) {
            waitForActorPoseFlip(logger, actorDetailsRendered, poseFlipControlsRendered, false, false);
            return;
        }
        ActorCommandHistory.flipActorPose(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick, Set.of("right_arm", "left_arm"));
        boolean mirrored = runtimeSmokeActorPoseFlipMirrored(editorState, keyframeTick);
        boolean[] undone = new boolean[]{false};
        boolean[] redone = new boolean[]{false};
        boolean[] restored = new boolean[]{false};
        // The order undo, redo, undo matters. Each step is checked against the state it should
        // produce, and ending on undo leaves the actor back on the seeded pose.
        ActorSceneAccess.mutate(editorState, scene -> {
            scene.undo(description -> {});
            undone[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
            scene.redo(description -> {});
            redone[0] = runtimeSmokeActorPoseFlipMirrored(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
            scene.undo(description -> {});
            restored[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
        });
        // Any failed step ends the pose flip smoke for good. There is no retry once the flip has
        // been applied.
        if (!mirrored || !undone[0] || !redone[0] || !restored[0]) {
            this.openReplayActorPoseFlipFinished = true;
            logger.error("Replay Actor Studio pose flip runtime smoke failed: tick={}, actorDetailsRendered={}, poseFlipControlsRendered={}, seeded={}, mirrored={}, undone={}, redone={}, restored={}",
                this.openReplayActorPoseFlipTick,
                actorDetailsRendered,
                poseFlipControlsRendered,
                seeded,
                mirrored,
                undone[0],
                redone[0],
                restored[0]);
            return;
        }
        this.openReplayActorPoseFlipFinished = true;
        editorState.markSaved();
        logger.info("[Flash Replay] Replay Actor Studio pose flip runtime smoke flipped mirrored pose and restored undo");
    }

    /**
     * Logs at 40 and 200 calls only. It sets no finished flag and has no time limit.
     */
    private void waitForActorAppearanceEquipmentCommit(Logger logger, boolean committed, boolean undone, boolean redone) {
        this.openReplayActorAppearanceEquipmentCommitWaitTicks++;
        if (this.openReplayActorAppearanceEquipmentCommitWaitTicks == 40
            || this.openReplayActorAppearanceEquipmentCommitWaitTicks == 200) {
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment commit runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, committed={}, undone={}, redone={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                ActorPanelState.SELECTION.primary(),
                committed,
                undone,
                redone);
        }
    }


    /**
     * This wait logs on every call, unlike the throttled pose flip and reparent waits.
     */
    private void waitForActorAppearanceEquipmentPlayback(Logger LOGGER, int replayTick, boolean puppetPresent, boolean playbackMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, requested={}, tick={}, equipmentTick={}, primary={}, puppetPresent={}, playbackMatches={}, cleanup={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                openReplayActorAppearanceEquipmentPlaybackRequested,
                replayTick,
                openReplayActorAppearanceEquipmentPlaybackTick,
                ActorPanelState.SELECTION.primary(),
                puppetPresent,
                playbackMatches,
                openReplayActorAppearanceEquipmentPlaybackCleanupRequested);
    }

    private void waitForActorAppearanceEquipmentExport(Logger LOGGER, int replayTick, boolean puppetPresent, boolean playbackMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke waiting; replayUiActive={}, requested={}, observed={}, started={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, exportJobActive={}, output={}",
                ReplayUI.isActive(),
                openReplayActorAppearanceEquipmentExportRequested,
                openReplayActorAppearanceEquipmentExportObserved,
                openReplayActorAppearanceEquipmentExportStarted,
                replayTick,
                openReplayActorAppearanceEquipmentExportTick,
                puppetPresent,
                playbackMatches,
                FlashReplay.hasExportJob(),
                openReplayActorAppearanceEquipmentExportOutput);
    }

    private void waitForActorRenderModifiersExport(Logger LOGGER, int replayTick, boolean puppetPresent, boolean renderStateMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio render modifiers export runtime smoke waiting; replayUiActive={}, requested={}, observed={}, started={}, tick={}, modifierTick={}, puppetPresent={}, renderStateMatches={}, exportJobActive={}, output={}",
                ReplayUI.isActive(),
                openReplayActorRenderModifiersExportRequested,
                openReplayActorRenderModifiersExportObserved,
                openReplayActorRenderModifiersExportStarted,
                replayTick,
                openReplayActorRenderModifiersExportTick,
                puppetPresent,
                renderStateMatches,
                FlashReplay.hasExportJob(),
                openReplayActorRenderModifiersExportOutput);
    }

    private void waitForActorPoseFlip(Logger LOGGER, boolean actorDetailsRendered, boolean poseFlipControlsRendered, boolean seeded, boolean mirrored) {
        openReplayActorPoseFlipWaitTicks++;
        // Logs only on the 40th and 200th waiting call, so a stuck run logs twice instead of every
        // tick.
        if (openReplayActorPoseFlipWaitTicks == 40 || openReplayActorPoseFlipWaitTicks == 200) {
            LOGGER.info("[Flash Replay] Replay Actor Studio pose flip runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, actorDetailsRendered={}, poseFlipControlsRendered={}, seeded={}, mirrored={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    actorDetailsRendered,
                    poseFlipControlsRendered,
                    seeded,
                    mirrored);
        }
    }

    private void tickOpenReplayActorReparent(Logger LOGGER) {
        if (!openReplayFinished || openReplayActorReparentFinished) {
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();
        // The request runs once. Render flags are reset before the window opens, so only renders
        // after this request count as evidence.
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorReparentFinished, ReplayUI.isActive(), openReplayActorReparentRequested)) {
            openReplayActorReparentRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorTracksSection.resetRuntimeSmokeRenderedReparentControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        // The fixture is re-ensured on every tick before its presence is checked below.
        ensureOpenReplayActorPanelFixture();

        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorReparent(LOGGER, false, false, false, false);
            return;
        }

        // Selection, picker and tab requests repeat each tick until the render flags report the
        // details and reparent controls as drawn.
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
        ActorTracksSection.requestRuntimeSmokePoseEditorOpen();

        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        boolean reparentControlsRendered = ActorTracksSection.hasRuntimeSmokeRenderedReparentControls();
        // Nothing is written to the scene until both parts of the UI have actually rendered.
        if (!actorDetailsRendered || !reparentControlsRendered) {
            waitForActorReparent(LOGGER, actorDetailsRendered, reparentControlsRendered, false, false);
            return;
        }

        // Negative replay ticks are clamped so the keyframe is never keyed below 0; a tick of -1
        // seeds at 0.
        int keyframeTick = Math.max(0, replayServer.getReplayTick());
        // Recorded before seeding so the failure log can report which tick was used.
        openReplayActorReparentTick = keyframeTick;

        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live != null) {
                // The pose track must exist before setKeyframe, because poseTrackIndex is read
                // straight afterwards.
                live.tracks.ensurePoseTrack(scene);
                scene.setKeyframe(live.tracks.poseTrackIndex, keyframeTick, new ActorPoseKeyframe(runtimeSmokeActorReparentSeedPose()));
            }
        });
        boolean seeded = runtimeSmokeActorReparentKeyframePresent(editorState, keyframeTick);
        if (!seeded) {
            waitForActorReparent(LOGGER, actorDetailsRendered, reparentControlsRendered, false, false);
            return;
        }

        // The editor starts from the same seed pose the keyframe holds, so its parent snapshot
        // reflects only the override authored below.
        ActorPoseEditor.load(runtimeSmokeActorReparentSeedPose());
        boolean writerExecuted = runtimeSmokeAuthorReparentOverride();
        Map<String, String> authored = ActorPoseEditor.snapshotParents();
        // Passes only when the editor holds exactly one override, right_arm -> head. Any extra
        // entry fails the run even if the wanted one is present.
        boolean authoredValid = authored.size() == 1 && "head".equals(authored.get("right_arm"));

        boolean[] persisted = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live == null || live.tracks.poseTrackIndex < 0 || live.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
                return;
            }
            Keyframe keyframe = scene.keyframeTracks.get(live.tracks.poseTrackIndex).keyframesByTick.get(keyframeTick);
            if (keyframe instanceof ActorPoseKeyframe pose) {
                // Clearing before putAll leaves the keyframe holding exactly the authored map,
                // with no leftover entries from the seed or an earlier run.
                pose.parentOverrides.clear();
                pose.parentOverrides.putAll(authored);
            }
        });

        // Reads the keyframe back in a separate scene access, so this checks what was stored
        // rather than the local authored map.
        persisted[0] = runtimeSmokeActorReparentPersisted(editorState, keyframeTick);

        // Success and failure both set the finished flag, so the smoke runs to one outcome and
        // never retries.
        if (writerExecuted && authoredValid && persisted[0]) {
            openReplayActorReparentFinished = true;
            // Only the success path marks the editor state saved; a failed run leaves it unmarked.
            editorState.markSaved();
            LOGGER.info("[Flash Replay] Replay Actor Studio bone reparent runtime smoke authored, persisted, and applied a parent override");
            return;
        }

        openReplayActorReparentFinished = true;
        LOGGER.error("Replay Actor Studio bone reparent runtime smoke failed: tick={}, actorDetailsRendered={}, reparentControlsRendered={}, seeded={}, writerExecuted={}, authoredValid={}, persisted={}",
                openReplayActorReparentTick, actorDetailsRendered, reparentControlsRendered, seeded, writerExecuted, authoredValid, persisted[0]);
    }

    private void waitForActorReparent(Logger LOGGER, boolean actorDetailsRendered, boolean reparentControlsRendered, boolean seeded, boolean authored) {
        openReplayActorReparentWaitTicks++;
        // Throttled like the pose flip wait: only the 40th and 200th calls log.
        if (openReplayActorReparentWaitTicks == 40 || openReplayActorReparentWaitTicks == 200) {
            LOGGER.info("[Flash Replay] Replay Actor Studio bone reparent runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, actorDetailsRendered={}, reparentControlsRendered={}, seeded={}, authored={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    actorDetailsRendered,
                    reparentControlsRendered,
                    seeded,
                    authored);
        }
    }

    // Seed pose holding both bones of the reparent smoke: right_arm is later reparented onto head.
    private static Map<String, BodyPartPose> runtimeSmokeActorReparentSeedPose() {
        // Map.of gives an immutable map, so the keyframe and the editor cannot change the seed
        // pose in place.
        return Map.of(
                "right_arm", new BodyPartPose(0f, 0f, 0f, 0.1f, 0f, 0f, 1.0f, 1.0f, 1.0f, true, Optional.empty(), BodyPartPose.Mode.ADDITIVE),
                "head", new BodyPartPose(0f, 0f, 0f, 0f, 0.1f, 0f, 1.0f, 1.0f, 1.0f, true, Optional.empty(), BodyPartPose.Mode.ADDITIVE));
    }

    private static boolean runtimeSmokeAuthorReparentOverride() {
        String[] options = ActorPoseEditor.parentOverrideOptions("right_arm");
        String parentLabel = ActorPoseEditor.boneLabel("head");
        int picked = -1;
        // The search starts at 1, so slot 0 is never picked as the parent. It fails when the
        // "head" label is not among the offered options for right_arm.
        for (int i = 1; i < options.length; i++) {
            if (parentLabel.equals(options[i])) {
                picked = i;
                break;
            }
        }
        if (picked < 0) {
            return false;
        }
        // Slot 0 is selected first so the real pick is always a change from slot 0. This call's
        // result is ignored; only the second call decides success.
        ActorPoseEditor.setParentOverrideIndex("right_arm", 0);
        if (!ActorPoseEditor.setParentOverrideIndex("right_arm", picked)) {
            return false;
        }
        return true;
    }

    private static boolean runtimeSmokeActorReparentKeyframePresent(EditorState editorState, int tick) {
        // A one-element array lets the scene lambda hand its result back to the caller.
        boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            result[0] = actor != null
                    && actor.tracks.poseTrackIndex >= 0
                    && actor.tracks.poseTrackIndex < scene.keyframeTracks.size()
                    && scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick) instanceof ActorPoseKeyframe;
        });
        return result[0];
    }

    private static boolean runtimeSmokeActorReparentPersisted(EditorState editorState, int tick) {
        boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null || actor.tracks.poseTrackIndex < 0 || actor.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
                return;
            }
            Keyframe keyframe = scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick);
            if (!(keyframe instanceof ActorPoseKeyframe pose)) {
                return;
            }
            Map<String, String> persistedMap = pose.parentOverrides;
            boolean entryPresent = !persistedMap.isEmpty() && "head".equals(persistedMap.get("right_arm"));

            // This is a throwaway two-bone skeleton with both bones unparented, so reparenting
            // right_arm onto head cannot form a cycle here.
            ActorSkeleton skeleton = new ActorSkeleton(List.of(Bone.of("right_arm", null, 0.0f, 0.0f, 0.0f), Bone.of("head", null, 0.0f, 0.0f, 0.0f)));
            // A nonempty validation result is taken to mean the persisted map would be applied. An
            // empty map or a rejected entry fails the check.
            boolean honouredByApplier = !BoneParentOverrideValidator.validate(skeleton, persistedMap).isEmpty();

            result[0] = entryPresent && honouredByApplier;
        });
        return result[0];
    }

    /**
     * The identity is created on demand, so callers can write fields without a null check. This
     * mutates the actor passed in.
     */
    private static ActorIdentity runtimeSmokeIdentityForWrite(Actor actor) {
        if (actor.identity == null) {
            actor.identity = new ActorIdentity();
        }
        return actor.identity;
    }

    private static boolean runtimeSmokeActorMobAnimationAuthored(EditorState editorState, int startTick) {
        boolean[] authored = new boolean[]{false};
        // A negative start tick fails before the scene is touched.
        if (startTick < 0) {
            return false;
        }
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null) {
                return;
            }
            int animationIndex = actor.tracks.animationTrackIndex();
            int poseIndex = actor.tracks.poseTrackIndex;
            int motionIndex = actor.tracks.motionTrackIndex;
            // All three tracks must be in range, or the check fails without reading any keyframe.
            if (!runtimeSmokeTrackIndexValid(scene, animationIndex)
                    || !runtimeSmokeTrackIndexValid(scene, poseIndex)
                    || !runtimeSmokeTrackIndexValid(scene, motionIndex)) {
                return;
            }
            Keyframe animation = scene.keyframeTracks.get(animationIndex).keyframesByTick.get(startTick);
            Keyframe pose = scene.keyframeTracks.get(poseIndex).keyframesByTick.get(startTick);
            Keyframe motion = scene.keyframeTracks.get(motionIndex).keyframesByTick.get(startTick);
            // Duration 10 must match the startTick + 10 end key read by the movement check.
            authored[0] = animation instanceof ActorAnimationKeyframe source
                    && "minecraft:zombie".equals(source.entityTypeId)
                    && "walk".equals(source.stateId)
                    && source.durationTicks == 10
                    && pose instanceof ActorPoseKeyframe
                    && motion instanceof ActorMotionKeyframe;
        });
        return authored[0];
    }

    private static boolean runtimeSmokeActorMobAnimationMovementObserved(EditorState editorState, Entity puppet, int startTick) {
        boolean[] observed = new boolean[]{false};
        // A missing puppet or a negative start tick fails before the scene is touched.
        if (puppet == null || startTick < 0) {
            return false;
        }
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null) {
                return;
            }
            int motionIndex = actor.tracks.motionTrackIndex;
            if (!runtimeSmokeTrackIndexValid(scene, motionIndex)) {
                return;
            }
            KeyframeTrack motionTrack = scene.keyframeTracks.get(motionIndex);
            Keyframe start = motionTrack.keyframesByTick.get(startTick);
            // The end key sits 10 ticks after the start; a start of 20 reads the motion key at 30.
            Keyframe end = motionTrack.keyframesByTick.get(startTick + 10);
            if (!(start instanceof ActorMotionKeyframe startMotion) || !(end instanceof ActorMotionKeyframe endMotion)) {
                return;
            }

            // The baked span must move forward along z by at least 0.45 blocks, and the
            // puppet must stand within 0.08 blocks of the span's end position.
            double expectedDelta = endMotion.position.z - startMotion.position.z;
            boolean bakedDelta = expectedDelta >= 0.45;
            // Each axis is checked separately, not as a distance. A puppet off by 0.07 on all
            // three axes passes, though it is about 0.12 blocks away.
            boolean puppetAtBakedEnd = Math.abs(puppet.getX() - endMotion.position.x) < 0.08
                    && Math.abs(puppet.getY() - endMotion.position.y) < 0.08
                    && Math.abs(puppet.getZ() - endMotion.position.z) < 0.08;
            observed[0] = bakedDelta && puppetAtBakedEnd;
        });
        return observed[0];
    }

    private static boolean runtimeSmokeTrackIndexValid(EditorScene scene, int index) {
        return index >= 0 && index < scene.keyframeTracks.size();
    }

    /**
     * This overload reads a snapshot of the actors; the EditorScene overload below reads the live
     * scene inside a mutate.
     */
    private static boolean runtimeSmokeActorScaleEquals(EditorState editorState, UUID actorId, float expected) {
        Actor actor = ActorSceneAccess.find(ActorSceneAccess.snapshotActors(editorState), actorId);
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null && scaleEquals(identity, "pehkui:base", expected);
    }

    private static boolean runtimeSmokeActorScaleEquals(EditorScene scene, UUID actorId, float expected) {
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null && scaleEquals(identity, "pehkui:base", expected);
    }

    private static boolean runtimeSmokeActorAppearanceEquipmentBaseline(EditorState editorState) {
        List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return runtimeSmokeActorAppearanceEquipmentBaseline(ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
    }

    private static boolean runtimeSmokeActorAppearanceEquipmentCommitted(EditorState editorState) {
        List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return runtimeSmokeActorAppearanceEquipmentCommitted(ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
    }

    /**
     * Baseline and committed differ on every shared field: skin null vs set, scale 1.0 vs 1.5,
     * curios:back length 1 vs 2. A run that never commits cannot pass both.
     */
    private static boolean runtimeSmokeActorAppearanceEquipmentBaseline(Actor actor) {
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null
                && identity.skinFilePath == null
                && scaleEquals(identity, "pehkui:base", 1.0f)
                && stackIs(identity, 0, Items.DIAMOND_SWORD)
                && stackIs(identity, 39, Items.GOLDEN_HELMET)
                && stackIs(identity, 40, Items.SHIELD)
                && curioLength(identity, "curios:back") == 1;
    }

    /**
     * The skin is matched by filename suffix only, so any directory is accepted.
     */
    private static boolean runtimeSmokeActorAppearanceEquipmentCommitted(Actor actor) {
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null
                && identity.skinFilePath != null
                && identity.skinFilePath.endsWith("actor-appearance-equipment.png")
                && scaleEquals(identity, "pehkui:base", 1.5f)
                && stackIs(identity, 0, Items.NETHERITE_SWORD)
                && stackIs(identity, 38, Items.GOLDEN_CHESTPLATE)
                && stackIs(identity, 39, Items.DIAMOND_HELMET)
                && stackIs(identity, 40, Items.GOLDEN_APPLE)
                && curioLength(identity, "curios:back") == 2
                && curioStackIs(identity, "curios:back", 0, Items.ELYTRA)
                && curioStackIs(identity, "curios:back", 1, Items.FIREWORK_ROCKET);
    }

    /**
     * 1.5707964f is π/2 rounded to float, a quarter turn on the second rotation component.
     */
    private static Map<String, BodyPartPose> runtimeSmokeActorPoseFlipRightArmPose() {
        return Map.of("right_arm", new BodyPartPose(
                0f, 1.5707964f, 0f,
                0.35f, 0f, 0f,
                1f, 1f, 1f,
                true,
                Optional.empty(),
                BodyPartPose.Mode.ADDITIVE));
    }


    /**
     * The head is tilted 12.5° and turned -4°, stored as radians. Scale stays at 1, and the pose
     * is additive on top of the base animation.
     */
    private static Map<String, BodyPartPose> runtimeSmokeActorStudioReferenceHeadPose() {
        return Map.of(
            "head",
            new BodyPartPose(
                (float) Math.toRadians(12.5D),
                (float) Math.toRadians(-4.0D),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                1.0F,
                1.0F,
                1.0F,
                true,
                Optional.empty(),
                BodyPartPose.Mode.ADDITIVE
            )
        );
    }

    private static boolean runtimeSmokeActorPoseFlipOriginal(final EditorState editorState, final int tick) {
        // A lambda can only capture effectively final locals, so this one-slot array carries the
        // check result out of the mutate callback. The check always runs against the actor panel
        // fixture's id.
        final boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> result[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, tick));
        return result[0];
    }

    private static boolean runtimeSmokeActorPoseFlipMirrored(final EditorState editorState, final int tick) {
        final boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> result[0] = runtimeSmokeActorPoseFlipMirrored(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, tick));
        return result[0];
    }

    private static boolean runtimeSmokeActorPoseFlipOriginal(final EditorScene scene, final UUID actorId, final int tick) {
        final Map<String, BodyPartPose> parts = runtimeSmokeActorPoseAt(scene, actorId, tick);
        final BodyPartPose rightArm = parts.get("right_arm");
        // The unflipped pose must hold exactly one part, right_arm, at posX 0.35 with positive
        // yaw. The mirrored check below expects left_arm at -0.35 with negative yaw.
        return parts.size() == 1 && rightArm != null && nearly(rightArm.posX(), 0.35F) && sameYawSign(rightArm, 1);
    }

    private static boolean runtimeSmokeActorPoseFlipMirrored(final EditorScene scene, final UUID actorId, final int tick) {
        final Map<String, BodyPartPose> parts = runtimeSmokeActorPoseAt(scene, actorId, tick);
        final BodyPartPose leftArm = parts.get("left_arm");
        return parts.size() == 1 && leftArm != null && nearly(leftArm.posX(), -0.35F) && sameYawSign(leftArm, -1);
    }

    private static Map<String, BodyPartPose> runtimeSmokeActorPoseAt(final EditorScene scene, final UUID actorId, final int tick) {
        final Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        // A missing actor or a pose track index outside the scene's track list yields an empty
        // map. The flip checks then fail on size.
        if (actor == null || actor.tracks.poseTrackIndex < 0 || actor.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
            return Map.of();
        }

        final Keyframe keyframe = scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick);
        // If there is no keyframe at this tick, or the keyframe is not a pose keyframe, the result
        // is empty.
        return keyframe instanceof final ActorPoseKeyframe pose ? pose.parts : Map.of();
    }

    private static boolean nearly(final float value, final float expected) {
        return Math.abs(value - expected) < 0.0001F;
    }

    private static boolean sameYawSign(final BodyPartPose pose, final int sign) {
        final float yaw = pose.resolvedRotationZYX().y;
        // Yaw is in radians. 1.55 sits just under π/2 (about 1.5708), so only a near quarter-turn
        // in the expected direction passes. A small or opposite yaw fails.
        return sign > 0 ? yaw > 1.55F : yaw < -1.55F;
    }

    private static boolean runtimeSmokeCommittedEquipmentMatches(final LivingEntity living) {
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.NETHERITE_SWORD)
            && living.getItemBySlot(EquipmentSlot.CHEST).is(Items.GOLDEN_CHESTPLATE)
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
            && living.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.GOLDEN_APPLE);
    }

    private static boolean runtimeSmokeRenderModifierEquipmentMatches(final EditorState editorState, final LivingEntity living) {
        final UUID id = living.getUUID();
        final Float opacity = editorState.actorOpacity.get(id);
        final Integer bodyTint = editorState.actorBodyTint.get(id);
        // Both stacks must show foil while the actor is also listed in actorSuppressGlint. The
        // glint and the suppression request are checked together.
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.NETHERITE_SWORD)
            && living.getItemBySlot(EquipmentSlot.MAINHAND).hasFoil()
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
            && living.getItemBySlot(EquipmentSlot.HEAD).hasFoil()
            && opacity != null
            && Math.abs(opacity - 0.42F) < 0.0001F
            && bodyTint != null
            && bodyTint == 0xFFFF7A30
            && editorState.actorSuppressGlint.contains(id);
    }

    private static ItemStack runtimeSmokeGlintOverrideStack() {
        final ItemStack stack = new ItemStack(Items.NETHERITE_SWORD);
        // The glint override makes the stack render with foil without carrying any enchantment.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
        return stack;
    }

    private static ItemStack runtimeSmokeGlintArmorStack() {
        final ItemStack stack = new ItemStack(Items.DIAMOND_HELMET);
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
        return stack;
    }

    private static Vector3d runtimeSmokeActorExportActorPosition(final Entity camera) {
        // The actor is placed 4 blocks along +Z from the camera. With yaw 0 it faces +Z.
        return new Vector3d(camera.getX(), camera.getY(), camera.getZ() + 4.0D);
    }

    private static float runtimeSmokeActorExportActorYaw() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorExportCameraPosition(final Vector3d actorPosition) {
        // The camera sits 3 blocks further along +Z and 1.25 up. Yaw 180 faces -Z, back toward the
        // actor.
        return new Vec3(actorPosition.x, actorPosition.y + 1.25D, actorPosition.z + 3.0D);
    }

    private static float runtimeSmokeActorExportCameraYaw() {
        return 180.0F;
    }

    private static float runtimeSmokeActorExportCameraPitch() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorCustomCapeExportCameraPosition(final Vector3d actorPosition) {
        // The camera is 3.25 blocks along both +X and +Z. Yaw 135 looks along -X and -Z, toward
        // the actor.
        return new Vec3(actorPosition.x + 3.25D, actorPosition.y + 1.25D, actorPosition.z + 3.25D);
    }

    private static float runtimeSmokeActorCustomCapeExportCameraYaw() {
        return 135.0F;
    }

    private static float runtimeSmokeActorCustomCapeExportActorYaw() {
        return runtimeSmokeActorExportActorYaw();
    }

    private static float runtimeSmokeActorCustomCapeExportCameraPitch() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorMobAnimationExportCameraPosition(final Vector3d actorPosition) {
        // The camera is 4.25 blocks along -X. Yaw -90 looks along +X, toward the actor.
        return new Vec3(actorPosition.x - 4.25D, actorPosition.y + 1.25D, actorPosition.z + 0.35D);
    }

    private static float runtimeSmokeActorMobAnimationExportCameraYaw() {
        return -90.0F;
    }

    private static float runtimeSmokeActorMobAnimationExportCameraPitch() {
        return 0.0F;
    }

    private static boolean scaleEquals(final ActorIdentity identity, final String key, final float expected) {
        // A missing scale map or key counts as a mismatch, never as a default of 1.
        final Float value = identity.pehkuiScales == null ? null : identity.pehkuiScales.get(key);
        return value != null && Math.abs(value - expected) < 0.0001F;
    }

    private static boolean stackIs(final ActorIdentity identity, final int slot, final Item item) {
        // A missing inventory or an out-of-range slot reads as a mismatch instead of throwing.
        if (identity.inventory == null || slot < 0 || slot >= identity.inventory.length) {
            return false;
        }
        final ItemStack stack = identity.inventory[slot];
        return stack != null && stack.is(item);
    }

    private static int curioLength(final ActorIdentity identity, final String key) {
        final ItemStack[] arr = identity.curios == null ? null : identity.curios.get(key);
        // A missing curio map or key counts as zero slots.
        return arr == null ? 0 : arr.length;
    }

    private static boolean curioStackIs(final ActorIdentity identity, final String key, final int index, final Item item) {
        final ItemStack[] arr = identity.curios == null ? null : identity.curios.get(key);
        // A missing key or an out-of-range index reads as a mismatch instead of throwing.
        if (arr == null || index < 0 || index >= arr.length) {
            return false;
        }
        final ItemStack stack = arr[index];
        return stack != null && stack.is(item);
    }

    private static boolean runtimeSmokeActorTracksValid(final EditorScene scene, final Actor actor) {
        // All four per-actor track indices must be assigned (non-negative) before the shared-track
        // checks run.
        if (actor == null || actor.tracks == null
                || actor.tracks.motionTrackIndex < 0
                || actor.tracks.actionTrackIndex < 0
                || actor.tracks.equipmentTrackIndex < 0
                || actor.tracks.poseTrackIndex < 0) {
            return false;
        }

        final Set<Integer> seen = new HashSet<>();
        // The four required indices were checked above, so a negative entry here is skipped. Every
        // other index must be in range, non-null and distinct, so two track roles may not share
        // one keyframe track.
        for (final int index : actor.tracks.orderedIndices()) {
            if (index < 0) {
                continue;
            }
            if (index >= scene.keyframeTracks.size() || !seen.add(index) || scene.keyframeTracks.get(index) == null) {
                return false;
            }
        }

        return true;
    }

    private void ensureOpenReplayActorPanelFixture() {
        // The flag is set only after authoring succeeds. A missing editor state, replay server or
        // camera leaves it unset, so a later call tries again.
        if (this.openReplayActorPanelFixtureAuthored) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final EditorState editorState = EditorStateManager.getCurrent();
        final ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null) {
            return;
        }

        if (authorRuntimeSmokeActorPanelFixture(minecraft, editorState, replayServer)) {
            this.openReplayActorPanelFixtureAuthored = true;
            editorState.markSaved();
        }
    }

    private void ensureOpenReplayActorPlacementBlockerFixture() {
        final EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }

        ActorSceneAccess.mutate(editorState, scene -> {
            final Optional<Vector3d> sourcePosition = runtimeSmokeActorFirstMotionPosition(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (sourcePosition.isEmpty()) {
                return;
            }

            // There is no authored flag, so every call rebuilds the blocker. Removing it first
            // keeps one blocker per scene. It stands 2 blocks along +X from the panel actor's
            // first motion position.
            scene.removeActor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID);
            final Vector3d blockedPosition = new Vector3d(sourcePosition.get()).add(2.0D, 0.0D, 0.0D);
            final Actor blocker = new Actor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID, "Actor Placement Blocker Smoke", 0xF06A6A);
            blocker.spawnTick = 0;
            blocker.despawnTick = -1;
            blocker.entityTypeId = "minecraft:player";
            scene.actors().add(blocker);
            // The actor is added to the scene before its track is ensured. The keyframe is written
            // only after the motion track index has been assigned.
            blocker.tracks.ensureMotionTrack(scene);
            scene.setKeyframe(blocker.tracks.motionTrackIndex, 0, new ActorMotionKeyframe(blockedPosition, 0.0F, 0.0F, 0.0F, false, false, true));
        });
        // This runs even when the panel actor has no motion keyframe and nothing was changed.
        editorState.markSaved();
    }

    private void ensureOpenReplayActorMultiSelectFixture() {
        if (this.openReplayActorMultiSelectFixtureAuthored) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final EditorState editorState = EditorStateManager.getCurrent();
        final ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null) {
            return;
        }

        if (authorRuntimeSmokeActorMultiSelectFixture(minecraft, editorState, replayServer)) {
            this.openReplayActorMultiSelectFixtureAuthored = true;
            editorState.markSaved();
        }
    }

    /**
     * All six fixture actors must be present. One missing id fails the whole check.
     */
    private static boolean runtimeSmokeActorPanelMultiSelectFixturePresent(final EditorState editorState) {
        final List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID) != null;
    }

    private static boolean runtimeSmokeActorPanelFixturePresent(final EditorState editorState) {
        return ActorSceneAccess.find(ActorSceneAccess.snapshotActors(editorState), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID) != null;
    }

    private void ensureOpenReplayActorPanelFixtureForOpenedWindow() {
        // Authoring waits until the replay has finished opening and the actors window is open.
        if (!this.openReplayFinished || !FlashReplay.getConfig().internal.openedWindows.contains("actors")) {
            return;
        }

        ensureOpenReplayActorPanelFixture();
    }

    private boolean authorRuntimeSmokeActorPanelFixture(final Minecraft minecraft, final EditorState editorState, final ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        // If there is no camera entity, the local player is used. With neither, nothing is
        // authored and false is returned.
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        // A negative replay tick is clamped to 0, so spawn and keyframes never land before tick 0.
        final int tick = Math.max(0, replayServer.getReplayTick());
        final boolean designReferenceFixture = isOpenReplayActorStudioDesignReferenceScenario();
        // The design reference scenario uses a fixed position and facing (135°), independent of
        // the camera, so its layout is the same on every run. Otherwise the actor stands 1.5
        // blocks along +X from the camera.
        final Vector3d position = designReferenceFixture
            ? new Vector3d(128.5D, 64.0D, -42.25D)
            : new Vector3d(camera.getX() + 1.5D, camera.getY(), camera.getZ());
        final ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(
            position,
            designReferenceFixture ? 135.0F : camera.getYRot(),
            designReferenceFixture ? 0.0F : camera.getXRot(),
            designReferenceFixture ? 135.0F : camera.getYHeadRot(),
            false,
            false,
            true
        );

        final ActorIdentity identity = new ActorIdentity();
        // The slots follow the vanilla player inventory layout, which matches the items placed: 0
        // is the first hotbar slot, 36 to 39 are armour from feet to head, and 40 is the off hand.
        identity.inventory[0] = new ItemStack(Items.DIAMOND_SWORD);
        if (designReferenceFixture) {
            identity.inventory[36] = new ItemStack(Items.DIAMOND_BOOTS);
            identity.inventory[38] = new ItemStack(Items.GOLDEN_CHESTPLATE);
        } else {
            identity.inventory[39] = new ItemStack(Items.GOLDEN_HELMET);
            identity.inventory[40] = new ItemStack(Items.SHIELD);
        }
        identity.pehkuiScales.put("pehkui:base", 1.0F);
        identity.curios.put("curios:back", new ItemStack[] {new ItemStack(Items.ELYTRA)});

        final boolean playerPuppet = runtimeSmokeActorPanelUsesPlayerPuppet();
        final Actor actor = new Actor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
            playerPuppet ? "Player_07" : "Villager_07",
            designReferenceFixture ? 0xD7A84B : 0x4EA3FF);
        actor.spawnTick = tick;
        actor.despawnTick = -1;
        actor.entityTypeId = playerPuppet ? "minecraft:player" : "minecraft:villager";
        actor.identity = identity;

        ActorSceneAccess.mutate(editorState, scene -> {
            // Removing by id first means re-authoring replaces the panel actor instead of adding a
            // second one.
            scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, tick, initialMotion);
            // The equipment keyframe at spawn takes the same identity object the actor holds.
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, tick, new ActorEquipmentKeyframe(identity));
            if (designReferenceFixture) {
                scene.setKeyframe(actor.tracks.poseTrackIndex, tick, new ActorPoseKeyframe(runtimeSmokeActorStudioReferenceHeadPose()));
            }
        });

        // The new actor is selected so the panel shows it right away.
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        return true;
    }

    private boolean authorRuntimeSmokeActorMultiSelectFixture(final Minecraft minecraft, final EditorState editorState, final ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        final int tick = Math.max(0, replayServer.getReplayTick());
        // The camera pose is read once, before the mutate callback, so all five actors share the
        // same snapshot.
        final double cameraX = camera.getX();
        final double cameraY = camera.getY();
        final double cameraZ = camera.getZ();
        final float yaw = camera.getYRot();
        final float pitch = camera.getXRot();
        final float headYaw = camera.getYHeadRot();

        final ActorIdentity villager12Identity = new ActorIdentity();
        villager12Identity.inventory[0] = new ItemStack(Items.BOW);
        villager12Identity.inventory[39] = new ItemStack(Items.IRON_HELMET);
        final ActorIdentity armorIdentity = new ActorIdentity();
        armorIdentity.inventory[38] = new ItemStack(Items.IRON_CHESTPLATE);

        ActorSceneAccess.mutate(editorState, scene -> {
            // X offsets from the camera are -4.2, -3.0, -1.5, +3.0 and +4.2. They do not collide
            // with the panel actor's +1.5.
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID,
                "Villager_12",
                0xD7A84B,
                "minecraft:villager",
                villager12Identity,
                new Vector3d(cameraX - 1.5D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID,
                "Armor_Stand_02",
                0x80B7FF,
                "minecraft:armor_stand",
                armorIdentity,
                new Vector3d(cameraX - 3.0D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID,
                "Iron_Golem_01",
                0x74CA8A,
                "minecraft:iron_golem",
                new ActorIdentity(),
                new Vector3d(cameraX + 3.0D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID,
                "Cat_03",
                0xA5AAB6,
                "minecraft:cat",
                new ActorIdentity(),
                new Vector3d(cameraX + 4.2D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            // The helper returns nothing, so the cat is looked up again to hide it after it is
            // added.
            final Actor cat = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID);
            if (cat != null) {
                cat.visible = false;
            }
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID,
                "Horse_02",
                0xA5AAB6,
                "minecraft:horse",
                new ActorIdentity(),
                new Vector3d(cameraX - 4.2D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
        });

        return true;
    }

    /**
     * Any actor with the same id is removed first. Only motion and equipment keyframes are
     * written, so the pose track starts empty.
     */
    private static void addRuntimeSmokeDesignActor(final EditorScene scene,
                                                   final UUID actorId,
                                                   final String name,
                                                   final int colour,
                                                   final String entityTypeId,
                                                   final ActorIdentity identity,
                                                   final Vector3d position,
                                                   final float yaw,
                                                   final float pitch,
                                                   final float headYaw,
                                                   final int tick) {
        scene.removeActor(actorId);
        final Actor actor = new Actor(actorId, name, colour);
        actor.spawnTick = tick;
        actor.despawnTick = -1;
        actor.entityTypeId = entityTypeId;
        actor.identity = identity;
        scene.actors().add(actor);
        actor.tracks.ensureMotionTrack(scene);
        actor.tracks.ensureActionTrack(scene);
        actor.tracks.ensureEquipmentTrack(scene);
        actor.tracks.ensurePoseTrack(scene);

        final ActorMotionKeyframe motion = new ActorMotionKeyframe(position, yaw, pitch, headYaw, false, false, true);
        scene.setKeyframe(actor.tracks.motionTrackIndex, tick, motion);
        scene.setKeyframe(actor.tracks.equipmentTrackIndex, tick, new ActorEquipmentKeyframe(identity));
    }

/*
 * Drives each replay runtime smoke check as a small tick-driven state machine. Each check only
 * starts once openReplayFinished is set, and it stops being ticked once its own Finished flag is
 * set. The Requested flags make each setup step happen once, and the WaitTicks counters only drive
 * periodic progress logs and timeouts.
 */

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

/*
 * Per-call state machines that drive runtime smoke checks against an open replay: fast-seek target
 * parity, and timeline play/pause through injected clicks. Each method advances at most one phase
 * per call. It returns early without counting toward its timeout while the server, replay UI or
 * rendered timeline is missing.
 */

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


    /**
     * Uses the player's current position and rotation, with no forced editor state. Returns null
     * when there is no player.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              int width,
                                                              int height) throws Exception {
        LocalPlayer player = mc.player;
        if (player == null) {
            return null;
        }
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                player.position(),
                player.getYRot(),
                player.getXRot(),
                null,
                width,
                height
        );
    }

    /**
     * Defaults to 3840x2160 with no forced editor state.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch) throws Exception {
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                null,
                3840,
                2160
        );
    }

    /**
     * Defaults to 3840x2160 and keeps the forced editor state.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch,
                                                              EditorState forcedEditorState) throws Exception {
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                forcedEditorState,
                3840,
                2160
        );
    }

    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch,
                                                              EditorState forcedEditorState,
                                                              int width,
                                                              int height) throws Exception {
        LocalPlayer player = mc.player;
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (player == null || editorState == null || replayServer == null) {
            return null;
        }

        String encoder = chooseRuntimeSmokeH264Encoder(width, height);
        // Only a missing encoder marks the 4K run finished; a missing player, state or server
        // returns null and leaves the flag unset.
        if (encoder == null) {
            logger.error("Replay 4K export runtime smoke could not find an H.264 encoder");
            this.openReplay4kExportFinished = true;
            return null;
        }

        // The output lives under the game directory. The parent is created and any earlier file
        // deleted, so a stale file from a past run is never mistaken for this export.
        Path output = FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/" + outputName);
        Files.createDirectories(output.getParent());
        Files.deleteIfExists(output);
        int totalTicks = replayServer.getTotalReplayTicks();
        CinematicShot activeShot = null;
        ExportCinematicRef cinematicRef = ExportCinematicRef.EMPTY;
        CinematicRuntimeEditor runtimeEditor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (runtimeEditor != null) {
            // If the runtime editor throws IllegalStateException, the export falls back to no
            // active shot and the EMPTY cinematic ref.
            try {
                activeShot = runtimeEditor.activeShot();
                cinematicRef = runtimeEditor.activeExportRef();
            } catch (IllegalStateException ignored) {
                activeShot = null;
                cinematicRef = ExportCinematicRef.EMPTY;
            }
        }

        // A forced plan wins outright; otherwise the range and ref come from the active shot, its
        // ref and the replay length.
        RuntimeSmoke4kExportPlan plan = forcedPlan == null
                ? resolveRuntimeSmoke4kExportPlan(activeShot, cinematicRef, totalTicks)
                : forcedPlan;

        // A live state is copied so the export cannot change the open editor; a forced state is
        // used as passed, with no copy.
        EditorState exportState = forcedEditorState == null ? editorState.copy() : forcedEditorState;
        // Fixed 60 fps MP4/H.264 with no audio codec; SSAA follows the instance flag, and every
        // call gets a new random UUID.
        return new ExportSettings(
                exportName,
                exportState,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                width,
                height,
                plan.startTick(),
                plan.endTick(),
                60.0D,
                false,
                VideoContainer.MP4,
                VideoCodec.H264,
                encoder,
                0,
                false,
                this.openReplay4kExportSsaa,
                true,
                false,
                false,
                (AudioCodec) null,
                output,
                null,
                plan.cinematicRef().projectId(),
                plan.cinematicRef().sceneId(),
                plan.cinematicRef().shotId(),
                plan.cinematicRef().takeId(),
                null,
                UUID.randomUUID()
        );
    }

    /**
     * Turns off every world layer and the hotbar. Sky and fog share one colour, and fog start
     * equals end at 512. Changes the passed state in place and returns the same instance.
     */
    static EditorState runtimeSmokeVisualInvariantEditorState(EditorState editorState) {
        editorState.replayVisuals.renderSky = false;
        editorState.replayVisuals.skyColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.renderBlocks = false;
        editorState.replayVisuals.renderEntities = false;
        editorState.replayVisuals.renderPlayers = false;
        editorState.replayVisuals.renderParticles = false;
        editorState.replayVisuals.renderNametags = false;
        editorState.replayVisuals.renderBeaconBeams = false;
        editorState.replayVisuals.showHotbar = false;
        editorState.replayVisuals.overrideFog = true;
        editorState.replayVisuals.overrideFogColour = true;
        editorState.replayVisuals.fogColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.overrideFogStart = 512.0f;
        editorState.replayVisuals.overrideFogEnd = 512.0f;
        return editorState;
    }

    /**
     * Same look as the visual invariant state, but with blocks rendered. It also adds a block
     * override keyframe at tick 1 that puts a purple shulker box at the fixture position. The
     * passed state is changed in place and returned.
     */
    static EditorState runtimeSmokeBlockOutlineEditorState(EditorState editorState) {
        editorState.replayVisuals.renderSky = false;
        editorState.replayVisuals.skyColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.renderBlocks = true;
        editorState.replayVisuals.renderEntities = false;
        editorState.replayVisuals.renderPlayers = false;
        editorState.replayVisuals.renderParticles = false;
        editorState.replayVisuals.renderNametags = false;
        editorState.replayVisuals.renderBeaconBeams = false;
        editorState.replayVisuals.showHotbar = false;
        editorState.replayVisuals.overrideFog = true;
        editorState.replayVisuals.overrideFogColour = true;
        editorState.replayVisuals.fogColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.overrideFogStart = 512.0f;
        editorState.replayVisuals.overrideFogEnd = 512.0f;

        BlockOverrideKeyframe blockFixture = new BlockOverrideKeyframe();
        blockFixture.setBlock(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getX(),
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getY(),
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getZ(),
                Blocks.PURPLE_SHULKER_BOX.defaultBlockState()
        );
        KeyframeTrack blockTrack = new KeyframeTrack(BlockOverrideKeyframeType.INSTANCE);
        blockTrack.keyframesByTick.put(1, blockFixture);
        // The scene is changed only under a write stamp, and the finally always releases it, even
        // if the add throws.
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            scene.keyframeTracks.add(blockTrack);
        } finally {
            editorState.release(stamp);
        }
        return editorState;
    }

    /**
     * Also places the box in the client level, matching the keyframe fixture. Flag 3 is block
     * update plus client notify. Does nothing when there is no level.
     */
    private static void runtimeSmokePlaceBlockOutlineClientFixture(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        mc.level.setBlock(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS,
                Blocks.PURPLE_SHULKER_BOX.defaultBlockState(),
                3
        );
    }

    /**
     * Splits 0xRRGGBB into 0..1 channels, e.g. 0x4EA3D8 gives 78/255≈0.306, 163/255≈0.639,
     * 216/255≈0.847.
     */
    private static float[] rgbToUnitFloats(int rgb) {
        return new float[]{
                ((rgb >> 16) & 0xFF) / 255.0f,
                ((rgb >> 8) & 0xFF) / 255.0f,
                (rgb & 0xFF) / 255.0f
        };
    }

    /**
     * Eight blocks above the camera entity; with pitch -82 it looks nearly straight up, since
     * negative pitch is upward in Minecraft.
     */
    private static Vec3 runtimeSmokeVisualInvariantCameraPosition(Entity camera) {
        return new Vec3(camera.getX(), camera.getY() + 8.0D, camera.getZ());
    }

    private static float runtimeSmokeVisualInvariantCameraYaw() {
        return 0.0f;
    }

    private static float runtimeSmokeVisualInvariantCameraPitch() {
        return -82.0f;
    }

    /**
     * For the fixture (0, 96, 0) this gives (0.5, 94.9, -3.0): centred on the block in x, 1.1
     * below it and 3 blocks toward -z. With yaw 0 and pitch 0 it looks level along +z at the box.
     */
    private static Vec3 runtimeSmokeBlockOutlineCameraPosition(Entity camera) {
        return new Vec3(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getX() + 0.5D,
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getY() - 1.1D,
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getZ() - 3.0D
        );
    }

    private static float runtimeSmokeBlockOutlineCameraYaw() {
        return 0.0f;
    }

    private static float runtimeSmokeBlockOutlineCameraPitch() {
        return 0.0f;
    }

    private static String chooseRuntimeSmokeH264Encoder(int width, int height) {
        return chooseRuntimeSmokeH264EncoderForDelivery(width, height, VideoCodec.H264.getEncoders());
    }

    /**
     * Picks the first of "h264_videotoolbox", then "libx264", that appears in the list, else the
     * first listed encoder; the pick always goes through encoderForDelivery with the size and the
     * full list. Returns null for a null or empty list.
     */
    static String chooseRuntimeSmokeH264EncoderForDelivery(int width, int height, String[] encoders) {
        if (encoders == null || encoders.length == 0) {
            return null;
        }
        for (String preferred : new String[]{"h264_videotoolbox", "libx264"}) {
            for (String encoder : encoders) {
                if (preferred.equals(encoder)) {
                    return H264ExportCompatibilityPlan.encoderForDelivery(encoder, width, height, encoders);
                }
            }
        }
        return H264ExportCompatibilityPlan.encoderForDelivery(encoders[0], width, height, encoders);
    }
}
