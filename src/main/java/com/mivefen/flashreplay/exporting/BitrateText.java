/*
 * Converts between bitrate text and an int in bits per second; parse scans once, keeping a running
 * total plus the current digit group and its unit multiplier, and format picks the largest of the
 * b/m/k units that divides the value exactly.
 */
package com.mivefen.flashreplay.exporting;

/** Parses and formats user-facing bitrate text such as {@code 30m}, {@code 500k}, or {@code 2b}. */
public final class BitrateText {
    /**
     * Ordered from largest to smallest so format stops at the largest unit that fits exactly, e.g.
     * 30000000 gives "30m" and 1500000 gives "1500k".
     */
    private static final long[] UNIT_DIVISORS = {1_000_000_000L, 1_000_000L, 1_000L};
    private static final String[] UNIT_SUFFIXES = {"b", "m", "k"};

    private BitrateText() {}

    /** Parses text, summing digit groups with b/m/k multipliers; other characters are ignored. */
    public static int parse(String text) {
        int accumulated = 0;
        int groupValue = 0;
        int groupUnit = 1;
        int end = text.length();
        // Runs one index past the end so a final '\0' terminator flushes the last group; "1m500k"
        // adds 1*1000000 when '5' follows the unit, then 500*1000 at the end, giving 1500000.
        for (int i = 0; i <= end; i++) {
            boolean terminator = i == end;
            char c = terminator ? '\0' : text.charAt(i);
            int digit = digitValue(c);
            if (digit >= 0) {
                if (groupUnit > 1) {
                    accumulated += groupValue * groupUnit;
                    groupValue = 0;
                    groupUnit = 1;
                }
                groupValue = groupValue * 10 + digit;
            } else {
                int factor = suffixFactor(c);
                if (factor != 0) {
                    // Repeated suffixes multiply, so "2kk" parses as 2000000.
                    groupUnit *= factor;
                } else if (terminator) {
                    accumulated += groupValue * groupUnit;
                }
            }
        }
        return accumulated;
    }

    /** Formats as the shortest exact b/m/k unit, otherwise as raw bps. */
    public static String format(int bitrate) {
        for (int i = 0; i < UNIT_DIVISORS.length; i++) {
            if (bitrate >= UNIT_DIVISORS[i] && bitrate % UNIT_DIVISORS[i] == 0) {
                return (bitrate / UNIT_DIVISORS[i]) + UNIT_SUFFIXES[i];
            }
        }
        // Zero, negatives and values not divisible by 1000 (such as 1500) fall through to plain
        // digits.
        return Integer.toString(bitrate);
    }

    private static int digitValue(char c) {
        return (c >= '0' && c <= '9') ? c - '0' : -1;
    }

    private static int suffixFactor(char c) {
        return switch (c) {
            case 'b' -> 1_000_000_000;
            case 'm' -> 1_000_000;
            case 'k' -> 1_000;
            default -> 0;
        };
    }
}
