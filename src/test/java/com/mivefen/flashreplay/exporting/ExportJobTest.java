/*
 * Runs end-to-end exports through FlashReplay.startExportJobIfIdle and ExportJobQueue, stepping
 * each job with renderNextFrame until it returns false. The written files are then checked with
 * ffprobe or ImageIO, and the deliverable record is read back from the catalog file in the public
 * data directory. setUp points the FML paths at a temporary game directory, configures queue
 * persistence there and initializes the ffmpeg provisioner once for the class; tearDown turns
 * persistence off. FlashReplay.EXPORT_JOB holds at most one job, so each test asserts it is empty
 * before starting and run() asserts it is cleared afterwards. Tests that need ffmpeg or ffprobe
 * are skipped when the tool is not on PATH.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableCatalog;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableStatus;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;
import com.mivefen.flashreplay.exporting.deliverable.FfprobeReport;
import com.mivefen.flashreplay.exporting.deliverable.FfprobeRunner;
import com.mivefen.flashreplay.exporting.deliverable.FfprobeStream;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.playback.MinecraftReplayRunLoopBridge;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Exports through the job as the run loop drives it: frames come from the stand-in framebuffer,
 * everything after the read-back is the project's code and real ffmpeg.
 */
class ExportJobTest {
    /**
     * The frame size and rate used by every settings built through the helpers, unless a test
     * passes its own size.
     */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 36;
    private static final double FPS = 24;

    @TempDir
    static Path gameDir;
    @TempDir
    Path out;

    @BeforeAll
    static void setUp() {
        // Loaded first so that the public data directory read on the next line resolves under the
        // temporary game directory.
        FMLPaths.loadAbsolutePaths(gameDir);
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        ExportJobQueue.configurePersistence(FlashReplayDataDirectories.exportQueueFile(dataRoot), dataRoot);
        // The readiness result is ignored here; tests that need ffmpeg guard themselves with
        // onPath instead.
        FfmpegCliProvisioner.initialize(gameDir.resolve("cache"), gameDir, "").blockUntilReady(Duration.ofSeconds(10));
    }

    @AfterAll
    static void tearDown() {
        ExportJobQueue.disablePersistenceForTests();
    }

    @BeforeEach
    void idle() {
        // A job left over from an earlier test would make startExportJobIfIdle refuse to start a
        // new one.
        assertNull(FlashReplay.EXPORT_JOB);
    }

    @Test
    void videoExportGivesAnMp4OfTheAskedSizeFrameCountAndRate() throws Exception {
        assumeTrue(onPath("ffmpeg") && onPath("ffprobe"));
        ExportSettings settings = settings(VideoContainer.MP4, out.resolve("clip.mp4"), 0, 10);

        run(FlashReplay.startExportJobIfIdle(settings));

        // The expected count comes from ExportFrameTickSchedule for ticks 0 to 10 at 24 fps rather
        // than being hard-coded.
        int planned = ExportFrameTickSchedule.exportFrames(settings.editorState(), 0, 10, FPS).size();
        FfprobeStream video = new FfprobeRunner().probe(settings.output()).report()
                .flatMap(FfprobeReport::videoStream).orElseThrow();
        assertEquals(WIDTH, video.width().getAsInt());
        assertEquals(HEIGHT, video.height().getAsInt());
        assertEquals(planned, video.frameCount().getAsLong());
        // ffprobe reports the rate as a double, so it is compared within 0.01.
        assertEquals(FPS, video.frameRate().getAsDouble(), 0.01);
        assertPassed(deliverable(settings.output()));
        // After success, the output holds no .part file beside it.
        assertFalse(Files.exists(out.resolve("clip.mp4.part")));
    }

    @Test
    void exportWithAudioMuxesAnAudioStream() throws Exception {
        assumeTrue(onPath("ffmpeg") && onPath("ffprobe"));
        Path output = out.resolve("sound.mp4");
        // Built in full, unlike through settings(), so that the flags just before the audio codec
        // can differ from the helper's.
        ExportSettings settings = new ExportSettings("test-audio", new EditorState(), Vec3.ZERO, 0f, 0f, WIDTH, HEIGHT,
                0, 10, FPS, false, VideoContainer.MP4, VideoCodec.H264, "libx264", 0, false, false, true, true, true,
                AudioCodec.AAC, output, null);

        run(FlashReplay.startExportJobIfIdle(settings));

        FfprobeStream audio = new FfprobeRunner().probe(output).report()
                .flatMap(FfprobeReport::audioStream).orElseThrow();
        assertEquals("aac", audio.codecName().orElseThrow());
        assertPassed(deliverable(output));
    }

    @Test
    void otherOfferedFormatsExportAndPassTheirCheck() throws Exception {
        assumeTrue(onPath("ffmpeg") && onPath("ffprobe"));
        record Format(VideoContainer container, VideoCodec codec, String encoder, double fps, boolean transparent) {
        }
        // GIF is tried at 30 fps; GIF, WebP and QuickTime are the ones exported with the
        // transparency flag set.
        for (Format format : List.of(
                new Format(VideoContainer.MKV, VideoCodec.H264, "libx264", FPS, false),
                new Format(VideoContainer.GIF, VideoCodec.GIF, "gif", 30, true),
                new Format(VideoContainer.WEBP, VideoCodec.WEBP, "libwebp_anim", FPS, true),
                new Format(VideoContainer.WEBM, VideoCodec.VP9, "libvpx-vp9", FPS, false),
                new Format(VideoContainer.MOV, VideoCodec.QUICK_TIME, "qtrle", FPS, true))) {
            Path output = out.resolve("clip." + format.container().extension());
            ExportSettings settings = new ExportSettings("test-" + format.container(), new EditorState(), Vec3.ZERO, 0f, 0f,
                    WIDTH, HEIGHT, 0, 5, format.fps(), false, format.container(), format.codec(), format.encoder(), 0,
                    format.transparent(), false, true, false, false, AudioCodec.AAC, output, null);

            run(FlashReplay.startExportJobIfIdle(settings));

            assertTrue(Files.isRegularFile(output), format.toString());
            // The message supplier reads the validation issues only when the status check fails.
            assertEquals(ExportDeliverableStatus.SUCCEEDED, deliverable(output).status(),
                    () -> format + " " + deliverable(output).validationReport().issues());
        }
    }

    @Test
    void pngSequenceWritesEveryFrameIntoTheFolder() throws Exception {
        // Image-sequence settings from the helper carry the file pattern "%04d" and no video codec
        // or encoder.
        ExportSettings settings = settings(VideoContainer.PNG_SEQUENCE, out.resolve("frames"), 0, 5);

        run(FlashReplay.startExportJobIfIdle(settings));

        int planned = ExportFrameTickSchedule.exportFrames(settings.editorState(), 0, 5, FPS).size();
        try (Stream<Path> files = Files.list(settings.output())) {
            List<Path> frames = files.sorted().toList();
            assertEquals(planned, frames.size());
            // The sorted list starts with 0000.png, so frame numbering under "%04d" starts at
            // zero.
            assertEquals("0000.png", frames.getFirst().getFileName().toString());
            BufferedImage image = ImageIO.read(frames.getLast().toFile());
            assertEquals(WIDTH, image.getWidth());
            assertEquals(HEIGHT, image.getHeight());
        }
        assertPassed(deliverable(settings.output()));
    }

    @Test
    void singleFrameWritesOnePngFile() throws Exception {
        // A range with start and end both at 7 is a single frame, and the output is read back as
        // one PNG file, not a folder.
        ExportSettings settings = settings(VideoContainer.PNG_SEQUENCE, out.resolve("still.png"), 7, 7);

        run(FlashReplay.startExportJobIfIdle(settings));

        BufferedImage image = ImageIO.read(settings.output().toFile());
        assertEquals(WIDTH, image.getWidth());
        assertPassed(deliverable(settings.output()));
    }

    @Test
    void queuedPairIsDrainedInOrderEachFromItsInitialCameraPose() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        // A player must exist so each export can place the camera at its initial pose; it is
        // cleared again at the end.
        minecraft.player = new LocalPlayer(minecraft, null, null);
        ExportSettings first = settings(VideoContainer.PNG_SEQUENCE, out.resolve("first.png"), 1, 1);
        // The second job starts the camera at (12.5, 70, -3) with yaw 135 and pitch 20, which the
        // checks below expect to still hold.
        ExportSettings second = settings(out.resolve("second.png"), 2, 2, false, new Vec3(12.5, 70, -3), 135f, 20f);
        ExportJobQueue.enqueue(first);
        ExportJobQueue.enqueue(second);
        ExportJobQueue.startDraining();

        List<Path> order = new ArrayList<>();
        // Capped at 5 rounds; the loop also ends as soon as the queue stops draining.
        for (int i = 0; i < 5 && ExportJobQueue.isDraining(); i++) {
            // The bridge is given the draining flag, whether a job is running, and the dequeue and
            // stop callbacks; null means nothing was started this round.
            ExportSettings next = MinecraftReplayRunLoopBridge.dequeueExportIfIdle(ExportJobQueue.isDraining(),
                    FlashReplay.hasExportJob(), ExportJobQueue::dequeueFirst, ExportJobQueue::stopDraining);
            if (next != null) {
                run(FlashReplay.startExportJobIfIdle(next));
                assertTrue(Files.isRegularFile(next.output()));
                order.add(next.output());
            }
        }

        // Outputs arrive in the order the settings were enqueued.
        assertEquals(List.of(first.output(), second.output()), order);
        assertTrue(ExportJobQueue.isEmpty());
        assertFalse(ExportJobQueue.isDraining());
        // With no camera keyframes the camera stays where the last export started it.
        assertEquals(new Vec3(12.5, 70, -3), minecraft.player.position());
        assertEquals(135f, minecraft.player.getYRot());
        assertEquals(20f, minecraft.player.getXRot());
        // Cleared so later tests see no player.
        minecraft.player = null;
    }

    @Test
    void twoExportsOfOneRangeWithResetRngDrawTheSameSeeds() {
        List<Object> first = exportSeeds(out.resolve("first"));
        // Two separate jobs over the same range, each writing to its own folder.
        List<Object> second = exportSeeds(out.resolve("second"));

        // Four seeds are taken per frame, so more than 10 means at least 3 frames were rendered.
        assertTrue(first.size() > 10, first.toString());
        assertEquals(first, second);
    }

    /** Runs a PNG export of ticks 0-5 with reset RNG and takes the policy's seeds after every frame. */
    private static List<Object> exportSeeds(Path output) {
        // resetRng is true: this is the setting whose seeds must repeat across exports.
        ExportJob job = FlashReplay.startExportJobIfIdle(settings(output, 0, 5, true, Vec3.ZERO, 0f, 0f));
        assertNotNull(job);
        DeltaTracker.Timer timer = new DeltaTracker.Timer(20f, 0L);
        List<Object> seeds = new ArrayList<>();
        // The seeds are sampled after each rendered frame, while the job is still running.
        while (job.renderNextFrame(timer)) {
            seeds.add(ReplayExportRandomPolicy.initialEntitySeed(job).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.blockAnimationSeed(job, new BlockPos(3, 64, -7)).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.particleSeed(true, job).orElseThrow());
            seeds.add(ReplayExportRandomPolicy.mathRandom(true, job, Math::random));
        }
        return seeds;
    }

    @Test
    void cancelledExportLeavesNoOutput() throws Exception {
        assumeTrue(onPath("ffmpeg"));
        ExportSettings settings = settings(VideoContainer.MP4, out.resolve("cancelled.mp4"), 0, 20);
        ExportJob job = FlashReplay.startExportJobIfIdle(settings);
        DeltaTracker.Timer timer = new DeltaTracker.Timer(20f, 0L);
        for (int i = 0; i < 4; i++) {
            // Each of the first four frames of the 20-tick range reports that the job is still
            // going.
            assertTrue(job.renderNextFrame(timer));
        }

        job.cancel();

        // After cancel, the next step ends the job and clears the global slot.
        assertFalse(job.renderNextFrame(timer));
        assertNull(FlashReplay.EXPORT_JOB);
        // The output folder must be empty: no finished file and no partial file is left.
        try (Stream<Path> left = Files.list(out)) {
            assertEquals(List.of(), left.toList());
        }
        assertEquals(ExportDeliverableStatus.CANCELLED, deliverable(settings.output()).status());
    }

    @Test
    void ffmpegThatExitsEarlyFailsTheJobWithoutOutput() throws Exception {
        assumeTrue(onPath("ffmpeg"));
        // libx264 with yuv420p cannot take an odd width, so ffmpeg quits before the first frame.
        ExportSettings settings = settings(VideoContainer.MP4, out.resolve("odd.mp4"), 0, 10, 63, 35);

        run(FlashReplay.startExportJobIfIdle(settings));

        assertFalse(Files.exists(settings.output()));
        // The failed export is kept in the queue's failed list, found there by its output path.
        ExportSettings failed = ExportJobQueue.failedSnapshot().stream()
                .filter(job -> job.output().equals(settings.output())).findFirst().orElseThrow();
        assertEquals(ExportDeliverableStatus.FAILED, deliverable(settings.output()).status());
        // Removed because the queue state is static and persisted in the shared game directory.
        ExportJobQueue.discardFailed(failed);
    }

    @Test
    void missingFfmpegIsReportedWhenTheFirstFrameIsEncoded() throws Exception {
        assumeTrue(onPath("ffmpeg"));
        // The configured executable is gone; codec discovery still knows H.264 from the one on PATH.
        ExportSettings settings = settings(VideoContainer.MP4, out.resolve("none.mp4"), 0, 10);
        // Opening succeeds with an ffmpeg path that does not exist; try-with-resources closes the
        // encoder either way.
        try (FrameEncoder encoder = FrameEncoder.open(settings, settings.output(), out.resolve("no-such-ffmpeg"))) {
            // The failure shows up only on the first encode call, as an IllegalStateException.
            IllegalStateException failure = assertThrows(IllegalStateException.class,
                    () -> encoder.encode(new NativeImage(WIDTH, HEIGHT, true), null));
            assertTrue(failure.getMessage().contains("Failed to launch ffmpeg"), failure.getMessage());
        }
        assertFalse(Files.exists(settings.output()));
    }

    @Test
    void aConfiguredProgramThatWaitsOnInputDoesNotStopFfmpegBeingFound() throws Exception {
        assumeTrue(onPath("ffmpeg"));
        // Picked in preferences by mistake: a program that reads standard input and never exits.
        Path waiting = Files.writeString(out.resolve("waits.sh"), "#!/bin/sh\nread line\n");
        // Skipped where the file cannot be made executable.
        assumeTrue(waiting.toFile().setExecutable(true));
        FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
        try {
            provisioner.updateConfiguredPath(waiting.toString());
            // Readiness within 30 s and a PATH source show the hanging configured program was
            // passed over.
            assertTrue(provisioner.blockUntilReady(Duration.ofSeconds(30)), provisioner.detail());
            assertEquals(FfmpegCliProvisioner.Source.PATH, provisioner.source());
        } finally {
            // Restores the empty configured path and waits again so later tests find ffmpeg as
            // before.
            provisioner.updateConfiguredPath("");
            provisioner.blockUntilReady(Duration.ofSeconds(10));
        }
    }

    @Test
    void interruptedProbeLeavesNoFfprobeRunning() throws Exception {
        assumeTrue(onPath("ffprobe") && onPath("mkfifo"));
        // ffprobe blocks opening a named pipe that nobody writes, so it is still running when the
        // wait for it is interrupted.
        Path fifo = out.resolve("silent.fifo");
        // mkfifo must succeed with exit code 0 before the probe can block on the pipe.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());

        // The interrupt flag is set before probing, so the probe's wait is interrupted at once.
        Thread.currentThread().interrupt();
        new FfprobeRunner().probe(fifo);
        // The flag is still set after the probe; Thread.interrupted also clears it so later code
        // on this thread is not interrupted.
        assertTrue(Thread.interrupted());

        List<ProcessHandle> probes = ProcessHandle.current().children()
                .filter(child -> child.info().command().orElse("").endsWith("ffprobe"))
                .toList();
        try {
            for (ProcessHandle probe : probes) {
                // Each leftover ffprobe child must exit within 5 seconds, or get throws and the
                // test fails.
                probe.onExit().get(5, TimeUnit.SECONDS);
            }
        } finally {
            // Kills any probe still alive, even when a wait above timed out.
            probes.forEach(ProcessHandle::destroyForcibly);
        }
    }

    /**
     * Steps a job until renderNextFrame returns false; a null job fails at once.
     */
    private static void run(ExportJob job) {
        assertNotNull(job);
        DeltaTracker.Timer timer = new DeltaTracker.Timer(20f, 0L);
        int steps = 0;
        while (job.renderNextFrame(timer)) {
            // 1000 steps is a hard cap, so a job that never ends fails instead of hanging.
            assertTrue(++steps < 1000, "export did not end");
        }
        assertFalse(job.isRunning());
        assertNull(FlashReplay.EXPORT_JOB);
    }

    private static void assertPassed(ExportDeliverable deliverable) {
        assertEquals(ExportDeliverableStatus.SUCCEEDED, deliverable.status());
        assertEquals(ExportValidationReport.Status.PASSED, deliverable.validationReport().status(),
                () -> String.valueOf(deliverable.validationReport().issues()));
    }

    /**
     * Reads the catalog file fresh and matches on the normalized absolute output path. reduce
     * keeps the last match, so the newest record wins when one path was exported more than once.
     */
    private static ExportDeliverable deliverable(Path output) {
        ExportDeliverableCatalog catalog = new ExportDeliverableCatalog(
                FlashReplayDataDirectories.exportDeliverablesCatalogFile(FlashReplay.getPublicDataDirectory()));
        return catalog.records().stream()
                .filter(record -> record.outputPath().equals(output.toAbsolutePath().normalize().toString()))
                .reduce((a, b) -> b)
                .orElseThrow();
    }

    private static ExportSettings settings(VideoContainer container, Path output, int start, int end) {
        return settings(container, output, start, end, WIDTH, HEIGHT);
    }

    private static ExportSettings settings(VideoContainer container, Path output, int start, int end, int width, int height) {
        // Image sequences get no codec or encoder and the "%04d" pattern; other containers get
        // H.264 with libx264 and no pattern.
        boolean png = container.isImageSequence();
        // A random UUID in the name keeps each settings object distinct.
        return new ExportSettings("test-" + UUID.randomUUID(), new EditorState(), Vec3.ZERO, 0f, 0f, width, height,
                start, end, FPS, false, container, png ? null : VideoCodec.H264, png ? null : "libx264", 0, false,
                false, true, false, false, AudioCodec.AAC, output, png ? "%04d" : null);
    }

    private static ExportSettings settings(Path output, int start, int end, boolean resetRng, Vec3 camera, float yaw, float pitch) {
        return new ExportSettings("test-" + UUID.randomUUID(), new EditorState(), camera, yaw, pitch, WIDTH, HEIGHT, start, end, FPS,
                resetRng, VideoContainer.PNG_SEQUENCE, null, null, 0, false, false, true, false, false, AudioCodec.AAC, output, "%04d");
    }

    /**
     * Looks for an executable named exactly as given in each PATH entry; returns false when PATH
     * is unset.
     */
    private static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, tool))) return true;
        }
        return false;
    }
}
