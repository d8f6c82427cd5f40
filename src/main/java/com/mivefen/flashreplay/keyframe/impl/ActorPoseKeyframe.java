/*
 * Holds a pose for a set of named bones, each a BodyPartPose, plus a map of temporary bone
 * reparenting, and turns it into a KeyframeChangeActorPose either as is or blended with other pose
 * keyframes. The smooth path uses squad quaternion interpolation across four keyframes for
 * rotation and blends position and scale linearly. The time-keyed path finds the two keyframes
 * around a time and blends them with BodyPartPose.lerp. In both, a bone present on only one side
 * passes through unchanged, and parent overrides come from the earlier keyframe of the pair rather
 * than being blended.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.editor.ui.actor.ActorPoseEditor;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditorChrome;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.spline.QuaternionSpline;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ActorPoseKeyframe extends Keyframe {
	/**
	 * Bone name to pose; the constructors copy the given map into a new HashMap, so the caller's
	 * map is not kept.
	 */
	public final Map<String, BodyPartPose> parts;

	/**
	 * Bone reparenting: child → new parent while this keyframe is active.
	 * Serialized as the {@code bone_parents} field.
	 */
	public final Map<String, String> parentOverrides;

	/**
	 * Both maps decode to empty when missing. The type field is always written as the fixed
	 * actor-pose id and ignored on read.
	 */
	public static final Codec<ActorPoseKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.unboundedMap(Codec.STRING, BodyPartPose.CODEC).optionalFieldOf("parts", Map.of()).forGetter(kf -> kf.parts),
			Codec.STRING.optionalFieldOf("type").forGetter(kf -> Optional.of("flashreplay:keyframe/actor_pose")),
			InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(kf -> Optional.of(kf.interpolationType())),
			Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("bone_parents", Map.of()).forGetter(kf -> kf.parentOverrides)
	).apply(instance, ActorPoseKeyframe::fromCodec));

	public ActorPoseKeyframe(Map<String, BodyPartPose> parts) {
		this(parts, InterpolationType.getDefault());
	}

	public ActorPoseKeyframe(Map<String, BodyPartPose> parts, InterpolationType interpolationType) {
		this(parts, Map.of(), interpolationType);
	}

	public ActorPoseKeyframe(Map<String, BodyPartPose> parts, Map<String, String> parentOverrides) {
		this(parts, parentOverrides, InterpolationType.getDefault());
	}

	public ActorPoseKeyframe(Map<String, BodyPartPose> parts, Map<String, String> parentOverrides, InterpolationType interpolationType) {
		this.parts = new HashMap<>(parts);
		this.parentOverrides = new HashMap<>(parentOverrides);
		this.interpolationType(interpolationType);
	}

	@Override
	public KeyframeType<?> keyframeType() {
		return ActorPoseKeyframeType.INSTANCE;
	}

	@Override
	public Keyframe copy() {
		// New maps, but the BodyPartPose values are the same objects as in this keyframe.
		return new ActorPoseKeyframe(new HashMap<>(this.parts), new HashMap<>(this.parentOverrides), this.interpolationType());
	}

	/**
	 * Draws the purple section header with a localized title and purpose, then hands this keyframe
	 * and the modify callback to ActorPoseEditor.
	 */
	@Override
	public void renderEditKeyframe(Consumer<Consumer<Keyframe>> modify) {
		KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.kfe.actor_pose"),
				I18n.get("flashreplay.kfe.actor_pose.purpose"), KeyframeEditorChrome.BAND_PURPLE);
		ActorPoseEditor.editFor(this, modify);
	}

	@Override
	public KeyframeChange createChange() {
		return new KeyframeChangeActorPose(new HashMap<>(this.parts), new HashMap<>(this.parentOverrides));
	}

	/**
	 * Blends the segment from kf0 to kf1 by amount 0..1, with this keyframe and kf2 as outer
	 * neighbours. Only bones of kf0 and kf1 appear in the result, and the time arguments are not
	 * used.
	 */
	@Override
	public KeyframeChange createSmoothInterpolatedChange(Keyframe kf0, Keyframe kf1, Keyframe kf2, float t0, float t1, float t2, float t3, float amount) {
		Map<String, BodyPartPose> p0 = this.parts;
		Map<String, BodyPartPose> p1 = ((ActorPoseKeyframe) kf0).parts;
		Map<String, BodyPartPose> p2 = ((ActorPoseKeyframe) kf1).parts;
		Map<String, BodyPartPose> p3 = ((ActorPoseKeyframe) kf2).parts;
		Map<String, BodyPartPose> result = new HashMap<>();
		for (Map.Entry<String, BodyPartPose> entry : p1.entrySet()) {
			String bone = entry.getKey();
			BodyPartPose b1 = entry.getValue();
			BodyPartPose b2 = p2.get(bone);
			// A bone missing from kf1 keeps kf0's pose for the whole segment.
			if (b2 == null) {
				result.put(bone, b1);
				continue;
			}
			// A neighbour that lacks the bone is replaced by the nearer inner pose.
			BodyPartPose b0 = p0.getOrDefault(bone, b1);
			BodyPartPose b3 = p3.getOrDefault(bone, b2);
			Quaternionf q = QuaternionSpline.squad(
					b0.resolvedQuaternion(), b1.resolvedQuaternion(), b2.resolvedQuaternion(), b3.resolvedQuaternion(), amount);
			// The exact quaternion is stored next to its Euler angles. Position and scale blend
			// linearly, so posX 0 to 8 at amount 0.25 gives 2. Visibility switches at 0.5, and
			// mode always comes from kf0.
			Vector3f eulers = q.getEulerAnglesZYX(new Vector3f());
			result.put(bone, new BodyPartPose(
					eulers.x, eulers.y, eulers.z,
					b1.posX() + (b2.posX() - b1.posX()) * amount,
					b1.posY() + (b2.posY() - b1.posY()) * amount,
					b1.posZ() + (b2.posZ() - b1.posZ()) * amount,
					b1.scaleX() + (b2.scaleX() - b1.scaleX()) * amount,
					b1.scaleY() + (b2.scaleY() - b1.scaleY()) * amount,
					b1.scaleZ() + (b2.scaleZ() - b1.scaleZ()) * amount,
					amount < 0.5f ? b1.visible() : b2.visible(),
					Optional.of(q),
					b1.mode()));
		}
		// Bones that only kf1 has are added unblended.
		for (Map.Entry<String, BodyPartPose> entry : p2.entrySet()) {
			result.putIfAbsent(entry.getKey(), entry.getValue());
		}
		// Parent overrides are not blended; kf0's apply for the whole segment.
		return new KeyframeChangeActorPose(result, new HashMap<>(((ActorPoseKeyframe) kf0).parentOverrides));
	}

	/**
	 * Here time is compared with the map's keys; it is not a 0..1 fraction. The pose is
	 * linear between the keyframes on either side. Before the first key or after the last it holds
	 * that keyframe's pose, and with no keyframes it falls back to this one. For example, keys 2
	 * and 6 with time 3 give t = 0.25.
	 */
	@Override
	public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> map, float time) {
		// A sorted copy lets floorEntry and ceilingEntry find the keyframes around time whatever
		// the input map's order.
		TreeMap<Float, Keyframe> keyframes = new TreeMap<>(map);
		Map.Entry<Float, Keyframe> lower = keyframes.floorEntry(time);
		Map.Entry<Float, Keyframe> upper = keyframes.ceilingEntry(time);
		if (lower == null && upper == null) {
			return this.createChange();
		} else if (lower == null) {
			return ((ActorPoseKeyframe) upper.getValue()).createChange();
		} else if (upper == null || lower.getKey().equals(upper.getKey())) {
			return ((ActorPoseKeyframe) lower.getValue()).createChange();
		} else {
			float t = (time - lower.getKey()) / (upper.getKey() - lower.getKey());
			return interpolateParts(
					((ActorPoseKeyframe) lower.getValue()).parts,
					((ActorPoseKeyframe) upper.getValue()).parts,
					t,
					((ActorPoseKeyframe) lower.getValue()).parentOverrides);
		}
	}

	/**
	 * Bones in both maps go through BodyPartPose.lerp, a bone in only one map keeps that side's
	 * pose, and the given overrides are copied into the change.
	 */
	private static KeyframeChange interpolateParts(Map<String, BodyPartPose> a, Map<String, BodyPartPose> b, float t, Map<String, String> parentOverrides) {
		Map<String, BodyPartPose> result = new HashMap<>();
		for (Map.Entry<String, BodyPartPose> entry : a.entrySet()) {
			BodyPartPose bB = b.get(entry.getKey());
			result.put(entry.getKey(), bB == null ? entry.getValue() : BodyPartPose.lerp(entry.getValue(), bB, t));
		}
		for (Map.Entry<String, BodyPartPose> entry : b.entrySet()) {
			result.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return new KeyframeChangeActorPose(result, new HashMap<>(parentOverrides));
	}

	/**
	 * The decoded type is ignored, and a missing interpolation type falls back to the default.
	 */
	private static ActorPoseKeyframe fromCodec(
			Map<String, BodyPartPose> parts,
			Optional<String> type,
			Optional<InterpolationType> interpolationType,
			Map<String, String> parentOverrides) {
		return new ActorPoseKeyframe(parts, parentOverrides, interpolationType.orElseGet(InterpolationType::getDefault));
	}

	/**
	 * Gson bridge over CODEC; decode and encode errors become a JsonParseException carrying the
	 * codec's message.
	 */
	public static class TypeAdapter implements JsonSerializer<ActorPoseKeyframe>, JsonDeserializer<ActorPoseKeyframe> {
		@Override
		public ActorPoseKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
		}

		@Override
		public JsonElement serialize(ActorPoseKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
			return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
		}
	}
}
