/*
 * Chooses which of two timeline anchors a pointer position grabs, within a pick radius measured
 * inclusively. When both anchors are in reach, a pointer at or left of the left anchor picks LEFT
 * and anything further right picks RIGHT. pick applies the same choice to two values, where a null
 * value drops its side from consideration.
 */
package com.mivefen.flashreplay.util;

public final class TimelineSnapSelector {
    private TimelineSnapSelector() {
    }

    public enum Side {
        LEFT,
        RIGHT,
        NONE
    }

    public static Side sideFor(float pointer, float leftAnchor, float rightAnchor, float pickRadius) {
        boolean canPickLeft = insideRadius(pointer, leftAnchor, pickRadius);
        boolean canPickRight = insideRadius(pointer, rightAnchor, pickRadius);
        if (!canPickLeft && !canPickRight) {
            return Side.NONE;
        }
        if (!canPickRight) {
            return Side.LEFT;
        }
        if (!canPickLeft) {
            return Side.RIGHT;
        }
        // Example: anchors 10 and 12, radius 3, pointer 11: both are in reach and 11 > 10, so
        // RIGHT is chosen.
        return Float.compare(pointer, leftAnchor) <= 0 ? Side.LEFT : Side.RIGHT;
    }

    public static <T> T pick(float pointer, float leftAnchor, T leftValue, float rightAnchor, T rightValue, float pickRadius) {
        // When one value is null, only the other anchor's radius is checked.
        if (leftValue == null) {
            return insideRadius(pointer, rightAnchor, pickRadius) ? rightValue : null;
        }
        if (rightValue == null) {
            return insideRadius(pointer, leftAnchor, pickRadius) ? leftValue : null;
        }
        return switch (sideFor(pointer, leftAnchor, rightAnchor, pickRadius)) {
            case LEFT -> leftValue;
            case RIGHT -> rightValue;
            case NONE -> null;
        };
    }

    private static boolean insideRadius(float pointer, float anchor, float radius) {
        return Math.abs(anchor - pointer) <= radius;
    }
}
