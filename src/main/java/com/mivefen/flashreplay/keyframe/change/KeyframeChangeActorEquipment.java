/*
 * Keyframe change holding an actor identity that apply hands to the handler as an equipment
 * update; interpolate returns this instance for any partner and any t, so no intermediate
 * equipment exists.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

public record KeyframeChangeActorEquipment(ActorIdentity identity) implements KeyframeChange {
    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        keyframeHandler.applyActorEquipment(identity);
    }

    @Override
    public KeyframeChange interpolate(KeyframeChange other, double t) {
        return this; // Discrete equipment change, don't interpolate
    }
}
