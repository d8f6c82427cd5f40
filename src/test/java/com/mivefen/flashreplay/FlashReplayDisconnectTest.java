/*
 * Checks that FlashReplay.onWorldDisconnect follows the DISCARD disconnect action. With the flag
 * true the active recorder is left in place; with it false the recorder is cleared and its record
 * folder deleted, with no archive written. The test points FML's paths at a temporary game folder
 * and records a 20-tick session, then puts the config value and the static RECORDER in place. Both
 * are restored in finally, so later tests in this JVM see the old config and no recorder.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.combo_options.DisconnectRecordingAction;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.RecorderTest;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class FlashReplayDisconnectTest {
    @Test
    void leavingAWorldDiscardsTheRecordingWhenTheConfigSaysSoButNotWhileTransferring(@TempDir Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        FlashReplayConfigV1.SubcategoryRecordingControls controls = FlashReplay.getConfig().recordingControls;
        DisconnectRecordingAction before = controls.onDisconnect;
        Recorder recorder = RecorderTest.record(FlashReplay.getPublicDataDirectory(), "session", CaptureMode.NORMAL, 20);
        controls.onDisconnect = DisconnectRecordingAction.DISCARD;
        FlashReplay.RECORDER = recorder;
        try {
            FlashReplay.onWorldDisconnect(true);
            assertSame(recorder, FlashReplay.RECORDER);

            FlashReplay.onWorldDisconnect(false);
            assertNull(FlashReplay.RECORDER);
            // The folder is polled up to 500 times at 10 ms, about five seconds, so a deletion
            // that completes after onWorldDisconnect returns still passes the check below.
            for (int i = 0; i < 500 && Files.exists(recorder.recordFolder()); i++) {
                Thread.sleep(10);
            }
            assertFalse(Files.exists(recorder.recordFolder()));
            // Finishing would have left an archive beside the record folder.
            assertFalse(Files.exists(FlashReplay.getPublicDataDirectory().resolve("replays")));
        } finally {
            FlashReplay.RECORDER = null;
            controls.onDisconnect = before;
        }
    }
}
