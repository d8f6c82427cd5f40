package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Reusable actor-performance clip asset.
 *
 * <p>Identity is {@code id}; {@code name} is the user-facing label.
 * {@linkplain PerformanceClipInstance Instances} reference the clip by
 * {@code id}.
 *
 * <p>{@code content} is an opaque JSON object deep-copied at the boundary and
 * read/written through {@link PerformanceClipContent}. {@code durationTicks}
 * is stored separately. Unknown top-level fields are preserved verbatim.
 *
 * <p>Immutable carrier only.
 */
public record ActorPerformanceClip(
        String id,
        String name,
        int durationTicks,
        JsonObject content,
        JsonObject unknownFields) {

    /**
     * These keys are written from the record fields. Filtering them out of unknownFields stops a
     * stray copy from duplicating or overriding them.
     */
    private static final Set<String> KNOWN = Set.of("id", "name", "durationTicks", "content");

    public ActorPerformanceClip {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        // Zero is allowed, so an empty clip is a valid value.
        if (durationTicks < 0) {
            throw new IllegalArgumentException("durationTicks must be non-negative");
        }
        content = content == null ? new JsonObject() : content.deepCopy();
        unknownFields = unknownFields == null ? new JsonObject() : unknownFields.deepCopy();
    }

    /** Writes identity, name, duration, content, then unknown fields. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("durationTicks", durationTicks);
        json.add("content", content.deepCopy());
        // Known keys are filtered again because the constructor accepts any unknownFields object.
        // Adding a known key here would replace the value written above.
        for (Map.Entry<String, JsonElement> entry : unknownFields.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                json.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return json;
    }

    /** Parses, preserving unknown fields; tolerant of missing optional fields. */
    public static ActorPerformanceClip fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        JsonObject unknown = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!KNOWN.contains(entry.getKey())) {
                unknown.add(entry.getKey(), entry.getValue());
            }
        }
        // A missing id reads as "". GlobalAnimationLibrary.sameClipId never matches an empty id,
        // so saving such a clip always creates a new file. A non-object "content" is dropped.
        return new ActorPerformanceClip(
                json.has("id") ? json.get("id").getAsString() : "",
                json.has("name") ? json.get("name").getAsString() : "Untitled",
                json.has("durationTicks") ? json.get("durationTicks").getAsInt() : 0,
                json.has("content") && json.get("content").isJsonObject()
                        ? json.getAsJsonObject("content") : new JsonObject(),
                unknown);
    }
}
