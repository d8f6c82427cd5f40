/*
 * Round-trips a user export profile through FlashReplayExtrasConfig in a temporary config
 * directory. capture turns export settings into an ExportProfileDefinition, and saveProfile stores
 * it. Calling initialize again reloads the library from that directory. apply writes the reloaded
 * profile back into fresh settings, and deleteProfile followed by another reload leaves only the
 * built-in presets.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportProfileLibraryTest {
    @TempDir
    Path configDir;

    @Test
    void savedProfileSurvivesAReloadAppliesBackAndCanBeDeleted() {
        // Initialized first so that every save, delete and reload below uses the temporary
        // directory.
        FlashReplayExtrasConfig.initialize(configDir);
        FlashReplayConfigV1.SubcategoryInternalExport export = new FlashReplayConfigV1.SubcategoryInternalExport();
        export.container = VideoContainer.MKV;
        export.videoCodec = VideoCodec.H265;
        export.audioCodec = AudioCodec.OPUS;
        export.resolution = new int[]{1280, 720};
        export.framerate = new float[]{30f};
        export.bitrate = "8m";
        // Captures the container, codecs, resolution, framerate and bitrate set above under the
        // name "Mine".
        ExportProfileDefinition saved = ExportProfileDefinitionConfigBridge.capture("Mine", export);

        FlashReplayExtrasConfig.saveProfile(saved);
        // Re-initializing makes the check below read the profile back from disk, not from memory.
        FlashReplayExtrasConfig.initialize(configDir);

        ExportProfileDefinition reloaded = FlashReplayExtrasConfig.library().profiles().stream()
                .filter(profile -> profile.id().equals(saved.id())).findFirst().orElseThrow();
        assertEquals(saved, reloaded);
        // Fresh settings, so the values checked below can only have come from the profile.
        FlashReplayConfigV1.SubcategoryInternalExport applied = new FlashReplayConfigV1.SubcategoryInternalExport();
        ExportProfileDefinitionConfigBridge.apply(reloaded, applied);
        assertEquals(VideoContainer.MKV, applied.container);
        assertEquals(VideoCodec.H265, applied.videoCodec);
        assertEquals(AudioCodec.OPUS, applied.audioCodec);
        assertArrayEquals(new int[]{1280, 720}, applied.resolution);
        assertEquals(30f, applied.framerate[0]);
        assertEquals("8m", applied.bitrate);

        FlashReplayExtrasConfig.deleteProfile(saved.id());
        FlashReplayExtrasConfig.initialize(configDir);
        assertTrue(FlashReplayExtrasConfig.library().profiles().stream().noneMatch(profile -> profile.id().equals(saved.id())));
        // After the delete, the library equals the built-in presets exactly, so nothing else was
        // left in the directory.
        assertEquals(ExportProfilePresets.builtIns(), FlashReplayExtrasConfig.library().profiles());
    }
}
