/*
 * Maps an ActorPerformanceClip to JSON by delegating both directions to the clip's own toJson and
 * fromJson, so the JSON layout is defined by the clip class.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;

import java.lang.reflect.Type;

/**
 * JSON adapter for self-contained actor performance clips.
 */
public final class ActorPerformanceClipTypeAdapter
        implements JsonSerializer<ActorPerformanceClip>, JsonDeserializer<ActorPerformanceClip> {

    @Override
    public JsonElement serialize(ActorPerformanceClip src, Type type, JsonSerializationContext context) {
        return src.toJson();
    }

    @Override
    public ActorPerformanceClip deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // A null or non-object element yields a placeholder clip built from an empty string,
        // "Untitled", zero and two empty objects, instead of an exception.
        return json != null && json.isJsonObject()
                ? ActorPerformanceClip.fromJson(json.getAsJsonObject())
                : new ActorPerformanceClip("", "Untitled", 0, new JsonObject(), new JsonObject());
    }
}
