package com.mivefen.flashreplay.exporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mivefen.flashreplay.exporting.performance.ExportResolutionPolicy;
import com.mivefen.flashreplay.exporting.png.FastPngWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature switches for the Turbo export improvements, loaded from a
 * {@code turbo-export.json} file. Every optimisation flag defaults to {@code true};
 * telemetry defaults to {@code false}.
 *
 * <p>A missing file is created pre-filled with the field defaults below; a malformed
 * or unreadable one leaves the in-memory values in place. Because the file is plain
 * pretty-printed JSON, it can be hand-edited to toggle a feature off.
 */
public final class TurboExportConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/turbo-export-config");

    public static final String FILE_NAME = "turbo-export.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Volatile so threads reading current() without the lock see the newest instance that load()
     * published.
     */
    private static volatile TurboExportConfig current = new TurboExportConfig();

    // ── Optimisation switches ─────────────────────────────────────────────────

    /** Lift the export resolution cap. */
    private boolean liftResolutionCap = true;

    /** Tune FFmpeg threading. */
    private boolean tuneFFmpegThreading = true;

    /** Parallelize PNG encoding. */
    private boolean parallelPngWriter = true;

    /** Compression level for the PNG frame sink. Default {@code 1}. */
    private int pngCompressionLevel = 1;

    /** Show a progress overlay while exporting. */
    private boolean showExportProgressOverlay = true;

    /** Use fragmented MP4 when encoding with hardware encoders. */
    private boolean useFragmentedMp4OnHwEncoders = true;

    /** Apply the fix for the export setup race. */
    private boolean fixExportSetupRace = true;

    /** Switch for Turbo diagnostics. */
    private boolean enableTelemetry = false;

    // ── Accessors ─────────────────────────────────────────────────────────────

    public static TurboExportConfig current() {
        return current;
    }

    /**
     * Loads the config from disk, creating a pre-filled file with the defaults when
     * absent. Returns the freshly loaded instance (and publishes it as
     * {@link #current()}); on an empty or unreadable file, returns the current
     * in-memory config.
     */
    public static synchronized TurboExportConfig load(Path configFile) {
        // A missing file yields defaults, which are published before saving; a failed write is
        // only logged, so memory still holds them.
        if (!Files.exists(configFile)) {
            TurboExportConfig defaults = new TurboExportConfig();
            current = defaults;
            save(configFile, defaults);
            LOGGER.info("Created turbo export config with defaults at {}", configFile);
            return defaults;
        }

        try {
            String json = Files.readString(configFile);
            // Gson returns null for empty input; keys absent from the JSON keep their field
            // initialiser values.
            TurboExportConfig loaded = GSON.fromJson(json, TurboExportConfig.class);
            if (loaded == null) {
                LOGGER.warn("Turbo export config {} was empty; keeping in-memory defaults", configFile);
                return current;
            }
            // Clamp before publishing so readers of current() never see an out-of-range level from
            // a hand-edited file.
            loaded.normalize();
            current = loaded;
            LOGGER.info("Loaded turbo export config from {}", configFile);
            return loaded;
        } catch (IOException | JsonSyntaxException e) {
            // Keep the previous (or fresh default) in-memory values and do NOT touch the file.
            LOGGER.warn("Failed to read turbo export config {}; keeping in-memory defaults (file left as-is)",
                    configFile, e);
            // This may be an earlier loaded instance rather than defaults, if an earlier load
            // succeeded.
            return current;
        }
    }

    /** Writes {@code config} to disk (pretty-printed). */
    public static synchronized void save(Path configFile, TurboExportConfig config) {
        try {
            Path parent = configFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Replaces any existing file content; on IOException the caller is not told, since the
            // error is only logged.
            Files.writeString(configFile, GSON.toJson(config));
        } catch (IOException e) {
            LOGGER.error("Failed to write turbo export config {}", configFile, e);
        }
    }

    /** Defaults and out-of-range hand-edits both converge on the shared PNG-level clamp. */
    private void normalize() {
        pngCompressionLevel = ExportResolutionPolicy.clampPngCompression(pngCompressionLevel);
    }

    /** Compression level for the PNG frame sink, clamped by {@link FastPngWriter#clampLevel}. */
    public int pngCompressionLevel() {
        // The stored value already went through the policy clamp in normalize(); this also applies
        // the writer's own bounds on every read.
        return FastPngWriter.clampLevel(pngCompressionLevel);
    }

    public boolean liftResolutionCap() {
        return liftResolutionCap;
    }

    public boolean tuneFFmpegThreading() {
        return tuneFFmpegThreading;
    }

    public boolean parallelPngWriter() {
        return parallelPngWriter;
    }

    public boolean showExportProgressOverlay() {
        return showExportProgressOverlay;
    }

    public boolean useFragmentedMp4OnHwEncoders() {
        return useFragmentedMp4OnHwEncoders;
    }

    public boolean fixExportSetupRace() {
        return fixExportSetupRace;
    }

    public boolean enableTelemetry() {
        return enableTelemetry;
    }

}
