/*
 * Carries a replay speed to a keyframe handler and blends two speeds linearly; interpolate is the
 * generic entry point, which casts to this record and hands off to interpolateTo.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

/**
 * Replay speed in ticks per second; 20 is normal speed.
 */
public record KeyframeChangeTickrate(float tickrate) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyTickrate(tickrate);
    }

    @Override
    public KeyframeChangeTickrate interpolate(KeyframeChange other, double t) {
        // The cast throws ClassCastException when other is a different change class.
        return interpolateTo((KeyframeChangeTickrate) other, t);
    }

    public KeyframeChangeTickrate interpolateTo(KeyframeChangeTickrate other, double amount) {
        Objects.requireNonNull(other, "other");
        // The blend is computed in double, then narrowed to float; for example 20 to 40 at amount
        // 0.25 gives 25.
        return new KeyframeChangeTickrate((float) Interpolation.linear(tickrate, other.tickrate, amount));
    }
}
