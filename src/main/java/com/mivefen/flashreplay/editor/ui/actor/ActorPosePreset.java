package com.mivefen.flashreplay.editor.ui.actor;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * A saved actor pose: a stable id, a display name and the body-part pose in the form written by
 * {@code BodyPartPoseCodecs.encodeParts}. A pure value type, stored with the scene.
 */
public record ActorPosePreset(String id, String name, JsonObject pose) {
    public ActorPosePreset {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(pose, "pose");
    }

    /** Returns a copy with a different display name (id and pose preserved). */
    public ActorPosePreset withName(String newName) {
        return new ActorPosePreset(id, newName, pose);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.add("pose", pose.deepCopy());
        return json;
    }

    public static ActorPosePreset fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        return new ActorPosePreset(
            json.has("id") ? json.get("id").getAsString() : "",
            json.has("name") ? json.get("name").getAsString() : "Pose",
            json.has("pose") && json.get("pose").isJsonObject() ? json.getAsJsonObject("pose").deepCopy() : new JsonObject()
        );
    }
}
