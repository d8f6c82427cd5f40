/*
 * Orders strings so that aligned digit runs compare by numeric value, putting "clip2" before
 * "clip10". compare walks both strings in step. When both current characters are digits,
 * compareNumberRuns measures each run with digitRunEnd and skips leading zeros with firstNonZero.
 * All other characters compare by char value. The comparator holds no state, so the shared
 * INSTANCE can be reused anywhere.
 */
package com.mivefen.flashreplay.screen.select_replay;

import java.util.Comparator;
import java.util.Objects;

public final class NaturalOrderComparator implements Comparator<String> {
    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    @Override
    public int compare(String left, String right) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");

        if (left.equals(right)) {
            return 0;
        }

        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < left.length() && rightIndex < right.length()) {
            char leftChar = left.charAt(leftIndex);
            char rightChar = right.charAt(rightIndex);
            if (Character.isDigit(leftChar) && Character.isDigit(rightChar)) {
                int numberCompare = compareNumberRuns(left, leftIndex, right, rightIndex);
                if (numberCompare != 0) {
                    return numberCompare;
                }

                // Equal numeric runs can differ in length only by leading zeros, so each index
                // skips its own run end.
                leftIndex = digitRunEnd(left, leftIndex);
                rightIndex = digitRunEnd(right, rightIndex);
                continue;
            }

            int charCompare = Character.compare(leftChar, rightChar);
            if (charCompare != 0) {
                return charCompare;
            }

            leftIndex++;
            rightIndex++;
        }

        // Reached only when one string runs out. The string with more characters left sorts later,
        // so "a" < "ab".
        return Integer.compare(left.length() - leftIndex, right.length() - rightIndex);
    }

    private static int compareNumberRuns(String left, int leftStart, String right, int rightStart) {
        int leftEnd = digitRunEnd(left, leftStart);
        int rightEnd = digitRunEnd(right, rightStart);
        int leftSignificant = firstNonZero(left, leftStart, leftEnd);
        int rightSignificant = firstNonZero(right, rightStart, rightEnd);

        // Counting significant digits lets a longer number win without parsing, so runs of any
        // length cannot overflow.
        int leftDigits = leftEnd - leftSignificant;
        int rightDigits = rightEnd - rightSignificant;
        int widthCompare = Integer.compare(leftDigits, rightDigits);
        if (widthCompare != 0) {
            return widthCompare;
        }

        for (int offset = 0; offset < leftDigits; offset++) {
            int digitCompare = Character.compare(left.charAt(leftSignificant + offset), right.charAt(rightSignificant + offset));
            if (digitCompare != 0) {
                return digitCompare;
            }
        }

        // Numerically equal runs are ordered by total length, so "7" < "07" (1 versus 2).
        return Integer.compare(leftEnd - leftStart, rightEnd - rightStart);
    }

    private static int digitRunEnd(String value, int start) {
        int index = start;
        while (index < value.length() && Character.isDigit(value.charAt(index))) {
            index++;
        }
        return index;
    }

    private static int firstNonZero(String value, int start, int end) {
        int index = start;
        while (index < end && value.charAt(index) == '0') {
            index++;
        }
        return index;
    }
}
