/*
 * Keeps a set of mod toggles, a dismissed update version and the export profile library in memory,
 * and mirrors them to one pretty-printed JSON file in the given config directory. initialize fixes
 * the file path, resets every value to its default and then loads the file over them; before that
 * call there is no path, so setters change memory only. Each setter writes the whole document back
 * at once. Profiles live in an atomically swapped library, and their JSON is built and read by
 * ExportProfileLibraryPersistence. On disk they sit under a "profiles" key next to the flat option
 * keys.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-alone {@code flashreplay-extras.json} for extra mod options and export profiles. */
public final class FlashReplayExtrasConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(FlashReplayExtrasConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "flashreplay-extras.json";

    /**
     * These strings are the property names in the file; renaming one makes the old value
     * unreadable, and it silently falls back to its default on the next load.
     */
    private static final String KEY_TIMELINE_PAN = "timelineHorizontalPan";
    private static final String KEY_EXPORT_PROFILES = "exportProfilesEnabled";
    private static final String KEY_SAFE_FRAME_OVERLAY = "safeFrameOverlayEnabled";
    private static final String KEY_SAFE_FRAME_DIM = "safeFrameDimOutsideEnabled";
    private static final String KEY_EXPORT_WARMUP = "exportWarmupEnabled";
    private static final String KEY_EF_TEST_ANIMATIONS = "registerEpicFightTestAnimations";
    private static final String KEY_UPDATE_CHECK = "updateCheckEnabled";
    private static final String KEY_DISMISSED_UPDATE = "dismissedUpdateVersion";
    private static final String KEY_PROFILES = "profiles";

    /**
     * Serializes initialize and every file write, so two saves never interleave their output in
     * the same file.
     */
    private static final Object LOCK = new Object();
    /**
     * Starts with the built-in presets, so library() returns a usable library even before
     * initialize has run.
     */
    private static final AtomicReference<ExportProfileLibrary> LIBRARY = new AtomicReference<>(seededLibrary());

    /** Built-in presets only. */
    static List<ExportProfileDefinition> seedProfiles() {
        return ExportProfilePresets.builtIns();
    }

    private static ExportProfileLibrary seededLibrary() {
        return new ExportProfileLibrary(ExportProfilePresets.builtIns());
    }

    /**
     * Null until initialize; saveLocked returns early while it is null, so nothing is written
     * before that.
     */
    private static volatile Path path;
    /**
     * These field defaults must stay equal to the ones reset in initialize and the fallbacks in
     * applyDocument, or a missing key would load differently from a fresh start.
     */
    private static volatile boolean timelinePanEnabled = true;
    private static volatile boolean exportProfilesEnabled = true;
    private static volatile boolean safeFrameOverlayEnabled = false;
    private static volatile boolean safeFrameDimOutsideEnabled = true;
    private static volatile boolean exportWarmupEnabled = true;
    private static volatile boolean registerEpicFightTestAnimations = false;
    private static volatile boolean updateCheckEnabled = true;
    private static volatile String dismissedUpdateVersion = "";
    private static Runnable warmupConfigListener = () -> {
    };

    private FlashReplayExtrasConfig() {}

    /**
     * Resetting every field before loading means a second call with another directory keeps
     * nothing from the first file; keys missing from the new file get their defaults.
     */
    public static void initialize(Path configDirectory) {
        synchronized (LOCK) {
            path = configDirectory.resolve(FILE_NAME);
            LIBRARY.set(seededLibrary());
            timelinePanEnabled = true;
            exportProfilesEnabled = true;
            safeFrameOverlayEnabled = false;
            safeFrameDimOutsideEnabled = true;
            exportWarmupEnabled = true;
            registerEpicFightTestAnimations = false;
            updateCheckEnabled = true;
            dismissedUpdateVersion = "";
            loadLocked();
        }
    }

    public static void setWarmupConfigListener(Runnable listener) {
        // A null listener becomes a no-op so setExportWarmupEnabled can run it without a check.
        warmupConfigListener = listener == null ? () -> {
        } : listener;
    }

    public static boolean isTimelinePanEnabled() {
        return timelinePanEnabled;
    }

    public static void setTimelinePanEnabled(boolean enabled) {
        // Every setter rewrites the full file from all current values, not just the changed key.
        timelinePanEnabled = enabled;
        save();
    }

    public static boolean isExportProfilesEnabled() {
        return exportProfilesEnabled;
    }

    public static void setExportProfilesEnabled(boolean enabled) {
        exportProfilesEnabled = enabled;
        save();
    }

    public static boolean isSafeFrameOverlayEnabled() {
        return safeFrameOverlayEnabled;
    }

    public static void setSafeFrameOverlayEnabled(boolean enabled) {
        safeFrameOverlayEnabled = enabled;
        save();
    }

    public static boolean isSafeFrameDimOutsideEnabled() {
        return safeFrameDimOutsideEnabled;
    }

    public static void setSafeFrameDimOutsideEnabled(boolean enabled) {
        safeFrameDimOutsideEnabled = enabled;
        save();
    }

    /** Whether Epic Fight test animations should be registered. */
    public static boolean isRegisterEpicFightTestAnimations() {
        return registerEpicFightTestAnimations;
    }

    public static void setRegisterEpicFightTestAnimations(boolean enabled) {
        registerEpicFightTestAnimations = enabled;
        save();
    }

    /** Whether the update check is enabled. */
    public static boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
        updateCheckEnabled = enabled;
        save();
    }

    /** Update version the user chose to ignore (empty when none). */
    public static String dismissedUpdateVersion() {
        return dismissedUpdateVersion;
    }

    public static void setDismissedUpdateVersion(String version) {
        // Kept non-null so the value can always be written as a JSON string.
        dismissedUpdateVersion = version == null ? "" : version;
        save();
    }

    /** Whether export warmup is enabled; changes notify the warmup listener. */
    public static boolean isExportWarmupEnabled() {
        return exportWarmupEnabled;
    }

    public static void setExportWarmupEnabled(boolean enabled) {
        exportWarmupEnabled = enabled;
        save();
        // Runs after save, so the listener sees the new value and the file already holds it.
        warmupConfigListener.run();
    }

    public static ExportProfileLibrary library() {
        return LIBRARY.get();
    }

    public static ExportProfileLibrary saveProfile(ExportProfileDefinition profile) {
        // updateAndGet applies the lambda to the current library and retries if another thread
        // swapped it first, so the lambda may run more than once.
        ExportProfileLibrary next = LIBRARY.updateAndGet(lib -> lib.put(profile));
        save();
        return next;
    }

    public static ExportProfileLibrary deleteProfile(String id) {
        ExportProfileLibrary next = LIBRARY.updateAndGet(lib -> lib.remove(id));
        save();
        return next;
    }

    private static void loadLocked() {
        // A missing file is created at once with the current defaults, so the user gets a complete
        // file to edit.
        if (path == null || !Files.exists(path)) {
            saveLocked();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement parsed = GSON.fromJson(reader, JsonElement.class);
            // An empty file or a top-level array or value leaves the defaults in place and is not
            // rewritten.
            if (parsed == null || !parsed.isJsonObject()) {
                return;
            }
            applyDocument(parsed.getAsJsonObject());
        } catch (Exception ex) {
            // A parse or read error is only logged; fields not yet applied keep their defaults and
            // the file is left as it is.
            LOGGER.error("Failed to load Flash Replay extras config from {}", path, ex);
        }
    }

    private static void applyDocument(JsonObject root) {
        timelinePanEnabled = boolOr(root, KEY_TIMELINE_PAN, true);
        exportProfilesEnabled = boolOr(root, KEY_EXPORT_PROFILES, true);
        safeFrameOverlayEnabled = boolOr(root, KEY_SAFE_FRAME_OVERLAY, false);
        safeFrameDimOutsideEnabled = boolOr(root, KEY_SAFE_FRAME_DIM, true);
        exportWarmupEnabled = boolOr(root, KEY_EXPORT_WARMUP, true);
        registerEpicFightTestAnimations = boolOr(root, KEY_EF_TEST_ANIMATIONS, false);
        updateCheckEnabled = boolOr(root, KEY_UPDATE_CHECK, true);
        dismissedUpdateVersion = stringOr(root, KEY_DISMISSED_UPDATE, "");

        JsonElement profiles = root.get(KEY_PROFILES);
        // The bare profiles array is wrapped as {"profiles": [...]} for the persistence reader. A
        // missing key instead passes an empty string, and in both cases the built-in presets go
        // along as seeds.
        String profilesJson = profiles == null ? "" : GSON.toJson(wrapProfiles(profiles));
        LIBRARY.set(ExportProfileLibraryPersistence.fromJson(profilesJson, seedProfiles()));
    }

    private static JsonObject wrapProfiles(JsonElement profilesArray) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("profiles", profilesArray);
        return wrapper;
    }

    /**
     * Objects, arrays and JSON null are not primitives and give the fallback. A string primitive
     * goes through Gson's boolean parsing, so "yes" or 1 reads as false rather than the fallback.
     */
    private static boolean boolOr(JsonObject root, String key, boolean fallback) {
        try {
            return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Any primitive is accepted: a number 2 reads as "2" and true as "true"; objects, arrays and
     * null give the fallback.
     */
    private static String stringOr(JsonObject root, String key, String fallback) {
        try {
            return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    public static void save() {
        synchronized (LOCK) {
            saveLocked();
        }
    }

    /**
     * Builds the document from memory and overwrites the file completely; a write error is logged
     * and the in-memory values stay as set.
     */
    private static void saveLocked() {
        if (path == null) {
            return;
        }
        try {
            // Creates the config directory if needed, so the first save after initialize works on
            // a fresh install.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(buildDocument(), writer);
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to save Flash Replay extras config to {}", path, ex);
        }
    }

    private static JsonObject buildDocument() {
        JsonObject root = new JsonObject();
        root.addProperty(KEY_TIMELINE_PAN, timelinePanEnabled);
        root.addProperty(KEY_EXPORT_PROFILES, exportProfilesEnabled);
        root.addProperty(KEY_SAFE_FRAME_OVERLAY, safeFrameOverlayEnabled);
        root.addProperty(KEY_SAFE_FRAME_DIM, safeFrameDimOutsideEnabled);
        root.addProperty(KEY_EXPORT_WARMUP, exportWarmupEnabled);
        root.addProperty(KEY_EF_TEST_ANIMATIONS, registerEpicFightTestAnimations);
        root.addProperty(KEY_UPDATE_CHECK, updateCheckEnabled);
        root.addProperty(KEY_DISMISSED_UPDATE, dismissedUpdateVersion);

        // The library is turned into JSON text by the persistence layer, parsed back, and only its
        // "profiles" member is embedded. This mirrors wrapProfiles on load; if that member is
        // absent the key is left out, and the next load starts from the seeds.
        JsonElement libraryJson = GSON.fromJson(ExportProfileLibraryPersistence.toJson(LIBRARY.get()), JsonElement.class);
        if (libraryJson != null && libraryJson.isJsonObject() && libraryJson.getAsJsonObject().has("profiles")) {
            root.add(KEY_PROFILES, libraryJson.getAsJsonObject().get("profiles"));
        }
        return root;
    }
}
