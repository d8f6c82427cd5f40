/*
 * Represents one fog keyframe: fog start and end distances plus an RGB colour, with an
 * interpolation type inherited from Keyframe. Values can be edited in an ImGui panel. They are
 * saved and loaded through a Mojang Codec, which the nested Gson TypeAdapter wraps. They become
 * KeyframeChangeFog values either directly or by Catmull-Rom or Hermite interpolation across
 * neighbouring fog keyframes. Every change-producing path ends in sanitizedChange, which clamps
 * distances and colour channels before the change is built.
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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFog;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.FogKeyframeType;
import com.mivefen.flashreplay.spline.CatmullRom;
import com.mivefen.flashreplay.spline.Hermite;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import imgui.lordbanana.ImGui;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

public class FogKeyframe extends Keyframe {

    /**
     * Decoding keeps only the first three list entries and turns a missing or shorter list into
     * black; encoding always writes exactly three entries. For example, [0.2, 0.4, 0.6, 1.0]
     * decodes to {0.2, 0.4, 0.6}.
     */
    private static final Codec<float[]> FOG_COLOUR_CODEC = Codec.FLOAT.listOf()
            .xmap(FogKeyframe::colourFromList, colour -> {
                float[] normalized = normaliseColour(colour);
                return List.of(
                        normalized[0],
                        normalized[1],
                        normalized[2]
                );
            });

    /**
     * Every field is optional on read, and fromCodec fills in defaults. The type string is always
     * written as a constant but ignored when decoding.
     */
    public static final Codec<FogKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.FLOAT.optionalFieldOf("fogStart")
                            .forGetter(f -> Optional.of(f.fogStart)),
                    Codec.FLOAT.optionalFieldOf("fogEnd")
                            .forGetter(f -> Optional.of(f.fogEnd)),
                    FOG_COLOUR_CODEC.optionalFieldOf("fogColour")
                            .forGetter(f -> Optional.of(f.fogColour)),
                    Codec.STRING.optionalFieldOf("type")
                            .forGetter(f -> Optional.of("flashreplay:keyframe/fog")),
                    InterpolationType.CODEC.optionalFieldOf("interpolation_type")
                            .forGetter(f -> Optional.of(f.interpolationType()))
            )
            .apply(instance, FogKeyframe::fromCodec));

    public float fogStart;
    public float fogEnd;
    /**
     * The constructors guarantee three entries. createChange, the editor and both interpolators
     * index 0 to 2 directly, so any direct assignment must keep at least three.
     */
    public float[] fogColour; // RGB as floats 0-1

    public FogKeyframe(float fogStart, float fogEnd, float[] fogColour) {
        this(fogStart, fogEnd, fogColour, InterpolationType.getDefault());
    }

    public FogKeyframe(float fogStart, float fogEnd, float[] fogColour, InterpolationType interpolationType) {
        this.fogStart = fogStart;
        this.fogEnd = fogEnd;
        // normaliseColour copies the array, so later changes to the caller's array do not reach
        // this keyframe.
        this.fogColour = normaliseColour(fogColour);
        this.interpolationType(interpolationType);
    }

    private static FogKeyframe fromCodec(
            Optional<Float> fogStart,
            Optional<Float> fogEnd,
            Optional<float[]> fogColour,
            Optional<String> ignoredType,
            Optional<InterpolationType> interpolationType
    ) {
        // Absent fields default to start 0, end 256, black and the default interpolation type.
        return new FogKeyframe(
                fogStart.orElse(0f),
                fogEnd.orElse(256f),
                fogColour.orElseGet(() -> new float[]{0f, 0f, 0f}),
                interpolationType.orElseGet(InterpolationType::getDefault)
        );
    }

    private static float[] colourFromList(List<Float> colour) {
        if (colour == null || colour.size() < 3) {
            return new float[]{0f, 0f, 0f};
        }
        return new float[]{colour.get(0), colour.get(1), colour.get(2)};
    }

    /**
     * Returns a fresh three-element copy, dropping any extra entries; a null or shorter array
     * becomes black.
     */
    private static float[] normaliseColour(float[] colour) {
        if (colour == null || colour.length < 3) {
            return new float[]{0f, 0f, 0f};
        }
        return new float[]{colour[0], colour[1], colour[2]};
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return FogKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        // Passing the array through the constructor gives the copy its own colour array instead of
        // sharing this one.
        return new FogKeyframe(this.fogStart, this.fogEnd, this.fogColour, this.interpolationType());
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.kfe.fog"), I18n.get("flashreplay.kfe.fog.purpose"), KeyframeEditorChrome.BAND_BLUE);
        ImGui.setNextItemWidth(160);
        // scrubFloat writes into the one-element array, which then holds the edited value. The
        // range is 0 to 512 in steps of 0.5. An update is queued only when the value actually
        // changed.
        float[] fogStartArr = new float[]{this.fogStart};
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.fog_start"), fogStartArr, 0.5f, 0f, 512f, "%.1f")) {
            if (this.fogStart != fogStartArr[0]) {
                // The queued mutation casts its target to FogKeyframe, so the caller of update
                // must apply it to fog keyframes only.
                update.accept(e -> ((FogKeyframe) e).fogStart = fogStartArr[0]);
            }
        }
        ImGui.setNextItemWidth(160);
        float[] fogEndArr = new float[]{this.fogEnd};
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.fog_end"), fogEndArr, 0.5f, 0f, 512f, "%.1f")) {
            if (this.fogEnd != fogEndArr[0]) {
                update.accept(e -> ((FogKeyframe) e).fogEnd = fogEndArr[0]);
            }
        }
        // The picker edits this working copy rather than this.fogColour; the stored colour changes
        // only through update.
        float[] fogColourArr = new float[]{
                this.fogColour[0],
                this.fogColour[1],
                this.fogColour[2]
        };

        if (ImGui.colorButton(I18n.get("flashreplay.visuals.overrides.fog_colour"), fogColourArr[0], fogColourArr[1], fogColourArr[2], 1f)) {
            ImGui.openPopup("##EditFogKeyframeColour");
        }
        ImGui.sameLine();
        ImGui.textUnformatted(I18n.get("flashreplay.visuals.overrides.fog_colour"));
        if (ImGui.beginPopup("##EditFogKeyframeColour")) {
            if (ImGui.colorPicker3(I18n.get("flashreplay.visuals.overrides.fog_colour"), fogColourArr)) {
                // Each queued update gets its own array, independent of fogColourArr and of any
                // later picker frames.
                float[] newColour = new float[]{fogColourArr[0], fogColourArr[1], fogColourArr[2]};
                update.accept(e -> ((FogKeyframe) e).fogColour = newColour);
            }
            ImGui.endPopup();
        }
    }

    /**
     * Non-finite and negative distances become 0; there is no upper bound.
     */
    private static float sanitizeDistance(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            return 0.0f;
        }
        return v < 0.0f ? 0.0f : v;
    }

    /**
     * NaN and infinities become 0, and other values are clamped into [0, 1].
     */
    private static float sanitizeColour(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            return 0.0f;
        }
        if (v < 0.0f) {
            return 0.0f;
        }
        if (v > 1.0f) {
            return 1.0f;
        }
        return v;
    }

    private static KeyframeChangeFog sanitizedChange(float start, float end, float r, float g, float b) {
        float sanitizedStart = sanitizeDistance(start);
        float sanitizedEnd = sanitizeDistance(end);
        // Raising end to start keeps the range from inverting. For example, start 100 and end 40
        // give 100 and 100, and start -5 and end -10 give 0 and 0.
        if (sanitizedEnd < sanitizedStart) {
            sanitizedEnd = sanitizedStart;
        }
        return new KeyframeChangeFog(
                sanitizedStart,
                sanitizedEnd,
                sanitizeColour(r),
                sanitizeColour(g),
                sanitizeColour(b)
        );
    }

    /**
     * Builds the change from the stored values, still passing them through the same clamping used
     * after interpolation.
     */
    @Override
    public KeyframeChange createChange() {
        return sanitizedChange(fogStart, fogEnd, this.fogColour[0], this.fogColour[1], this.fogColour[2]);
    }

    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe prevKeyframe, Keyframe nextKeyframe, Keyframe nextNextKeyframe, float prevPrevKeyframeTime, float prevKeyframeTime, float nextKeyframeTime, float nextNextKeyframeTime, float amount) {
        // Times are made relative to prevPrevKeyframeTime, so this keyframe sits at time 0 as the
        // first of four control points. For example, times 2, 4, 7 and 9 give t0=2, t1=5 and t2=7.
        float t0 = prevKeyframeTime - prevPrevKeyframeTime;
        float t1 = nextKeyframeTime - prevPrevKeyframeTime;
        float t2 = nextNextKeyframeTime - prevPrevKeyframeTime;
        // These casts require all three neighbours to be FogKeyframe instances.
        FogKeyframe second = (FogKeyframe)prevKeyframe;
        FogKeyframe third = (FogKeyframe)nextKeyframe;
        FogKeyframe fourth = (FogKeyframe)nextNextKeyframe;
        // Each channel is interpolated independently. A spline result can fall outside the control
        // values, and sanitizedChange then clamps it, for example a red channel of 1.08 becomes
        // 1.0.
        float start =  CatmullRom.value(this.fogStart, second.fogStart, third.fogStart, fourth.fogStart, t0, t1, t2, amount);
        float end = CatmullRom.value(this.fogEnd, second.fogEnd, third.fogEnd, fourth.fogEnd, t0, t1, t2, amount);
        float r = CatmullRom.value(this.fogColour[0], second.fogColour[0], third.fogColour[0], fourth.fogColour[0], t0, t1, t2, amount);
        float g = CatmullRom.value(this.fogColour[1], second.fogColour[1], third.fogColour[1], fourth.fogColour[1], t0, t1, t2, amount);
        float b = CatmullRom.value(this.fogColour[2], second.fogColour[2], third.fogColour[2], fourth.fogColour[2], t0, t1, t2, amount);
        return sanitizedChange(start, end, r, g, b);
    }

    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> sortedKeyframes, float time) {
        // Each channel gets its own lazy view of the sorted map with the values mapped to doubles.
        // Every value must be a FogKeyframe for the cast to succeed.
        float start = (float)Hermite.value(Maps.transformValues(sortedKeyframes, k -> (double)((FogKeyframe)k).fogStart), time);
        float end = (float)Hermite.value(Maps.transformValues(sortedKeyframes, k -> (double)((FogKeyframe)k).fogEnd), time);
        float r = (float)Hermite.value(Maps.transformValues(sortedKeyframes, k -> (double)((FogKeyframe)k).fogColour[0]), time);
        float g = (float)Hermite.value(Maps.transformValues(sortedKeyframes, k -> (double)((FogKeyframe)k).fogColour[1]), time);
        float b = (float)Hermite.value(Maps.transformValues(sortedKeyframes, k -> (double)((FogKeyframe)k).fogColour[2]), time);
        // Hermite results pass through the same clamping, so an end below start or an out-of-range
        // colour cannot reach the change.
        return sanitizedChange(start, end, r, g, b);
    }

    public static class TypeAdapter implements JsonSerializer<FogKeyframe>, JsonDeserializer<FogKeyframe> {
        @Override
        public FogKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A failed decode, for example a field with the wrong JSON type, is rethrown as
            // JsonParseException carrying the codec's error message.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(FogKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            // A failed encode is likewise rethrown as JsonParseException.
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
