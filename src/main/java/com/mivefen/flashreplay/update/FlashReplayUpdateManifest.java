/*
 * Parses the update manifest JSON and answers lookups against it. parse rejects blank text,
 * non-object JSON and a missing or blank top-level "latest" string with IllegalArgumentException.
 * The optional fields are read lazily from the kept JSON tree, and blank values come back as null.
 */
package com.mivefen.flashreplay.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FlashReplayUpdateManifest {
    private final JsonObject root;
    private final String latest;

    private FlashReplayUpdateManifest(JsonObject root, String latest) {
        this.root = root;
        this.latest = latest;
    }

    public static FlashReplayUpdateManifest parse(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("version manifest is empty");
        }
        JsonObject obj;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("version manifest is not a JSON object");
            }
            obj = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("version manifest is not valid JSON: " + e.getMessage(), e);
        }
        String latest = requireString(obj, "latest");
        return new FlashReplayUpdateManifest(obj, latest);
    }

    /**
     * Example: with {"latest":"2.0","1.21":{"latest":"2.1"}}, "1.21" gives "2.1" while any other
     * version, or a blank or non-primitive per-version value, gives "2.0".
     */
    public String latestFor(String minecraftVersion) {
        if (minecraftVersion != null && root.has(minecraftVersion) && root.get(minecraftVersion).isJsonObject()) {
            JsonObject perMc = root.getAsJsonObject(minecraftVersion);
            if (perMc.has("latest") && perMc.get("latest").isJsonPrimitive()) {
                String v = perMc.get("latest").getAsString();
                if (!v.isBlank()) {
                    return v;
                }
            }
        }
        return latest;
    }

    public String latest() { return latest; }

    public String minimumSupported() { return optionalString("minimumSupported"); }

    public String url() { return optionalString("url"); }

    public String notes() { return optionalString("notes"); }

    /**
     * A missing key, a non-primitive value or a blank string all give null.
     */
    private String optionalString(String key) {
        if (root.has(key) && root.get(key).isJsonPrimitive()) {
            String v = root.get(key).getAsString();
            return v.isBlank() ? null : v;
        }
        return null;
    }

    /**
     * Non-string primitives such as numbers are accepted and returned as their string form.
     */
    private static String requireString(JsonObject obj, String key) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            String value = obj.get(key).getAsString();
            if (value.isBlank()) {
                throw new IllegalArgumentException("version manifest field '" + key + "' is blank");
            }
            return value;
        }
        throw new IllegalArgumentException("version manifest is missing string field '" + key + "'");
    }
}
