package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lenient explicit adapter for a {@code Map<UUID, String>} of actor-group ids keyed by the member
 * actor's UUID.
 *
 * <p>Written as a UUID-string-keyed JSON object in the iteration order of the given map; blank
 * values are omitted. A bad UUID key or a blank/non-string value drops just that one entry
 * (logged), and a missing or non-object JSON root falls back to an empty map rather than throwing.
 */
public final class LenientUuidStringMapTypeAdapter
        implements JsonSerializer<Map<UUID, String>>, JsonDeserializer<Map<UUID, String>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LenientUuidStringMapTypeAdapter.class);

    /**
     * Null and blank values such as "" or "  " are skipped, and the reader skips blanks too, so
     * blank never stands for a group id.
     */
    @Override
    public JsonElement serialize(Map<UUID, String> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        if (src == null) {
            return out;
        }
        for (Map.Entry<UUID, String> entry : src.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            out.add(entry.getKey().toString(), new JsonPrimitive(entry.getValue()));
        }
        return out;
    }

    @Override
    public Map<UUID, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // LinkedHashMap keeps the file's entry order, which matches the order written. A
        // non-object root gives an empty map.
        Map<UUID, String> result = new LinkedHashMap<>();
        if (json == null || !json.isJsonObject()) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            try {
                UUID key = UUID.fromString(entry.getKey());
                // getAsString also takes numbers and booleans as text, so 7 becomes "7". Null and
                // object values throw, and the catch drops just that entry.
                String value = entry.getValue().getAsString();
                if (value == null || value.isBlank()) {
                    continue;
                }
                result.put(key, value);
            } catch (Exception malformedEntry) {
                // One bad actor-group membership entry must not reject the rest.
                LOGGER.warn("Dropping malformed actor-group entry '{}': {}", entry.getKey(), malformedEntry.toString());
            }
        }
        return result;
    }
}
