package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker-file lifecycle that lets startup distinguish a clean exit from a
 * crash. The marker is written on clean exit; a missing marker at the next
 * launch means the previous process did not get that far, so it is treated
 * as a crash.
 */
public final class CleanShutdownMarker {
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanShutdownMarker.class);

    private final Path markerFile;

    public CleanShutdownMarker(Path markerFile) {
        this.markerFile = Objects.requireNonNull(markerFile, "markerFile");
    }

    public Path markerFile() {
        return this.markerFile;
    }

    /** Called from the clean-exit path, after the autosave worker stopped. */
    public void writeCleanExit() {
        // Failures are only logged so the exit path continues. A missing marker then reads as a
        // crash at the next launch.
        try {
            DurableFiles.writeTextAtomically(this.markerFile,
                    Long.toString(System.currentTimeMillis()));
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Unable to write clean-shutdown marker {}", this.markerFile, exception);
        }
    }

    public boolean wasCleanShutdown() {
        // Only existence matters; the stored timestamp is never read here.
        return Files.exists(this.markerFile);
    }

    public void clear() {
        DurableFiles.deleteIfExists(this.markerFile);
    }

    /**
     * Reads the previous run's exit state and removes the marker so a crash
     * during THIS run is detected at the next launch. Returns whether the
     * previous run exited cleanly.
     */
    public boolean consumeCleanShutdown() {
        // The marker must be read before it is cleared. Reversing the order would always report a
        // crash.
        boolean clean = wasCleanShutdown();
        clear();
        return clean;
    }
}
