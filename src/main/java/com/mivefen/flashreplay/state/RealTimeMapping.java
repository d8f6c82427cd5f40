package com.mivefen.flashreplay.state;

import java.util.Arrays;

/**
 * Maps replay keyframe ticks to real-time using piecewise-linear
 * breakpoints.
 *
 * <p>A flat list: each breakpoint marks a change of speed factor. From a
 * breakpoint <i>i</i> the speed stays at {@link #speedFactors}[<i>i</i>]
 * until breakpoint <i>i+1</i>. Before the first breakpoint (and for ticks
 * &le; 0) real time advances 1-to-1 with ticks. Breakpoints must be added
 * with strictly increasing ticks.
 *
 * <h2>Why "speed factor" is not the same as "tickrate"</h2>
 * Tickrate is absolute ticks/seconds, but this mapping uses a speed factor
 * relative to real time.
 */
public class RealTimeMapping {

    /**
     * All three parallel arrays start at this size and are grown together.
     */
    private static final int INITIAL_CAPACITY = 4;

    private int[] startTicks;
    private float[] speedFactors;
    private float[] realTimeAtStart;
    private int breakpointCount;

    public RealTimeMapping() {
        startTicks = new int[INITIAL_CAPACITY];
        speedFactors = new float[INITIAL_CAPACITY];
        realTimeAtStart = new float[INITIAL_CAPACITY];
        breakpointCount = 0;
    }

    public boolean isEmpty() {
        return breakpointCount == 0;
    }

    public int mappingCount() {
        return breakpointCount;
    }

    public void addMapping(int tick, float speed) {
        // Equal ticks are rejected as well. Validation runs before any array changes, so a
        // rejected call leaves the mapping untouched.
        if(breakpointCount > 0 && tick <= startTicks[breakpointCount-1])
            throw new IllegalStateException("Must call addMapping with tick that is greater than the last");

        float validatedSpeed = requirePositiveFiniteSpeed(speed);
        // Evaluated before the new breakpoint is stored, so it uses the previous segment and real
        // time stays continuous at the join. For example, a breakpoint at tick 10 with speed 0.25
        // and real time 10 gives a breakpoint added at tick 14 a start of 10 + 4 / 0.25 = 26.
        float realTime = getRealTime(tick);
        ensureCapacity(breakpointCount + 1);
        int slot = breakpointCount;
        startTicks[slot] = tick;
        speedFactors[slot] = validatedSpeed;
        realTimeAtStart[slot] = realTime;
        breakpointCount = slot + 1;
    }

    /**
     * Converts a replay tick (fractional) to relative real time
     */
    public float getRealTime(float tick) {
        if (tick <= 0 || breakpointCount == 0) return tick;
        // tick is positive here, so the cast truncates to the floor.
        int index = floorBreakpoint((int) tick);
        // is before the first breakpoint
        if (index < 0) return tick;

        // Dividing by speed means a slower factor spends more real time per tick. At 0.25, each
        // tick covers 4 units.
        return realTimeAtStart[index] + (tick - startTicks[index]) / speedFactors[index];
    }

    /**
     * Returns the index of the last breakpoint with {@link #startTicks}[index]
     * &le; tick, or -1 if tick is before the first breakpoint.
     */
    private int floorBreakpoint(int tick) {
        int low = 0;
        int high = breakpointCount - 1;
        int found = -1;
        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (startTicks[mid] <= tick) {
                found = mid;
                // Skip to the right
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    private void ensureCapacity(int required) {
        if (required <= startTicks.length) return;
        // Doubling from 4 gives 8, then 16. All arrays get the same length so indexes stay
        // aligned.
        int grown = startTicks.length * 2;
        if (grown < required) grown = required;
        startTicks = Arrays.copyOf(startTicks, grown);
        speedFactors = Arrays.copyOf(speedFactors, grown);
        realTimeAtStart = Arrays.copyOf(realTimeAtStart, grown);
    }

    private static float requirePositiveFiniteSpeed(float speed) {
        if (!Float.isFinite(speed) || speed <= 0) {
            throw new IllegalArgumentException("Realtime speed factor must be positive and finite: " + speed);
        }
        return speed;
    }
}
