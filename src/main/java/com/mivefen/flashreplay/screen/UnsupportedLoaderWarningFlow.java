/*
 * Works out the state of a timed warning gate from elapsed time and places its control on screen.
 * Elapsed milliseconds become whole seconds left out of 15. While more than 10 seconds remain the
 * control is hidden. From 10 down to 1 it is shown but disabled, and at 0 it is enabled. The
 * control's vertical position is also derived from the message height and screen size, and a
 * deadline is set seven days after a given time. Every method is a static function with no shared
 * state.
 */
package com.mivefen.flashreplay.screen;

import java.time.Duration;

final class UnsupportedLoaderWarningFlow {
    static final int INITIAL_COUNTDOWN_SECONDS = 15;

    private static final int REVEAL_AT_REMAINING_SECONDS = 10;
    private static final long ONE_SECOND_MILLIS = 1000L;
    /**
     * 15 × 1000 = 15,000 ms; remainingSeconds clamps elapsed time to this, so the count never goes
     * below 0.
     */
    private static final long GATE_DURATION_MILLIS = INITIAL_COUNTDOWN_SECONDS * ONE_SECOND_MILLIS;
    private static final long SNOOZE_MILLIS = Duration.ofDays(7).toMillis();
    private static final int TEXT_BASELINE_Y = 90;
    private static final int GAP_BELOW_TEXT = 12;
    private static final int SAFE_AREA_FRACTION = 6;
    private static final int SAFE_AREA_PADDING = 96;
    private static final int BOTTOM_INSET = 24;

    private UnsupportedLoaderWarningFlow() {
    }

    enum Phase {
        WAITING,
        ARMING,
        READY
    }

    record GateState(Phase phase, int remainingSeconds) {
        boolean controlVisible() {
            return phase != Phase.WAITING;
        }

        boolean controlEnabled() {
            return phase == Phase.READY;
        }
    }

    /**
     * Traced: 4,999 ms gives 15 − 4 = 11 (WAITING), 5,000 ms gives 10 (ARMING), and 15,000 ms or
     * more gives 0 (READY).
     */
    static GateState stateForElapsed(long elapsedMillis) {
        int remaining = remainingSeconds(elapsedMillis);
        Phase phase;
        if (remaining <= 0) {
            phase = Phase.READY;
        } else if (remaining <= REVEAL_AT_REMAINING_SECONDS) {
            phase = Phase.ARMING;
        } else {
            phase = Phase.WAITING;
        }
        return new GateState(phase, remaining);
    }

    static int remainingSeconds(long elapsedMillis) {
        // Clamping keeps the result in 0..15, and a negative elapsed value yields 15. Integer
        // division drops one second only after each full 1,000 ms.
        long clampedElapsed = Math.max(0L, Math.min(elapsedMillis, GATE_DURATION_MILLIS));
        long elapsedWholeSeconds = clampedElapsed / ONE_SECOND_MILLIS;
        return (int) (INITIAL_COUNTDOWN_SECONDS - elapsedWholeSeconds);
    }

    /**
     * Example: a height of 240 with 3 lines of 9 px gives belowText 90 + 27 + 12 = 129, a floor of
     * 240 / 6 + 96 = 136, and a limit of 216, so the result is 136. When the screen is short, the
     * bottom limit wins over both.
     */
    static int buttonY(int screenHeight, int messageLineCount, int fontLineHeight) {
        int lines = Math.max(0, messageLineCount);
        int lineHeight = Math.max(0, fontLineHeight);
        int belowText = TEXT_BASELINE_Y + (lines * lineHeight) + GAP_BELOW_TEXT;
        int safeAreaFloor = (screenHeight / SAFE_AREA_FRACTION) + SAFE_AREA_PADDING;
        int bottomLimit = screenHeight - BOTTOM_INSET;
        int liftedToFloor = Math.max(belowText, safeAreaFloor);
        return Math.min(liftedToFloor, bottomLimit);
    }

    static long snoozeDeadlineMillis(long nowMillis) {
        // Adds seven days, 604,800,000 ms, to the given time.
        return nowMillis + SNOOZE_MILLIS;
    }
}
