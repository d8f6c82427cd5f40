/*
 * Works out where the skip-backward and skip-forward buttons move the cursor. It uses shot
 * boundaries unless Shift is held or there are none, and otherwise uses the previous and next
 * marker ticks or the replay ends.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class TimelineTransportTargets {
  static final int[] NO_BOUNDARIES = new int[0];

  private TimelineTransportTargets() {
  }

  static int[] shotBoundaries(@Nullable List<int[]> shotRanges) {
    if (shotRanges == null || shotRanges.isEmpty()) {
      return NO_BOUNDARIES;
    }
    // Ranges that are null or not two long are dropped. The starts and ends of the rest are
    // flattened together, negatives removed, then deduplicated and sorted. Example: [0,40] and
    // [40,100] give [0,40,100].
    return shotRanges.stream()
        .filter(range -> range != null && range.length == 2)
        .flatMapToInt(Arrays::stream)
        .filter(tick -> tick >= 0)
        .distinct()
        .sorted()
        .toArray();
  }

  static boolean cyclesShotBoundaries(int[] sortedBoundaries, boolean shiftHeld) {
    return !shiftHeld && sortedBoundaries.length > 0;
  }

  static int skipBackwardTarget(
      int cursorTick,
      @Nullable Integer previousMarkerTick,
      int[] sortedBoundaries,
      boolean cycleShots) {
    // Goes to the last boundary strictly before the cursor, or 0. With [0,40,100] and cursor 40 it
    // returns 0, so repeated presses keep stepping back.
    if (cycleShots) {
      int target = 0;
      for (int boundary : sortedBoundaries) {
        if (boundary >= cursorTick) {
          break;
        }
        target = boundary;
      }
      return target;
    }
    return previousMarkerTick != null ? previousMarkerTick : 0;
  }

  static int skipForwardTarget(
      int cursorTick,
      @Nullable Integer nextMarkerTick,
      int[] sortedBoundaries,
      boolean cycleShots,
      int totalTicks) {
    // Goes to the first boundary strictly after the cursor, or totalTicks when none is left.
    // Cursor 40 gives 100.
    if (cycleShots) {
      for (int boundary : sortedBoundaries) {
        if (boundary > cursorTick) {
          return boundary;
        }
      }
      return totalTicks;
    }
    return nextMarkerTick != null ? nextMarkerTick : totalTicks;
  }
}
