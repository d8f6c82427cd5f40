/*
 * Records a keyframe selection as a type, a track index and a mutable tick set. Validation finds
 * the track at that index, requires its type to be the same instance, and prunes ticks that track
 * no longer holds.
 */
package com.mivefen.flashreplay.editor;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Objects;

public record SelectedKeyframes(KeyframeType<?> type, int trackIndex, IntSet keyframeTicks) {

  public SelectedKeyframes {
    keyframeTicks = Objects.requireNonNull(keyframeTicks, "keyframeTicks");
  }

  /**
   * Not read-only: it delegates to retainValidTicks, so checking also removes stale ticks from the
   * set.
   */
  public boolean checkValid(EditorScene scene) {
    return retainValidTicks(scene);
  }

  public boolean retainValidTicks(EditorScene scene) {
    KeyframeTrack keyframeTrack = matchingTrack(scene);
    if (keyframeTrack == null) {
      return false;
    }
    // Edits the set in place; ticks {10, 20} with only 20 on the track leave {20} and return true.
    keyframeTicks.removeIf(tick -> !keyframeTrack.keyframesByTick.containsKey(tick));
    return selectedTickCount() > 0;
  }

  public int selectedTickCount() {
    return keyframeTicks.size();
  }

  private KeyframeTrack matchingTrack(EditorScene scene) {
    Objects.requireNonNull(scene, "scene");
    // An out-of-range index yields null rather than throwing.
    if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
      return null;
    }
    KeyframeTrack keyframeTrack = scene.keyframeTracks.get(trackIndex);
    return keyframeTrack.keyframeType == type ? keyframeTrack : null;
  }

}
