package com.mivefen.flashreplay.keyframe.impl;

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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * A point of a timelapse. {@link #ticks} is the time, in output ticks, at which the video reaches
 * this keyframe; between two keyframes the replay runs fast enough to cover their timeline span
 * in the difference of their ticks. A timelapse needs two keyframes with increasing ticks; a lone
 * keyframe or a non-increasing pair sets no speed.
 */
public class TimelapseKeyframe extends Keyframe {

    private static final float TICKS_PER_SECOND = 20.0f;

    public static final Codec<TimelapseKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("ticks").forGetter(k -> Optional.of(k.ticks)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/timelapse")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, TimelapseKeyframe::fromCodec));

    public int ticks;

    public TimelapseKeyframe(int ticks) {
        this.ticks = ticks;
        interpolationType(InterpolationType.SMOOTH);
    }

    private static TimelapseKeyframe fromCodec(Optional<Integer> ticks, Optional<String> ignoredType, Optional<InterpolationType> ignoredInterpolation) {
        return new TimelapseKeyframe(ticks.orElse(0));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return TimelapseKeyframeType.INSTANCE;
    }

    /**
     * Always SMOOTH: that is the path on which the track hands over both neighbours and their
     * ticks, which the speed of a segment is computed from.
     */
    @Override
    public InterpolationType interpolationType() {
        return InterpolationType.SMOOTH;
    }

    @Override
    public void interpolationType(InterpolationType value) {
        super.interpolationType(InterpolationType.SMOOTH);
    }

    @Override
    public Keyframe copy() {
        return new TimelapseKeyframe(ticks);
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        int[] value = {ticks};
        if (ImGuiHelper.inputInt(I18n.get("flashreplay.ticks"), value) && value[0] != ticks) {
            int proposed = value[0];
            update.accept(k -> ((TimelapseKeyframe) k).ticks = proposed);
        }
    }

    /**
     * A keyframe on its own sets no speed.
     */
    @Nullable
    @Override
    public KeyframeChange createChange() {
        return null;
    }

    @Nullable
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        return segmentTickrate((TimelapseKeyframe) start, (TimelapseKeyframe) end, tEnd - tStart);
    }

    @Nullable
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        TreeMap<Float, Keyframe> sorted = new TreeMap<>(keyframes);
        Map.Entry<Float, Keyframe> start = sorted.floorEntry(time);
        Map.Entry<Float, Keyframe> end = start == null ? null : sorted.higherEntry(start.getKey());
        if (start == null || end == null) {
            return null;
        }
        return segmentTickrate((TimelapseKeyframe) start.getValue(), (TimelapseKeyframe) end.getValue(), end.getKey() - start.getKey());
    }

    /**
     * Timeline span 200 covered in 40 output ticks runs at 20 * 200 / 40 = 100 ticks per second.
     */
    @Nullable
    private static KeyframeChangeTickrate segmentTickrate(TimelapseKeyframe start, TimelapseKeyframe end, float timelineSpan) {
        int outputTicks = end.ticks - start.ticks;
        if (outputTicks <= 0 || timelineSpan <= 0) {
            return null;
        }
        return new KeyframeChangeTickrate(TICKS_PER_SECOND * timelineSpan / outputTicks);
    }

    public static class TypeAdapter implements JsonSerializer<TimelapseKeyframe>, JsonDeserializer<TimelapseKeyframe> {
        @Override
        public TimelapseKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(TimelapseKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
