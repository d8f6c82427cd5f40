/*
 * Helpers for the timeline's keyframe selection: snapping a tick to a nearby keyframe, copying the
 * selection to the clipboard as JSON, and deleting it through an undoable history entry. Snap
 * queries map ticks to pixels through TimelineZoom and compare the mouse X against each track's
 * nearest keyframes on either side of the tick. Copy and delete both read the scene and the
 * selection from TimelineWindow. performCopy captures optional player anchors and hands off to
 * collectCopy. removeAllSelectedKeyframes builds its history entry from the selection before
 * clearing it, then pushes the entry and marks the editor state dirty.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.editor.CopiedKeyframes;
import com.mivefen.flashreplay.editor.SavedTrack;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.KeyframeTrack;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

final class TimelineSelection {
  /**
   * Sentinel returned when no track offers a snap candidate; callers compare against it and keep
   * their raw tick instead.
   */
  private static final int NO_SNAP = -1;

  private TimelineSelection() {
  }

  static int findClosestKeyframeForSnap(
      EditorScene editorScene, float mouseX, int keyframeSize, float x, int tick) {
    return nearestSnapTick(
        editorScene, mouseX, keyframeSize, x, tick, TimelineZoom::replayTickToTimelineX);
  }

  static int snappedCursorTick(
      EditorScene editorScene, float mouseX, float x, int keyframeSize, boolean shiftHeld) {
    // The mouse position is made relative to the timeline's left edge x before it is converted to
    // a tick.
    int target = TimelineZoom.timelineXToReplayTick(mouseX - x);
    // With Shift held the tick jumps to the closest keyframe; if no track gives a candidate, the
    // unsnapped tick stays.
    if (shiftHeld) {
      int closestTick = findClosestKeyframeForSnap(editorScene, mouseX, keyframeSize, x, target);
      if (closestTick != NO_SNAP) {
        target = closestTick;
      }
    }
    return target;
  }

  static int nearestSnapTick(
      EditorScene editorScene,
      float mouseX,
      int keyframeSize,
      float x,
      int tick,
      IntUnaryOperator tickToPixel) {
    // Candidates are ranked by tick distance, not pixels, and the difference is taken in long so
    // the subtraction cannot overflow. The strict comparison keeps the earlier track on ties.
    // Example: for tick 100 with candidates 98 and 103, the distances are 2 and 3, so 98 wins.
    int bestTick = NO_SNAP;
    long bestDistance = Long.MAX_VALUE;
    for (KeyframeTrack track : editorScene.keyframeTracks) {
      Integer candidate =
          snapCandidateForTrack(track, mouseX, keyframeSize, x, tick, tickToPixel);
      if (candidate == null) {
        continue;
      }
      long distance = Math.abs((long) candidate - tick);
      if (distance < bestDistance) {
        bestDistance = distance;
        bestTick = candidate;
      }
    }
    return bestTick;
  }

  @Nullable
  private static Integer snapCandidateForTrack(
      KeyframeTrack track,
      float mouseX,
      int keyframeSize,
      float x,
      int tick,
      IntUnaryOperator tickToPixel) {
    // floorKey and ceilingKey return the nearest keyframe at or below and at or above the tick;
    // both return the tick itself when a keyframe sits on it. A side with no keyframe becomes a
    // NaN pixel, and chooseClosest decides from the pixels and keyframeSize whether either side
    // qualifies.
    Integer floor = track.keyframesByTick.floorKey(tick);
    Integer ceil = track.keyframesByTick.ceilingKey(tick);
    float floorPixel = floor == null ? Float.NaN : x + tickToPixel.applyAsInt(floor);
    float ceilPixel = ceil == null ? Float.NaN : x + tickToPixel.applyAsInt(ceil);
    return Utils.chooseClosest(mouseX, floorPixel, floor, ceilPixel, ceil, keyframeSize);
  }

  static void performCopy(
      int totalTicks,
      boolean relativePosition,
      boolean relativeYaw,
      boolean relativePitch) {
    EditorScene editorScene = TimelineWindow.editorScene();
    List<SelectedKeyframes> selection = TimelineWindow.selectedKeyframesList();
    LocalPlayer player = Minecraft.getInstance().player;
    // Anchors are captured only when the caller requests them and a local player exists; otherwise
    // they stay null and no relative anchor is stored.
    Vector3d position =
        relativePosition && player != null
            ? new Vector3d(player.getX(), player.getY(), player.getZ())
            : null;
    Float yaw = relativeYaw && player != null ? player.getViewYRot(1) : null;
    Float pitch = relativePitch && player != null ? player.getViewXRot(1) : null;
    CopyResult result =
        collectCopy(editorScene, selection, totalTicks, position, yaw, pitch);
    String serialized = FlashReplayGson.COMPRESSED.toJson(result.clipboard());
    Minecraft.getInstance().keyboardHandler.setClipboard(serialized);
    ReplayUI.setInfoOverlay(I18n.get("flashreplay.copied_n_keyframes_to_clipboard", result.keyframeCount()));
  }

  record CopyResult(CopiedKeyframes clipboard, int keyframeCount) {
  }

  static CopyResult collectCopy(
      EditorScene editorScene,
      List<SelectedKeyframes> selection,
      int totalTicks,
      @Nullable Vector3d relativePosition,
      @Nullable Float relativeYaw,
      @Nullable Float relativePitch) {
    // origin starts at totalTicks and falls to the earliest selected tick across all tracks, so
    // pasted ticks are rebased to the first selected keyframe. Example: picks at 40 and 55 give
    // stored ticks 0 and 15. An empty selection leaves origin at totalTicks and total at 0. total
    // counts every selected tick, including ticks that snapshotTrack later skips because no
    // keyframe exists there.
    int origin = totalTicks;
    int total = 0;
    for (SelectedKeyframes selected : selection) {
      IntIterator iterator = selected.keyframeTicks().iterator();
      while (iterator.hasNext()) {
        int selectedTick = iterator.nextInt();
        origin = Math.min(origin, selectedTick);
        total++;
      }
    }
    List<SavedTrack> savedTracks = new ArrayList<>(selection.size());
    for (SelectedKeyframes selected : selection) {
      SavedTrack track = snapshotTrack(editorScene, selected, origin);
      if (track != null) {
        savedTracks.add(track);
      }
    }
    CopiedKeyframes clipboard = new CopiedKeyframes();
    clipboard.relativePosition = relativePosition;
    clipboard.relativeYaw = relativeYaw;
    clipboard.relativePitch = relativePitch;
    clipboard.replaceTracks(savedTracks);
    return new CopyResult(clipboard, total);
  }

  /**
   * Returns null for track indices outside the scene's list, so collectCopy drops those
   * selections. The third SavedTrack argument is the inverse of the track's enabled flag.
   * Keyframes go into the map as the same objects, without copy().
   */
  private static SavedTrack snapshotTrack(
      EditorScene editorScene, SelectedKeyframes selected, int origin) {
    int trackIndex = selected.trackIndex();
    if (trackIndex < 0 || trackIndex >= editorScene.keyframeTracks.size()) {
      return null;
    }
    KeyframeTrack source = editorScene.keyframeTracks.get(trackIndex);
    TreeMap<Integer, Keyframe> rebased = new TreeMap<>();
    IntIterator iterator = selected.keyframeTicks().iterator();
    while (iterator.hasNext()) {
      int selectedTick = iterator.nextInt();
      Keyframe keyframe = source.keyframesByTick.get(selectedTick);
      if (keyframe != null) {
        rebased.put(selectedTick - origin, keyframe);
      }
    }
    return new SavedTrack(selected.type(), selected.trackIndex(), !source.enabled, rebased);
  }

  static void removeAllSelectedKeyframes() {
    // Write access is upgraded first because this method reads the scene, pushes an entry to it,
    // and clears the selection.
    TimelineWindow.upgradeToSceneWrite();
    EditorScene editorScene = TimelineWindow.editorScene();
    List<SelectedKeyframes> selection = TimelineWindow.selectedKeyframesList();
    EditorSceneHistoryEntry entry =
        buildRemovalEntry(
            editorScene, selection, count -> I18n.get("flashreplay.deleted_n_keyframes", count));
    // The selection is cleared only after buildRemovalEntry has read it. The edit target is then
    // reset to -1, -1.
    selection.clear();
    TimelineWindow.setEditingKeyframe(-1, -1);
    editorScene.push(entry);
    TimelineWindow.editorState().markDirty();
  }

  static EditorSceneHistoryEntry buildRemovalEntry(
      EditorScene editorScene,
      List<SelectedKeyframes> selection,
      IntFunction<String> describe) {
    // Each existing keyframe yields an undo SetKeyframe holding a copy() of the keyframe, not the
    // live object, and a redo RemoveKeyframe at the same tick. Out-of-range tracks and ticks with
    // no keyframe are skipped, so describe receives the number of keyframes actually removed.
    List<EditorSceneHistoryAction> undo = new ArrayList<>();
    List<EditorSceneHistoryAction> redo = new ArrayList<>();
    for (SelectedKeyframes selected : selection) {
      int trackIndex = selected.trackIndex();
      if (trackIndex < 0 || trackIndex >= editorScene.keyframeTracks.size()) {
        continue;
      }
      KeyframeTrack track = editorScene.keyframeTracks.get(trackIndex);
      IntIterator iterator = selected.keyframeTicks().iterator();
      while (iterator.hasNext()) {
        int selectedTick = iterator.nextInt();
        Keyframe keyframe = track.keyframesByTick.get(selectedTick);
        if (keyframe == null) {
          continue;
        }
        undo.add(
            new EditorSceneHistoryAction.SetKeyframe(
                track.keyframeType, trackIndex, selectedTick, keyframe.copy()));
        redo.add(
            new EditorSceneHistoryAction.RemoveKeyframe(
                track.keyframeType, trackIndex, selectedTick));
      }
    }
    return new EditorSceneHistoryEntry(undo, redo, describe.apply(undo.size()));
  }
}
