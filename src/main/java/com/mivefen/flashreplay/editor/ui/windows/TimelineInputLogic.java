package com.mivefen.flashreplay.editor.ui.windows;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.NavigableMap;

/**
 * GUI-free helpers for timeline input and export navigation decisions.
 */
final class TimelineInputLogic {
	/**
	 * Sentinel for "no key found". It is Integer.MIN_VALUE, so reduceForward must skip it
	 * explicitly or it would always win as the smallest tick.
	 */
	static final int NO_TICK = Integer.MIN_VALUE;
	static final int PLAYHEAD_BODY_WIDTH_PX = 4;
	static final int EXPORT_HANDLE_RADIUS = 5;
	static final int PLAYHEAD_GRAB_ZONE_PER_SIDE_PX = 8;

	private TimelineInputLogic() {}

	/**
	 * START is tried before END. Negative ticks count as unset. Example: start 100, end 200:
	 * cursor 50 gives 100, cursor 150 gives 200, cursor 250 gives totalTicks.
	 */
	static int forwardExportAnchor(int exportStartTicks, int exportEndTicks, int cursorTicks, int totalTicks) {
		if (isValid(exportStartTicks) && exportStartTicks > cursorTicks) {
			return exportStartTicks;
		}
		if (isValid(exportEndTicks) && exportEndTicks > cursorTicks) {
			return exportEndTicks;
		}
		return totalTicks;
	}

	/**
	 * Mirror of forwardExportAnchor: END is tried before START, and the fallback is 0.
	 */
	static int backwardExportAnchor(int exportStartTicks, int exportEndTicks, int cursorTicks) {
		if (isValid(exportEndTicks) && exportEndTicks < cursorTicks) {
			return exportEndTicks;
		}
		if (isValid(exportStartTicks) && exportStartTicks < cursorTicks) {
			return exportStartTicks;
		}
		return 0;
	}

	/**
	 * Slides export START/END as a band by tickDelta ticks. Duration is preserved; both
	 * edges are clamped so the band stays inside [0, totalTicks]. If the duration is wider than
	 * the replay, the band is pinned to the start.
	 */
	static int[] movedExportBand(int origStartTicks, int origEndTicks, int tickDelta, int totalTicks) {
		// A reversed band is treated as zero length.
		int duration = Math.max(0, origEndTicks - origStartTicks);
		int maxStart = Math.max(0, totalTicks - duration);
		// The outer max is applied last, so 0 wins when the band is wider than the replay.
		// Example: 10..30, delta +100, total 50 gives 30..50. A duration of 80 with total 50 gives
		// 0..80.
		int newStart = Math.max(0, Math.min(maxStart, origStartTicks + tickDelta));
		return new int[] {newStart, newStart + duration};
	}

	// ── Navigation search ───────────────────────────────────────────────

	/** Ceiling (forward=true) or floor (forward=false) over an optional NavigableMap. */
	private static int extremumTick(NavigableMap<Integer, ?> map, int fromInclusive, boolean forward) {
		// A null map is allowed and simply contributes no candidate.
		if (map == null) return NO_TICK;
		Integer result = forward ? map.ceilingKey(fromInclusive) : map.floorKey(fromInclusive);
		return result == null ? NO_TICK : result;
	}

	private static int reduceForward(int best, int candidate) {
		return candidate != NO_TICK && candidate < best ? candidate : best;
	}

	/**
	 * NO_TICK can never exceed best here, so the check only keeps symmetry with reduceForward.
	 */
	private static int reduceBackward(int best, int candidate) {
		return candidate != NO_TICK && candidate > best ? candidate : best;
	}

	/**
	 * Nearest tick after `cursorTicks` among the forward export anchor (export START/END, or
	 * `totalTicks` when neither lies ahead), the markers and the keyframes of every track.
	 */
	static int nextNavigationTick(int exportStartTicks, int exportEndTicks, int cursorTicks, int totalTicks,
			NavigableMap<Integer, ?> markerTicks, List<? extends NavigableMap<Integer, ?>> trackTickMaps) {
		int radius = forwardExportAnchor(exportStartTicks, exportEndTicks, cursorTicks, totalTicks);
		// Starting at cursor + 1 excludes a key sitting on the cursor. The anchor is an upper
		// limit, so the result never goes past it. Example: cursor 100, END 300, marker 150,
		// keyframe 120 gives 120.
		int searchFrom = cursorTicks + 1;
		radius = reduceForward(radius, extremumTick(markerTicks, searchFrom, true));
		// The list itself must be non-null; individual maps may be null.
		for (NavigableMap<Integer, ?> map : trackTickMaps) radius = reduceForward(radius, extremumTick(map, searchFrom, true));
		return radius;
	}

	/** Symmetric counterpart: nearest tick before `cursorTicks` (see [nextNavigationTick]).
	 * The backward anchor is END if it's behind, otherwise START if it's behind; without
	 * such an anchor, we fall back to 0. */
	static int previousNavigationTick(int exportStartTicks, int exportEndTicks, int cursorTicks,
			NavigableMap<Integer, ?> markerTicks, List<? extends NavigableMap<Integer, ?>> trackTickMaps) {
		int radius = backwardExportAnchor(exportStartTicks, exportEndTicks, cursorTicks);
		// Starting at cursor - 1 excludes the cursor. The result never drops below the anchor,
		// which is 0 when no anchor lies behind.
		int searchFrom = cursorTicks - 1;
		radius = reduceBackward(radius, extremumTick(markerTicks, searchFrom, false));
		for (NavigableMap<Integer, ?> map : trackTickMaps) radius = reduceBackward(radius, extremumTick(map, searchFrom, false));
		return radius;
	}

	// ── Tick rate stepping ──────────────────────────────────────────────

	enum TickRateStep {
		SLOWER,
		FASTER
	}

	/**
	 * Steps `current` to the nearest value on `ascendingSpeeds` in the requested direction.
	 *
	 * <p>Slowing picks the highest speed that is strictly below `current`, or the lowest speed
	 * if `current` already sits at or below the floor. Speeding picks the lowest speed strictly
	 * above `current`, or the highest speed if none is above.
	 *
	 * <p>Assumes `ascendingSpeeds` is non-empty.
	 */
	static float steppedTickRate(float[] ascendingSpeeds, float current, TickRateStep direction) {
		// Both loops rely on ascending order and stop at the first speed past current. Example
		// {0.5, 1, 2}: slower from 1.5 gives 1, from 0.25 gives 0.5. Faster from 1 gives 2, from 4
		// gives 2.
		if (direction == TickRateStep.SLOWER) {
			float target = ascendingSpeeds[0];
			for (float speed : ascendingSpeeds) {
				if (speed >= current) break;
				target = speed;
			}
			return target;
		} else {
			float target = ascendingSpeeds[ascendingSpeeds.length - 1];
			for (int i = ascendingSpeeds.length - 1; i >= 0; i--) {
				if (ascendingSpeeds[i] <= current) break;
				target = ascendingSpeeds[i];
			}
			return target;
		}
	}

	// ── I/O keys ────────────────────────────────────────────────────────

	/**
	 * Resolves a press of I (`pressedIn`) / O (`pressedOut`) into the export band object to
	 * write for this frame. -1 = no write; otherwise the cursor tick. A single key press
	 * yields one write; I+O together in the same frame yields both.
	 */
	static int[] exportBoundsFromInOut(boolean pressedIn, boolean pressedOut, int cursorTicks) {
		// -1 means "leave unchanged", matching isValid's rule that negative ticks are unset.
		int start = pressedIn ? cursorTicks : -1;
		int end = pressedOut ? cursorTicks : -1;
		return new int[] {start, end};
	}

	/**
	 * Collects every tick that carries a keyframe in `[minTicks, maxTicks]` for one keyframe
	 * track.
	 */
	static IntSet collectKeyframesInBand(NavigableMap<Integer, ?> trackTickMap, int minTicks, int maxTicks) {
		IntSet hits = new IntOpenHashSet();
		// Reversed bounds return an empty set, because TreeMap.subMap throws when fromKey > toKey.
		// The returned set is always a new one.
		if (trackTickMap == null || maxTicks < minTicks) return hits;
		for (int tick : trackTickMap.subMap(minTicks, true, maxTicks, true).keySet()) hits.add(tick);
		return hits;
	}

	private static boolean isValid(int ticks) {
		return ticks >= 0;
	}

	// ── Playhead hit zone ───────────────────────────────────────────────
	//
	// The playhead hit zone is half its visible body plus an invisible per-side grab zone.

	/**
	 * Total half-width of the playhead grab zone: half the visible body ([bodyWidthPx]) plus
	 * [grabZonePerSidePx] on each side of the center.
	 */
	static float playheadHalfHitWidth(int bodyWidthPx, int grabZonePerSidePx) {
		// With the defaults (4 px body, 8 px grab) this is 2 + 8 = 10 px, a 20 px wide zone.
		return bodyWidthPx / 2.0f + grabZonePerSidePx;
	}

	/** Is [mouseX] inside the playhead zone (center [playheadCenterX], radius [halfHitWidth])? Inclusive edges. */
	static boolean hitsPlayheadGrabZone(float mouseX, float playheadCenterX, float halfHitWidth) {
		return Math.abs(mouseX - playheadCenterX) <= halfHitWidth;
	}

}
