package com.mivefen.flashreplay.editor.ui.actor;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * A saved virtual Stage camera framing: a world position plus yaw/pitch and field of view. A pure
 * value type with no jME dependency; the editor converts from {@code CameraPose} when capturing.
 */
public record StageCameraPreset(
    String id,
    String name,
    double x,
    double y,
    double z,
    float yaw,
    float pitch,
    float fov
) {
    public StageCameraPreset {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        // Both bounds are exclusive, so 0 and 180 throw. Every construction path, including
        // withName and fromJson, passes through this check.
        if (fov <= 0.0f || fov >= 180.0f) {
            throw new IllegalArgumentException("fov must be in (0, 180)");
        }
    }

    /** Returns a copy with a different display name (id and framing preserved). */
    public StageCameraPreset withName(String newName) {
        // The new name is neither trimmed nor defaulted here, and a null name throws.
        return new StageCameraPreset(id, newName, x, y, z, yaw, pitch, fov);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("yaw", yaw);
        json.addProperty("pitch", pitch);
        json.addProperty("fov", fov);
        return json;
    }

    public static StageCameraPreset fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        return new StageCameraPreset(
            json.has("id") ? json.get("id").getAsString() : "",
            json.has("name") ? json.get("name").getAsString() : "Camera",
            num(json, "x"),
            num(json, "y"),
            num(json, "z"),
            (float) num(json, "yaw"),
            (float) num(json, "pitch"),
            json.has("fov") ? json.get("fov").getAsFloat() : 70.0f
        );
    }

    private static double num(JsonObject json, String key) {
        // Missing keys and non-primitive values read as 0.0.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : 0.0;
    }
}
