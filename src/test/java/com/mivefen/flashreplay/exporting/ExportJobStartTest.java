package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.playback.MinecraftReplayRunLoopBridge;
import com.mivefen.flashreplay.state.EditorState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the export sets up at its start: the camera pose and the reset-RNG seeds per frame. */
class ExportJobStartTest {
    @TempDir
    static Path gameDir;
    @TempDir
    Path out;

    @BeforeAll
    static void setUp() {
        FMLPaths.loadAbsolutePaths(gameDir);
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        ExportJobQueue.configurePersistence(FlashReplayDataDirectories.exportQueueFile(dataRoot), dataRoot);
    }

    @AfterAll
    static void tearDown() {
        ExportJobQueue.disablePersistenceForTests();
    }

    @Test
    void twoExportsOfOneRangeWithResetRngDrawTheSameSeeds() {
        List<Object> first = exportSeeds(out.resolve("first"));
        List<Object> second = exportSeeds(out.resolve("second"));

        assertTrue(first.size() > 10, first.toString());
        assertEquals(first, second);
    }

    /** Runs a PNG export of ticks 0-5 with reset RNG and takes the policy's seeds after every frame. */
    private static List<Object> exportSeeds(Path output) {
        ExportJob job = FlashReplay.startExportJobIfIdle(settings(output, 0, 5, true, Vec3.ZERO, 0f, 0f));
        assertNotNull(job);
        DeltaTracker.Timer timer = new DeltaTracker.Timer(20f, 0L);
        List<Object> seeds = new ArrayList<>();
        while (job.renderNextFrame(timer)) {
            seeds.add(ReplayExportRandomPolicy.initialEntitySeed(job).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.blockAnimationSeed(job, new BlockPos(3, 64, -7)).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.particleSeed(true, job).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.mathRandom(true, job, Math::random));
        }
        return seeds;
    }

    @Test
    void queuedExportStartsAtItsInitialCameraPose() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer(minecraft, null, null);
        ExportJobQueue.enqueue(settings(out.resolve("still.png"), 4, 4, false, new Vec3(12.5, 70, -3), 135f, 20f));
        ExportJobQueue.startDraining();
        ExportSettings next = MinecraftReplayRunLoopBridge.dequeueExportIfIdle(ExportJobQueue.isDraining(),
                FlashReplay.hasExportJob(), ExportJobQueue::dequeueFirst, ExportJobQueue::stopDraining);
        ExportJob job = FlashReplay.startExportJobIfIdle(next);
        assertNotNull(job);
        try {
            assertTrue(job.renderNextFrame(new DeltaTracker.Timer(20f, 0L)));

            assertEquals(new Vec3(12.5, 70, -3), minecraft.player.position());
            assertEquals(135f, minecraft.player.getYRot());
            assertEquals(20f, minecraft.player.getXRot());
        } finally {
            job.cancel();
            job.renderNextFrame(new DeltaTracker.Timer(20f, 0L));
            minecraft.player = null;
            ExportJobQueue.stopDraining();
        }
    }

    private static ExportSettings settings(Path output, int start, int end, boolean resetRng, Vec3 camera, float yaw, float pitch) {
        return new ExportSettings("test", new EditorState(), camera, yaw, pitch, 64, 36, start, end, 24, resetRng,
                VideoContainer.PNG_SEQUENCE, null, null, 0, false, false, true, false, false, AudioCodec.AAC, output, "%04d");
    }
}
