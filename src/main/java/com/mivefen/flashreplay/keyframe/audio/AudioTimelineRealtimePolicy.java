package com.mivefen.flashreplay.keyframe.audio;

import com.mivefen.flashreplay.state.RealTimeMapping;

import org.jetbrains.annotations.Nullable;

/**
 * Pure timeline policy for keeping recorded music in agreement with real time.
 *
 * <p>Timeline ticks remain the timeline's canonical duration unit. This class only
 * converts requested real-time seconds into timeline ticks by consulting the
 * timeline's recorded real-time mapping.</p>
 */
public final class AudioTimelineRealtimePolicy {

	/**
	 * Timeline ticks per real second; elapsedSeconds divides by it and durationTimelineTicks
	 * multiplies by it, so 1.5 s becomes 30 ticks.
	 */
	private static final float TICKS_PER_SECOND = 20F;
	/**
	 * Each bisection step halves the bracket, so 32 steps shrink it by a factor of 2^32.
	 */
	private static final int INVERSE_SEARCH_STEPS = 32;

	private AudioTimelineRealtimePolicy() {
	}

	/**
	 * Returns the recorded real-time seconds elapsed between two query ticks.
	 *
	 * <p>A null mapping falls back to the plain timeline-tick-to-second identity.</p>
	 */
	public static float elapsedSeconds(
			int revisionStartTimelineTick,
			float currentTimelineTick,
			@Nullable RealTimeMapping realTimeMapping) {
		// Both ends go through the same mapping. A null mapping gives tick differences, so start
		// 100 and current 130 yield 30 / 20 = 1.5 s.
		float elapsedTimelineTicks = realtimeAt(currentTimelineTick, realTimeMapping)
				- realtimeAt(revisionStartTimelineTick, realTimeMapping);
		// A current tick earlier than the start gives a negative difference, which is clamped to 0
		// seconds.
		return Math.max(0F, elapsedTimelineTicks / TICKS_PER_SECOND);
	}

	/**
	 * Converts real-time seconds into a timeline tick span from the given start tick
	 * using the recorded real-time mapping as the inverse conversion.
	 */
	public static float durationTimelineTicks(
			int startTimelineTick,
			float durationSeconds,
			@Nullable RealTimeMapping realTimeMapping) {
		// Zero, negative and NaN-free non-positive durations give an empty span without touching
		// the mapping.
		if (durationSeconds <= 0F) {
			return 0F;
		}
		float realtimeDurationTicks = durationSeconds * TICKS_PER_SECOND;
		// With no usable mapping, real-time ticks equal timeline ticks.
		if (realTimeMapping == null || realTimeMapping.isEmpty()) {
			return realtimeDurationTicks;
		}

		float startRealtime = realTimeMapping.getRealTime(startTimelineTick);
		float targetRealtime = startRealtime + realtimeDurationTicks;
		float endTick = tickAtRealtimeOrAfter(startTimelineTick, targetRealtime, realTimeMapping);
		return Math.max(0F, endTick - startTimelineTick);
	}

	/**
	 * Returns a tick whose mapped real time is at least targetRealtime. It first grows the upper
	 * bound, then bisects.
	 */
	private static float tickAtRealtimeOrAfter(
			int startTimelineTick,
			float targetRealtime,
			RealTimeMapping realTimeMapping) {
		float low = startTimelineTick;
		float high = startTimelineTick + 1F;
		float initialSpan = Math.max(1F, targetRealtime - realTimeMapping.getRealTime(startTimelineTick));
		high = Math.max(high, startTimelineTick + initialSpan);

		// Each pass adds at least 1 and twice the current span, so the bracket width triples until
		// it reaches the target.
		while (realTimeMapping.getRealTime(high) < targetRealtime) {
			float span = high - low;
			high += Math.max(1F, span * 2F);
		}

		for (int i = 0; i < INVERSE_SEARCH_STEPS; i++) {
			float mid = (low + high) * 0.5F;
			if (realTimeMapping.getRealTime(mid) < targetRealtime) {
				low = mid;
			} else {
				high = mid;
			}
		}
		// high is the side that always satisfies getRealTime(high) >= targetRealtime, so the
		// result never ends early.
		return high;
	}

	private static float realtimeAt(float tick, @Nullable RealTimeMapping realTimeMapping) {
		return realTimeMapping == null ? tick : realTimeMapping.getRealTime(tick);
	}
}
