/*
 * Places a column of recording controls on the pause screen by mirroring them beside existing
 * widgets. compute turns each widget into a candidate x and keeps the farthest one. It also
 * collects the y of every widget that produced that x. stackYs then turns those y values into one
 * row per control, at least ROW_GAP apart.
 */
package com.mivefen.flashreplay.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

public final class PauseRecordingControlsLayout {
	public static final int ROW_GAP = 24;

	private PauseRecordingControlsLayout() {
	}

	public static Placement compute(final List<WidgetBox> existingRightWidgets, final boolean leftHudHasClearance, final int screenWidth, final int screenHeight, final int controlCount) {
		final int originalCenterX = screenWidth / 2;
		int x = originalCenterX;
		final NavigableSet<Integer> seedYs = new TreeSet<>();

		for (final WidgetBox widget : existingRightWidgets) {
			// With left clearance the candidate is 4 px right of the widget's right edge.
			// Otherwise it is a 20 px control plus a 4 px gap left of the widget. Because x starts
			// at the screen centre, a candidate only wins if it lies beyond the centre.
			final int mirroredX = leftHudHasClearance ? widget.right + 4 : widget.x - 20 - 4;
			final boolean farther = leftHudHasClearance ? mirroredX > x : mirroredX < x;
			if (farther) {
				x = mirroredX;
				// A new farthest x throws away the rows collected for the previous x.
				seedYs.clear();
			}
			if (mirroredX == x) {
				seedYs.add(widget.y);
			}
		}

		final List<Integer> ys = stackYs(seedYs, screenHeight, controlCount);
		return new Placement(x, ys);
	}

	private static List<Integer> stackYs(final NavigableSet<Integer> sortedSeedYs, final int screenHeight, final int controlCount) {
		final int[] allYs = sortedSeedYs.stream().mapToInt(Integer::intValue).toArray();
		// With four or more seed rows the first, which is the smallest y, is skipped.
		int forward = allYs.length >= 4 ? 1 : 0;
		int previousY = Integer.MIN_VALUE;
		final List<Integer> ys = new ArrayList<>(controlCount);

		for (int index = 0; index < controlCount; ++index) {
			final int y;
			if (forward >= allYs.length) {
				// Once seeds run out, rows continue ROW_GAP below the previous one, or start at
				// mid-screen when there were no seeds.
				y = previousY == Integer.MIN_VALUE ? screenHeight / 2 : previousY + ROW_GAP;
			} else {
				y = allYs[forward++];
				if (previousY != Integer.MIN_VALUE) {
					// Seeds closer than ROW_GAP are pushed down: seeds 100 and 110 become rows 100
					// and 124.
					previousY = Math.max(y, previousY + ROW_GAP);
				} else {
					previousY = y;
				}
				ys.add(previousY);
				continue;
			}

			previousY = y;
			ys.add(previousY);
		}

		return ys;
	}

	public record WidgetBox(int x, int right, int y) {
	}

	public record Placement(int x, List<Integer> ys) {
	}
}
