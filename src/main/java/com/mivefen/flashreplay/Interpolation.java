package com.mivefen.flashreplay;

/**
 * Straight-line blends between two values; amount 0 gives from and 1 gives to.
 */
public final class Interpolation {

    private Interpolation() {
    }

    public static double linear(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * Blends two angles in degrees along the shorter arc, so 350 to 10 passes through 0 rather
     * than 180. The result is not wrapped back into a range.
     */
    public static double linearAngle(double fromDegrees, double toDegrees, double amount) {
        return fromDegrees + wrapDegrees(toDegrees - fromDegrees) * amount;
    }

    public static float linearAngle(float fromDegrees, float toDegrees, float amount) {
        return fromDegrees + (float) wrapDegrees(toDegrees - fromDegrees) * amount;
    }

    /**
     * Maps a difference to [-180, 180).
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        } else if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }
}
