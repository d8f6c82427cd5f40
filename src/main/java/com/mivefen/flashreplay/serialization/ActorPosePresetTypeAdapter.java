/*
 * Delegates ActorPosePreset JSON conversion to the preset's own toJson and fromJson, adding only a
 * guard on the read side.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePreset;

import java.lang.reflect.Type;

public final class ActorPosePresetTypeAdapter
        implements JsonSerializer<ActorPosePreset>, JsonDeserializer<ActorPosePreset> {

    @Override
    public JsonElement serialize(ActorPosePreset src, Type type, JsonSerializationContext context) {
        return src.toJson();
    }

    @Override
    public ActorPosePreset deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // A null or non-object element gives a preset built from an empty string, "Pose" and an
        // empty object rather than failing.
        return json != null && json.isJsonObject()
                ? ActorPosePreset.fromJson(json.getAsJsonObject())
                : new ActorPosePreset("", "Pose", new JsonObject());
    }
}
