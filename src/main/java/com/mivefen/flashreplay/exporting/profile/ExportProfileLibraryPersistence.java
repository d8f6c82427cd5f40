/*
 * Reads and writes the profile library as Gson JSON. fromJson starts from the given seeds and
 * merges each stored entry through ExportProfileLibrary.put after forcing its origin to CUSTOM. An
 * entry whose id matches a seed therefore replaces that seed in place, and a repeated id keeps the
 * last entry read. toJson writes back only editable profiles, so built-in seeds never reach the
 * file.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON form of the library: {"profiles":[...]} holding only the custom profiles; the built-ins
 * come from the seeds on every load.
 */
public final class ExportProfileLibraryPersistence {
    private static final String KEY_PROFILES = "profiles";

    private ExportProfileLibraryPersistence() {
    }

    /**
     * Seeds first, then each readable custom profile. Blank or unreadable text gives the seeds
     * alone; an entry that cannot be read is skipped.
     */
    public static ExportProfileLibrary fromJson(String json, List<ExportProfileDefinition> seeds) {
        List<ExportProfileDefinition> profiles = new ArrayList<>(seeds);
        // The library starts as the seeds, so each early return below still lists them.
        ExportProfileLibrary library = new ExportProfileLibrary(profiles);
        if (json == null || json.isBlank()) {
            return library;
        }
        JsonArray entries;
        try {
            JsonElement root = JsonParser.parseString(json);
            // Valid JSON whose root is not an object holding a profiles array is treated like
            // blank text, without a warning.
            if (!root.isJsonObject() || !root.getAsJsonObject().has(KEY_PROFILES)
                    || !root.getAsJsonObject().get(KEY_PROFILES).isJsonArray()) {
                return library;
            }
            entries = root.getAsJsonObject().getAsJsonArray(KEY_PROFILES);
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.warn("Unreadable export profiles; using the built-in ones", e);
            return library;
        }
        for (JsonElement entry : entries) {
            try {
                ExportProfileDefinition profile = FlashReplayGson.PRETTY.fromJson(entry, ExportProfileDefinition.class);
                // Entries without an id or name are skipped silently, since put matches on id.
                if (profile == null || profile.id() == null || profile.name() == null) {
                    continue;
                }
                // Whatever the file says, a stored profile is a user's own.
                library = library.put(new ExportProfileDefinition(profile.id(), profile.name(), profile.videoCodecId(),
                        profile.audioCodecId(), profile.containerId(), profile.width(), profile.height(), profile.fps(),
                        profile.bitrateKbps(), ExportProfileDefinition.Origin.CUSTOM));
            } catch (RuntimeException e) {
                // One bad entry is logged and skipped; the loop goes on with the rest.
                FlashReplay.LOGGER.warn("Skipping unreadable export profile {}", entry, e);
            }
        }
        return library;
    }

    public static String toJson(ExportProfileLibrary library) {
        JsonArray profiles = new JsonArray();
        for (ExportProfileDefinition profile : library.profiles()) {
            // Only CUSTOM profiles are written; a library of seeds alone gives {"profiles":[]}.
            if (profile.origin().isEditable()) {
                profiles.add(FlashReplayGson.PRETTY.toJsonTree(profile));
            }
        }
        JsonObject root = new JsonObject();
        root.add(KEY_PROFILES, profiles);
        return FlashReplayGson.PRETTY.toJson(root);
    }
}
