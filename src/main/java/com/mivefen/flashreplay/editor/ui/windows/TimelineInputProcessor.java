package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.CopiedKeyframes;
import com.mivefen.flashreplay.editor.SavedTrack;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.KeyframeRelativeOffsets;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.ReplayTransportDiagnostics;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.state.RealTimeMapping;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiMouseButton;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

import org.joml.Vector2f;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Keyboard + mouse interaction handling for {@link TimelineWindow}.
 *
 * <p>{@link #handleKeyPresses} samples the per-frame keyboard state and applies
 * the playback / nudge / scrub / nav / undo / export-mark / clipboard shortcuts,
 * {@link #handleClick} routes a mouse click to the ruler, zoom-bar or per-track
 * handler, and {@link #releaseGrabbed} releases every grabbed drag handle and
 * commits a pending drag-select or playhead scrub.
 */
final class TimelineInputProcessor {
	private TimelineInputProcessor() { }

	/** Arrow-key keyframe nudge step in ticks with SHIFT held (1 tick otherwise). */
	private static final int KEYFRAME_NUDGE_COARSE_STEP=5;

	/** LEFT/RIGHT playhead scrub: fine (1t) and coarse (5t, ctrl/cmd-held) steps. */
	private static final int SCRUB_FINE_STEP=1,SCRUB_COARSE_STEP=5;

	/**
	 * The keyboard shortcuts pressed this frame, read once per frame by
	 * {@link #handleKeyPresses}. Undo/redo use ctrl/cmd; copy/paste use the
	 * platform modifier (left super on macOS, left control elsewhere). The
	 * playback keys: [ and ] change the speed, comma and period step one tick
	 * (one second with SHIFT), HOME and END jump to the start and the end.
	 */
	private static final class KeyChord {
		final boolean pause, left, right, shift, navNext, navPrev, undo, redo;
		final boolean markIn, markOut, delete, copy, paste, escape;
		final boolean speedDown, speedUp, stepBackward, stepForward, toStart, toEnd;

		private KeyChord(boolean pause, boolean left, boolean right, boolean shift, boolean navNext, boolean navPrev, boolean undo, boolean redo, boolean markIn, boolean markOut, boolean delete, boolean copy, boolean paste, boolean escape, boolean speedDown, boolean speedUp, boolean stepBackward, boolean stepForward, boolean toStart, boolean toEnd) {
			this.pause=pause; this.left=left; this.right=right; this.shift=shift;
			this.navNext=navNext; this.navPrev=navPrev; this.undo=undo; this.redo=redo;
			this.markIn=markIn; this.markOut=markOut; this.delete=delete;
			this.copy=copy; this.paste=paste; this.escape=escape;
			this.speedDown=speedDown; this.speedUp=speedUp; this.stepBackward=stepBackward;
			this.stepForward=stepForward; this.toStart=toStart; this.toEnd=toEnd;
		}

		static KeyChord sample() {
			// Only the left-side modifier counts for copy and paste; right control or super do
			// nothing.
			boolean copyPasteModifier=Util.getPlatform()==Util.OS.OSX ? ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SUPER) : ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL);
			boolean ctrlOrCmd=ReplayUI.isCtrlOrCmdDown();
			return new KeyChord(
				pressed(GLFW.GLFW_KEY_P),
				pressed(GLFW.GLFW_KEY_LEFT),
				pressed(GLFW.GLFW_KEY_RIGHT),
				ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT),
				pressed(GLFW.GLFW_KEY_UP),
				pressed(GLFW.GLFW_KEY_DOWN),
				pressed(GLFW.GLFW_KEY_Z) && ctrlOrCmd,
				pressed(GLFW.GLFW_KEY_Y) && ctrlOrCmd,
				pressed(GLFW.GLFW_KEY_I),
				pressed(GLFW.GLFW_KEY_O),
				pressed(GLFW.GLFW_KEY_DELETE) || pressed(GLFW.GLFW_KEY_BACKSPACE),
				copyPasteModifier && pressed(GLFW.GLFW_KEY_C),
				copyPasteModifier && pressed(GLFW.GLFW_KEY_V),
				pressed(GLFW.GLFW_KEY_ESCAPE),
				pressed(GLFW.GLFW_KEY_LEFT_BRACKET),
				pressed(GLFW.GLFW_KEY_RIGHT_BRACKET),
				pressed(GLFW.GLFW_KEY_COMMA),
				pressed(GLFW.GLFW_KEY_PERIOD),
				pressed(GLFW.GLFW_KEY_HOME),
				pressed(GLFW.GLFW_KEY_END)
			);
		}

		private static boolean pressed(int glfwKey) {
			// Auto-repeat is off, so a held key fires once per physical press.
			return ImGui.isKeyPressed(glfwKey, false);
		}
	}

	static void handleKeyPresses(ReplayServer replayServer, int cursorTicks, int totalTicks) {
		EditorScene editorScene=TimelineWindow.editorScene();
		EditorState editorState=TimelineWindow.editorState();
		List<SelectedKeyframes> selectedKeyframesList=TimelineWindow.selectedKeyframesList();
		KeyChord keys=KeyChord.sample();

		/* escape cancels every in-progress drag (export bar, dragged actor,
		dragged keyframe track, grabbed keyframe, marquee) without committing;
		the export bar / zoom bar snap back to their grab-time snapshots */
		if(keys.escape) {
			// Escape runs before every other shortcut, so a drag cancelled this frame is not also
			// nudged, scrubbed or committed by later keys.
			cancelActiveDrags(editorScene, editorState, totalTicks);
		}

		// The playback keys act through the same calls as the transport buttons.
		if(keys.pause) TimelinePlaybackShortcuts.playPause(replayServer);
		if(keys.speedDown) TimelinePlaybackShortcuts.speedDown(replayServer);
		if(keys.speedUp) TimelinePlaybackShortcuts.speedUp(replayServer);
		if(keys.stepBackward) {
			if(keys.shift) TimelinePlaybackShortcuts.jumpBackwardSecond(replayServer);
			else TimelinePlaybackShortcuts.stepBackward(replayServer);
		}
		if(keys.stepForward) {
			if(keys.shift) TimelinePlaybackShortcuts.jumpForwardSecond(replayServer);
			else TimelinePlaybackShortcuts.stepForward(replayServer);
		}
		if(keys.toStart) TimelinePlaybackShortcuts.jumpToStart(replayServer);
		if(keys.toEnd) TimelinePlaybackShortcuts.jumpToEnd(replayServer);

		// With a selection, LEFT/RIGHT move keyframes and the playhead stays put; the scrub runs
		// only when nothing was nudged.
		boolean keyframeNudged=applySelectionNudge(editorScene, editorState, selectedKeyframesList, keys, totalTicks);
		if(!keyframeNudged) {
			applyPlayheadScrub(replayServer, keys, cursorTicks, totalTicks);
		}

		if(keys.navNext) {
			int destinationTick=TimelineInputLogic.nextNavigationTick(
				editorScene.exportStartTicks, editorScene.exportEndTicks, cursorTicks, totalTicks,
				replayServer.getMetadata().replayMarkers, trackTickMaps(editorScene)
			);
			seekAndForceApply(replayServer, destinationTick);
		}
		if(keys.navPrev) {
			int destinationTick=TimelineInputLogic.previousNavigationTick(
				editorScene.exportStartTicks, editorScene.exportEndTicks, cursorTicks,
				replayServer.getMetadata().replayMarkers, trackTickMaps(editorScene)
			);
			seekAndForceApply(replayServer, destinationTick);
		}

		if(keys.undo) {
			// Every scene mutation in this class is preceded by upgradeToSceneWrite.
			TimelineWindow.upgradeToSceneWrite();
			editorScene.undo(ReplayUI::setInfoOverlayShort);
			// Undo and redo replace scene content, so selected ticks and the edited keyframe may
			// no longer exist; both are reset rather than revalidated.
			selectedKeyframesList.clear();
			TimelineWindow.setEditingKeyframe(-1, -1);
			editorState.markDirty();
		}
		if(keys.redo) {
			TimelineWindow.upgradeToSceneWrite();
			editorScene.redo(ReplayUI::setInfoOverlayShort);
			selectedKeyframesList.clear();
			TimelineWindow.setEditingKeyframe(-1, -1);
			editorState.markDirty();
		}

		/* I/O mark hotkeys: I pins the export start, O the end, at the playhead */
		if(keys.markIn || keys.markOut) {
			int[] bounds = TimelineInputLogic.exportBoundsFromInOut(
				keys.markIn, keys.markOut, cursorTicks
			);
			TimelineWindow.upgradeToSceneWrite();
			editorScene.setExportTicks(bounds[0], bounds[1], totalTicks);
			editorState.markDirty();
		}

		if(keys.delete) {
			if(!selectedKeyframesList.isEmpty()) TimelineSelection.removeAllSelectedKeyframes();
		}

		if(keys.copy) {
			if(!selectedKeyframesList.isEmpty()) TimelineSelection.performCopy(totalTicks, false, false, false);
		}

		if(keys.paste) {
			pasteFromClipboard(editorScene, editorState, cursorTicks, totalTicks);
		}
	}

	/**
	 * LEFT/RIGHT arrow keys nudge all selected keyframes by 1 tick; with SHIFT
	 * held, 5 ticks. Returns whether a nudge was applied -- the caller then
	 * skips the LEFT/RIGHT playhead scrub.
	 */
	private static boolean applySelectionNudge(EditorScene editorScene, EditorState editorState, List<SelectedKeyframes> selectedKeysList, KeyChord keys, int totalTicks) {
		if(selectedKeysList.isEmpty()) return false;

		// Example: SHIFT+RIGHT gives dir 5 and the label "+5"; a plain LEFT gives dir -1 and "-1".
		int step = keys.shift ? KEYFRAME_NUDGE_COARSE_STEP : SCRUB_FINE_STEP;
		int dir = keys.left ? -step : keys.right ? step : 0;
		if(dir == 0) return false;
		TimelineWindow.upgradeToSceneWrite();

		String offsetLabel = dir > 0 ? "+" + dir : Integer.toString(dir);
		TimelineKeyframeEdit.moveSelectedKeyframes(
			editorScene, editorState, selectedKeysList, dir, totalTicks,
			I18n.get("flashreplay.nudged_n_keyframes", offsetLabel)
		);
		return true;
	}

	/**
	 * LEFT/RIGHT arrow keys scrub the playhead 1t (5t with ctrl/cmd held).
	 * Backward steps are accumulated and flushed once LEFT is released.
	 */
	private static void applyPlayheadScrub(ReplayServer replayServer, KeyChord keys, int cursorTicks, int totalTicks) {
		int step = ReplayUI.isCtrlOrCmdDown() ? SCRUB_COARSE_STEP : SCRUB_FINE_STEP;
		if(keys.left) {
			// Backward steps are buffered rather than sought one by one; releaseGrabbed also
			// flushes the buffer, so a release through either path applies it once.
			TimelineWindow.addPendingStepBackwardsTicks(step);
		} else if(TimelineWindow.pendingStepBackwardsTicks() > 0 && !ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT)) {
			flushPendingStepBackwards(replayServer);
		}

		if(keys.right) {
			// Clamped to the end, e.g. cursor 98 of 100 with a coarse step of 5 seeks to 100.
			seekAndForceApply(replayServer, Math.min(totalTicks, cursorTicks + step));
		}
	}

	private static void pasteFromClipboard(EditorScene editorScene, EditorState editorState, int cursorTicks, int totalTicks) {
		try {
			String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard().trim();
			// The brace check rejects plain text before Gson sees it; anything that still fails to
			// parse or apply lands in the catch below.
			if (!clipboard.startsWith("{") || !clipboard.endsWith("}")) return;
			CopiedKeyframes copiedKeyframes = FlashReplayGson.COMPRESSED.fromJson(clipboard, CopiedKeyframes.class);
			KeyframeRelativeOffsets offsets = buildPasteOffsets(copiedKeyframes);
			// The write upgrade comes after parsing, so unreadable clipboard content never takes
			// the scene write.
			TimelineWindow.upgradeToSceneWrite();
			int overwritten = 0;
			for (SavedTrack savedTrack : copiedKeyframes.tracks()) {
				overwritten += savedTrack.applyToScene(editorScene, cursorTicks, totalTicks, offsets);
			}
			// The overlay and dirty flag only follow a paste that changed at least one keyframe.
			if (overwritten > 0) {
				ReplayUI.setInfoOverlay(I18n.get("flashreplay.pasted_n_keyframes_from_clipboard", overwritten));
				editorState.markDirty();
			}
		} catch (Exception ignored) {
			// clipboard content that isn't valid copied keyframes is ignored
		}
	}

	/**
	 * Build relative-offset mapping for clipboard paste: each of position, yaw
	 * and pitch is remapped onto the current player only when the copied data
	 * carries a relative value for it.
	 */
	private static KeyframeRelativeOffsets buildPasteOffsets(CopiedKeyframes copiedKeyframes) {
		KeyframeRelativeOffsets offsets = new KeyframeRelativeOffsets();
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a local player nothing is remapped and the copied values are pasted as they are.
		if (player == null) {
			return offsets;
		}

		if (copiedKeyframes.relativePosition != null) {
			offsets.oldOrigin = copiedKeyframes.relativePosition;
			offsets.newOrigin = new Vector3d(player.getX(), player.getY(), player.getZ());
		}
		if (copiedKeyframes.relativeYaw != null) {
			offsets.oldYaw = copiedKeyframes.relativeYaw;
			// The 1.0F partial tick reads the player's rotation at the end of the current tick.
			offsets.newYaw = player.getViewYRot(1.0F);
		}
		if (copiedKeyframes.relativePitch != null) {
			offsets.oldPitch = copiedKeyframes.relativePitch;
			offsets.newPitch = player.getViewXRot(1.0F);
		}

		return offsets;
	}

	/**
	 * Handles a mouse click on the timeline: releases any previous grab, clears
	 * the selection (keeping a backup for ctrl multi-selection), then lets the
	 * ruler, the zoom bar and finally the keyframe tracks consume the click.
	 */
	static void handleClick(
		ReplayServer replayServer, int totalTicks, float contentY
	) {
		// Releasing first commits the previous drag-select, playhead scrub and keyframe grab
		// before the selection is rebuilt for this click.
		releaseGrabbed(replayServer, totalTicks, contentY);

		List<SelectedKeyframes> selectedKeysList = TimelineWindow.selectedKeyframesList();
		//backup used for holding CTRL for multiselection
		List<SelectedKeyframes> savedSelected=new ArrayList<>(selectedKeysList);
		selectedKeysList.clear();
		boolean leftClick=ImGui.isMouseClicked(ImGuiMouseButton.Left);
		boolean rightClick=ImGui.isMouseClicked(ImGuiMouseButton.Right);

		if(handleRulerClick(replayServer, leftClick)) {
			return;
		} else if(handleZoomBarClick(leftClick)) {
			return;
		}

		handleTrackClick(
			replayServer, savedSelected, selectedKeysList,
			leftClick, rightClick, contentY
		);
	}

	/**
	 * Handles a click on a transport-strip button. Skip buttons jump to the
	 * neighbouring replay marker or shot boundary; slow-down / fast-forward
	 * step through the replay tick speeds. @return whether the action was handled
	 */
	static boolean handleTransportClick(ReplayServer replayServer, TimelineTransportAction action) {
		// Disarming first keeps the press on the transport button from being read as a playhead
		// grab and committed as a scrub on release.
		disarmPlayheadGrabForTransportClick();
		int cursorTicks=TimelineWindow.getCursorTick();
		boolean shiftHeld=isShiftHeld();
		switch(action) {
			case SKIP_BACKWARD -> {
				int[] shotBoundaries=activeShotBoundaries();
				boolean shotAxisActive=TimelineTransportTargets.cyclesShotBoundaries(shotBoundaries, shiftHeld);
				// floorKey(cursor-1) looks strictly below the cursor, so a marker sitting on the
				// playhead is skipped. Example: cursor 200 with markers at 150 and 200 targets
				// 150.
				Integer lowerNeighborTick=replayServer.getMetadata().replayMarkers.floorKey(cursorTicks-1);
				replayServer.goToReplayTick(TimelineTransportTargets.skipBackwardTarget(cursorTicks, lowerNeighborTick, shotBoundaries, shotAxisActive));
				return true;
			}
			case SLOW_DOWN -> {
				float reduced=TimelineInputLogic.steppedTickRate(
					TimelineWindow.replayTickSpeeds(), replayServer.getDesiredTickRate(true), TimelineInputLogic.TickRateStep.SLOWER
				);
				replayServer.setDesiredTickRate(reduced, true);
				return true;
			}
			case PLAY_PAUSE -> {
				togglePaused(replayServer);
				return true;
			}
			case FAST_FORWARD -> {
				float increased=TimelineInputLogic.steppedTickRate(
					TimelineWindow.replayTickSpeeds(), replayServer.getDesiredTickRate(true), TimelineInputLogic.TickRateStep.FASTER
				);
				replayServer.setDesiredTickRate(increased, true);
				return true;
			}
			case SKIP_FORWARD -> {
				int[] shotBoundaries=activeShotBoundaries();
				boolean shotAxisActive=TimelineTransportTargets.cyclesShotBoundaries(shotBoundaries, shiftHeld);
				// ceilingKey(cursor+1) looks strictly above the cursor, mirroring the backward
				// skip.
				Integer higherNeighborTick=replayServer.getMetadata().replayMarkers.ceilingKey(cursorTicks+1);
				replayServer.goToReplayTick(TimelineTransportTargets.skipForwardTarget(cursorTicks, higherNeighborTick, shotBoundaries, shotAxisActive, replayServer.getTotalReplayTicks()));
				return true;
			}
		}
		return false;
	}

	/** Whether either SHIFT key is held, read from the game window's key state. */
	private static boolean isShiftHeld() {
		Window window=Minecraft.getInstance().getWindow();
		return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
			|| InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
	}

	/**
	 * The active cinematic scene's shot source ranges turned into boundaries,
	 * or {@link TimelineTransportTargets#NO_BOUNDARIES} when there is no
	 * cinematic backend, no active scene or no shots.
	 */
	static int[] activeShotBoundaries() {
		CinematicRuntimeEditor editor=EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		if(editor==null) return TimelineTransportTargets.NO_BOUNDARIES;
		CinematicScene scene=editor.activeScene();
		if(scene==null || scene.shots.isEmpty()) return TimelineTransportTargets.NO_BOUNDARIES;
		List<int[]> ranges=new ArrayList<>(scene.shots.size());
		for(CinematicShot shot : scene.shots) {
			// Null shots are skipped, so the range list can be shorter than the shot list.
			if(shot!=null) ranges.add(new int[]{shot.sourceStartTick, shot.sourceEndTick});
		}
		return TimelineTransportTargets.shotBoundaries(ranges);
	}

	/** Clear the playhead grab so a transport button click does not start scrubbing. */
	static void disarmPlayheadGrabForTransportClick() {
		TimelineWindow.setGrabbedPlayback(false);
		TimelineWindow.setGrabbedTimelineMasterPlayback(false);
	}

	/**
	 * Click on the ruler: grabs an export-bar edge or the export bar itself
	 * when an export range is set and the click is below the timestamps,
	 * otherwise grabs the playhead.
	 * @return true when the click was inside the ruler
	 */
	private static boolean handleRulerClick(ReplayServer replayServer, boolean leftClick) {
		float x=TimelineWindow.x(), y=TimelineWindow.y(), width=TimelineWindow.width();
		float mouseX=TimelineWindow.mouseX(), mouseY=TimelineWindow.mouseY();
		int middleX=TimelineWindow.middleX(), middleY=TimelineWindow.middleY(), timestampHeight=TimelineWindow.timestampHeight();
		boolean hasUnderCanvas=mouseY>y && mouseY<y+middleY && mouseX>x+middleX && mouseX<x+width;
		if(!hasUnderCanvas) return false;

		EditorScene editorScene=TimelineWindow.editorScene();
		// A negative start or end means no export range is set; only then can the bar be grabbed.
		boolean exportRangeSet=editorScene.exportStartTicks>=0&&editorScene.exportEndTicks>=0;

		if(exportRangeSet&&mouseY>y+timestampHeight) {
			//which of the export-bar regions is under the cursor
			float exportStartX=x+TimelineZoom.replayTickToTimelineX(editorScene.exportStartTicks);
			float exportEndX=x+TimelineZoom.replayTickToTimelineX(editorScene.exportEndTicks);
			switch(Utils.findClosest(mouseX, exportStartX, exportEndX, 5)) {
				case LEFT -> {
					TimelineWindow.setGrabbedExportBarResizeLeft(leftClick);
					// The grab-time range is recorded so Escape can restore it in
					// cancelActiveDrags; it is only armed for a button 0 click.
					if(leftClick) TimelineWindow.armExportBarGrabOrigin(editorScene.exportStartTicks, editorScene.exportEndTicks);
				}
				case RIGHT -> {
					TimelineWindow.setGrabbedExportBarResizeRight(leftClick);
					if(leftClick) TimelineWindow.armExportBarGrabOrigin(editorScene.exportStartTicks, editorScene.exportEndTicks);
				}
				case NONE -> {
					// The bar body is only grabbed strictly inside the same 5 margin used for the
					// edges, so a press right at an edge is never read as a move.
					if(leftClick&&mouseX>exportStartX+5&&mouseX<exportEndX-5) {
						TimelineWindow.setGrabbedExportBarMove(true);
						TimelineWindow.armExportBarGrabOrigin(editorScene.exportStartTicks, editorScene.exportEndTicks);
						// The tick under the cursor at grab time is stored alongside the range
						// snapshot.
						TimelineWindow.setExportBarMoveGrabTick(TimelineZoom.timelineXToReplayTick(mouseX-x));
					} else {
						armPlayheadGrab(replayServer, leftClick);
					}
				}
			}
		} else {
			armPlayheadGrab(replayServer, leftClick);
		}
		return true;
	}

	/** Pause the replay and arm the playhead grab. */
	private static void armPlayheadGrab(ReplayServer replayServer, boolean leftClick) {
		// The replay is paused even when the click does not arm the grab.
		replayServer.replayPaused=true;
		TimelineWindow.setGrabbedPlayback(leftClick);
	}

	/** @return true when the click grabbed or re-centered the timeline zoom bar */
	private static boolean handleZoomBarClick(boolean leftClick) {
		float x=TimelineWindow.x(), width=TimelineWindow.width(), mouseX=TimelineWindow.mouseX();
		int middleX=TimelineWindow.middleX();
		EditorState editorState=TimelineWindow.editorState();

		if(TimelineWindow.zoomBarHovered()) {
			float zoomBarMin=TimelineWindow.zoomBarMin(), zoomBarMax=TimelineWindow.zoomBarMax();
			int zoomBarHeight=TimelineWindow.zoomBarHeight();
			// The ends of the bar within zoomBarHeight of either side act as resize handles; the
			// body still grabs the whole bar.
			if(mouseX<=zoomBarMin+zoomBarHeight) {
				TimelineWindow.setGrabbedZoomBarResizeLeft(leftClick);
			} else if(mouseX>=zoomBarMax-zoomBarHeight) {
				TimelineWindow.setGrabbedZoomBarResizeRight(leftClick);
			}
			TimelineWindow.setGrabbedZoomBar(leftClick);
			// The pre-drag zoom slice is snapshotted so Escape can restore it in
			// cancelActiveDrags.
			TimelineWindow.setZoomMinBeforeDrag(editorState.zoomMin);
			TimelineWindow.setZoomMaxBeforeDrag(editorState.zoomMax);
			return true;
		}

		/* clicking in the expanded zoom-bar band outside the bar itself
		re-centers the visible slice on the click position */
		float y=TimelineWindow.y(), height=TimelineWindow.height(), mouseY=TimelineWindow.mouseY();
		int zoomBarHeight=TimelineWindow.zoomBarHeight();
		boolean inZoomBand=mouseY>=y+height-zoomBarHeight && mouseY<=y+height;
		if(TimelineWindow.zoomBarExpanded() && inZoomBand && mouseX>=x+middleX && mouseX<=x+width) {
			recenterZoomWindow(editorState, x, width, middleX, mouseX);
			editorState.markDirty();
			TimelineWindow.setGrabbedZoomBar(leftClick);
			TimelineWindow.setZoomMinBeforeDrag(editorState.zoomMin);
			TimelineWindow.setZoomMaxBeforeDrag(editorState.zoomMax);
			return true;
		}
		return false;
	}

	/** Re-center the visible zoom slice on the clicked canvas x, keeping its width. */
	private static void recenterZoomWindow(EditorState editorState, float x, float width, int middleX, float mouseX) {
		double zoomSize=editorState.zoomMax-editorState.zoomMin;
		// targetZoom is the click position as a fraction of the canvas. Example: canvas from 100
		// to 500, click at 460, slice width 0.4: target 0.9 gives 0.7..1.1, clamped to 0.6..1.0.
		float targetZoom=(mouseX-(x+middleX))/(x+width-(x+middleX));
		editorState.zoomMin=targetZoom-zoomSize/2;
		editorState.zoomMax=targetZoom+zoomSize/2;
		/* clamp at the bar ends, keeping the slice width */
		if(editorState.zoomMax>1) {
			editorState.zoomMax=1;
			editorState.zoomMin=editorState.zoomMax-zoomSize;
		} else if(editorState.zoomMin<0) {
			editorState.zoomMin=0;
			editorState.zoomMax=editorState.zoomMin+zoomSize;
		}
	}

	private static void handleTrackClick(
		ReplayServer replayServer, List<SelectedKeyframes> savedSelected, List<SelectedKeyframes> selectedKeysList,
		boolean leftClick, boolean rightClick, float contentY
	) {
		float x=TimelineWindow.x(), y=TimelineWindow.y(), width=TimelineWindow.width(), height=TimelineWindow.height();
		float mouseX=TimelineWindow.mouseX(), mouseY=TimelineWindow.mouseY();
		int middleX=TimelineWindow.middleX(), middleY=TimelineWindow.middleY(), keyframeSize=TimelineWindow.keyframeSize();
		EditorScene editorScene=TimelineWindow.editorScene();

		boolean overCanvas=mouseY>y+middleY && mouseY<y+height && mouseX>x+middleX && mouseX<x+width;
		if(!overCanvas) return;

		/* keyframe rows come from the cached grouped row model */
		float lineHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
		float headerHeight=TimelineWindow.headerHeight(lineHeight);
		// Hit testing uses the same cached grouped row model as commitDragSelect, so clicks and
		// marquees resolve the same rows.
		TimelineRowModel rowModel=TimelineRowModel.buildGroupedCached(
			editorScene, editorScene.collapsedActorIds(), lineHeight, headerHeight, TimelineWindow.editorState().modCount
		);
		TimelineRow hitRow=rowModel.keyframeRowAtY(mouseY, contentY);
		int trackIndex=TimelineRowModel.keyframeTrackIndex(hitRow);
		// The bounds check keeps a row model that no longer matches the track list from indexing
		// past it.
		if(trackIndex>=0 && trackIndex<editorScene.keyframeTracks.size()) {
			KeyframeTrack keyframeTrack=editorScene.keyframeTracks.get(trackIndex);
			int tick=TimelineZoom.timelineXToReplayTick(mouseX-x);
			RealTimeMapping realTimeMapping=EditorState.computeRealtimeMapping(editorScene);

			Map.Entry<Integer, Keyframe> closest=closestKeyframe(keyframeTrack, tick, mouseX, x, keyframeSize, realTimeMapping);
			if(closest!=null) {
				applyKeyframeSelectionClick(editorScene, savedSelected, selectedKeysList, keyframeTrack, trackIndex, closest, mouseX, leftClick, rightClick);
				return;
			}

			// Right-clicking empty space on a track that allows normal adds records where a
			// keyframe could be created; the click then continues below.
			if(rightClick&&keyframeTrack.keyframeType.canAddKeyframesNormally()) {
				TimelineWindow.setCreateKeyframeAtTick(tick);
				TimelineWindow.setOpenCreateKeyframeAtTickTrack(trackIndex);
			}
		}

		/* no keyframe under the cursor: a left press inside the playhead's
		grab zone grabs it, anywhere else starts a marquee */
		if(leftClick && hitsPlayheadGrabZoneInCanvas(mouseX, x)) {
			armPlayheadGrab(replayServer, true);
			return;
		}

		// Any click reaching this point starts a marquee at the cursor; it is committed by
		// commitDragSelect on release.
		TimelineWindow.setDragSelectOrigin(new Vector2f(mouseX, mouseY));
	}

	/**
	 * Whether a press at {@code mouseX} falls within the UI-scaled grab zone
	 * around the playhead line.
	 */
	static boolean hitsPlayheadGrabZoneInCanvas(float mouseX, float x) {
		float playheadCenterX=x+TimelineZoom.replayTickToTimelineX(TimelineWindow.getCursorTick());
		float halfHitWidth=TimelineInputLogic.playheadHalfHitWidth(ReplayUI.scaleUi(4), ReplayUI.scaleUi(8));
		return TimelineInputLogic.hitsPlayheadGrabZone(mouseX, playheadCenterX, halfHitWidth);
	}

	/** The keyframe nearest to (tick, mouseX): the floor/ceiling marker closest on the canvas, else the floor keyframe if its custom width covers the tick. */
	private static Map.Entry<Integer, Keyframe> closestKeyframe(
		KeyframeTrack keyframeTrack, int tick, float mouseX, float x, int keyframeSize, RealTimeMapping realTimeMapping
	) {
		Map.Entry<Integer, Keyframe> floor=keyframeTrack.keyframesByTick.floorEntry(tick);
		Map.Entry<Integer, Keyframe> ceil=keyframeTrack.keyframesByTick.ceilingEntry(tick);

		Map.Entry<Integer, Keyframe> markerHit=closestMarkerKeyframe(mouseX, x, keyframeSize, floor, ceil);
		if(markerHit!=null) return markerHit;

		/* keyframes with a custom width cover [tick, tick+width]: a click
		inside that segment hits the floor keyframe */
		float floorCustomWidth=floor==null ? -1 : floor.getValue().getCustomWidthInTicks(floor.getKey(), realTimeMapping);
		if(floor!=null&&floorCustomWidth>0) {
			int tickMax=floor.getKey()+(int) Math.ceil(floorCustomWidth);
			return tick<=tickMax ? floor : null;
		}
		// Reaching here means no marker was hit and the floor keyframe has no custom width, so the
		// result is null.
		return markerHit;
	}

	/** The marker-keyframe (floor/ceiling) nearer to mouseX, or null if outside the click tolerance. */
	private static Map.Entry<Integer, Keyframe> closestMarkerKeyframe(
		float mouseX, float x, int keyframeSize,
		Map.Entry<Integer, Keyframe> floor, Map.Entry<Integer, Keyframe> ceil
	) {
		// A missing neighbour is passed as NaN with a null entry.
		float floorX=floor==null ? Float.NaN : x+TimelineZoom.replayTickToTimelineX(floor.getKey());
		float ceilX=ceil==null ? Float.NaN : x+TimelineZoom.replayTickToTimelineX(ceil.getKey());
		return Utils.chooseClosest(mouseX, floorX, floor, ceilX, ceil, keyframeSize);
	}

	/** Mutates the selection for a keyframe click: CTRL=toggle, click-on-selected preserves (drag), else singleton -- then starts a grab (left) or opens the keyframe UI (right). */
	private static void applyKeyframeSelectionClick(
		EditorScene editorScene, List<SelectedKeyframes> savedSelected, List<SelectedKeyframes> selectedKeysList,
		KeyframeTrack keyframeTrack, int trackIndex, Map.Entry<Integer, Keyframe> closest, float mouseX,
		boolean leftClick, boolean rightClick
	) {
		int clickedTick = closest.getKey();
		boolean deselectedClicked=false;
		if(ReplayUI.isCtrlOrCmdDown()) {
			selectedKeysList.addAll(savedSelected);
			deselectedClicked=toggleTickInSelection(selectedKeysList, keyframeTrack, trackIndex, clickedTick);
		} else if(clickWasOnAlreadySelected(savedSelected, trackIndex, clickedTick)) {
			//the drag selection must not be canceled
			selectedKeysList.addAll(savedSelected);
		} else {
			selectedKeysList.add(singletonSelection(keyframeTrack, trackIndex, clickedTick));
		}

		// Entries whose track or ticks no longer match the scene are dropped, so a stale backup
		// from before an edit cannot survive into the new selection.
		selectedKeysList.removeIf(k -> !k.checkValid(editorScene));
		// A CTRL click that removed the tick neither starts a grab nor opens a popup, so
		// deselecting never moves or edits anything.
		if(deselectedClicked) return;//CTRL-deselect: no grab arm / popup

		if(leftClick) {
			handleKeyframeLeftClick(closest, trackIndex, mouseX);
		} else if(rightClick) {
			handleKeyframeRightClick(closest, trackIndex, selectedKeysList);
		}
	}

	/** True when the first prior selection entry for {@code trackIndex} contains {@code clickedTick} (so the drag selection must not be reset). */
	private static boolean clickWasOnAlreadySelected(List<SelectedKeyframes> savedSelected, int trackIndex, int clickedTick) {
		for(SelectedKeyframes k : savedSelected) {
			if(k.trackIndex()==trackIndex) return k.keyframeTicks().contains(clickedTick);
		}
		return false;
	}

	/**
	 * Toggles {@code clickedTick} in the same-type/same-track entry (removed if
	 * present, added otherwise; the entry is created if absent); @return true
	 * on a deselect (skips the grab + popup path).
	 */
	private static boolean toggleTickInSelection(
		List<SelectedKeyframes> selectedKeysList, KeyframeTrack keyframeTrack, int trackIndex, int clickedTick
	) {
		for(SelectedKeyframes k : selectedKeysList) {
			if(k.type()==keyframeTrack.keyframeType && k.trackIndex()==trackIndex) {
				// Removing from the IntSet reports whether the tick was present, which makes this
				// branch the deselect. A match needs both the keyframe type and the track index to
				// agree.
				if(k.keyframeTicks().remove(clickedTick)) return true;
				k.keyframeTicks().add(clickedTick);
				return false;
			}
		}
		selectedKeysList.add(singletonSelection(keyframeTrack, trackIndex, clickedTick));
		return false;
	}

	private static SelectedKeyframes singletonSelection(KeyframeTrack keyframeTrack, int trackIndex, int tick) {
		IntSet ticks=new IntOpenHashSet();
		ticks.add(tick);
		return new SelectedKeyframes(keyframeTrack.keyframeType, trackIndex, ticks);
	}

	private static void handleKeyframeLeftClick(Map.Entry<Integer, Keyframe> closest, int trackIndex, float mouseX) {
		// A double-click applies the keyframe's change to the game through the handler instead of
		// starting a drag; keyframe types that do not support the handler are ignored.
		if(ImGui.isMouseDoubleClicked(ImGuiMouseButton.Left)) {
			MinecraftKeyframeHandler handler=new MinecraftKeyframeHandler(Minecraft.getInstance());
			if(closest.getValue().keyframeType().supportsHandler(handler)) {
				KeyframeChange change=closest.getValue().createChange();
				if(change!=null) change.apply(handler);
			}
		} else {
			// Holding either ALT key arms the grab as a duplicate.
			boolean altDuplicate=ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT);
			TimelineDragHandler.armKeyframeGrab(mouseX, closest.getKey(), trackIndex, altDuplicate);
		}
	}

	private static void handleKeyframeRightClick(Map.Entry<Integer, Keyframe> closest, int trackIndex, List<SelectedKeyframes> selectedKeysList) {
		TimelineDragHandler.setGrabbedKeyframeTrack(trackIndex);
		if(shouldOpenPinnedKeyframeEditor(selectedKeysList)) {
			/* a single selected keyframe opens the keyframe editor pinned to
			it; any other selection gets the context popup */
			KeyframeEditWindow.open(trackIndex, closest.getKey());
			// The pinned editor replaces the popup, so the popup's editing target is cleared.
			TimelineWindow.setEditingKeyframe(-1, -1);
		} else {
			ImGui.openPopup("##KeyframePopup");
			TimelineWindow.setEditingKeyframe(trackIndex, closest.getKey());
		}
	}

	/**
	 * True when exactly one keyframe is selected, so a right-click opens the
	 * keyframe editor pinned to it instead of the context popup.
	 */
	static boolean shouldOpenPinnedKeyframeEditor(List<SelectedKeyframes> selectedKeysList) {
		// The size check guards getFirst against an empty list.
		return selectedKeysList.size()==1&&selectedKeysList.getFirst().keyframeTicks().size()==1;
	}

	/**
	 * Releases every grabbed handle (zoom bar, export bar, and, once no mouse
	 * button is down, track/actor repositioning), commits a pending drag-select
	 * and playhead scrub, commits a keyframe grab, and flushes pending backward
	 * steps once LEFT is no longer held.
	 */
	static void releaseGrabbed(
		ReplayServer replayServer, int totalTicks, float contentY
	) {
		TimelineWindow.setGrabbedZoomBar(false);
		TimelineWindow.setGrabbedZoomBarResizeLeft(false);
		TimelineWindow.setGrabbedZoomBarResizeRight(false);
		TimelineWindow.setGrabbedExportBarResizeLeft(false);
		TimelineWindow.setGrabbedExportBarResizeRight(false);
		TimelineWindow.setGrabbedExportBarMove(false);
		TimelineWindow.clearExportBarGrabOrigin();

		// Track and actor repositioning is only released once no mouse button is held, so it
		// survives a click that did not end its drag.
		if(!ImGui.isAnyMouseDown()) {
			TimelineWindow.setTrackDisabledButtonDrag(false);
			TimelineWindow.setRepositioningKeyframeTrack(-1);
			TimelineWindow.setRepositioningActorId(null);
			TimelineWindow.setRepositionOrigTrackIndex(-1);
			TimelineWindow.setRepositionOrigActorIndex(-1);
		}

		// The marquee is committed before the playhead scrub, and the master-playback grab is
		// cleared after both.
		commitDragSelect(contentY);
		commitScrubbedPlayhead(replayServer);
		TimelineWindow.setGrabbedTimelineMasterPlayback(false);

		TimelineDragHandler.commitKeyframeGrab(TimelineWindow.editorScene(), TimelineWindow.editorState(), totalTicks);

		if(TimelineWindow.pendingStepBackwardsTicks() > 0 && !ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT)) {
			flushPendingStepBackwards(replayServer);
		}
	}

	/**
	 * ESCAPE handler: cancel every active drag WITHOUT applying it. The export
	 * range, actor / track order and zoom slice are restored to their
	 * grab-time values.
	 */
	private static void cancelActiveDrags(EditorScene editorScene, EditorState editorState, int totalTicks) {
		boolean exportGrabActive = TimelineWindow.grabbedExportBarMove() || TimelineWindow.grabbedExportBarResizeLeft() || TimelineWindow.grabbedExportBarResizeRight();
		if(exportGrabActive) {
			int origStart=TimelineWindow.exportBarGrabOrigStart();
			int origEnd=TimelineWindow.exportBarGrabOrigEnd();
			// A negative snapshot means no grab origin was armed, so the range is left as it is.
			if(origStart>=0 && origEnd>=0) {
				TimelineWindow.upgradeToSceneWrite();
				editorScene.setExportTicks(origStart, origEnd, totalTicks);
				editorState.markDirty();
			}
			TimelineWindow.setGrabbedExportBarMove(false);
			TimelineWindow.setGrabbedExportBarResizeLeft(false);
			TimelineWindow.setGrabbedExportBarResizeRight(false);
			TimelineWindow.clearExportBarGrabOrigin();
		}

		UUID repositioningActorId=TimelineWindow.repositioningActorId();
		// An actor move takes precedence; a keyframe track is only restored when no actor is being
		// repositioned.
		if(repositioningActorId!=null && TimelineWindow.repositionOrigActorIndex()>=0) {
			TimelineWindow.upgradeToSceneWrite();
			if(editorScene.moveActor(repositioningActorId, TimelineWindow.repositionOrigActorIndex())) editorState.markDirty();
			TimelineWindow.setRepositioningActorId(null);
			TimelineWindow.setRepositioningKeyframeTrack(-1);
			TimelineWindow.setRepositionOrigActorIndex(-1);
			TimelineWindow.setRepositionOrigTrackIndex(-1);
		} else if(TimelineWindow.repositionOrigTrackIndex()>=0) {
			int current=TimelineWindow.repositioningKeyframeTrack();
			int orig=TimelineWindow.repositionOrigTrackIndex();
			// The move is skipped when the track never left its slot, avoiding a needless dirty
			// mark.
			if(current>=0&&current<editorScene.keyframeTracks.size()&&current!=orig) {
				TimelineWindow.upgradeToSceneWrite();
				editorScene.moveKeyframeTrack(current, orig);
				editorState.markDirty();
			}
			TimelineWindow.setRepositioningKeyframeTrack(-1);
			TimelineWindow.setRepositioningActorId(null);
			TimelineWindow.setRepositionOrigTrackIndex(-1);
			TimelineWindow.setRepositionOrigActorIndex(-1);
		}

		if(TimelineDragHandler.isGrabbed()) TimelineDragHandler.resetInteractionState();
		TimelineWindow.setDragSelectOrigin(null);

		TimelineWindow.setGrabbedPlayback(false);
		TimelineWindow.setGrabbedTimelineMasterPlayback(false);

		// Only a zoom bar drag restores the slice; the recentering in handleZoomBarClick is not
		// undone by Escape unless the bar is still grabbed.
		if(TimelineWindow.grabbedZoomBar()) {
			editorState.zoomMin=TimelineWindow.zoomMinBeforeDrag();
			editorState.zoomMax=TimelineWindow.zoomMaxBeforeDrag();
			editorState.markDirty();
			TimelineWindow.setGrabbedZoomBar(false);
			TimelineWindow.setGrabbedZoomBarResizeLeft(false);
			TimelineWindow.setGrabbedZoomBarResizeRight(false);
		}
	}

	/**
	 * Commits a marquee drag-select: adds {@code SelectedKeyframes} entries
	 * covering every keyframe whose tick lies inside the drag band's time range
	 * on each keyframe track row the band overlaps vertically.
	 */
	private static void commitDragSelect(float contentY) {
		Vector2f dragSelectOrigin=TimelineWindow.dragSelectOrigin();
		if(dragSelectOrigin==null) return;

		float x=TimelineWindow.x(), mouseX=TimelineWindow.mouseX(), mouseY=TimelineWindow.mouseY();
		int keyframeSize=TimelineWindow.keyframeSize();
		EditorScene editorScene=TimelineWindow.editorScene();
		List<SelectedKeyframes> selectedKeysList=TimelineWindow.selectedKeyframesList();

		float dragMinX=Math.min(dragSelectOrigin.x, mouseX);
		float dragMinY=Math.min(dragSelectOrigin.y, mouseY);
		float dragMaxX=Math.max(dragSelectOrigin.x, mouseX);
		float dragMaxY=Math.max(dragSelectOrigin.y, mouseY);

		/* marquee tick band, widened by keyframeSize on both sides */
		int minTick=TimelineZoom.timelineXToReplayTick(dragMinX-x-keyframeSize);
		int maxTick=TimelineZoom.timelineXToReplayTick(dragMaxX-x+keyframeSize);

		/* marquee Y band -> keyframe track rows via the shared row model */
		float lineHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
		float headerHeight=TimelineWindow.headerHeight(lineHeight);
		TimelineRowModel rowModel=TimelineRowModel.buildGroupedCached(
			editorScene, editorScene.collapsedActorIds(), lineHeight, headerHeight, TimelineWindow.editorState().modCount
		);
		/* the band in row-model coordinates */
		float bandTop=dragMinY-contentY-2;
		float bandBottom=dragMaxY-contentY-2;
		Set<Integer> processedTracks=new HashSet<>();
		for(TimelineRow row : rowModel.rows()) {
			int trackIndex=TimelineRowModel.keyframeTrackIndex(row);
			if(trackIndex<0) continue;
			boolean rowInBand=row.yTop()+row.height()>bandTop && row.yTop()<bandBottom;
			if(!rowInBand) continue;
			if(trackIndex<0||trackIndex>=editorScene.keyframeTracks.size()
					||!processedTracks.add(trackIndex)) continue;
			KeyframeTrack keyframeTrack=editorScene.keyframeTracks.get(trackIndex);

			IntSet intKeyframeTicks=TimelineInputLogic.collectKeyframesInBand(
				keyframeTrack.keyframesByTick, minTick, maxTick
			);
			if(!intKeyframeTicks.isEmpty()) {
				selectedKeysList.add(new SelectedKeyframes(keyframeTrack.keyframeType, trackIndex, intKeyframeTicks));
			}
		}

		TimelineWindow.setDragSelectOrigin(null);
	}

	/** A grabbed playhead seeks to its release position and pauses the replay. */
	private static void commitScrubbedPlayhead(ReplayServer replayServer) {
		if(!TimelineWindow.grabbedPlayback()) return;

		float x=TimelineWindow.x(), mouseX=TimelineWindow.mouseX();
		int keyframeSize=TimelineWindow.keyframeSize();
		EditorScene editorScene=TimelineWindow.editorScene();

		/* the release lands on the tick under the cursor, or with SHIFT held
		snaps to the closest keyframe */
		int desiredTick=TimelineZoom.timelineXToReplayTick(mouseX-x);
		if(ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
			int snapTick=TimelineSelection.findClosestKeyframeForSnap(editorScene, mouseX, keyframeSize, x, desiredTick);
			// -1 means no keyframe was close enough to snap to, so the cursor tick stands.
			if(snapTick!=-1) desiredTick=snapTick;
		}

		replayServer.goToReplayTick(desiredTick);
		replayServer.replayPaused=true;
		TimelineWindow.setGrabbedPlayback(false);
		TimelineWindow.setGrabbedTimelineMasterPlayback(false);
	}

	/** Seek to {@code tick} and force the keyframes to be applied there. */
	private static void seekAndForceApply(ReplayServer replayServer, int tick) {
		replayServer.goToReplayTick(tick);
		// Forcing the apply makes keyframes take effect at the new tick even without playback
		// advancing.
		replayServer.forceApplyKeyframes.set(true);
	}

	/** Apply the buffered backwards steps as one seek (clamped at 0) and reset the buffer. */
	private static void flushPendingStepBackwards(ReplayServer replayServer) {
		int back=TimelineWindow.pendingStepBackwardsTicks();
		// Clamped at tick 0, e.g. tick 3 with 5 buffered ticks seeks to 0 instead of -2.
		replayServer.goToReplayTick(Math.max(0, replayServer.getReplayTick()-back));
		replayServer.forceApplyKeyframes.set(true);
		// Resetting the buffer after the seek keeps a later flush from applying the same steps
		// again.
		TimelineWindow.setPendingStepBackwardsTicks(0);
	}

	/** The per-track keyframe tick maps, in track order. */
	private static List<NavigableMap<Integer, Keyframe>> trackTickMaps(EditorScene editorScene) {
		List<NavigableMap<Integer, Keyframe>> maps=new ArrayList<>(editorScene.keyframeTracks.size());
		// The list holds the tracks' own maps, not copies.
		for(KeyframeTrack track : editorScene.keyframeTracks) maps.add(track.keyframesByTick);
		return maps;
	}

	/** Toggle replay playback (restarting from 0 at the end) and log a transport diagnostic. */
	private static void togglePaused(ReplayServer replayServer) {
		// At or past the end the replay rewinds to 0 first, so play restarts from the beginning.
		if(replayServer.getReplayTick()>=replayServer.getTotalReplayTicks()) {
			replayServer.goToReplayTick(0);
		}

		boolean shouldStart=replayServer.replayPaused;
		boolean beforePaused=replayServer.replayPaused;
		Screen screen=Minecraft.getInstance().screen;
		boolean pauseScreenOpen=screen!=null && screen.isPauseScreen();

		// Pause and start are requests to the server; the diagnostic below logs the flag as it
		// stands right after the request.
		if(!shouldStart) replayServer.requestReplayPause();
		else {
			replayServer.requestReplayStart();
			/* starting playback closes an open pause screen */
			if(screen!=null && screen.isPauseScreen()) Minecraft.getInstance().setScreen(null);
		}

		FlashReplay.LOGGER.info("[Flash Replay] Replay transport diagnostic: {}", ReplayTransportDiagnostics.describe(
			"ui-click",
			"PLAY_PAUSE",
			beforePaused,
			replayServer.replayPaused,
			replayServer.getReplayTick(),
			replayServer.getReplayTick(),
			replayServer.getTotalReplayTicks(),
			replayServer.getDesiredTickRate(true),
			replayServer.isPaused(),
			pauseScreenOpen,
			ReplayUI.isActive()
		));
	}
}
