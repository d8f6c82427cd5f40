/*
 * Keeps one field-of-view keyframe, a single angle in degrees. The codec and the Gson TypeAdapter
 * read and write it, and a missing value decodes to 70. The editor limits drags to 1..110 and
 * sends each edit through the update callback. For playback, createChange passes the value
 * through, and the Catmull-Rom and Hermite methods blend it across neighbouring FOV keyframes
 * without clamping the result.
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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFov;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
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
 * Field of view in degrees.
 */
public class FOVKeyframe extends Keyframe {

    /**
     * Used only when decoding data that has no "fov" field.
     */
    private static final float DEFAULT_FOV = 70.0f;
    private static final float MIN_FOV = 1.0f;
    /**
     * These bounds apply only to the editor control; the constructor and the spline results are
     * not limited by them.
     */
    private static final float MAX_FOV = 110.0f;

    /**
     * The FOV is read as an Optional so that fromCodec can supply the default, but it is always
     * written. The "type" field is always written as a fixed string and ignored on read.
     */
    public static final Codec<FOVKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("fov").forGetter(k -> Optional.of(k.fov)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/fov")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, FOVKeyframe::fromCodec));

    public float fov;

    public FOVKeyframe(float fov) {
        this(fov, InterpolationType.getDefault());
    }

    public FOVKeyframe(float fov, InterpolationType interpolationType) {
        this.fov = fov;
        interpolationType(interpolationType);
    }

    /**
     * A missing interpolation_type falls back to InterpolationType.getDefault(), and the type
     * string is discarded.
     */
    private static FOVKeyframe fromCodec(Optional<Float> fov, Optional<String> ignoredType, Optional<InterpolationType> interpolationType) {
        return new FOVKeyframe(fov.orElse(DEFAULT_FOV), interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return FOVKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        return new FOVKeyframe(fov, interpolationType());
    }

    /**
     * Draws a section header and then a control 160 pixels wide. Only a value that really changed
     * is sent to update, as a lambda that sets the field on the keyframe it receives.
     */
    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.fov"), "", KeyframeEditorChrome.BAND_BLUE);
        ImGui.setNextItemWidth(160);
        float[] value = {fov};
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.fov"), value, 0.1f, MIN_FOV, MAX_FOV, "%.1f") && value[0] != fov) {
            float proposed = value[0];
            update.accept(k -> ((FOVKeyframe) k).fov = proposed);
        }
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeFov(fov);
    }

    /**
     * This keyframe is the point before the segment, and the three times are measured from
     * tBefore. For example, tBefore 0, tStart 20, tEnd 40, tAfter 60 give 20, 40, 60.
     */
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        float value = CatmullRom.value(fov, ((FOVKeyframe) start).fov, ((FOVKeyframe) end).fov, ((FOVKeyframe) after).fov,
                tStart - tBefore, tEnd - tBefore, tAfter - tBefore, amount);
        return new KeyframeChangeFov(value);
    }

    /**
     * Reads the FOV of each keyframe through a lazy map view keyed by time, evaluates the Hermite
     * spline at the given time and narrows the result to float.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        return new KeyframeChangeFov((float) Hermite.value(Maps.transformValues(keyframes, k -> (double) ((FOVKeyframe) k).fov), time));
    }

    /**
     * Lets Gson handle this class through CODEC with JsonOps. A decode or encode error message is
     * thrown as a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<FOVKeyframe>, JsonDeserializer<FOVKeyframe> {
        @Override
        public FOVKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(FOVKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
