/*
 * Plans undo and redo action lists for deleting, clearing and creating a keyframe track. Each
 * planner only reads the given track and returns the lists in an immutable TrackHistory; nothing
 * here changes the scene.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TimelineTrackActions {
  private TimelineTrackActions() {
  }

  record TrackHistory(
      List<EditorSceneHistoryAction> undo,
      List<EditorSceneHistoryAction> redo) {
  }

  static TrackHistory planDeleteTrack(int trackIndex, KeyframeTrack keyframeTrack) {
    List<EditorSceneHistoryAction> undo = new ArrayList<>();
    List<EditorSceneHistoryAction> redo = new ArrayList<>();
    // AddTrack comes before the SetKeyframe actions, so when the list is replayed in order the
    // track exists again before its keyframes are restored from copies. Redo needs only the single
    // RemoveTrack.
    undo.add(new EditorSceneHistoryAction.AddTrack(keyframeTrack.keyframeType, trackIndex));
    for (Map.Entry<Integer, Keyframe> entry : keyframeTrack.keyframesByTick.entrySet()) {
      undo.add(
          new EditorSceneHistoryAction.SetKeyframe(
              keyframeTrack.keyframeType, trackIndex, entry.getKey(), entry.getValue().copy()));
    }
    redo.add(new EditorSceneHistoryAction.RemoveTrack(keyframeTrack.keyframeType, trackIndex));
    return new TrackHistory(List.copyOf(undo), List.copyOf(redo));
  }

  static TrackHistory planClearTrack(int trackIndex, KeyframeTrack keyframeTrack) {
    List<EditorSceneHistoryAction> undo = new ArrayList<>();
    List<EditorSceneHistoryAction> redo = new ArrayList<>();
    // Each keyframe yields a restore/remove pair while the track itself stays. An empty track
    // yields two empty lists.
    for (Map.Entry<Integer, Keyframe> entry : keyframeTrack.keyframesByTick.entrySet()) {
      undo.add(
          new EditorSceneHistoryAction.SetKeyframe(
              keyframeTrack.keyframeType, trackIndex, entry.getKey(), entry.getValue().copy()));
      redo.add(
          new EditorSceneHistoryAction.RemoveKeyframe(
              keyframeTrack.keyframeType, trackIndex, entry.getKey()));
    }
    return new TrackHistory(List.copyOf(undo), List.copyOf(redo));
  }

  /**
   * Creation is the mirror of deletion with no keyframes to restore: undo removes the track and
   * redo adds it again.
   */
  static TrackHistory planCreateTrack(int trackIndex, KeyframeType<?> type) {
    return new TrackHistory(
        List.of(new EditorSceneHistoryAction.RemoveTrack(type, trackIndex)),
        List.of(new EditorSceneHistoryAction.AddTrack(type, trackIndex)));
  }
}
