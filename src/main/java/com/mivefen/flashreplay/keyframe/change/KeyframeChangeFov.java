/*
 * FOV keyframe whose value in degrees is passed straight to the handler, while interpolation
 * converts both endpoints to focal lengths with Utils, blends them linearly there and converts the
 * result back to degrees.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

/**
 * FOV keyframe capturing the field of view in degrees. Interpolation is performed
 * in focal-length space.
 */
public record KeyframeChangeFov(float fov) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyFov(fov);
    }

    @Override
    public KeyframeChangeFov interpolate(KeyframeChange other, double t) {
        return interpolateTo((KeyframeChangeFov) other, t);
    }

    public KeyframeChangeFov interpolateTo(KeyframeChangeFov other, double amount) {
        // A null partner fails here with a named message instead of inside the conversion.
        Objects.requireNonNull(other, "other");
        return new KeyframeChangeFov(blendInFocalLengthSpace(fov, other.fov, amount));
    }

    /**
     * Blending happens on focal lengths rather than on degrees, and only the converted-back degree
     * value is stored in the new keyframe.
     */
    private static float blendInFocalLengthSpace(float fromFov, float toFov, double amount) {
        float fromFocalLength = Utils.fovToFocalLength(fromFov);
        float toFocalLength = Utils.fovToFocalLength(toFov);
        float blendedFocalLength = (float) Interpolation.linear(fromFocalLength, toFocalLength, amount);
        return Utils.focalLengthToFov(blendedFocalLength);
    }
}
