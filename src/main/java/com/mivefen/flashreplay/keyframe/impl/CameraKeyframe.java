/*
 * Stores one camera pose and produces camera position changes from it, either directly or blended
 * across neighbouring keyframes. Smooth interpolation treats this keyframe as the point before
 * start, end and after. It feeds the four poses to Catmull-Rom, with times measured from this
 * keyframe's tick. Hermite interpolation maps a time-keyed set of keyframes to one curve per
 * field. renderEditKeyframe draws position and rotation scrubbers and sends edits through the
 * update callback instead of writing fields itself.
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
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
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
 * Camera pose: the camera entity's position (feet, not eyes) and its yaw, pitch and roll in
 * degrees.
 */
public class CameraKeyframe extends Keyframe {

    /**
     * Position is required, so decoding fails without it; missing angles read as 0, and a missing
     * interpolation_type falls back to the default in fromCodec.
     */
    public static final Codec<CameraKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FlashReplayCodecs.VECTOR3D.fieldOf("position").forGetter(k -> k.position),
            Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(k -> k.yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(k -> k.pitch),
            Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(k -> k.roll),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/camera")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, CameraKeyframe::fromCodec));

    /**
     * This is a final reference, so edits mutate the vector in place with set instead of replacing
     * it.
     */
    public final Vector3d position;
    public float yaw;
    public float pitch;
    public float roll;

    public CameraKeyframe(Vector3d position, float yaw, float pitch, float roll) {
        // New keyframes take InterpolationType.getDefault().
        this(position, yaw, pitch, roll, InterpolationType.getDefault());
    }

    /**
     * The position is stored by reference; copy() copies it.
     */
    public CameraKeyframe(Vector3d position, float yaw, float pitch, float roll, InterpolationType interpolationType) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        interpolationType(interpolationType);
    }

    private static CameraKeyframe fromCodec(Vector3d position, float yaw, float pitch, float roll, Optional<String> ignoredType,
                                            Optional<InterpolationType> interpolationType) {
        return new CameraKeyframe(position, yaw, pitch, roll, interpolationType.orElseGet(InterpolationType::getDefault));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return CameraKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        // The vector is duplicated so that position edits on the copy don't reach this keyframe.
        return new CameraKeyframe(new Vector3d(position), yaw, pitch, roll, interpolationType());
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        // The scrubber edits floats, so the double position is narrowed for display; input is
        // limited to plus or minus 30,000,000.
        float[] pos = {(float) position.x, (float) position.y, (float) position.z};
        if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.position"), pos, 0.05f, -30_000_000f, 30_000_000f, "%.2f")) {
            Vector3d proposed = new Vector3d(pos[0], pos[1], pos[2]);
            // Only a position that differs from the current one is sent to update.
            if (!proposed.equals(position)) {
                // The edit is a function of the target keyframe, not this instance, so the caller
                // chooses where to apply it; it copies proposed into that keyframe's existing
                // vector.
                update.accept(k -> ((CameraKeyframe) k).position.set(proposed));
            }
        }
        float[] rotation = {yaw, pitch, roll};
        if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.rotation"), rotation, 0.1f, -360f, 360f, "%.1f")
                && (rotation[0] != yaw || rotation[1] != pitch || rotation[2] != roll)) {
            float newYaw = rotation[0];
            // Pitch is clamped to plus or minus 90, while yaw and roll keep the scrubber's
            // 360-degree range; for example, a pitch of 120 becomes 90.
            float newPitch = Math.max(-90f, Math.min(90f, rotation[1]));
            float newRoll = rotation[2];
            update.accept(k -> {
                CameraKeyframe camera = (CameraKeyframe) k;
                camera.yaw = newYaw;
                camera.pitch = newPitch;
                camera.roll = newRoll;
            });
        }
    }

    @Override
    public KeyframeChange createChange() {
        // Passes this keyframe's own position vector, not a copy.
        return new KeyframeChangeCameraPosition(position, yaw, pitch, roll);
    }

    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        // The casts throw ClassCastException unless all three neighbours are camera keyframes.
        CameraKeyframe s = (CameraKeyframe) start;
        CameraKeyframe e = (CameraKeyframe) end;
        CameraKeyframe a = (CameraKeyframe) after;
        // Times are made relative to tBefore, this keyframe's tick; with ticks 0, 10, 20 and 40,
        // the spline gets t1 = 10, t2 = 20 and t3 = 40.
        float t1 = tStart - tBefore;
        float t2 = tEnd - tBefore;
        float t3 = tAfter - tBefore;
        Vector3d blendedPosition = CatmullRom.position(position, s.position, e.position, a.position, t1, t2, t3, amount);
        // Angles use the degrees variant of the spline, separate from the position blend.
        float blendedYaw = CatmullRom.degrees(yaw, s.yaw, e.yaw, a.yaw, t1, t2, t3, amount);
        float blendedPitch = CatmullRom.degrees(pitch, s.pitch, e.pitch, a.pitch, t1, t2, t3, amount);
        float blendedRoll = CatmullRom.degrees(roll, s.roll, e.roll, a.roll, t1, t2, t3, amount);
        return new KeyframeChangeCameraPosition(blendedPosition, blendedYaw, blendedPitch, blendedRoll);
    }

    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        // transformValues gives a lazy view keyed by time, so each field is read from the
        // keyframes without building a new map.
        Vector3d blendedPosition = Hermite.position(Maps.transformValues(keyframes, k -> ((CameraKeyframe) k).position), time);
        // Float angles are widened to double for the Hermite curve.
        double blendedYaw = Hermite.degrees(Maps.transformValues(keyframes, k -> (double) ((CameraKeyframe) k).yaw), time);
        double blendedPitch = Hermite.degrees(Maps.transformValues(keyframes, k -> (double) ((CameraKeyframe) k).pitch), time);
        double blendedRoll = Hermite.degrees(Maps.transformValues(keyframes, k -> (double) ((CameraKeyframe) k).roll), time);
        return new KeyframeChangeCameraPosition(blendedPosition, blendedYaw, blendedPitch, blendedRoll);
    }

    public static class TypeAdapter implements JsonSerializer<CameraKeyframe>, JsonDeserializer<CameraKeyframe> {
        @Override
        public CameraKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Codec errors surface as JsonParseException, carrying the codec's message.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(CameraKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
