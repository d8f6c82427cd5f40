package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorActionInspectorSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorIdentitySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorInventoryGrid;
import com.mivefen.flashreplay.editor.ui.actor.ActorLifecycleSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPerformanceSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePresetSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneComposerSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSummarySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorToolModeService;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.actor.PerformanceClipService;
import com.mivefen.flashreplay.editor.ui.actor.SceneComposerService;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import java.util.Optional;
import java.util.UUID;
import org.slf4j.Logger;

/**
 * Runtime smoke checks for the replay Actor Studio, including the performance scene check and the
 * panel tabs check.
 */
final class FlashReplayRuntimeSmoke {

	/**
	 * Fixed id of the fixture actor; both checks select it and look it up in the scene by this id.
	 */
	private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID =
			UUID.fromString("00000000-0000-0000-0000-00000000a506");
	private boolean openReplayFinished;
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

}
