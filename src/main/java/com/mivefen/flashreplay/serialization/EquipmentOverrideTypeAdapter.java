/*
 * Converts a per-UUID map of equipment-slot filter strings to nested JSON objects and back.
 * serialize writes only UUIDs with at least one non-null slot entry and names slots by
 * EquipmentSlot.name(). deserialize reverses this with UUID.fromString and EquipmentSlot.valueOf,
 * so the two match only while the slot constant names match. Neither direction throws on bad
 * entries: nulls and malformed pieces are skipped, and bad UUIDs and slot names are logged.
 */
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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lenient explicit adapter for {@code Map<UUID, Map<EquipmentSlot, String>>} — a per-actor
 * equipment-override filter.
 *
 * <p>Serialised as a JSON object keyed by the UUID string, each value a JSON object keyed by the
 * {@link EquipmentSlot} enum name, whose value is a filter string.
 *
 * <p>Lenient: an unknown {@link EquipmentSlot} name is skipped, a non-object inner value or a
 * non-primitive filter value is skipped, and a bad UUID drops just that entry rather than the
 * whole map.
 */
public final class EquipmentOverrideTypeAdapter
        implements JsonSerializer<Map<UUID, Map<EquipmentSlot, String>>>, JsonDeserializer<Map<UUID, Map<EquipmentSlot, String>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/equipment-override");

    @Override
    public JsonElement serialize(Map<UUID, Map<EquipmentSlot, String>> src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        if (src == null) {
            return out;
        }
        for (Map.Entry<UUID, Map<EquipmentSlot, String>> outer : src.entrySet()) {
            // A UUID whose inner map is null or empty is left out, so it reads back as absent
            // rather than as an empty map.
            if (outer.getKey() == null || outer.getValue() == null || outer.getValue().isEmpty()) {
                continue;
            }
            JsonObject inner = new JsonObject();
            for (Map.Entry<EquipmentSlot, String> slotEntry : outer.getValue().entrySet()) {
                if (slotEntry.getKey() == null || slotEntry.getValue() == null) {
                    continue;
                }
                inner.add(slotEntry.getKey().name(), new JsonPrimitive(slotEntry.getValue()));
            }
            // If every slot entry was null the UUID is also omitted, so {HEAD=null} writes
            // nothing.
            if (inner.size() > 0) {
                out.add(outer.getKey().toString(), inner);
            }
        }
        return out;
    }

    @Override
    public Map<UUID, Map<EquipmentSlot, String>> deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // The result is a HashMap, so UUID order from the file is not kept, while each inner
        // EnumMap orders slots by enum declaration.
        Map<UUID, Map<EquipmentSlot, String>> result = new HashMap<>();
        if (json == null || !json.isJsonObject()) {
            return result;
        }
        for (Map.Entry<String, JsonElement> outer : json.getAsJsonObject().entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(outer.getKey());
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Skipping equipmentOverride entry with invalid UUID key '{}'", outer.getKey());
                continue;
            }
            JsonElement inner = outer.getValue();
            if (inner == null || !inner.isJsonObject()) {
                continue;
            }
            Map<EquipmentSlot, String> slots = new EnumMap<>(EquipmentSlot.class);
            for (Map.Entry<String, JsonElement> slotEntry : inner.getAsJsonObject().entrySet()) {
                EquipmentSlot slot;
                try {
                    // valueOf is case-sensitive, so "head" is logged and skipped while "HEAD"
                    // matches.
                    slot = EquipmentSlot.valueOf(slotEntry.getKey());
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Skipping unknown equipment slot '{}' for {}", slotEntry.getKey(), uuid);
                    continue;
                }
                JsonElement value = slotEntry.getValue();
                // Any primitive is accepted and read as text, so a number 5 becomes the filter
                // string "5"; objects, arrays and JSON null are skipped.
                if (value == null || !value.isJsonPrimitive()) {
                    continue;
                }
                slots.put(slot, value.getAsString());
            }
            // UUIDs left with no valid slots are dropped, matching serialize's omission of empty
            // inner maps.
            if (!slots.isEmpty()) {
                result.put(uuid, slots);
            }
        }
        return result;
    }
}
