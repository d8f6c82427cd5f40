/*
 * Checks that starting the mod writes the turbo-export config with its defaults, parallelPngWriter
 * on and enableTelemetry off, and that a second start reads a hand edit back. The test turns
 * parallelPngWriter off in the JSON and starts again. FlashReplay's cached config fields are
 * cleared first so the start uses this test's folder.
 */
package com.mivefen.flashreplay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.exporting.TurboExportConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlashReplayTurboExportConfigTest {
    @Test
    void startWritesTheDefaultsAndReadsAHandEditBack(@TempDir Path game) throws Exception {
        // As in a fresh game: no config loaded or config folder chosen by an earlier test in this JVM.
        for (String field : List.of("config", "configDirectory")) {
            Field cached = FlashReplay.class.getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(null, null);
        }
        Launcher.run(game, 0);
        Path file = game.resolve("config/flashreplay").resolve(TurboExportConfig.FILE_NAME);
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(written.get("parallelPngWriter").getAsBoolean());
        assertFalse(written.get("enableTelemetry").getAsBoolean());

        // The whole parsed object is written back, so every other default stays as written and
        // only this key differs.
        written.addProperty("parallelPngWriter", false);
        Files.writeString(file, written.toString());
        // The second start reads the same folder, so the edited file is what
        // TurboExportConfig.current() reports.
        Launcher.run(game, 0);

        assertFalse(TurboExportConfig.current().parallelPngWriter());
        // Later tests in this JVM export with the defaults again.
        TurboExportConfig.load(file.resolveSibling("defaults.json"));
    }
}
