/*
 * Stores one world time-of-day tick value as an editable, serializable, interpolatable keyframe.
 * Editor edits are not written to the field directly; each is passed as a mutator lambda to the
 * supplied update callback, which casts the keyframe it is given. For playback, createChange or
 * one of the interpolating methods reads the time of this keyframe and its neighbours, blends them
 * with CatmullRom or Hermite, truncates to an int and wraps it in a KeyframeChangeTimeOfDay. JSON
 * goes through CODEC, and TypeAdapter lets Gson use that codec.
 */
package com.mivefen.flashreplay.keyframe.impl;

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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTimeOfDay;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.TimeOfDayKeyframeType;
import com.mivefen.flashreplay.spline.CatmullRom;
import com.mivefen.flashreplay.spline.Hermite;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import imgui.lordbanana.ImGui;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;

public class TimeOfDayKeyframe extends Keyframe {

    private static final String DURABLE_TYPE_TAG = "flashreplay:keyframe/time_of_day";
    private static final int FALLBACK_DAY_TIME   = 0;

    /**
     * All three fields are optional on decode: a missing time becomes FALLBACK_DAY_TIME, a missing
     * interpolation type becomes the default, and any "type" string is read but discarded;
     * encoding always writes DURABLE_TYPE_TAG as "type".
     */
    public static final Codec<TimeOfDayKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("time").forGetter(k -> Optional.of(k.time)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of(DURABLE_TYPE_TAG)),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, TimeOfDayKeyframe::fromCodec));

    /**
     * Plain tick count, changed in place by the editor's mutator lambdas.
     */
    public int time;

    private static final int EDIT_FIELD_WIDTH = 160;

    public TimeOfDayKeyframe(int time) {
        this(time, InterpolationType.getDefault());
    }

    public TimeOfDayKeyframe(int time, InterpolationType interpolationType) {
        this.time = time;
        interpolationType(interpolationType);
    }

    private static TimeOfDayKeyframe fromCodec(Optional<Integer> time, Optional<String> ignoredType, Optional<InterpolationType> interpolationType) {
        return new TimeOfDayKeyframe(
                time.orElse(FALLBACK_DAY_TIME),
                interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return TimeOfDayKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        // Builds a separate instance with the same time and interpolation type, so later edits to
        // the copy do not touch this keyframe.
        return new TimeOfDayKeyframe(this.time, interpolationType());
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.kfe.time_of_day"),
                I18n.get("flashreplay.kfe.time_of_day.purpose"), KeyframeEditorChrome.BAND_GOLD);
        ImGui.setNextItemWidth(EDIT_FIELD_WIDTH);
        // The one-element array is the in/out buffer for the input widget; the edited value is
        // read back from f[0].
        int[] f = { this.time };
        boolean edited = ImGuiHelper.inputInt(I18n.get("flashreplay.time"), f);
        // Only a real change is sent, so an edit event that leaves the same number produces no
        // update.
        if (edited && f[0] != this.time) {
            // Copied into an effectively final local so the lambda applies the value read now.
            int proposed = f[0];
            update.accept(k -> ((TimeOfDayKeyframe) k).time = proposed);
        }
        if (KeyframeEditorChrome.wideButton(I18n.get("flashreplay.kfe.use_world_time") + "##KfeUseTime", KeyframeEditorChrome.GREEN_BTN)) {
            // The level is null when no world is loaded, and then the button does nothing.
            ClientLevel world = Minecraft.getInstance().level;
            if (world != null) {
                // Wrap the world clock into a single 24000-tick day.
                int now = (int) (world.getDayTime() % 24000);
                // Example: a day time of 50000 gives 50000 % 24000 = 2000.
                update.accept(k -> ((TimeOfDayKeyframe) k).time = now);
            }
        }
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeTimeOfDay(this.time);
    }

    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe previousKeyframe, Keyframe nextKeyframe, Keyframe afterKeyframe,
                                                         float tBefore, float tPrevious, float tNext, float tAfter, float t) {
        // This keyframe is the first of the four control points. Every neighbour must be a
        // TimeOfDayKeyframe, because dayTimeOf casts it and throws ClassCastException otherwise.
        int smoothed = ScalarTimeBlend.smooth(
                this.time,
                dayTimeOf(previousKeyframe),
                dayTimeOf(nextKeyframe),
                dayTimeOf(afterKeyframe),
                tBefore, tPrevious, tNext, tAfter, t);
        return new KeyframeChangeTimeOfDay(smoothed);
    }

    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> nearbyKeyframes, float t) {
        // Each keyframe in the map is reduced to its tick value before the spline is evaluated.
        int hermited = ScalarTimeBlend.hermite(nearbyKeyframes, TimeOfDayKeyframe::dayTimeOf, t);
        return new KeyframeChangeTimeOfDay(hermited);
    }

    /**
     * Precondition: keyframe is a TimeOfDayKeyframe, since the cast throws otherwise.
     */
    private static int dayTimeOf(Keyframe keyframe) {
        return ((TimeOfDayKeyframe) keyframe).time;
    }

    private static final class ScalarTimeBlend {

        static int smooth(int anchor, int b, int c, int d,
                          float tBefore, float tPrevious, float tNext, float tAfter, float t) {
            // The three knot times are shifted so that tBefore is zero, while t is passed
            // unchanged.
            float[] anchorRelative = rebaseToAnchor(tBefore, tPrevious, tNext, tAfter);
            float blended = CatmullRom.value(anchor, b, c, d,
                    anchorRelative[0], anchorRelative[1], anchorRelative[2], t);
            return truncateToTick(blended);
        }

        static int hermite(Map<Float, Keyframe> nearbyKeyframes, ToIntFunction<Keyframe> scalarOf, float t) {
            // LinkedHashMap keeps the entries in the iteration order of nearbyKeyframes, and each
            // int time is widened to a double sample.
            Map<Float, Double> scalarSamples = new LinkedHashMap<>(nearbyKeyframes.size());
            for (Map.Entry<Float, Keyframe> sample : nearbyKeyframes.entrySet()) {
                scalarSamples.put(sample.getKey(), (double) scalarOf.applyAsInt(sample.getValue()));
            }
            double blended = Hermite.value(scalarSamples, t);
            return truncateToTick(blended);
        }

        private static float[] rebaseToAnchor(float tBefore, float tPrevious, float tNext, float tAfter) {
            // Example: tBefore 10, tPrevious 20, tNext 30, tAfter 40 give {10, 20, 30}.
            return new float[] { tPrevious - tBefore, tNext - tBefore, tAfter - tBefore };
        }

        private static int truncateToTick(double continuousDayTime) {
            // The cast truncates toward zero rather than rounding, so 1234.9 becomes 1234 and -0.5
            // becomes 0. Float results from smooth are widened to double first.
            return (int) continuousDayTime;
        }
    }

    public static class TypeAdapter implements JsonSerializer<TimeOfDayKeyframe>, JsonDeserializer<TimeOfDayKeyframe> {

        @Override
        public TimeOfDayKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Decode failures reported by the codec are rethrown as JsonParseException, so Gson
            // callers see its usual error type.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(TimeOfDayKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            // Encoding failures are also rethrown as JsonParseException, even though this is the
            // serialize direction.
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
