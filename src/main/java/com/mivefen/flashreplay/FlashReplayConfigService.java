/*
 * Static helpers for config state that the caller owns and reaches only through the accessors
 * passed in. getOrCreateConfigDirectory and getOrLoadConfig each compute a value lazily under the
 * caller's lock and store it through the given setter, so later calls return the stored value.
 * setStudioMode records the mode, lays out the open windows for it and schedules a delayed save.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.windows.StudioModeLayout;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class FlashReplayConfigService {

    /**
     * Exists so callers can pass a creator that throws the checked IOException, which a plain
     * Consumer cannot.
     */
    @FunctionalInterface
    interface DirectoryCreator {

        void create(Path directory) throws IOException;
    }

    private FlashReplayConfigService() {
    }

    static void setStudioMode(FlashReplayConfigV1 config, StudioMode studioMode) {
        config.interfaceOptions.studioMode = studioMode;
        // Runs after the mode is stored and before the save is scheduled, so the window list saved
        // reflects the new mode.
        StudioModeLayout.applyMode(studioMode, config.internal.openedWindows);
        config.delayedSaveToDefaultFolder();
    }

    static Path getOrCreateConfigDirectory(
            Object lock,
            Supplier<Path> currentDirectory,
            Consumer<Path> setDirectory,
            Supplier<Path> configRoot,
            DirectoryCreator directoryCreator,
            Consumer<Exception> logCreateFailure
    ) {
        synchronized (lock) {
            Path directory = currentDirectory.get();
            if (directory != null) {
                return directory;
            }

            directory = configRoot.get().resolve("flashreplay");
            // The path is stored before creation is tried, so a failed create still leaves it
            // cached and later calls return it without retrying.
            setDirectory.accept(directory);

            try {
                directoryCreator.create(directory);
            } catch (Exception e) {
                logCreateFailure.accept(e);
            }

            return directory;
        }
    }

    static <T> T getOrLoadConfig(
            Object lock,
            Supplier<T> currentConfig,
            Consumer<T> setConfig,
            Supplier<Path> configDirectory,
            Function<Path, T> configLoader
    ) {
        synchronized (lock) {
            T config = currentConfig.get();
            if (config != null) {
                return config;
            }

            config = configLoader.apply(configDirectory.get());
            // If the loader returns null, null is stored and the next call loads again.
            setConfig.accept(config);
            return config;
        }
    }
}
