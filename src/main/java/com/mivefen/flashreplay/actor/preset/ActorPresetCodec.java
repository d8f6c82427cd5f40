/*
 * Converts presets to and from Gson JSON trees and text. toJson writes the known fields, encodes
 * equipment through a Gson carrying ActorIdentityTypeAdapter, then appends extra keys. fromJson
 * reads leniently, substitutes defaults for missing or mistyped values and stores every unknown
 * key in extra. parse wraps fromJson for raw text and returns null when the text cannot be read.
 */
package com.mivefen.flashreplay.actor.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.serialization.ActorIdentityTypeAdapter;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Codec for {@link ActorPreset}.  Unknown keys land in
 * {@link ActorPreset#extra()} on round-trip so data written by a newer
 * version is not lost when rewritten.
 */
public final class ActorPresetCodec {

    /**
     * Written to every output; on reading it is a known key, so it is neither compared nor kept in
     * extra.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * These keys come from the record's fields, so they are excluded from extra in both directions
     * and a stale extra value can never replace a field.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "schemaVersion",
            "id",
            "name",
            "createdAt",
            "modifiedAt",
            "appearance",
            "equipment",
            "pose"
    );

    private static final Gson IDENTITY_GSON = new GsonBuilder()
            .registerTypeAdapter(ActorIdentity.class, new ActorIdentityTypeAdapter())
            .create();

    private ActorPresetCodec() {}

    public static JsonObject toJson(ActorPreset preset) {
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", SCHEMA_VERSION);
        out.addProperty("id", preset.id());
        out.addProperty("name", preset.name());
        out.addProperty("createdAt", preset.createdAt());
        out.addProperty("modifiedAt", preset.modifiedAt());
        out.add("appearance", preset.appearance().toJson());
        out.add("equipment", IDENTITY_GSON.toJsonTree(preset.equipment(), ActorIdentity.class));
        out.add("pose", preset.pose().deepCopy());
        for (Map.Entry<String, JsonElement> entry : preset.extra().entrySet()) {
            // An extra entry named "id", for instance, is dropped so the real id stays
            // authoritative.
            if (KNOWN_KEYS.contains(entry.getKey())) continue;
            out.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return out;
    }

    public static String toJsonString(ActorPreset preset) {
        // GSON_PRETTY is declared below, but as a static field it is set during class
        // initialisation, before any call can run.
        return GSON_PRETTY.toJson(toJson(preset));
    }

    private static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();

    @Nullable
    public static ActorPreset parse(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // A top-level array or primitive yields null rather than a preset.
            return parsed.isJsonObject() ? fromJson(parsed.getAsJsonObject()) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    @Nullable
    public static ActorPreset fromJson(@Nullable JsonObject json) {
        if (json == null) return null;
        String id = string(json, "id");
        // A missing, blank or non-string id rejects the whole preset.
        if (id.isBlank()) return null;
        String name = string(json, "name");
        // A blank name falls back to the id.
        if (name.isBlank()) name = id;
        // Missing timestamps become 0.
        long createdAt = longValue(json, "createdAt");
        long modifiedAt = longValue(json, "modifiedAt");
        AppearanceData appearance = AppearanceData.DEFAULT;
        if (json.has("appearance") && json.get("appearance").isJsonObject()) {
            appearance = AppearanceData.fromJson(json.getAsJsonObject("appearance"));
        }
        ActorIdentity equipment = new ActorIdentity();
        if (json.has("equipment")) {
            try {
                // A JSON null decodes to null here, which keeps the default identity.
                ActorIdentity decoded = IDENTITY_GSON.fromJson(json.get("equipment"), ActorIdentity.class);
                if (decoded != null) {
                    equipment = decoded;
                }
            } catch (RuntimeException ignored) {
                // Keep defaults; do not abort preset load on a corrupt equipment blob.
            }
        }
        // The pose is not copied here because the constructor deep-copies it.
        JsonObject pose = json.has("pose") && json.get("pose").isJsonObject()
                ? json.getAsJsonObject("pose")
                : new JsonObject();
        JsonObject extra = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (KNOWN_KEYS.contains(entry.getKey())) continue;
            // Entries are added uncopied; the ActorPreset constructor deep-copies extra.
            extra.add(entry.getKey(), entry.getValue());
        }
        return new ActorPreset(id, name, appearance, equipment, pose, createdAt, modifiedAt, extra);
    }

    private static String string(JsonObject obj, String key) {
        // Only string primitives count, so an id written as the number 5 reads as "".
        if (obj.has(key) && obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isString()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    private static long longValue(JsonObject obj, String key) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isNumber()) {
            try {
                // Any NumberFormatException from the conversion gives 0 instead of failing the
                // load.
                return obj.get(key).getAsLong();
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }
}
