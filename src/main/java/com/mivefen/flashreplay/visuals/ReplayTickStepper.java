package com.mivefen.flashreplay.visuals;

/**
 * Tracks the replay tick cursor and the forward step since the previous call. Rewinding and
 * standing still report a step of zero.
 */
final class ReplayTickStepper {
    /**
     * The cursor starts at 0, so a first call with tick 20 reports FORWARD with a step of 20.
     */
    private float cursor;
    private float step;

    enum Motion { REWIND, FORWARD, STILL }

    float lastStep() { return step; }

    Motion step(float tick) {
        float previous = cursor;
        cursor = tick;
        // A NaN tick fails both comparisons and reports STILL.
        if (tick < previous) { step = 0f; return Motion.REWIND; }
        if (tick > previous) { step = tick - previous; return Motion.FORWARD; }
        step = 0f;
        return Motion.STILL;
    }
}
