/*
 * Immutable position with yaw and pitch that can be blended toward another such value. lerp is
 * only a second name for interpolateTo.
 */
package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.Interpolation;

import java.util.Objects;

public record PositionAndAngle(
        double x, double y, double z,
        float yaw, float pitch
) {
    public PositionAndAngle lerp(PositionAndAngle other, double t) {
        return this.interpolateTo(other, t);
    }

    public PositionAndAngle interpolateTo(PositionAndAngle other, double t) {
        // A null other throws here. The coordinates blend with the double t, while yaw and pitch
        // go through linearAngle with t narrowed to float.
        Objects.requireNonNull(other, "other");
        return new PositionAndAngle(
                Interpolation.linear(this.x, other.x, t),
                Interpolation.linear(this.y, other.y, t),
                Interpolation.linear(this.z, other.z, t),
                Interpolation.linearAngle(this.yaw, other.yaw, (float) t),
                Interpolation.linearAngle(this.pitch, other.pitch, (float) t)
        );
    }
}
