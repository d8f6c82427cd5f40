package com.mivefen.flashreplay;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the runtime smoke settings from environment variables and reports which scenario is
 * active. It also lists the release smoke rows and the manual live gates.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * Holds one accepted lowercase scenario name, or the empty string when the smoke is disabled.
     */
    private final String scenario;
    /**
     * Null when no replay path was supplied.
     */
    private final Path replayPath;
    private final boolean openReplay4kExportSsaa;
    /**
     * Tick settings come from their own environment variables, with fallbacks of 160 for warmup
     * and 120 for target.
     */
    private final int fastSeekWarmupTick;
    private final int fastSeekTargetTick;
    private boolean recordEntityClipFinished;
    private int recordEntityClipWaitTicks;
    private int recordEntityClipReadyTicks;
    private Set<UUID> recordEntityClipPreexistingSaveLastIds;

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
}
