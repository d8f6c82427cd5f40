/*
 * Fog keyframe holding start and end distances and an RGB color, applied to the handler in one
 * call; interpolation blends each of the five floats separately with Interpolation.linear and
 * narrows the results to float.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

public record KeyframeChangeFog(float start, float end, float r, float g, float b) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        keyframeHandler.applyFog(start, end, r, g, b);
    }

    @Override
    public KeyframeChange interpolate(KeyframeChange other, double t) {
        // The cast is unchecked, so a partner of another kind throws ClassCastException.
        KeyframeChangeFog o = (KeyframeChangeFog) other;
        return new KeyframeChangeFog(
                (float) Interpolation.linear(start, o.start, t),
                (float) Interpolation.linear(end, o.end, t),
                (float) Interpolation.linear(r, o.r, t),
                (float) Interpolation.linear(g, o.g, t),
                (float) Interpolation.linear(b, o.b, t));
    }
}
