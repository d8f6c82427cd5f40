package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorSelectionModel;
import com.mivefen.flashreplay.editor.ui.actor.ActorStudioToolbar;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService;
import com.mivefen.flashreplay.editor.ui.actor.ActorTransformSession;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.editor.ui.windows.ActorTransformGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CameraHudKnobs;
import com.mivefen.flashreplay.editor.ui.windows.CinematicMetricsWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicProjectWindow;
import com.mivefen.flashreplay.editor.ui.windows.DialoguePanelWindow;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.editor.ui.windows.WindowType;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.slf4j.Logger;

/**
 * Runs replay-editor smoke scenarios one tick at a time. Each scenario keeps its own requested
 * flag, finished flag and wait-tick counter, so scenarios do not share progress.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * Fixed ids let every tick find, select or remove the same fixture actors.
     */
    private static final UUID OPEN_REPLAY_ACTOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a501");
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a507");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50b");
    /**
     * Window ids added to the opened-window config. This default set has no "dialogue", so the
     * dialogue check below counts as passed.
     */
    private static final Set<String> OPEN_REPLAY_EDITOR_UI_WINDOWS = Set.of(
            "render_filter",
            "cinematic_project",
            "cinematic_curve_editor",
            "cinematic_metrics",
            "actors"
    );
    /**
     * Used only by the "open-replay-editor-ui-all-windows" scenario.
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
    private final String scenario;
    private boolean openReplayFinished;
    private boolean openReplayEditorUiRequested;
    private boolean openReplayEditorUiFinished;
    private int openReplayEditorUiWaitTicks;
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
    private boolean openReplayActorMultiSelectFinished;
    private int openReplayActorMultiSelectWaitTicks;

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
}
