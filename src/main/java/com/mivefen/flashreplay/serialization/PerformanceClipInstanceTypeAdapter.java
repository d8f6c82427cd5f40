/*
 * Plugs PerformanceClipInstance into Gson by handing both directions to the class's own toJson and
 * fromJson, so the JSON shape is defined there.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.performance.PerformanceClipInstance;

import java.lang.reflect.Type;

public final class PerformanceClipInstanceTypeAdapter
        implements JsonSerializer<PerformanceClipInstance>,
                   JsonDeserializer<PerformanceClipInstance> {

    @Override
    public JsonElement serialize(
            final PerformanceClipInstance src,
            final Type typeOfSrc,
            final JsonSerializationContext context) {

        return src.toJson();
    }

    @Override
    public PerformanceClipInstance deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context) {

        // Anything but a JSON object, including a missing element, yields an instance built from
        // empty strings, zero and an empty JsonObject instead of an exception.
        if (json == null || !json.isJsonObject()) {
            return new PerformanceClipInstance("", "", "", 0, new JsonObject());
        }

        return PerformanceClipInstance.fromJson(json.getAsJsonObject());
    }
}
