/*
 * Converts between a field of view in degrees and the focal length 1/tan(fov/2), each function the
 * inverse of the other; 90 degrees gives 1.0.
 */
package com.mivefen.flashreplay.util;

public final class CameraLensMath {
    private CameraLensMath() {
    }

    public static float focalLengthFromFov(float fovDegrees) {
        double halfAngleRadians = Math.toRadians(fovDegrees) * 0.5;
        return (float) (1.0 / Math.tan(halfAngleRadians));
    }

    public static float fovFromFocalLength(float focalLength) {
        return (float) Math.toDegrees(Math.atan(1.0 / focalLength) * 2.0);
    }
}
