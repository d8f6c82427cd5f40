/*
 * Checks how FlashReplayConfigV1 persists to a folder. Loading from an empty folder creates the
 * config file, and a changed value survives a save and a reload. When the file is truncated,
 * loading returns the previously saved value and keeps the broken file beside it with a ".corrupt"
 * suffix.
 */
package com.mivefen.flashreplay.configuration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlashReplayConfigV1Test {
    @TempDir
    Path folder;

    @Test
    void changedValueSurvivesSaveAndLoad() {
        FlashReplayConfigV1 config = FlashReplayConfigV1.loadFromFolder(folder);
        assertTrue(Files.isRegularFile(folder.resolve(FlashReplayConfigV1.FILE_NAME)));
        // Adding 7 to the loaded value makes the saved value differ from what was there before.
        int changed = config.recording.chunkLengthSeconds + 7;
        config.recording.chunkLengthSeconds = changed;
        config.saveToDefaultFolder();

        assertEquals(changed, FlashReplayConfigV1.loadFromFolder(folder).recording.chunkLengthSeconds);
    }

    @Test
    void corruptFileFallsBackToOldAndIsKeptAside() throws Exception {
        FlashReplayConfigV1 config = FlashReplayConfigV1.loadFromFolder(folder);
        config.recording.chunkLengthSeconds = 42;
        config.saveToDefaultFolder();
        config.recording.chunkLengthSeconds = 43;
        // After two saves, 42 is the earlier saved value and 43 the current one; loading falls
        // back to 42 once the current file is broken.
        config.saveToDefaultFolder();
        Path file = folder.resolve(FlashReplayConfigV1.FILE_NAME);
        // The JSON stops right after a key, so it cannot be parsed.
        Files.writeString(file, "{\"recording\": {\"chunkLengthSeconds\": ");

        assertEquals(42, FlashReplayConfigV1.loadFromFolder(folder).recording.chunkLengthSeconds);
        assertTrue(Files.isRegularFile(folder.resolve(FlashReplayConfigV1.FILE_NAME + ".corrupt")));
        // A second load still gives 42, so the fallback also holds once the broken file has been
        // set aside.
        assertEquals(42, FlashReplayConfigV1.loadFromFolder(folder).recording.chunkLengthSeconds);
    }
}
