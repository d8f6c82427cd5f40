/*
 * Checks that saveLastRecordingReplay on the active recorder produces a SAVE_LAST clip. The clip
 * must be written to the replay folder, listed in the capture clip catalog under the data root,
 * and hold the game times of the chunk containing the last second. The test records 40 ticks into
 * a temporary game folder and installs that recorder as FlashReplay.RECORDER. In finally it clears
 * the recorder and finishes it.
 */
package com.mivefen.flashreplay.capture.export;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalog;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.RecorderTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.LongStream;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaveLastServiceTest {
    @Test
    void saveLastOfTheActiveRecordingLandsInTheClipCatalog(@TempDir Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        Recorder recorder = RecorderTest.record(dataRoot, "session", CaptureMode.NORMAL, 40);
        FlashReplay.RECORDER = recorder;
        try {
            // One second: the recording's first chunk (its configuration) has no snapshot to start from.
            FlashReplay.saveLastRecordingReplay(1);
            // The clip is cut once the next tick has sealed the chunk in progress.
            List<CaptureClipRecord> clips = List.of();
            // Each pass ticks the recorder, sleeps 10 ms and reopens the catalog from disk, for up
            // to 1000 passes, so a record written after the save-last call returns is still seen.
            for (int i = 0; i < 1000 && clips.isEmpty(); i++) {
                recorder.tick();
                Thread.sleep(10);
                clips = new CaptureClipCatalog(FlashReplayDataDirectories.captureCatalogFile(dataRoot)).records();
            }

            assertEquals(1, clips.size());
            CaptureClipRecord clip = clips.getFirst();
            assertEquals(CaptureClipRecord.ClipType.SAVE_LAST, clip.type());
            // The catalog stores the clip path relative to the data root.
            Path clipFile = dataRoot.resolve(clip.outputPath());
            assertTrue(Files.isRegularFile(clipFile));
            assertEquals(FlashReplay.getReplayFolder(), clipFile.getParent());
            List<Long> times = RecorderTest.readGameTimes(clipFile, new int[1]);
            // Widened to the whole chunk that holds the last second, ticks 1-40.
            assertEquals(LongStream.range(1, 40).boxed().toList(), times);
        } finally {
            FlashReplay.RECORDER = null;
            // RECORDER is cleared before finish, so no code reading the static field sees a
            // recorder that is shutting down.
            recorder.finish();
        }
    }
}
