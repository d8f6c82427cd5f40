/*
 * Keyframe change mapping body part names to poses, plus parent overrides, which apply passes to
 * the handler. Interpolation builds the union of both part sets and lerps only the parts present
 * on both sides.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.HashMap;
import java.util.Map;

public record KeyframeChangeActorPose(Map<String, BodyPartPose> parts, Map<String, String> parentOverrides)
        implements KeyframeChange {

    /**
     * Convenience form for poses without parent overrides; it stores an empty immutable map.
     */
    public KeyframeChangeActorPose(Map<String, BodyPartPose> parts) {
        this(parts, Map.of());
    }

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        keyframeHandler.applyActorPose(parts, parentOverrides);
    }

    @Override
    public KeyframeChange interpolate(KeyframeChange other, double t) {
        // A partner of another kind leaves this pose unchanged instead of throwing.
        if (!(other instanceof KeyframeChangeActorPose that)) {
            return this;
        }
        Map<String, BodyPartPose> out = new HashMap<>();
        for (Map.Entry<String, BodyPartPose> e : parts.entrySet()) {
            BodyPartPose b = that.parts.get(e.getKey());
            out.put(e.getKey(), b == null ? e.getValue() : BodyPartPose.lerp(e.getValue(), b, (float) t));
        }
        for (Map.Entry<String, BodyPartPose> e : that.parts.entrySet()) {
            // Parts that only the other side has are copied as they are, so they show at full
            // strength for any t; parent overrides always come from this side.
            out.putIfAbsent(e.getKey(), e.getValue());
        }
        return new KeyframeChangeActorPose(out, parentOverrides);
    }
}
