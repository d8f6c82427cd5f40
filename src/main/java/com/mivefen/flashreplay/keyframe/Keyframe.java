package com.mivefen.flashreplay.keyframe;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.state.RealTimeMapping;

import imgui.lordbanana.ImDrawList;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * One keyed value on a track. Subclasses hold the payload, build the change it applies and
 * blend it with their neighbours; the base class stores the interpolation type.
 */
public abstract class Keyframe {

    private InterpolationType interpolationType = InterpolationType.getDefault();

    public abstract KeyframeType<?> keyframeType();

    public abstract Keyframe copy();

    public InterpolationType interpolationType() {
        return interpolationType;
    }

    public void interpolationType(InterpolationType interpolationType) {
        // A null type falls back to the configured default, so the stored value is never null.
        this.interpolationType = interpolationType == null ? InterpolationType.getDefault() : interpolationType;
    }

    @Nullable
    public abstract KeyframeChange createChange();

    /**
     * Change for a tick at or after this keyframe when the keyframe holds its value. keyframeTick
     * is the tick this keyframe sits at. Kinds whose change depends on the time since their own
     * tick (audio) override this; every other kind returns createChange().
     */
    @Nullable
    public KeyframeChange createChangeAt(int keyframeTick, float tick, @Nullable RealTimeMapping realTimeMapping) {
        return createChange();
    }

    /**
     * This keyframe is the point before the segment, which runs from {@code start} to
     * {@code end}; {@code after} is the point after it. The times are absolute and
     * {@code amount} is the 0..1 fraction through the segment.
     */
    public abstract KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                                  float beforeTime, float startTime, float endTime, float afterTime,
                                                                  float amount);

    /**
     * Keys of the map are keyframe times in the same unit as {@code time}.
     */
    public abstract KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time);

    /**
     * Inspector fields for this keyframe. Each edit is pushed as a consumer that changes the
     * keyframe it receives. Kinds without editable fields draw nothing.
     */
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
    }

    /**
     * Width in timeline ticks that this keyframe covers from its own tick. Zero or less means it
     * is a single point.
     */
    public float getCustomWidthInTicks(int startTick, @Nullable RealTimeMapping realTimeMapping) {
        return 0;
    }

    /**
     * Draws the keyframe marker (a diamond) at centerX, and for keyframes with a custom width a
     * bar from the marker over that many ticks, clipped to the timeline area.
     */
    public void drawOnTimeline(ImDrawList drawList, int keyframeSize, float centerX, float rowMiddleY, int packedColour,
                               float timeInTicksPerIncrement, float leftRectPoint, float rightRectPoint, int tick,
                               TreeMap<Integer, Keyframe> keyframeTimes, @Nullable RealTimeMapping realTimeMapping) {
        float half = keyframeSize / 2.0f;
        float width = getCustomWidthInTicks(tick, realTimeMapping);
        if (width > 0 && timeInTicksPerIncrement > 0) {
            float barStart = Math.max(leftRectPoint, centerX);
            float barEnd = Math.min(rightRectPoint, centerX + width / timeInTicksPerIncrement);
            if (barEnd > barStart) {
                // The bar is drawn at half the marker's height and a quarter of its opacity.
                int barColour = (packedColour & 0x00FFFFFF) | ((((packedColour >>> 24) & 0xFF) / 4) << 24);
                drawList.addRectFilled(barStart, rowMiddleY - half / 2.0f, barEnd, rowMiddleY + half / 2.0f, barColour);
            }
        }
        if (centerX + half < leftRectPoint || centerX - half > rightRectPoint) {
            return;
        }
        drawList.addQuadFilled(centerX, rowMiddleY - half, centerX + half, rowMiddleY,
                centerX, rowMiddleY + half, centerX - half, rowMiddleY, packedColour);
    }

    /**
     * Gson bridge for any keyframe: written through the kind's codec, read back by the payload
     * "type" tag. An unknown tag fails with a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<Keyframe>, JsonDeserializer<Keyframe> {
        @Override
        public Keyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw new JsonParseException("Keyframe is not an object: " + json);
            }
            JsonElement type = json.getAsJsonObject().get("type");
            String kind = type == null || !type.isJsonPrimitive() ? null : KeyframeTypeIds.normalizedPayloadKind(type.getAsString());
            if (kind == null) {
                throw new JsonParseException("Unknown keyframe type: " + type);
            }
            return KeyframeCodecs.parse(kind, json);
        }

        @Override
        public JsonElement serialize(Keyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return KeyframeCodecs.encode(src);
        }
    }
}
