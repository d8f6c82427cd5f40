/*
 * Converts between timeline tick counts at 20 ticks per second and short text such as "1h2m3.5s".
 * Parsing reads each number up to a unit suffix, t, s, m or h, and treats a trailing number
 * without a suffix as seconds. Formatting emits whole hours and whole minutes, then the remainder
 * as seconds, or as ticks when under one second.
 */
package com.mivefen.flashreplay.util;

import java.util.Objects;

public final class TimelineTimeCodec {
    private static final int TICKS_PER_SECOND = 20;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int TICKS_PER_MINUTE = TICKS_PER_SECOND * SECONDS_PER_MINUTE;
    private static final int TICKS_PER_HOUR = TICKS_PER_MINUTE * MINUTES_PER_HOUR;
    private static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;

    private TimelineTimeCodec() {
    }

    /**
     * Example: "1m30s" is 1 * 1200 + 30 * 20 = 1800 ticks, and "2.5" is 50 ticks.
     */
    public static int parseTicks(String text) {
        Objects.requireNonNull(text, "text");
        int total = 0;
        int segmentStart = 0;
        for (int index = 0; index < text.length(); index++) {
            Unit unit = Unit.fromSuffix(text.charAt(index));
            if (unit == null) {
                // Digits and any other non-suffix characters simply stay in the current segment.
                continue;
            }
            total += parseSegment(text, segmentStart, index, unit.tickMultiplier);
            segmentStart = index + 1;
        }
        if (segmentStart < text.length()) {
            // Text after the last suffix is read as seconds.
            total += parseSegment(text, segmentStart, text.length(), TICKS_PER_SECOND);
        }
        return total;
    }

    public static String formatTicks(int ticks) {
        StringBuilder out = new StringBuilder(12);
        int remaining = appendWholeUnits(out, ticks, TICKS_PER_HOUR, 'h');
        remaining = appendWholeUnits(out, remaining, TICKS_PER_MINUTE, 'm');
        // Example: 1830 ticks gives "1m" and leaves 630, which is 31.5 seconds, so the output is
        // "1m31.5s"; 15 ticks gives "15t".
        if (remaining >= TICKS_PER_SECOND) {
            appendTickSeconds(out, remaining);
        } else if (remaining > 0) {
            out.append(remaining).append('t');
        }
        // No unit was written when the input is zero, so "0s" stands in for empty output.
        return out.isEmpty() ? "0s" : out.toString();
    }

    public static String formatSeconds(int seconds) {
        StringBuilder out = new StringBuilder(12);
        int remaining = appendWholeUnits(out, seconds, SECONDS_PER_HOUR, 'h');
        remaining = appendWholeUnits(out, remaining, SECONDS_PER_MINUTE, 'm');
        if (remaining > 0) {
            out.append(remaining).append('s');
        }
        return out.isEmpty() ? "0s" : out.toString();
    }

    private static int parseSegment(String text, int start, int end, int multiplier) {
        try {
            // Rounds to the nearest tick; an empty or non-numeric segment, such as the one before
            // "m" in "ms", adds 0 instead of throwing.
            return (int)Math.round(Double.parseDouble(text.substring(start, end)) * multiplier);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int appendWholeUnits(StringBuilder out, int value, int unitSize, char suffix) {
        if (value < unitSize) {
            return value;
        }
        // Returns the remainder after the whole units, for the next smaller unit.
        int whole = value / unitSize;
        out.append(whole).append(suffix);
        return value - whole * unitSize;
    }

    private static void appendTickSeconds(StringBuilder out, int ticks) {
        if (ticks % TICKS_PER_SECOND == 0) {
            out.append(ticks / TICKS_PER_SECOND);
        } else {
            // A partial second is printed as a double, so 630 ticks becomes "31.5".
            out.append((double)ticks / TICKS_PER_SECOND);
        }
        out.append('s');
    }

    private enum Unit {
        TICKS('t', 1),
        SECONDS('s', TICKS_PER_SECOND),
        MINUTES('m', TICKS_PER_MINUTE),
        HOURS('h', TICKS_PER_HOUR);

        private final char suffix;
        private final int tickMultiplier;

        Unit(char suffix, int tickMultiplier) {
            this.suffix = suffix;
            this.tickMultiplier = tickMultiplier;
        }

        private static Unit fromSuffix(char suffix) {
            for (Unit unit : values()) {
                if (unit.suffix == suffix) {
                    return unit;
                }
            }
            return null;
        }
    }
}
