/*
 * Keeps one camera-shake keyframe: a frequency and an amplitude for the X axis and for the Y axis,
 * plus a split flag that controls whether Y is edited on its own. The codec and the Gson
 * TypeAdapter read and write these fields. The editor sends its edits through the update callback,
 * and it copies the X values into Y whenever the axes are not split. For playback, createChange
 * passes the four numbers through, and the spline methods blend each one separately and floor the
 * result at zero. The split flag is never passed to the change; it only shapes editing.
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
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraShake;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraShakeKeyframeType;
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
import java.util.function.ToDoubleFunction;

import net.minecraft.client.resources.language.I18n;

/**
 * Camera shake: frequency and amplitude on the X and Y axes. When not split, both axes use the X
 * values.
 */
public class CameraShakeKeyframe extends Keyframe {

    /**
     * Each number field is optional on decode: frequencies default to 1, amplitudes to 0 and split
     * to false. The "type" field is always written as a fixed string and ignored on read.
     */
    public static final Codec<CameraShakeKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("frequency_x", 1.0f).forGetter(k -> k.frequencyX),
            Codec.FLOAT.optionalFieldOf("amplitude_x", 0.0f).forGetter(k -> k.amplitudeX),
            Codec.FLOAT.optionalFieldOf("frequency_y", 1.0f).forGetter(k -> k.frequencyY),
            Codec.FLOAT.optionalFieldOf("amplitude_y", 0.0f).forGetter(k -> k.amplitudeY),
            Codec.BOOL.optionalFieldOf("split", false).forGetter(k -> k.split),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/camera_shake")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, CameraShakeKeyframe::fromCodec));

    public float frequencyX;
    public float amplitudeX;
    public float frequencyY;
    public float amplitudeY;
    /**
     * True when the Y axis has its own frequency and amplitude. When false, the editor keeps Y
     * equal to X.
     */
    public boolean split;

    public CameraShakeKeyframe(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY, boolean split) {
        this(frequencyX, amplitudeX, frequencyY, amplitudeY, split, InterpolationType.getDefault());
    }

    public CameraShakeKeyframe(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY, boolean split,
                               InterpolationType interpolationType) {
        this.frequencyX = frequencyX;
        this.amplitudeX = amplitudeX;
        this.frequencyY = frequencyY;
        this.amplitudeY = amplitudeY;
        this.split = split;
        interpolationType(interpolationType);
    }

    /**
     * Adapts the decoded fields to the constructor, dropping the type string. A missing
     * interpolation_type uses InterpolationType.getDefault().
     */
    private static CameraShakeKeyframe fromCodec(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY, boolean split,
                                                 Optional<String> ignoredType, Optional<InterpolationType> interpolationType) {
        return new CameraShakeKeyframe(frequencyX, amplitudeX, frequencyY, amplitudeY, split,
                interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return CameraShakeKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        return new CameraShakeKeyframe(frequencyX, amplitudeX, frequencyY, amplitudeY, split, interpolationType());
    }

    /**
     * Every edit goes through update as a lambda that is applied to a keyframe cast to this class,
     * and the fields of this object are only read.
     */
    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        // The checkbox returns true on a click, and the new state is the opposite of the one just
        // drawn.
        if (ImGui.checkbox(I18n.get("flashreplay.split_yx"), split)) {
            boolean proposed = !split;
            update.accept(k -> {
                CameraShakeKeyframe shake = (CameraShakeKeyframe) k;
                shake.split = proposed;
                // Turning split off copies X into Y; for example, X frequency 2 and amplitude 0.5
                // become the Y values too. Turning it on leaves Y as it was, so Y starts at the X
                // values.
                if (!proposed) {
                    shake.frequencyY = shake.frequencyX;
                    shake.amplitudeY = shake.amplitudeX;
                }
            });
        }
        float[] frequencyXArr = {frequencyX};
        float[] amplitudeXArr = {amplitudeX};
        // Without split, the same controls are labelled as plain frequency and amplitude, because
        // they drive both axes.
        boolean frequencyXChanged = ImGuiHelper.scrubFloat(I18n.get(split ? "flashreplay.frequency_x" : "flashreplay.frequency"), frequencyXArr, 0.05f, 0.1f, 10.0f, "%.1f");
        boolean amplitudeXChanged = ImGuiHelper.scrubFloat(I18n.get(split ? "flashreplay.amplitude_x" : "flashreplay.amplitude"), amplitudeXArr, 0.05f, 0.0f, 10.0f, "%.1f");
        // Both controls are drawn before the check, so a change to either sends one update that
        // carries both current X values.
        if ((frequencyXChanged && frequencyXArr[0] != frequencyX) || (amplitudeXChanged && amplitudeXArr[0] != amplitudeX)) {
            float frequency = frequencyXArr[0];
            float amplitude = amplitudeXArr[0];
            // The split state is read at draw time and captured, so the lambda decides the
            // mirroring from the state that was on screen.
            boolean mirrorY = !split;
            update.accept(k -> {
                CameraShakeKeyframe shake = (CameraShakeKeyframe) k;
                shake.frequencyX = frequency;
                shake.amplitudeX = amplitude;
                if (mirrorY) {
                    shake.frequencyY = frequency;
                    shake.amplitudeY = amplitude;
                }
            });
        }
        // The Y controls exist only while split is on; otherwise Y follows X through the mirroring
        // above.
        if (split) {
            float[] frequencyYArr = {frequencyY};
            float[] amplitudeYArr = {amplitudeY};
            boolean frequencyYChanged = ImGuiHelper.scrubFloat(I18n.get("flashreplay.frequency_y"), frequencyYArr, 0.05f, 0.1f, 10.0f, "%.1f");
            boolean amplitudeYChanged = ImGuiHelper.scrubFloat(I18n.get("flashreplay.amplitude_y"), amplitudeYArr, 0.05f, 0.0f, 10.0f, "%.1f");
            if ((frequencyYChanged && frequencyYArr[0] != frequencyY) || (amplitudeYChanged && amplitudeYArr[0] != amplitudeY)) {
                float frequency = frequencyYArr[0];
                float amplitude = amplitudeYArr[0];
                update.accept(k -> {
                    CameraShakeKeyframe shake = (CameraShakeKeyframe) k;
                    shake.frequencyY = frequency;
                    shake.amplitudeY = amplitude;
                });
            }
        }
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeCameraShake(frequencyX, amplitudeX, frequencyY, amplitudeY);
    }

    /**
     * This keyframe is the point before the segment, and times are measured from tBefore. Each of
     * the four numbers is blended on its own and floored at 0, because the spline can overshoot
     * below a zero amplitude.
     */
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        CameraShakeKeyframe s = (CameraShakeKeyframe) start;
        CameraShakeKeyframe e = (CameraShakeKeyframe) end;
        CameraShakeKeyframe a = (CameraShakeKeyframe) after;
        float t1 = tStart - tBefore;
        float t2 = tEnd - tBefore;
        float t3 = tAfter - tBefore;
        return new KeyframeChangeCameraShake(
                Math.max(0, CatmullRom.value(frequencyX, s.frequencyX, e.frequencyX, a.frequencyX, t1, t2, t3, amount)),
                Math.max(0, CatmullRom.value(amplitudeX, s.amplitudeX, e.amplitudeX, a.amplitudeX, t1, t2, t3, amount)),
                Math.max(0, CatmullRom.value(frequencyY, s.frequencyY, e.frequencyY, a.frequencyY, t1, t2, t3, amount)),
                Math.max(0, CatmullRom.value(amplitudeY, s.amplitudeY, e.amplitudeY, a.amplitudeY, t1, t2, t3, amount)));
    }

    /**
     * Each of the four values is evaluated through the helper below, so each is floored at 0.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        return new KeyframeChangeCameraShake(
                hermite(keyframes, k -> k.frequencyX, time),
                hermite(keyframes, k -> k.amplitudeX, time),
                hermite(keyframes, k -> k.frequencyY, time),
                hermite(keyframes, k -> k.amplitudeY, time));
    }

    /**
     * Turns the keyframe map into a lazy view of one number per time, evaluates the Hermite spline
     * at the given time, floors the result at 0 and narrows it to float.
     */
    private static float hermite(Map<Float, Keyframe> keyframes, ToDoubleFunction<CameraShakeKeyframe> field, float time) {
        return (float) Math.max(0, Hermite.value(Maps.transformValues(keyframes, k -> field.applyAsDouble((CameraShakeKeyframe) k)), time));
    }

    /**
     * Lets Gson handle this class through CODEC with JsonOps. A decode or encode error message is
     * thrown as a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<CameraShakeKeyframe>, JsonDeserializer<CameraShakeKeyframe> {
        @Override
        public CameraShakeKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(CameraShakeKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
