package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Placement of a clip on the timeline of an {@link ActorPerformanceScene}.
 * It carries its own {@code id} plus the referenced clip id and a bound
 * {@code actorId}; several instances may reference the same clip.
 * {@code atTick} is scene-local.
 *
 * <p>Immutable carrier; unknown fields are preserved verbatim.
 */
public record PerformanceClipInstance(
        String id,
        String clipId,
        String actorId,
        int atTick,
        JsonObject unknownFields) {

    /**
     * Known keys are written from fields and excluded from unknownFields, both on parse and on
     * write.
     */
    private static final Set<String> KNOWN = Set.of("id", "clipId", "actorId", "atTick");

    public PerformanceClipInstance {
        // Nulls are rejected here, while fromJson substitutes "" for missing fields. Scene baking
        // skips instances whose id or clipId is blank.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(actorId, "actorId");
        unknownFields = unknownFields == null ? new JsonObject() : unknownFields.deepCopy();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("clipId", clipId);
        json.addProperty("actorId", actorId);
        // atTick is not range-checked, and scene baking adds it to the enclosing offset as is.
        json.addProperty("atTick", atTick);
        for (Map.Entry<String, JsonElement> entry : unknownFields.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                json.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return json;
    }

    public static PerformanceClipInstance fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        JsonObject unknown = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                unknown.add(entry.getKey(), entry.getValue());
            }
        }
        // These values are not type-checked. A number reads as its string form, but an object
        // value makes Gson throw.
        return new PerformanceClipInstance(
                json.has("id") ? json.get("id").getAsString() : "",
                json.has("clipId") ? json.get("clipId").getAsString() : "",
                json.has("actorId") ? json.get("actorId").getAsString() : "",
                json.has("atTick") ? json.get("atTick").getAsInt() : 0,
                unknown);
    }
}
