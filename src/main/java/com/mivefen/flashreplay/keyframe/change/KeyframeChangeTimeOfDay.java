/*
 * Time-of-day keyframe holding an integer time passed to the handler; interpolation blends in
 * double and converts the result back with an int cast.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

public record KeyframeChangeTimeOfDay(int timeOfDay) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyTimeOfDay(timeOfDay);
    }

    @Override
    public KeyframeChangeTimeOfDay interpolate(KeyframeChange other, double t) {
        return interpolateTo((KeyframeChangeTimeOfDay) other, t);
    }

    public KeyframeChangeTimeOfDay interpolateTo(KeyframeChangeTimeOfDay other, double amount) {
        Objects.requireNonNull(other, "other");
        // The int cast drops the fraction, e.g. a blended 1333.3 is stored as 1333, and negative
        // values truncate toward zero.
        return new KeyframeChangeTimeOfDay((int) Interpolation.linear(timeOfDay, other.timeOfDay, amount));
    }
}
