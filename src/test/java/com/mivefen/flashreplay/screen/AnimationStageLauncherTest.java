package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthReport;
import com.mivefen.flashreplay.record.ReplayHealthState;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnimationStageLauncherTest {
    @TempDir
    Path game;

    /** The Animation Stage button's launch: the bundled stage lands in the data folder and may be opened as it is. */
    @Test
    void launchExtractsABundledStageThatPassesTheOpenPreflight() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        // The client thread is this one, so the open that follows extraction is queued, not run.
        Minecraft.getInstance();
        Path stage = FlashReplay.getDataDirectory().resolve("stage").resolve("animation_stage.flashreplay");
        AnimationStageLauncher.launch();
        for (int i = 0; i < 500 && !Files.exists(stage); i++) {
            Thread.sleep(10);
        }

        ReplayHealthReport health = ReplayHealthClassifier.classify(stage);
        assertEquals(ReplayHealthState.OK, health.state(), health.problems().toString());
        assertTrue(health.metadata().totalTicks > 0);
    }
}
