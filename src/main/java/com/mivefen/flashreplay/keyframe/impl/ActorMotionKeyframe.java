/*
 * Holds one sampled state of a moving actor (position, facing angles, whole-model tilt, movement
 * flags and an optional velocity) and turns it into a KeyframeChangeActorMotion. Three methods
 * produce that change: createChange for the held values, createSmoothInterpolatedChange for a
 * window of four keyframes, and createHermiteInterpolatedChange for a whole time-keyed map. Angles
 * and position are blended numerically, while the boolean flags snap from one keyframe to another.
 * CODEC maps the fields to and from serialized data, and TypeAdapter lets Gson use that same
 * codec.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.serialization.FlashReplayCodecs;
import com.mivefen.flashreplay.spline.CatmullRom;
import com.mivefen.flashreplay.spline.Hermite;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3d;

public class ActorMotionKeyframe extends Keyframe {
	/**
	 * Final reference to a mutable JOML vector; copy() allocates a new one so a copy never shares
	 * it with this keyframe.
	 */
	public final Vector3d position;
	public float yaw, pitch, headYaw;
	public boolean sneaking;
	public boolean sprinting;
	/**
	 * Decodes to true when missing, while sneaking and sprinting decode to false.
	 */
	public boolean onGround;

	/**
	 * Linear world-space velocity. When either neighbouring keyframe has a
	 * non-zero velocity, position is interpolated along a cubic Hermite curve.
	 */
	public Vector3d velocity = new Vector3d();

	/** Whole-model pitch. Degrees; default 0. */
	public float bodyPitch;

	/** Whole-model roll. Degrees; default 0. */
	public float roll;

	/**
	 * Only position is required and every other field has a decode default. The type field is
	 * always written as the fixed actor-motion id and ignored on read. Interpolation_type is
	 * always written but optional on read.
	 */
	public static final Codec<ActorMotionKeyframe> CODEC = RecordCodecBuilder.create(
			instance -> instance.group(
					FlashReplayCodecs.VECTOR3D.fieldOf("position").forGetter(kf -> kf.position),
					Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(kf -> kf.yaw),
					Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(kf -> kf.pitch),
					Codec.FLOAT.optionalFieldOf("head_yaw", 0f).forGetter(kf -> kf.headYaw),
					Codec.BOOL.optionalFieldOf("sneaking", false).forGetter(kf -> kf.sneaking),
					Codec.BOOL.optionalFieldOf("sprinting", false).forGetter(kf -> kf.sprinting),
					Codec.BOOL.optionalFieldOf("on_ground", true).forGetter(kf -> kf.onGround),
					Codec.STRING.optionalFieldOf("type").forGetter(kf -> Optional.of("flashreplay:keyframe/actor_motion")),
					InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(kf -> Optional.of(kf.interpolationType())),
					FlashReplayCodecs.VECTOR3D.optionalFieldOf("velocity", new Vector3d()).forGetter(kf -> kf.velocity),
					Codec.FLOAT.optionalFieldOf("body_pitch", 0f).forGetter(kf -> kf.bodyPitch),
					Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(kf -> kf.roll)
			).apply(instance, ActorMotionKeyframe::fromCodec)
	);
	/**
	 * Leaves velocity at zero and bodyPitch and roll at 0, so smooth interpolation takes the
	 * Catmull-Rom path until a velocity is set.
	 */
	public ActorMotionKeyframe(Vector3d position, float yaw, float pitch, float headYaw, boolean sneaking, boolean sprinting, boolean onGround) {
		this(position, yaw, pitch, headYaw, sneaking, sprinting, onGround, InterpolationType.getDefault());
	}

	public ActorMotionKeyframe(Vector3d position, float yaw, float pitch, float headYaw, boolean sneaking, boolean sprinting, boolean onGround, InterpolationType interpolationType) {
		this.position = position;
		this.yaw = yaw;
		this.pitch = pitch;
		this.headYaw = headYaw;
		this.sneaking = sneaking;
		this.sprinting = sprinting;
		this.onGround = onGround;
		this.interpolationType(interpolationType);
	}

	@Override
	public KeyframeType<?> keyframeType() {
		return ActorMotionKeyframeType.INSTANCE;
	}

	@Override
	public Keyframe copy() {
		// Fresh vectors for position and velocity keep later edits to the copy from moving the
		// original.
		ActorMotionKeyframe copy = new ActorMotionKeyframe(
				new Vector3d(this.position), this.yaw, this.pitch, this.headYaw,
				this.sneaking, this.sprinting, this.onGround, this.interpolationType());
		copy.velocity = new Vector3d(this.velocity);
		copy.bodyPitch = this.bodyPitch;
		copy.roll = this.roll;
		return copy;
	}

	@Override
	public KeyframeChange createChange() {
		return new KeyframeChangeActorMotion(this.position, this.yaw, this.pitch, this.headYaw, this.sneaking, this.sprinting, this.onGround, this.bodyPitch, this.roll);
	}

	/**
	 * Blends the segment from kf0 (time t1) to kf1 (time t2), where amount is the 0..1 fraction
	 * through it; this keyframe (t0) and kf2 (t3) are the outer neighbours. All three arguments
	 * must be ActorMotionKeyframes or the casts throw ClassCastException.
	 */
	@Override
	public KeyframeChange createSmoothInterpolatedChange(Keyframe kf0, Keyframe kf1, Keyframe kf2, float t0, float t1, float t2, float t3, float amount) {
		// Times are shifted so this keyframe sits at 0: with t0=2, t1=3, t2=5 and t3=6 the locals
		// are 1, 3 and 4.
		float local0 = t1 - t0;
		float local1 = t2 - t0;
		float local2 = t3 - t0;

		ActorMotionKeyframe k1 = (ActorMotionKeyframe) kf0;
		ActorMotionKeyframe k2 = (ActorMotionKeyframe) kf1;
		Vector3d position;
		// A squared-length cutoff of 1e-9 (a speed of about 3.2e-5) treats tiny velocities as
		// zero. A velocity on either end switches position to the Hermite curve, and a zero
		// velocity at the other end then gives a zero tangent there.
		if (k1.velocity.lengthSquared() > 1.0e-9 || k2.velocity.lengthSquared() > 1.0e-9) {
			// Velocity is per unit of keyframe time, so scaling by the segment length gives the
			// tangent: velocity 2 over dt 0.5 gives a tangent of 1.
			double dt = t2 - t1;
			double t = amount;
			double tSquared = t * t;
			double tCubed = tSquared * t;
			// Cubic Hermite weights for start point, start tangent, end point and end tangent. At
			// amount 0 only the first is 1, giving k1.position; at 1 only the third, giving
			// k2.position; at 0.5 they are 0.5, 0.125, 0.5 and -0.125.
			double a = 2.0 * tCubed - 3.0 * tSquared + 1.0;
			double a2 = tCubed - 2.0 * tSquared + t;
			double a3 = -2.0 * tCubed + 3.0 * tSquared;
			double a4 = tCubed - tSquared;
			position = new Vector3d(
					a * k1.position.x + a2 * k1.velocity.x * dt
							+ a3 * k2.position.x + a4 * k2.velocity.x * dt,
					a * k1.position.y + a2 * k1.velocity.y * dt
							+ a3 * k2.position.y + a4 * k2.velocity.y * dt,
					a * k1.position.z + a2 * k1.velocity.z * dt
							+ a3 * k2.position.z + a4 * k2.velocity.z * dt);
		} else {
			// With no velocity on either end, the curve uses all four positions and the shifted
			// times.
			position = CatmullRom.position(this.position,
					((ActorMotionKeyframe) kf0).position, ((ActorMotionKeyframe) kf1).position, ((ActorMotionKeyframe) kf2).position,
					local0, local1, local2, amount);
		}
		// Angles always take the Catmull-Rom path, even when position follows the Hermite curve.
		float yaw = CatmullRom.degrees(this.yaw, ((ActorMotionKeyframe) kf0).yaw, ((ActorMotionKeyframe) kf1).yaw, ((ActorMotionKeyframe) kf2).yaw, local0, local1, local2, amount);
		float pitch = CatmullRom.degrees(this.pitch, ((ActorMotionKeyframe) kf0).pitch, ((ActorMotionKeyframe) kf1).pitch, ((ActorMotionKeyframe) kf2).pitch, local0, local1, local2, amount);
		float headYaw = CatmullRom.degrees(this.headYaw, ((ActorMotionKeyframe) kf0).headYaw, ((ActorMotionKeyframe) kf1).headYaw, ((ActorMotionKeyframe) kf2).headYaw, local0, local1, local2, amount);
		float bodyPitch = CatmullRom.degrees(this.bodyPitch, ((ActorMotionKeyframe) kf0).bodyPitch, ((ActorMotionKeyframe) kf1).bodyPitch, ((ActorMotionKeyframe) kf2).bodyPitch, local0, local1, local2, amount);
		float roll = CatmullRom.degrees(this.roll, ((ActorMotionKeyframe) kf0).roll, ((ActorMotionKeyframe) kf1).roll, ((ActorMotionKeyframe) kf2).roll, local0, local1, local2, amount);
		// Flags cannot be blended, so they come from kf0 before the midpoint and from kf1 from 0.5
		// on.
		ActorMotionKeyframe stateKeyFrame = amount < 0.5F ? (ActorMotionKeyframe)kf0 : (ActorMotionKeyframe)kf1;
		return new KeyframeChangeActorMotion(position, yaw, pitch, headYaw,
				stateKeyFrame.sneaking, stateKeyFrame.sprinting, stateKeyFrame.onGround,
				bodyPitch, roll);
	}

	/**
	 * Each property is projected out of the map as a lazy Guava view and passed to Hermite with
	 * the same time, so every value must be an ActorMotionKeyframe. An empty map makes
	 * iterator().next() throw NoSuchElementException, and which keyframe counts as first depends
	 * on the map's iteration order.
	 */
	@Override
	public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time){
		Vector3d position = Hermite.position(Maps.transformValues(keyframes, k-> ((ActorMotionKeyframe) k).position), time);
		double yaw = Hermite.degrees(Maps.transformValues(keyframes, k -> (double)((ActorMotionKeyframe)k).yaw), time);
		double pitch = Hermite.degrees(Maps.transformValues(keyframes, k-> (double) ((ActorMotionKeyframe)k).pitch), time);
		double headYaw = Hermite.degrees(Maps.transformValues(keyframes, k-> (double) ((ActorMotionKeyframe)k).headYaw), time);
		double bodyPitch = Hermite.degrees(Maps.transformValues(keyframes, k-> (double) ((ActorMotionKeyframe)k).bodyPitch), time);
		double roll = Hermite.degrees(Maps.transformValues(keyframes, k-> (double) ((ActorMotionKeyframe)k).roll), time);
		// State flags are taken from the first keyframe in the map.
		ActorMotionKeyframe state = (ActorMotionKeyframe) keyframes.values().iterator().next();
		return new KeyframeChangeActorMotion(position, yaw, pitch, headYaw, state.sneaking, state.sprinting, state.onGround, bodyPitch, roll);
	}

	/**
	 * The decoded type is ignored, and a missing interpolation type falls back to the default. The
	 * decoded velocity vector is copied, so no two keyframes share one instance.
	 */
	private static ActorMotionKeyframe fromCodec(
			Vector3d position, float yaw, float pitch, float headYaw,
			boolean sneaking, boolean sprinting, boolean onGround,
			Optional<String> type,
			Optional<InterpolationType> interpolationType,
			Vector3d velocity, float bodyPitch, float roll) {
		ActorMotionKeyframe kf = new ActorMotionKeyframe(position, yaw, pitch, headYaw, sneaking, sprinting, onGround, interpolationType.orElseGet(InterpolationType::getDefault));
		kf.velocity = new Vector3d(velocity);
		kf.bodyPitch = bodyPitch;
		kf.roll = roll;
		return kf;
	}

	/**
	 * Lets Gson read and write this type through CODEC; any decode or encode error message is
	 * wrapped in a JsonParseException.
	 */
	public static class TypeAdapter implements JsonSerializer<ActorMotionKeyframe>, JsonDeserializer<ActorMotionKeyframe> {
		@Override
		public ActorMotionKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
		}

		@Override
		public JsonElement serialize(ActorMotionKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
			return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
		}
	}
}
