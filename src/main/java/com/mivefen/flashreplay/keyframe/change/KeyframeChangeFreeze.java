/*
 * Freeze keyframe holding a frozen flag and a delay, both given to the handler; interpolate
 * returns this instance for any partner and any t, so no intermediate freeze state is produced.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

public record KeyframeChangeFreeze(boolean frozen, int frozenDelay) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyFreeze(frozen, frozenDelay);
    }

    @Override
    public KeyframeChangeFreeze interpolate(KeyframeChange other, double t) {
        return this;
    }
}
