/*
 * Hands ActorPerformanceScene conversion to the scene's own toJson and fromJson; this adapter only
 * connects the type to Gson and guards the read.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceScene;

import java.lang.reflect.Type;
import java.util.List;

public final class ActorPerformanceSceneTypeAdapter
        implements JsonSerializer<ActorPerformanceScene>, JsonDeserializer<ActorPerformanceScene> {

    @Override
    public JsonElement serialize(ActorPerformanceScene src, Type type, JsonSerializationContext context) {
        return src.toJson();
    }

    @Override
    public ActorPerformanceScene deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Null or non-object input decodes as a default scene made of an empty string, "Scene",
        // two empty lists and an empty object.
        return json != null && json.isJsonObject()
                ? ActorPerformanceScene.fromJson(json.getAsJsonObject())
                : new ActorPerformanceScene("", "Scene", List.of(), List.of(), new JsonObject());
    }
}
