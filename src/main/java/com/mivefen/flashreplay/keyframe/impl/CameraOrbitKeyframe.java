/*
 * Keeps one orbit-camera keyframe: a centre point, a distance and yaw/pitch angles, plus the
 * interpolation type inherited from Keyframe. The codec and the Gson TypeAdapter read and write
 * it, and the editor method sends each edit through the update callback instead of changing fields
 * directly. For playback, createChange yields the keyframe's own values, and the Catmull-Rom and
 * Hermite methods blend every field across neighbouring orbit keyframes. In the blended result the
 * distance is never negative, while yaw and pitch are left free.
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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPositionOrbit;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraOrbitKeyframeType;
import com.mivefen.flashreplay.serialization.FlashReplayCodecs;
import com.mivefen.flashreplay.spline.CatmullRom;
import com.mivefen.flashreplay.spline.Hermite;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.joml.Vector3d;

/**
 * Camera on a sphere around a centre: distance in blocks, yaw and pitch of the look direction in
 * degrees. Yaw and pitch blend as plain numbers (like the orbit change), so an orbit can turn
 * more than once between two keyframes.
 */
public class CameraOrbitKeyframe extends Keyframe {

    /**
     * On decoding, "center" is the only required field; distance defaults to 5 and yaw and pitch
     * to 0. The "type" field is always written as a fixed string and discarded on read. A missing
     * interpolation_type falls back to InterpolationType.getDefault().
     */
    public static final Codec<CameraOrbitKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FlashReplayCodecs.VECTOR3D.fieldOf("center").forGetter(k -> k.center),
            Codec.FLOAT.optionalFieldOf("distance", 5f).forGetter(k -> k.distance),
            Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(k -> k.yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(k -> k.pitch),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/camera_orbit")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, CameraOrbitKeyframe::fromCodec));

    /**
     * Final, but mutable through Vector3d.set; the editor changes it in place rather than
     * replacing it.
     */
    public final Vector3d center;
    public float distance;
    public float yaw;
    public float pitch;

    public CameraOrbitKeyframe(Vector3d center, float distance, float yaw, float pitch) {
        this(center, distance, yaw, pitch, InterpolationType.getDefault());
    }

    /**
     * The centre is copied into a new Vector3d, so later changes to the caller's vector do not
     * move this keyframe.
     */
    public CameraOrbitKeyframe(Vector3d center, float distance, float yaw, float pitch, InterpolationType interpolationType) {
        this.center = new Vector3d(center);
        this.distance = distance;
        this.yaw = yaw;
        this.pitch = pitch;
        interpolationType(interpolationType);
    }

    /**
     * Adapts the codec's decoded fields to the constructor; the type string is accepted only so
     * that the field list matches the codec and is then dropped.
     */
    private static CameraOrbitKeyframe fromCodec(Vector3d center, float distance, float yaw, float pitch, Optional<String> ignoredType,
                                                 Optional<InterpolationType> interpolationType) {
        return new CameraOrbitKeyframe(center, distance, yaw, pitch, interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return CameraOrbitKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        // Goes through the copying constructor, so the copy gets its own centre vector.
        return new CameraOrbitKeyframe(center, distance, yaw, pitch, interpolationType());
    }

    /**
     * Each control works on a local copy of the values. A change is sent to update as a lambda
     * that casts the keyframe it receives to this class and sets the new value, and the value is
     * captured in a local first so that the lambda stays effectively final.
     */
    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        float[] pos = {(float) center.x, (float) center.y, (float) center.z};
        if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.center"), pos, 0.05f, -30_000_000f, 30_000_000f, "%.2f")) {
            Vector3d proposed = new Vector3d(pos[0], pos[1], pos[2]);
            // Dragging that ends on the same coordinates sends no update.
            if (!proposed.equals(center)) {
                update.accept(k -> ((CameraOrbitKeyframe) k).center.set(proposed));
            }
        }
        float[] dist = {distance};
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.distance"), dist, 0.05f, 0f, 512f, "%.2f") && dist[0] != distance) {
            float proposed = dist[0];
            update.accept(k -> ((CameraOrbitKeyframe) k).distance = proposed);
        }
        // The third slot only pads the three-value control and is never read back.
        float[] angles = {yaw, pitch, 0f};
        if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.rotation"), angles, 0.1f, -3600f, 3600f, "%.1f")
                && (angles[0] != yaw || angles[1] != pitch)) {
            float newYaw = angles[0];
            // Yaw keeps the full ±3600 range, so it can hold several turns, but pitch is clamped:
            // a dragged value of 120 is stored as 90.
            float newPitch = Math.max(-90f, Math.min(90f, angles[1]));
            update.accept(k -> {
                CameraOrbitKeyframe orbit = (CameraOrbitKeyframe) k;
                orbit.yaw = newYaw;
                orbit.pitch = newPitch;
            });
        }
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeCameraPositionOrbit(center, distance, yaw, pitch);
    }

    /**
     * This keyframe is the point before the segment, start and end bound the segment, and after is
     * the following point. Each field is blended on its own with the same times and amount.
     */
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        CameraOrbitKeyframe s = (CameraOrbitKeyframe) start;
        CameraOrbitKeyframe e = (CameraOrbitKeyframe) end;
        CameraOrbitKeyframe a = (CameraOrbitKeyframe) after;
        // Times are shifted so that the point before sits at 0. For example, tBefore 10, tStart
        // 20, tEnd 50, tAfter 60 give t1 10, t2 40, t3 50.
        float t1 = tStart - tBefore;
        float t2 = tEnd - tBefore;
        float t3 = tAfter - tBefore;
        // The spline can overshoot, so the distance is floored at 0; yaw and pitch are passed
        // through as they come.
        return new KeyframeChangeCameraPositionOrbit(
                CatmullRom.position(center, s.center, e.center, a.center, t1, t2, t3, amount),
                Math.max(0, CatmullRom.value(distance, s.distance, e.distance, a.distance, t1, t2, t3, amount)),
                CatmullRom.value(yaw, s.yaw, e.yaw, a.yaw, t1, t2, t3, amount),
                CatmullRom.value(pitch, s.pitch, e.pitch, a.pitch, t1, t2, t3, amount));
    }

    /**
     * Builds a lazy view of the map for each field, keyed by the same times, and evaluates the
     * Hermite spline at the given time. Only the distance is floored at 0.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        return new KeyframeChangeCameraPositionOrbit(
                Hermite.position(Maps.transformValues(keyframes, k -> ((CameraOrbitKeyframe) k).center), time),
                Math.max(0, Hermite.value(Maps.transformValues(keyframes, k -> (double) ((CameraOrbitKeyframe) k).distance), time)),
                Hermite.value(Maps.transformValues(keyframes, k -> (double) ((CameraOrbitKeyframe) k).yaw), time),
                Hermite.value(Maps.transformValues(keyframes, k -> (double) ((CameraOrbitKeyframe) k).pitch), time));
    }

    /**
     * Lets Gson handle this class through CODEC with JsonOps. A decode or encode error message is
     * thrown as a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<CameraOrbitKeyframe>, JsonDeserializer<CameraOrbitKeyframe> {
        @Override
        public CameraOrbitKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(CameraOrbitKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
