package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scene-write side of timeline keyframe drags.
 */
final class TimelineKeyframeEdit {
	private static final int MIN_TICK = 0;

	private TimelineKeyframeEdit() {}

	/** Moves every selected keyframe by `deltaTicks`, recording one undoable history entry. */
	static boolean moveSelectedKeyframes(EditorScene editorScene, EditorState editorState, List<SelectedKeyframes> selectedKeyframesList, int deltaTicks, int maxTicks, String description) {
		return shiftSelectedKeyframes(editorScene, editorState, selectedKeyframesList, deltaTicks, maxTicks, false, description);
	}

	/**
	 * Copies every selected keyframe by `deltaTicks`. The originals stay in place and stay
	 * selected alongside the copies. Undo removes the copies and restores the overwritten
	 * keyframes; redo re-adds them.
	 */
	static boolean duplicateSelectedKeyframes(EditorScene editorScene, EditorState editorState, List<SelectedKeyframes> selectedKeyframesList, int deltaTicks, int maxTicks, String description) {
		return shiftSelectedKeyframes(editorScene, editorState, selectedKeyframesList, deltaTicks, maxTicks, true, description);
	}

	private static boolean shiftSelectedKeyframes(EditorScene editorScene, EditorState editorState, List<SelectedKeyframes> selectedKeyframesList, int deltaTicks, int maxTicks, boolean duplicate, String description) {
		// A zero delta or an empty selection pushes no history and leaves the selection untouched.
		if (deltaTicks == 0 || selectedKeyframesList.isEmpty()) return false;

		List<EditorSceneHistoryAction> undoActions = new ArrayList<>();
		List<EditorSceneHistoryAction> redoActions = new ArrayList<>();
		int changed = 0;

		for (SelectedKeyframes selected : selectedKeyframesList) {
			int trackIndex = selected.trackIndex();
			// Selections whose track index is out of range are skipped and left as they are.
			if (trackIndex < 0 || trackIndex >= editorScene.keyframeTracks.size()) continue;

			KeyframeTrack track = editorScene.keyframeTracks.get(trackIndex);
			TrackRelocation relocation = buildRelocationPlan(track, selected.keyframeTicks(), deltaTicks, maxTicks, duplicate);

			// The live selection is replaced even if no history entry ends up being pushed. On a
			// move, ticks with no keyframe drop out of the selection.
			replaceSelection(selected.keyframeTicks(), relocation.selectionAfter());
			changed += relocation.relocatedCount();
			// This method never writes to the track, so appendHistory reads the pre-edit keyframes
			// when it captures what gets overwritten.
			appendHistory(track, trackIndex, relocation, duplicate, redoActions, undoActions);
		}

		if (changed == 0) return false;
		// One entry covers every track, so a single undo reverts the whole drag.
		editorScene.push(new EditorSceneHistoryEntry(undoActions, redoActions, description));
		editorState.markDirty();
		return true;
	}

	private static TrackRelocation buildRelocationPlan(KeyframeTrack track, IntSet selectedTicks, int deltaTicks, int maxTicks, boolean duplicate) {
		// Keyframes leading in the move direction are processed first: ascending when moving
		// left, descending when moving right.
		IntList sortedTicks = new IntArrayList(selectedTicks);
		// When duplicating and clamping sends several sources to one tick, the later put replaces
		// the value, so the keyframe processed last ends up there. Example: max 100, delta +10,
		// ticks {98, 95} both map to 100 and 95's copy is kept. On a move, a keyframe whose
		// destination is already taken by a placement or a held keyframe stays where it is.
		sortedTicks.sort(deltaTicks < 0 ? Integer::compare : (a, b) -> Integer.compare(b, a));

		Map<Integer, Keyframe> placements = new LinkedHashMap<>();
		IntSet vacatedSources = new IntOpenHashSet();
		IntSet heldTicks = new IntOpenHashSet();
		// Duplicating keeps the originals selected; a move starts from an empty selection.
		IntSet selectionAfter = duplicate ? new IntOpenHashSet(selectedTicks) : new IntOpenHashSet();
		int relocatedCount = 0;

		for (int i = 0; i < sortedTicks.size(); i++) {
			int sourceTick = sortedTicks.getInt(i);
			Keyframe keyframe = track.keyframesByTick.get(sourceTick);
			if (keyframe == null) continue;

			// Clamp to the timeline; a keyframe already at the edge stays put.
			int destinationTick = clampToTimeline(sourceTick + deltaTicks, maxTicks);
			// A keyframe pinned at the edge, or blocked on a move, creates no placement or vacated
			// tick and is not counted.
			if (destinationTick == sourceTick || (!duplicate && (placements.containsKey(destinationTick) || heldTicks.contains(destinationTick)))) {
				heldTicks.add(sourceTick);
				selectionAfter.add(sourceTick);
				continue;
			}

			placements.put(destinationTick, keyframe.copy());
			if (!duplicate) vacatedSources.add(sourceTick);
			selectionAfter.add(destinationTick);
			relocatedCount++;
		}

		return new TrackRelocation(placements, vacatedSources, selectionAfter, relocatedCount);
	}

	/** Builds forward (applied by redo) and reverse (applied by undo) history for the moved keyframes. */
	private static void appendHistory(KeyframeTrack track, int trackIndex, TrackRelocation relocation, boolean duplicate, List<EditorSceneHistoryAction> redoActions, List<EditorSceneHistoryAction> undoActions) {
		// A vacated tick that also receives a keyframe is overwritten by its SetKeyframe rather
		// than removed. Example: ticks 10 and 20 moved by +10, where 20 is vacated but refilled by
		// 10. Removals are queued before sets.
		for (int tick : relocation.vacatedSources()) {
			if (!relocation.placements().containsKey(tick)) {
				redoActions.add(new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick));
			}
		}

		for (Map.Entry<Integer, Keyframe> placement : relocation.placements().entrySet()) {
			int destinationTick = placement.getKey();
			redoActions.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, destinationTick, placement.getValue()));
		}

		// Destinations that were also vacated sources are restored by the last loop from their
		// original keyframes, not here.
		for (int destinationTick : relocation.placements().keySet()) {
			if (relocation.vacatedSources().contains(destinationTick)) continue;

			Keyframe displaced = track.keyframesByTick.get(destinationTick);
			if (displaced != null) {
				// Restore whatever the redo action overwrote.
				undoActions.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, destinationTick, displaced.copy()));
			} else {
				undoActions.add(new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, destinationTick));
			}
		}

		if (duplicate) return;

		// Undo lists destinations first and then sources, so a source reused as a destination ends
		// with its original keyframe.
		for (int tick : relocation.vacatedSources()) {
			Keyframe original = track.keyframesByTick.get(tick);
			if (original != null) undoActions.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, original.copy()));
		}
	}

	private static int clampToTimeline(int tick, int maxTicks) {
		if (tick < MIN_TICK) return MIN_TICK;
		return Math.min(tick, maxTicks);
	}

	/**
	 * Mutates the caller's set in place, so the SelectedKeyframes entry keeps the same set
	 * instance.
	 */
	private static void replaceSelection(IntSet liveSelection, IntSet nextSelection) {
		liveSelection.clear();
		liveSelection.addAll(nextSelection);
	}

	private record TrackRelocation(Map<Integer, Keyframe> placements, IntSet vacatedSources, IntSet selectionAfter, int relocatedCount) {}
}
