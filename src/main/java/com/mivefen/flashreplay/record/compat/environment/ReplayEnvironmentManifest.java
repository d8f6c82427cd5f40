/*
 * Holds a recording's environment metadata and converts it to and from JSON. Mods are written as
 * an object of id to version, resource packs and registry namespaces as string arrays, and the two
 * version numbers as numbers. Reading is lenient: missing or malformed parts become empty
 * collections or 0. toSnapshot hands the same values to a ReplayEnvironmentSnapshot for
 * comparison.
 */
package com.mivefen.flashreplay.record.compat.environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Environment metadata block with JSON reading and writing.
 */
public record ReplayEnvironmentManifest(
        Map<String, String> modVersions,
        List<String> resourcePacks,
        Set<String> registryNamespaces,
        int dataVersion,
        int protocolVersion
) {
    /**
     * Null collections become empty; non-null ones are copied, keeping insertion order for mods
     * and namespaces.
     */
    public ReplayEnvironmentManifest {
        modVersions = modVersions == null ? Map.of() : new LinkedHashMap<>(modVersions);
        resourcePacks = resourcePacks == null ? List.of() : List.copyOf(resourcePacks);
        registryNamespaces = registryNamespaces == null ? Set.of() : new LinkedHashSet<>(registryNamespaces);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonObject mods = new JsonObject();
        for (Map.Entry<String, String> entry : modVersions.entrySet()) {
            mods.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("mods", mods);
        root.add("resourcePacks", toArray(resourcePacks));
        root.add("registryNamespaces", toArray(registryNamespaces));
        root.addProperty("dataVersion", dataVersion);
        root.addProperty("protocolVersion", protocolVersion);
        return root;
    }

    /**
     * A null object yields an empty manifest with both versions 0.
     */
    public static ReplayEnvironmentManifest fromJson(JsonObject json) {
        if (json == null) {
            return new ReplayEnvironmentManifest(Map.of(), List.of(), Set.of(), 0, 0);
        }
        Map<String, String> mods = new LinkedHashMap<>();
        // A mods value that is not an object is ignored, and entries whose value is not a
        // primitive are skipped.
        if (json.get("mods") instanceof JsonObject modsObj) {
            for (Map.Entry<String, JsonElement> entry : modsObj.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                    mods.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        // Namespaces are read as a list and then collapsed into an ordered set, so a repeated name
        // is kept once.
        return new ReplayEnvironmentManifest(
                mods,
                readStringList(json, "resourcePacks"),
                new LinkedHashSet<>(readStringList(json, "registryNamespaces")),
                readInt(json, "dataVersion"),
                readInt(json, "protocolVersion"));
    }

    public ReplayEnvironmentSnapshot toSnapshot() {
        return new ReplayEnvironmentSnapshot(modVersions, resourcePacks, registryNamespaces, dataVersion, protocolVersion);
    }

    private static JsonArray toArray(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * A missing or non-array key yields an empty list; non-primitive elements are skipped.
     */
    private static List<String> readStringList(JsonObject json, String key) {
        if (json.get(key) instanceof JsonArray array) {
            List<String> out = new ArrayList<>();
            for (JsonElement element : array) {
                if (element != null && element.isJsonPrimitive()) {
                    out.add(element.getAsString());
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Returns 0 when the key is missing, is not a primitive, or holds a string that cannot be
     * parsed as an int.
     */
    private static int readInt(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            try {
                return element.getAsInt();
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }
}
