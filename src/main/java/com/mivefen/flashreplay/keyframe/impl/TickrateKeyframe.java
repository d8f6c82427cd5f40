/*
 * Keeps one replay-speed keyframe, a tick rate for which a missing value decodes to 20. The codec
 * and the Gson TypeAdapter read and write it, and the keyframe reports itself as SpeedKeyframeType
 * with the "speed" type string. The editor limits drags to 0.1..2000 and sends each edit through
 * the update callback. The Catmull-Rom and Hermite methods blend the rate across neighbouring
 * keyframes and raise any result below 0.1 to 0.1, while createChange passes the stored value
 * through unchanged.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditorChrome;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.spline.CatmullRom;
import com.mivefen.flashreplay.spline.Hermite;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import imgui.lordbanana.ImGui;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

/**
 * Replay speed in ticks per second; 20 is normal speed.
 */
public class TickrateKeyframe extends Keyframe {

    /**
     * Used only when decoding data that has no "tickrate" field.
     */
    private static final float DEFAULT_TICKRATE = 20.0f;
    /**
     * The lower bound for the editor control, and the floor for every blended result.
     */
    private static final float MIN_TICKRATE = 0.1f;
    /**
     * Applies only to the editor control; blended values are not capped above.
     */
    private static final float MAX_TICKRATE = 2000.0f;

    /**
     * The rate is read as an Optional so that fromCodec can supply 20, but it is always written.
     * The type string is always written as the fixed "speed" value and ignored on read.
     */
    public static final Codec<TickrateKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("tickrate").forGetter(k -> Optional.of(k.tickrate)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/speed")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, TickrateKeyframe::fromCodec));

    public float tickrate;

    public TickrateKeyframe(float tickrate) {
        this(tickrate, InterpolationType.getDefault());
    }

    /**
     * Stores the rate as given, without clamping, so a decoded 0 or a negative value is kept and
     * reaches createChange unchanged.
     */
    public TickrateKeyframe(float tickrate, InterpolationType interpolationType) {
        this.tickrate = tickrate;
        interpolationType(interpolationType);
    }

    /**
     * A missing interpolation_type falls back to InterpolationType.getDefault(), and the type
     * string is discarded.
     */
    private static TickrateKeyframe fromCodec(Optional<Float> tickrate, Optional<String> ignoredType, Optional<InterpolationType> interpolationType) {
        return new TickrateKeyframe(tickrate.orElse(DEFAULT_TICKRATE), interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return SpeedKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        return new TickrateKeyframe(tickrate, interpolationType());
    }

    /**
     * Draws a section header and then a control 160 pixels wide. Only a value that really changed
     * is sent to update, as a lambda that sets the rate on the keyframe it receives.
     */
    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.tickrate"), "", KeyframeEditorChrome.BAND_BLUE);
        ImGui.setNextItemWidth(160);
        float[] value = {tickrate};
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.tickrate"), value, 0.1f, MIN_TICKRATE, MAX_TICKRATE, "%.1f") && value[0] != tickrate) {
            float proposed = value[0];
            update.accept(k -> ((TickrateKeyframe) k).tickrate = proposed);
        }
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeTickrate(tickrate);
    }

    /**
     * This keyframe is the point before the segment, and the times are measured from tBefore. For
     * example, keyframes at rates 20, 1 and 200 can make the curve dip below 0 near the slow one,
     * and such a result comes out as 0.1.
     */
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        float value = CatmullRom.value(tickrate, ((TickrateKeyframe) start).tickrate, ((TickrateKeyframe) end).tickrate, ((TickrateKeyframe) after).tickrate,
                tStart - tBefore, tEnd - tBefore, tAfter - tBefore, amount);
        // The spline can overshoot below zero between a slow and a fast keyframe; the speed stays
        // positive.
        return new KeyframeChangeTickrate(Math.max(MIN_TICKRATE, value));
    }

    /**
     * Reads each keyframe's rate through a lazy map view keyed by time, evaluates the Hermite
     * spline at the given time, narrows the result to float and floors it at 0.1 like the smooth
     * path.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        float value = (float) Hermite.value(Maps.transformValues(keyframes, k -> (double) ((TickrateKeyframe) k).tickrate), time);
        return new KeyframeChangeTickrate(Math.max(MIN_TICKRATE, value));
    }

    /**
     * Lets Gson handle this class through CODEC with JsonOps. A decode or encode error message is
     * thrown as a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<TickrateKeyframe>, JsonDeserializer<TickrateKeyframe> {
        @Override
        public TickrateKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(TickrateKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
