/*
 * Keyframe that describes an actor animation by entity type id, state id, duration in ticks and
 * repeat count. It gives the timeline a width instead of producing a state change. Every change
 * method returns null through NO_CHANGE, and getCustomWidthInTicks reports durationTicks as the
 * keyframe's width. The four-argument constructor and the codec path both funnel into the
 * five-argument constructor, which trims the strings and clamps the numbers, so every instance
 * holds normalised values. The nested TypeAdapter bridges Gson to CODEC.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorAnimationKeyframeType;
import com.mivefen.flashreplay.state.RealTimeMapping;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class ActorAnimationKeyframe extends Keyframe {
    /**
     * This id is written as the type field of every encoded keyframe.
     */
    private static final String TYPE_ID = "flashreplay:keyframe/actor_animation";
    @Nullable
    private static final KeyframeChange NO_CHANGE = null;

    /**
     * Absent fields decode to "", "", 0 ticks and 1 repeat, which match the constructor's lower
     * bounds. A bare {} therefore decodes to an empty animation with HOLD interpolation.
     */
    public static final Codec<ActorAnimationKeyframe> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.STRING.optionalFieldOf("entity_type", "")
                            .forGetter(o -> o.entityTypeId),
                    Codec.STRING.optionalFieldOf("state", "")
                            .forGetter(o -> o.stateId),
                    Codec.INT.optionalFieldOf("duration_ticks", 0)
                            .forGetter(o -> o.durationTicks),
                    Codec.INT.optionalFieldOf("repeats", 1)
                            .forGetter(o -> o.repeats),
                    Codec.STRING.optionalFieldOf("type")
                            .forGetter(o -> Optional.of(TYPE_ID)),
                    InterpolationType.CODEC.optionalFieldOf("interpolation_type")
                            .forGetter(o -> Optional.of(o.interpolationType()))
            ).apply(instance, ActorAnimationKeyframe::fromCodec));

    /**
     * The fields are final, so a different value needs a new instance, and that instance passes
     * through the constructor's clamping again.
     */
    public final String entityTypeId;
    public final String stateId;
    public final int durationTicks;
    public final int repeats;

    public ActorAnimationKeyframe(String entityTypeId, String stateId, int durationTicks, int repeats) {
        // The default here is HOLD rather than InterpolationType.getDefault(), unlike
        // ActorActionKeyframe and ActorEquipmentKeyframe.
        this(entityTypeId, stateId, durationTicks, repeats, InterpolationType.HOLD);
    }

    public ActorAnimationKeyframe(String entityTypeId, String stateId, int durationTicks, int repeats,
                                  InterpolationType interpolationType) {
        this.entityTypeId = clean(entityTypeId);
        this.stateId = clean(stateId);
        // Negative durations become 0 and repeats below 1 become 1: arguments (-5, 0) are stored
        // as durationTicks 0 and repeats 1.
        this.durationTicks = Math.max(0, durationTicks);
        this.repeats = Math.max(1, repeats);
        // A null interpolation type falls back to HOLD.
        interpolationType(interpolationType == null ? InterpolationType.HOLD : interpolationType);
    }

    /**
     * The type argument is read from the data but not used; interpolation falls back to HOLD when
     * it is absent.
     */
    private static ActorAnimationKeyframe fromCodec(String entityTypeId, String stateId, int durationTicks,
                                                    int repeats, Optional<String> type,
                                                    Optional<InterpolationType> interpolationType) {
        return new ActorAnimationKeyframe(entityTypeId, stateId, durationTicks, repeats,
                interpolationType.orElse(InterpolationType.HOLD));
    }

    private static String clean(String value) {
        // Null becomes "" and surrounding whitespace is removed, so " walk " is stored as "walk".
        return value == null ? "" : value.trim();
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return ActorAnimationKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        // Passing the already normalised values through the constructor leaves them unchanged,
        // because trimming and clamping give the same result when applied twice.
        return new ActorAnimationKeyframe(entityTypeId, stateId, durationTicks, repeats, interpolationType());
    }

    @Nullable
    @Override
    public KeyframeChange createChange() {
        // Callers receive null, so this keyframe contributes no KeyframeChange; the two
        // interpolation methods below return null whatever their arguments.
        return NO_CHANGE;
    }

    @Nullable
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float beforeTime, float startTime,
                                                         float endTime, float afterTime, float amount) {
        return NO_CHANGE;
    }

    @Nullable
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float tick) {
        return NO_CHANGE;
    }

    @Override
    public float getCustomWidthInTicks(int startTick, @Nullable RealTimeMapping realTimeMapping) {
        // The start tick and time mapping are ignored: a keyframe with durationTicks 40 is always
        // 40 ticks wide, and one with 0 has width 0.
        return durationTicks;
    }

    /**
     * Gson adapter that delegates to CODEC; codec failures in either direction are thrown as
     * JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<ActorAnimationKeyframe>,
            JsonDeserializer<ActorAnimationKeyframe> {
        @Override
        public ActorAnimationKeyframe deserialize(JsonElement json, Type typeOfT,
                                                  JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(ActorAnimationKeyframe src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
