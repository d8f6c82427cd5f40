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
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lenient explicit adapter for per-entity numeric override maps keyed by entity UUID -- backs
 * {@code Map<UUID, Float>} and {@code Map<UUID, Integer>}.
 *
 * <p>Written as a UUID-string-keyed JSON object with one scalar value per entity. A bad UUID key or
 * a non-numeric value drops just that one entry (logged), and a missing or non-object JSON root
 * falls back to an empty map rather than throwing.
 */
public final class LenientUuidNumberMapTypeAdapter<V extends Number>
        implements JsonSerializer<Map<UUID, V>>, JsonDeserializer<Map<UUID, V>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LenientUuidNumberMapTypeAdapter.class);

    private final Function<JsonElement, V> valueParser;

    /**
     * Private, so instances come only from forFloat and forInt, which keeps V to Float or Integer.
     */
    private LenientUuidNumberMapTypeAdapter(Function<JsonElement, V> valueParser) {
        this.valueParser = valueParser;
    }

    public static LenientUuidNumberMapTypeAdapter<Float> forFloat() {
        // getAsFloat also accepts a numeric string such as "0.5".
        return new LenientUuidNumberMapTypeAdapter<>(JsonElement::getAsFloat);
    }

    public static LenientUuidNumberMapTypeAdapter<Integer> forInt() {
        // getAsInt truncates a fractional number, so 2.9 reads as 2. A string such as "2.9" fails
        // to parse, and that entry is dropped.
        return new LenientUuidNumberMapTypeAdapter<>(JsonElement::getAsInt);
    }

    /**
     * A null map gives an empty object. Entries with a null key or value are skipped.
     */
    @Override
    public JsonElement serialize(Map<UUID, V> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        if (src == null) {
            return out;
        }
        for (Map.Entry<UUID, V> entry : src.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            out.add(entry.getKey().toString(), new JsonPrimitive(entry.getValue()));
        }
        return out;
    }

    @Override
    public Map<UUID, V> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // LinkedHashMap keeps the file's entry order.
        Map<UUID, V> result = new LinkedHashMap<>();
        if (json == null || !json.isJsonObject()) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Each entry has its own try. A bad UUID key, a non-numeric string, or a null or
            // object value throws, and only that entry is dropped.
            try {
                UUID key = UUID.fromString(entry.getKey());
                V value = this.valueParser.apply(entry.getValue());
                if (value == null) {
                    continue;
                }
                result.put(key, value);
            } catch (Exception malformedEntry) {
                // One bad per-entity override must not reject the rest.
                LOGGER.warn("Dropping malformed per-entity override entry '{}': {}", entry.getKey(), malformedEntry.toString());
            }
        }
        return result;
    }
}
