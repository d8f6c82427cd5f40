/*
 * Converts between keyframe tracks and the clip content JSON, which holds a "pose" object and a
 * "motion" object keyed by decimal clip-local tick strings. bake fills both sections through
 * bakePose and bakeMotion, encoding with BodyPartPoseCodecs and ActorMotionKeyframe.CODEC.
 * readPose and readMotion reverse this, using section to treat a missing or non-object section as
 * empty and parseTick to drop keys that are not integers. isEmpty is built on both readers, so it
 * counts only entries that actually decode.
 */
package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.BodyPartPoseCodecs;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * Conversion between a take's keyframe tracks and a clip's
 * {@link ActorPerformanceClip#content} object, with "pose" and "motion"
 * sections.
 *
 * <p>Ticks are rebased to clip-local (capture tick minus clip start); values
 * pass through the existing keyframe codecs.
 *
 * <p>Static utilities; no I/O.
 */
public final class PerformanceClipContent {
    private PerformanceClipContent() {
    }

    /** Bakes a take's tracks into a content object, keyed by clip-local ticks. */
    public static JsonObject bake(KeyframeTrack poseTrack, KeyframeTrack motionTrack, int startTick, int endTick) {
        JsonObject content = new JsonObject();
        content.add("pose", bakePose(poseTrack, startTick, endTick));
        content.add("motion", bakeMotion(motionTrack, startTick, endTick));
        return content;
    }

    private static JsonObject bakePose(KeyframeTrack track, int startTick, int endTick) {
        JsonObject out = new JsonObject();
        // The guard keeps subMap from getting a from-key above its to-key, which NavigableMap
        // implementations may reject with an exception.
        if (track == null || endTick < startTick) {
            return out;
        }
        // Both window ends are inclusive: with start 100 and end 140, keyframes at 100 and 140 are
        // stored under "0" and "40".
        for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick
                .subMap(startTick, true, endTick, true).entrySet()) {
            // Keyframes of any other type in the pose track are skipped.
            if (entry.getValue() instanceof ActorPoseKeyframe pose) {
                out.add(Integer.toString(entry.getKey() - startTick),
                        BodyPartPoseCodecs.encodeParts(pose.parts));
            }
        }
        return out;
    }

    private static JsonObject bakeMotion(KeyframeTrack track, int startTick, int endTick) {
        JsonObject out = new JsonObject();
        if (track == null || endTick < startTick) {
            return out;
        }
        for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick
                .subMap(startTick, true, endTick, true).entrySet()) {
            if (entry.getValue() instanceof ActorMotionKeyframe motion) {
                // An encode failure leaves the result empty, so that tick is silently omitted.
                ActorMotionKeyframe.CODEC.encodeStart(JsonOps.INSTANCE, motion).result()
                        .ifPresent(element -> out.add(Integer.toString(entry.getKey() - startTick), element));
            }
        }
        return out;
    }

    /** Clip-local pose keyframes; entries that fail to decode are skipped. */
    public static NavigableMap<Integer, Map<String, BodyPartPose>> readPose(JsonObject content) {
        NavigableMap<Integer, Map<String, BodyPartPose>> out = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : section(content, "pose").entrySet()) {
            // Integer.parseInt accepts signs, so "-3" gives tick -3, while a key like "x" is
            // ignored.
            OptionalInt tick = parseTick(entry.getKey());
            if (tick.isPresent() && entry.getValue().isJsonObject()) {
                // Parts that fail to decode leave that tick out rather than failing the read.
                BodyPartPoseCodecs.decodeParts(entry.getValue().getAsJsonObject())
                        .ifPresent(parts -> out.put(tick.getAsInt(), parts));
            }
        }
        return out;
    }

    /** Clip-local motion keyframes; entries that fail to decode are skipped. */
    public static NavigableMap<Integer, ActorMotionKeyframe> readMotion(JsonObject content) {
        NavigableMap<Integer, ActorMotionKeyframe> out = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : section(content, "motion").entrySet()) {
            OptionalInt tick = parseTick(entry.getKey());
            if (tick.isPresent()) {
                // Motion entries are handed to the codec whatever their JSON shape; the codec
                // alone decides what is valid.
                ActorMotionKeyframe.CODEC.parse(JsonOps.INSTANCE, entry.getValue()).result()
                        .ifPresent(keyframe -> out.put(tick.getAsInt(), keyframe));
            }
        }
        return out;
    }

    /** True when neither section holds a decodable keyframe. */
    public static boolean isEmpty(JsonObject content) {
        // Decodes both sections in full, so the cost grows with content size.
        return readPose(content).isEmpty() && readMotion(content).isEmpty();
    }

    private static JsonObject section(JsonObject content, String key) {
        return content != null && content.has(key) && content.get(key).isJsonObject()
                ? content.getAsJsonObject(key) : new JsonObject();
    }

    private static OptionalInt parseTick(String value) {
        try {
            // Non-numeric keys and values outside int range both throw NumberFormatException and
            // come back empty.
            return OptionalInt.of(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }
}
