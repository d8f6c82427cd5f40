/*
 * Converts keyframes to and from Gson JSON by dispatching to the Mojang serialization codec of
 * each concrete keyframe class. parse chooses a codec from an already-normalized kind string,
 * while encode chooses one from the keyframe's runtime class with a pattern switch. Both then go
 * through generic helpers that run the codec against JsonOps and turn any codec error into a
 * JsonParseException, so callers handle a single exception type. Both switches cover the same
 * eighteen keyframe classes, and encoding also requires the codec's output to be a JSON object.
 */
package com.mivefen.flashreplay.keyframe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.impl.AudioKeyframe;
import com.mivefen.flashreplay.keyframe.impl.BlockOverrideKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraShakeKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FogKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FreezeKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimeOfDayKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TrackEntityKeyframe;
import com.mivefen.flashreplay.keyframe.impl.WeatherKeyframe;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

final class KeyframeCodecs {
	/**
	 * Private constructor, so this class is only a holder for static helpers.
	 */
	private KeyframeCodecs() {
	}

	/**
	 * The case labels are exactly the strings KeyframeTypeIds.normalizedPayloadKind can return, so
	 * raw spellings such as "time_of_day", "SPEED" or a prefixed tag must be normalized first. A
	 * null argument makes the string switch throw NullPointerException rather than
	 * JsonParseException.
	 */
	static Keyframe parse(String normalizedType, JsonElement json) {
		return switch (normalizedType) {
			case "camera" -> parse(CameraKeyframe.CODEC, json);
			case "camera_orbit" -> parse(CameraOrbitKeyframe.CODEC, json);
			case "track_entity" -> parse(TrackEntityKeyframe.CODEC, json);
			case "fov" -> parse(FOVKeyframe.CODEC, json);
			case "tickrate" -> parse(TickrateKeyframe.CODEC, json);
			case "freeze" -> parse(FreezeKeyframe.CODEC, json);
			case "timelapse" -> parse(TimelapseKeyframe.CODEC, json);
			case "time" -> parse(TimeOfDayKeyframe.CODEC, json);
			case "camera_shake" -> parse(CameraShakeKeyframe.CODEC, json);
			case "block_override" -> parse(BlockOverrideKeyframe.CODEC, json);
			case "audio" -> parse(AudioKeyframe.CODEC, json);
			case "weather" -> parse(WeatherKeyframe.CODEC, json);
			case "fog" -> parse(FogKeyframe.CODEC, json);
			case "actor_motion" -> parse(ActorMotionKeyframe.CODEC, json);
			case "actor_action" -> parse(ActorActionKeyframe.CODEC, json);
			case "actor_animation" -> parse(ActorAnimationKeyframe.CODEC, json);
			case "actor_pose" -> parse(ActorPoseKeyframe.CODEC, json);
			case "actor_equipment" -> parse(ActorEquipmentKeyframe.CODEC, json);
			// Unknown kinds throw the same JsonParseException used for codec failures, which keeps
			// error handling uniform for callers.
			default -> throw new JsonParseException("Unknown keyframe type: " + normalizedType);
		};
	}

	/**
	 * Picks the codec by runtime class. The returned object holds only the codec's fields and no
	 * type tag, so the kind must be recorded separately to read it back. A null keyframe makes the
	 * pattern switch throw NullPointerException.
	 */
	static JsonObject encode(Keyframe keyframe) {
		return switch (keyframe) {
			case CameraKeyframe typed -> encode(CameraKeyframe.CODEC, typed);
			case CameraOrbitKeyframe typed -> encode(CameraOrbitKeyframe.CODEC, typed);
			case TrackEntityKeyframe typed -> encode(TrackEntityKeyframe.CODEC, typed);
			case FOVKeyframe typed -> encode(FOVKeyframe.CODEC, typed);
			case TickrateKeyframe typed -> encode(TickrateKeyframe.CODEC, typed);
			case FreezeKeyframe typed -> encode(FreezeKeyframe.CODEC, typed);
			case TimelapseKeyframe typed -> encode(TimelapseKeyframe.CODEC, typed);
			case TimeOfDayKeyframe typed -> encode(TimeOfDayKeyframe.CODEC, typed);
			case CameraShakeKeyframe typed -> encode(CameraShakeKeyframe.CODEC, typed);
			case BlockOverrideKeyframe typed -> encode(BlockOverrideKeyframe.CODEC, typed);
			case AudioKeyframe typed -> encode(AudioKeyframe.CODEC, typed);
			case WeatherKeyframe typed -> encode(WeatherKeyframe.CODEC, typed);
			case FogKeyframe typed -> encode(FogKeyframe.CODEC, typed);
			case ActorMotionKeyframe typed -> encode(ActorMotionKeyframe.CODEC, typed);
			case ActorActionKeyframe typed -> encode(ActorActionKeyframe.CODEC, typed);
			case ActorAnimationKeyframe typed -> encode(ActorAnimationKeyframe.CODEC, typed);
			case ActorPoseKeyframe typed -> encode(ActorPoseKeyframe.CODEC, typed);
			case ActorEquipmentKeyframe typed -> encode(ActorEquipmentKeyframe.CODEC, typed);
			// Reached by any Keyframe subtype not listed above. It is reported as
			// JsonParseException even though this is the encoding path.
			default -> throw new JsonParseException("Unknown keyframe type: " + keyframe.getClass());
		};
	}

	/**
	 * getOrThrow passes the codec's error message to the JsonParseException constructor, so a
	 * missing or malformed field surfaces as JsonParseException carrying the codec's text.
	 */
	private static <T extends Keyframe> T parse(Codec<T> codec, JsonElement json) {
		return codec.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
	}

	private static <T extends Keyframe> JsonObject encode(Codec<T> codec, T keyframe) {
		// encodeStart builds a fresh Gson tree through JsonOps, and a codec error is converted the
		// same way as in parse.
		JsonElement encoded = codec.encodeStart(JsonOps.INSTANCE, keyframe).getOrThrow(JsonParseException::new);
		// A codec could legally encode to a primitive or array. Callers are given a JsonObject, so
		// any other shape is rejected here instead of failing later in getAsJsonObject.
		if (!encoded.isJsonObject()) {
			throw new JsonParseException("Keyframe codec did not encode an object: " + keyframe.getClass());
		}
		return encoded.getAsJsonObject();
	}
}
