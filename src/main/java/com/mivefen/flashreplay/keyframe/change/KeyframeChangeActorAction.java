/*
 * Keyframe change holding a discrete actor action; apply passes the action type, custom type
 * string and extra data unchanged to the handler, and interpolate returns this instance for any
 * partner and any t.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

public record KeyframeChangeActorAction(ActorAction type, String customType, int extraData) implements KeyframeChange {
    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        keyframeHandler.applyActorAction(type, customType, extraData);
    }

    @Override
    public KeyframeChange interpolate(KeyframeChange other, double t) {
        return this; // Discrete action, don't interpolate
    }
}
