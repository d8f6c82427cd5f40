/*
 * Converts whole maps of part name to BodyPartPose to and from Gson JSON with one unbounded-map
 * codec. Both directions drop codec error messages.
 */
package com.mivefen.flashreplay.actor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Optional;

public final class BodyPartPoseCodecs {
    private static final Codec<Map<String, BodyPartPose>> PARTS = Codec.unboundedMap(Codec.STRING, BodyPartPose.CODEC);

    private BodyPartPoseCodecs() {
    }

    public static JsonObject encodeParts(Map<String, BodyPartPose> parts) {
        // If encoding fails, or the encoded value is not a JSON object, the result is an empty
        // object rather than an exception.
        Optional<JsonElement> encoded = PARTS.encodeStart(JsonOps.INSTANCE, parts).result();
        return encoded.isPresent() && encoded.get().isJsonObject() ? encoded.get().getAsJsonObject() : new JsonObject();
    }

    public static Optional<Map<String, BodyPartPose>> decodeParts(JsonObject json) {
        if (json == null) {
            return Optional.empty();
        }
        // A parse error yields an empty Optional, just like a null input.
        return PARTS.parse(JsonOps.INSTANCE, json).result();
    }
}
