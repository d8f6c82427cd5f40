/*
 * Translates between the spellings of keyframe type ids: legacy upper-case ids such as "SPEED",
 * bare lowercase paths, and tags prefixed with "flashreplay:keyframe/". canonicalIdForType and
 * aliasesForType derive a KeyframeType's public id and every accepted spelling from its id().
 * canonicalPayloadTagFor names a keyframe instance on output, and normalizedPayloadKind reduces
 * any accepted spelling to the short kind that KeyframeCodecs.parse switches on. Two kinds use
 * different words in different places: public tags say "speed" and "time_of_day", while the
 * internal kind says "tickrate" and "time".
 */
package com.mivefen.flashreplay.keyframe;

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

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class KeyframeTypeIds {
	private static final String KEYFRAME_PREFIX = "keyframe/";
	/**
	 * Evaluates to "flashreplay:keyframe/", which is the namespace for every public id and payload
	 * tag.
	 */
	private static final String PUBLIC_PREFIX = "flashreplay:" + KEYFRAME_PREFIX;

	private KeyframeTypeIds() {
	}

	/**
	 * For example, a type with id "SPEED" yields "flashreplay:keyframe/speed". An id missing from
	 * the legacy table, such as an actor type's id, is returned unchanged.
	 */
	static String canonicalIdForType(KeyframeType<?> type) {
		String canonicalPath = canonicalPathForHistoricalTypeId(type.id());
		return canonicalPath == null ? type.id() : PUBLIC_PREFIX + canonicalPath;
	}

	/**
	 * For "SPEED" the result is ["SPEED", "speed", "flashreplay:keyframe/speed", "tickrate",
	 * "flashreplay:keyframe/tickrate"]. For "CAMERA" the local tag repeats "camera", and the
	 * LinkedHashSet drops the duplicate while keeping first-insertion order. A non-legacy id gives
	 * a one-element list.
	 */
	static List<String> aliasesForType(KeyframeType<?> type) {
		String canonicalPath = canonicalPathForHistoricalTypeId(type.id());
		if (canonicalPath == null) {
			return List.of(type.id());
		}
		Set<String> aliases = new LinkedHashSet<>();
		aliases.add(type.id());
		aliases.add(canonicalPath);
		aliases.add(PUBLIC_PREFIX + canonicalPath);
		for (String localPayloadTag : localPayloadTagsForCanonicalPath(canonicalPath)) {
			aliases.add(localPayloadTag);
			aliases.add(PUBLIC_PREFIX + localPayloadTag);
		}
		return List.copyOf(aliases);
	}

	static String canonicalPayloadTagFor(Keyframe keyframe) {
		// Always returns a prefixed tag. For TickrateKeyframe it is "flashreplay:keyframe/speed",
		// which normalizedPayloadKind maps back to "tickrate", so output tags round-trip to the
		// kinds KeyframeCodecs.parse accepts.
		return PUBLIC_PREFIX + switch (keyframe) {
			case CameraKeyframe ignored -> "camera";
			case CameraOrbitKeyframe ignored -> "camera_orbit";
			case FOVKeyframe ignored -> "fov";
			case TickrateKeyframe ignored -> "speed";
			case FreezeKeyframe ignored -> "freeze";
			case TimeOfDayKeyframe ignored -> "time_of_day";
			case CameraShakeKeyframe ignored -> "camera_shake";
			case BlockOverrideKeyframe ignored -> "block_override";
			case AudioKeyframe ignored -> "audio";
			case TrackEntityKeyframe ignored -> "track_entity";
			case TimelapseKeyframe ignored -> "timelapse";
			case WeatherKeyframe ignored -> "weather";
			case FogKeyframe ignored -> "fog";
			case ActorMotionKeyframe ignored -> "actor_motion";
			case ActorActionKeyframe ignored -> "actor_action";
			case ActorAnimationKeyframe ignored -> "actor_animation";
			case ActorPoseKeyframe ignored -> "actor_pose";
			case ActorEquipmentKeyframe ignored -> "actor_equipment";
			default -> throw new IllegalStateException("Unknown keyframe type: " + keyframe.getClass());
		};
	}

	@Nullable
	static String normalizedPayloadKind(String id) {
		String path = normalizedPath(id);
		if (path == null) {
			return null;
		}
		return switch (path) {
			case "camera" -> "camera";
			case "camera_orbit" -> "camera_orbit";
			case "track_entity" -> "track_entity";
			case "fov" -> "fov";
			case "tickrate", "speed" -> "tickrate";
			case "freeze" -> "freeze";
			case "timelapse" -> "timelapse";
			case "time", "time_of_day" -> "time";
			case "camera_shake" -> "camera_shake";
			case "block_override" -> "block_override";
			case "audio" -> "audio";
			case "weather" -> "weather";
			case "fog" -> "fog";
			case "actor_motion" -> "actor_motion";
			case "actor_action" -> "actor_action";
			case "actor_animation" -> "actor_animation";
			case "actor_pose" -> "actor_pose";
			case "actor_equipment" -> "actor_equipment";
			default -> null;
		};
	}

	// Maps legacy upper-case type ids to their path under the public prefix.
	@Nullable
	private static String canonicalPathForHistoricalTypeId(String id) {
		// The match is exact and case-sensitive, so lowercase input returns null here. Actor types
		// have no legacy id in this table.
		return switch (id) {
			case "CAMERA" -> "camera";
			case "CAMERA_ORBIT" -> "camera_orbit";
			case "TRACK_ENTITY" -> "track_entity";
			case "FOV" -> "fov";
			case "SPEED" -> "speed";
			case "FREEZE" -> "freeze";
			case "TIMELAPSE" -> "timelapse";
			case "TIME_OF_DAY" -> "time_of_day";
			case "CAMERA_SHAKE" -> "camera_shake";
			case "BLOCK_OVERRIDE" -> "block_override";
			case "AUDIO" -> "audio";
			case "WEATHER" -> "weather";
			case "FOG" -> "fog";
			default -> null;
		};
	}

	/**
	 * Adds the internal kind name for the two kinds whose public path differs ("speed" →
	 * "tickrate", "time_of_day" → "time"). Every other path is its own local tag.
	 */
	private static List<String> localPayloadTagsForCanonicalPath(String canonicalPath) {
		return switch (canonicalPath) {
			case "speed" -> List.of("tickrate");
			case "time_of_day" -> List.of("time");
			default -> List.of(canonicalPath);
		};
	}

	@Nullable
	private static String normalizedPath(String id) {
		// Null is checked before calling isBlank, so a null id gives null rather than throwing.
		if (id == null || id.isBlank()) {
			return null;
		}
		String normalized = id.trim();
		// The prefix test is case-sensitive and runs after trimming, and only the remainder is
		// lowercased. A different namespace such as "other:keyframe/fog" falls through and
		// lowercases to a string no kind matches.
		if (normalized.startsWith(PUBLIC_PREFIX)) {
			return normalized.substring(PUBLIC_PREFIX.length()).toLowerCase(Locale.ROOT);
		}
		// Exact upper-case legacy ids resolve through the table, for example "TIME_OF_DAY" →
		// "time_of_day".
		String canonicalPath = canonicalPathForHistoricalTypeId(normalized);
		if (canonicalPath != null) {
			return canonicalPath;
		}
		// Anything else is lowercased whole, so a mixed-case bare name such as "Actor_Pose" still
		// maps to "actor_pose".
		return normalized.toLowerCase(Locale.ROOT);
	}
}
