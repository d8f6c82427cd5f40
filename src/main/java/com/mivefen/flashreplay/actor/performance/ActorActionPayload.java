package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Set;

/**
 * An action type with an open parameter object. Immutable and defensively
 * copied. Unknown action types are kept as data but degrade to noop at bake
 * time.
 */
public record ActorActionPayload(String type, JsonObject params) {

    /** Type substituted when a payload's action has no baked vocabulary entry. */
    public static final String FALLBACK_TYPE = "noop";

    /** The baked action vocabulary. Everything else bakes as noop. */
    private static final Set<String> KNOWN_TYPES = Set.of(
            "swing", "use_item", "place_block", "interact", "sneak", FALLBACK_TYPE);

    public ActorActionPayload {
        type = Objects.requireNonNull(type, "type");
        // Null params become an empty object. The deep copy keeps later edits to the caller's
        // object out of this record.
        params = params == null ? new JsonObject() : params.deepCopy();
    }

    public boolean isKnown() {
        return KNOWN_TYPES.contains(type);
    }

    /**
     * A known action passes through; an unknown type is replaced by a noop
     * that keeps the same parameters.
     */
    public ActorActionPayload bakedOrFallback() {
        // A known type returns this same instance. The fallback carries the original params along
        // unchanged.
        return isKnown() ? this : new ActorActionPayload(FALLBACK_TYPE, params);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        // The params are copied so that editing the returned JSON cannot change this payload.
        json.add("params", params.deepCopy());
        return json;
    }

    public static ActorActionPayload fromJson(JsonObject json) {
        Objects.requireNonNull(json, "json");
        // A missing "type" reads as the fallback type, and so bakes as a noop.
        String type = json.has("type") ? json.get("type").getAsString() : FALLBACK_TYPE;
        JsonObject params = json.has("params") && json.get("params").isJsonObject()
                ? json.getAsJsonObject("params") : new JsonObject();
        return new ActorActionPayload(type, params);
    }
}
