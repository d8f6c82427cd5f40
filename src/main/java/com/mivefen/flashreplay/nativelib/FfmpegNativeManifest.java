package com.mivefen.flashreplay.nativelib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Pure, I/O-free model of the FFmpeg native manifest: a version plus one archive
 * {@link Entry} per {@code os-arch} platform id, each carrying the archive
 * {@link Entry#file() file} name, its {@link Entry#sha256() sha256}, and {@link Entry#size() size}.
 */
public final class FfmpegNativeManifest {

    /**
     * One supported platform.
     *
     * @param file   archive name
     * @param sha256 SHA-256 of that archive
     * @param size   archive size in bytes
     * @param files  number of entries in the archive, 0 when not given
     */
    public record Entry(String file, String sha256, long size, int files) {
    }

    private final String version;
    /**
     * Insertion-ordered map built by parse; only handed out wrapped as unmodifiable.
     */
    private final Map<String, Entry> platforms;

    private FfmpegNativeManifest(String version, Map<String, Entry> platforms) {
        this.version = version;
        this.platforms = platforms;
    }

    /** The manifest's version string. */
    public String version() {
        return version;
    }

    /** The archive entry for the given {@code os-arch} platform id, or empty if it is not supported. */
    public Optional<Entry> forPlatform(String platformId) {
        return Optional.ofNullable(platforms.get(platformId));
    }

    /** All supported platforms keyed by {@code os-arch} id, in manifest order. Unmodifiable. */
    public Map<String, Entry> platforms() {
        return Collections.unmodifiableMap(platforms);
    }

    /**
     * Parses a manifest from its JSON text. Tolerant of unknown top-level keys, but every field an
     * entry needs is required.
     *
     * @throws IllegalArgumentException if the text is blank, not valid JSON, or missing a required field
     */
    public static FfmpegNativeManifest parse(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("native manifest is empty");
        }
        final JsonObject root;
        // Gson signals bad JSON with runtime exceptions, so this catch turns them into
        // IllegalArgumentException; it also rewraps the not-an-object error thrown just above.
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("native manifest is not a JSON object");
            }
            root = element.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("native manifest is not valid JSON: " + e.getMessage(), e);
        }

        String version = requireString(root, "version");
        if (!root.has("platforms") || !root.get("platforms").isJsonObject()) {
            throw new IllegalArgumentException("native manifest is missing a 'platforms' object");
        }
        JsonObject platformsObj = root.getAsJsonObject("platforms");

        Map<String, Entry> platforms = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : platformsObj.entrySet()) {
            // Any malformed platform entry fails the whole parse.
            if (!e.getValue().isJsonObject()) {
                throw new IllegalArgumentException("native manifest platform '" + e.getKey() + "' is not an object");
            }
            JsonObject o = e.getValue().getAsJsonObject();
            String file = requireString(o, "file");
            String sha256 = requireString(o, "sha256");
            long size = requireLong(o, "size");
            // "files" is optional: absent or non-primitive gives 0; non-numeric text makes
            // getAsInt throw NumberFormatException, itself an IllegalArgumentException.
            int files = o.has("files") && o.get("files").isJsonPrimitive() ? o.get("files").getAsInt() : 0;
            platforms.put(e.getKey(), new Entry(file, sha256, size, files));
        }

        // A manifest with zero platforms is rejected, so a parsed manifest always lists at least
        // one.
        if (platforms.isEmpty()) {
            throw new IllegalArgumentException("native manifest lists no platforms");
        }
        return new FfmpegNativeManifest(version, platforms);
    }

    private static String requireString(JsonObject obj, String key) {
        // Numbers and booleans are primitives too, so they pass and come back as text, e.g. 5
        // becomes "5".
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException("native manifest is missing string field '" + key + "'");
        }
        String value = obj.get(key).getAsString();
        if (value.isBlank()) {
            throw new IllegalArgumentException("native manifest field '" + key + "' is blank");
        }
        return value;
    }

    private static long requireLong(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException("native manifest is missing numeric field '" + key + "'");
        }
        // A numeric string such as "123" is accepted; other text throws NumberFormatException, an
        // IllegalArgumentException subclass.
        return obj.get(key).getAsLong();
    }
}
