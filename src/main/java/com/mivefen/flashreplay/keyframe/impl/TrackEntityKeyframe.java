/*
 * Builds a camera pose that follows an entity by UUID, and reads and writes itself as JSON.
 * createChange looks the entity up in the client level and hands it to cameraFor. cameraFor places
 * an anchor on the chosen body part and adds the position offset turned by the entity's yaw. It
 * then adds the view offset, turned by the view yaw and pitch through rotate. Both interpolation
 * paths build each end keyframe's own change against the live entity and blend the two through
 * KeyframeChange.interpolateSafe.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.combo_options.TrackingBodyPart;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.TrackEntityKeyframeType;
import com.mivefen.flashreplay.serialization.FlashReplayCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Camera that follows an entity. The anchor is the tracked body part moved by
 * {@link #positionOffset} in the entity's yaw frame (x right, y up, z forward). The camera looks
 * along the entity's yaw plus {@link #yawOffset}, at pitch {@link #pitchOffset}, and sits at the
 * anchor moved by {@link #viewOffset} in that view frame. The entity is resolved in the client
 * level each time a change is built; while it is not loaded the keyframe yields no change.
 */
public class TrackEntityKeyframe extends Keyframe {

    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Body parts are stored by enum name; an unknown name decodes as HEAD through bodyPartFromName
     * instead of failing.
     */
    private static final Codec<TrackingBodyPart> BODY_PART_CODEC = Codec.STRING.xmap(TrackEntityKeyframe::bodyPartFromName, TrackingBodyPart::name);

    /**
     * Only "target" is required; every other field has a default. The "type" field is always
     * written as the fixed id and ignored on read. A missing interpolation_type falls back to
     * InterpolationType.getDefault() in fromCodec.
     */
    public static final Codec<TrackEntityKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("target").forGetter(k -> k.target),
            BODY_PART_CODEC.optionalFieldOf("body_part", TrackingBodyPart.HEAD).forGetter(k -> k.bodyPart),
            Codec.FLOAT.optionalFieldOf("yaw_offset", 0f).forGetter(k -> k.yawOffset),
            Codec.FLOAT.optionalFieldOf("pitch_offset", 0f).forGetter(k -> k.pitchOffset),
            FlashReplayCodecs.VECTOR3D.optionalFieldOf("position_offset", new Vector3d()).forGetter(k -> k.positionOffset),
            FlashReplayCodecs.VECTOR3D.optionalFieldOf("view_offset", new Vector3d()).forGetter(k -> k.viewOffset),
            Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(k -> k.roll),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/track_entity")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, TrackEntityKeyframe::fromCodec));

    public UUID target;
    public TrackingBodyPart bodyPart;
    public float yawOffset;
    public float pitchOffset;
    /**
     * Final and copied in the constructor, so each keyframe owns its vectors and any change to
     * them must mutate them in place.
     */
    public final Vector3d positionOffset;
    public final Vector3d viewOffset;
    public float roll;

    public TrackEntityKeyframe(UUID target, TrackingBodyPart bodyPart, float yawOffset, float pitchOffset,
                               Vector3d positionOffset, Vector3d viewOffset, float roll) {
        this(target, bodyPart, yawOffset, pitchOffset, positionOffset, viewOffset, roll, InterpolationType.getDefault());
    }

    public TrackEntityKeyframe(UUID target, TrackingBodyPart bodyPart, float yawOffset, float pitchOffset,
                               Vector3d positionOffset, Vector3d viewOffset, float roll, InterpolationType interpolationType) {
        this.target = target;
        this.bodyPart = bodyPart == null ? TrackingBodyPart.HEAD : bodyPart;
        this.yawOffset = yawOffset;
        this.pitchOffset = pitchOffset;
        // Copies the caller's vectors rather than keeping them, so a keyframe never shares a
        // vector with its source or with the single default vector built in CODEC.
        this.positionOffset = new Vector3d(positionOffset);
        this.viewOffset = new Vector3d(viewOffset);
        this.roll = roll;
        interpolationType(interpolationType);
    }

    private static TrackEntityKeyframe fromCodec(UUID target, TrackingBodyPart bodyPart, float yawOffset, float pitchOffset,
                                                 Vector3d positionOffset, Vector3d viewOffset, float roll,
                                                 Optional<String> ignoredType, Optional<InterpolationType> interpolationType) {
        return new TrackEntityKeyframe(target, bodyPart, yawOffset, pitchOffset, positionOffset, viewOffset, roll,
                interpolationType.orElseGet(InterpolationType::getDefault));
    }

    private static TrackingBodyPart bodyPartFromName(String name) {
        try {
            return TrackingBodyPart.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return TrackingBodyPart.HEAD;
        }
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return TrackEntityKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        return new TrackEntityKeyframe(target, bodyPart, yawOffset, pitchOffset, positionOffset, viewOffset, roll, interpolationType());
    }

    @Nullable
    @Override
    public KeyframeChange createChange() {
        // The entity is looked up by UUID on every call, so the pose follows its current position.
        // With no level, no target, or the entity not loaded, null is returned.
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null || target == null ? null : level.getEntities().get(target);
        return entity == null ? null : cameraFor(entity);
    }

    /**
     * The camera pose for an entity standing where it stands now.
     */
    public KeyframeChangeCameraPosition cameraFor(Entity entity) {
        // For an entity at y 64 with eye height 1.62 and box height 1.8, HEAD gives 65.62, BODY
        // 64.9 and ROOT 64.
        double anchorY = switch (bodyPart) {
            case HEAD -> entity.getY() + entity.getEyeHeight();
            case BODY -> entity.getY() + entity.getBbHeight() / 2.0;
            case ROOT -> entity.getY();
        };
        float entityYaw = entity.getYRot();
        // The position offset is turned with pitch 0, so it follows the entity's facing while its
        // y part stays vertical.
        Vector3d anchor = new Vector3d(entity.getX(), anchorY, entity.getZ())
                .add(rotate(positionOffset, entityYaw, 0));
        float viewYaw = entityYaw + yawOffset;
        // JOML's add changes anchor in place and returns it, so camera is the same vector. For an
        // entity at (0, 64, 0) with yaw 0, HEAD and eye height 1.62, a view offset of (0, 0, -3)
        // and no other offsets, the camera lands at (0, 65.62, -3), behind the entity and looking
        // along +z.
        Vector3d camera = anchor.add(rotate(viewOffset, viewYaw, pitchOffset));
        return new KeyframeChangeCameraPosition(camera, viewYaw, pitchOffset, roll);
    }

    /**
     * Turns a local offset (x right, y up, z forward) into world space for a view with this yaw
     * and pitch, using the game's convention: yaw 0 faces +z, positive pitch looks down.
     */
    private static Vector3d rotate(Vector3d local, float yawDegrees, float pitchDegrees) {
        // The basis is right, up and forward, with up = right × forward, so up tilts with pitch.
        // At yaw 0 and pitch 0 these are (-1, 0, 0), (0, 1, 0) and (0, 0, 1). At yaw 90, forward
        // becomes (-1, 0, 0), so a local (0, 0, 2) maps to (-2, 0, 0).
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        Vector3d forward = new Vector3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vector3d right = new Vector3d(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vector3d up = new Vector3d(right).cross(forward);
        return new Vector3d(right).mul(local.x).add(new Vector3d(up).mul(local.y)).add(new Vector3d(forward).mul(local.z));
    }

    /**
     * Both ends are resolved against the entity's current position, so the blend moves between
     * the two offsets while the entity moves.
     */
    @Nullable
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        return blend(start.createChange(), end.createChange(), amount);
    }

    @Nullable
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        TreeMap<Float, Keyframe> sorted = new TreeMap<>(keyframes);
        Map.Entry<Float, Keyframe> start = sorted.floorEntry(time);
        // Before the first keyframe, the first one serves as start, and the clamp below pins
        // amount at 0.
        if (start == null) start = sorted.firstEntry();
        Map.Entry<Float, Keyframe> end = sorted.higherEntry(start.getKey());
        // Past the last keyframe, that keyframe's own pose is returned unblended.
        if (end == null) {
            return start.getValue().createChange();
        }
        // Keys at 10 and 30 with time 25 give (25 - 10) / 20 = 0.75; values outside 0..1 are
        // clamped.
        float amount = (time - start.getKey()) / (end.getKey() - start.getKey());
        return blend(start.getValue().createChange(), end.getValue().createChange(), Math.max(0, Math.min(1, amount)));
    }

    @Nullable
    private static KeyframeChange blend(@Nullable KeyframeChange start, @Nullable KeyframeChange end, float amount) {
        return KeyframeChange.interpolateSafe(start, end, amount);
    }

    /**
     * Lets Gson read and write this keyframe through CODEC over JsonOps; a codec error in either
     * direction is raised as a JsonParseException carrying the codec's message.
     */
    public static class TypeAdapter implements JsonSerializer<TrackEntityKeyframe>, JsonDeserializer<TrackEntityKeyframe> {
        @Override
        public TrackEntityKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(TrackEntityKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
