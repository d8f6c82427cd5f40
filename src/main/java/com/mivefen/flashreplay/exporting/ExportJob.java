package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogWriter;
import com.mivefen.flashreplay.compat.IrisApiWrapper;
import com.mivefen.flashreplay.editor.ui.windows.ExportDoneWindow;
import com.mivefen.flashreplay.exporting.deliverable.CinematicExportSidecarPlan;
import com.mivefen.flashreplay.exporting.deliverable.CinematicExportSidecarPlanner;
import com.mivefen.flashreplay.exporting.deliverable.ExportCompletionProbeResult;
import com.mivefen.flashreplay.exporting.deliverable.ExportCompletionProbeValidator;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableCatalog;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableFactory;
import com.mivefen.flashreplay.exporting.deliverable.ExportDiagnosticsSidecarWriter;
import com.mivefen.flashreplay.exporting.deliverable.ExportSidecar;
import com.mivefen.flashreplay.exporting.deliverable.ExportSidecarBundleWriter;
import com.mivefen.flashreplay.exporting.deliverable.FfprobeRunner;
import com.mivefen.flashreplay.exporting.png.ExportCancellationPolicy;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

/**
 * One export run. The constructor only records the settings (it may run on a file dialog's
 * thread); the game's run loop then calls {@link #renderNextFrame} once per frame on the render
 * thread instead of drawing a normal frame. The first call sets the run up, each call moves the
 * replay to the next planned frame, renders it and hands the read-back to the encoder, and the
 * call after the last frame finishes the output, checks it and records the deliverable. A failed
 * or cancelled run leaves nothing at the output path.
 */
public class ExportJob {
    private static final int DOWNLOAD_QUEUE_SIZE = 3;
    /** Throw-away frames before the first real one, so loading screens and chunk uploads settle. */
    private static final int FIRST_FRAME_DUMMY_FRAMES = 3;
    private static final Duration FFMPEG_LOOKUP_TIMEOUT = Duration.ofSeconds(10);
    private static final int MAX_CLIENT_TICKS_PER_FRAME = 10;
    private static final long PROGRESS_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private static final long SEED_SALT_ENTITY = 0x5DEECE66DL;
    private static final long SEED_SALT_TICK = 0x9E3779B97F4A7C15L;

    private final ExportSettings settings;
    private final UUID deliverableId;
    private final ExportCancellation cancellation = new ExportCancellation();
    private final Progress progress = new Progress();
    private final int width;
    private final int height;
    private final Random mathRandom = new Random(SEED_SALT_TICK);
    /** A seek of the replay server is done once the server says the tick's packets are sent. */
    private final ExportServerTickGate serverTickGate = new ExportServerTickGate();

    private volatile boolean running = true;
    private volatile boolean shouldChangeFramebufferSize = true;
    private volatile double currentTick;

    private boolean started;
    private List<ExportFrameTickSchedule.Frame> frames = List.of();
    private int frameIndex;
    private int clientTicksRun;
    private double audioCarry;
    @Nullable private ExportTempOutput.Plan tempOutput;
    @Nullable private FrameEncoder encoder;
    @Nullable private SaveableFramebufferQueue downloader;
    @Nullable private RenderTarget infoRenderTarget;
    @Nullable private NativeImage thumbnail;
    @Nullable private Random particleRandom;
    private int particleRandomTick = Integer.MIN_VALUE;
    private boolean guiHidden;
    private boolean hideGuiBefore;
    private int mainTargetWidthBefore;
    private int mainTargetHeightBefore;
    /** The shader pack in use before the export switched it ("" when shaders were off); null when untouched. */
    @Nullable private String shaderPackBefore;

    public ExportJob(ExportSettings settings) {
        this.settings = settings;
        this.deliverableId = settings.deliverableId() != null ? settings.deliverableId() : UUID.randomUUID();
        int scale = settings.ssaa() ? 2 : 1;
        this.width = settings.resolutionX() * scale;
        this.height = settings.resolutionY() * scale;
        this.currentTick = settings.startTick();
    }

    public ExportSettings getSettings() {
        return settings;
    }

    public boolean isRunning() {
        return running;
    }

    /** The replay tick being drawn, with its fraction. */
    public double getCurrentTickDouble() {
        return currentTick;
    }

    /** Width of the frames the game draws; twice the output width with supersampling. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean shouldChangeFramebufferSize() {
        return shouldChangeFramebufferSize;
    }

    public void setShouldChangeFramebufferSize(boolean shouldChangeFramebufferSize) {
        this.shouldChangeFramebufferSize = shouldChangeFramebufferSize;
    }

    public Progress progress() {
        return progress;
    }

    public RenderTarget infoRenderTarget() {
        return infoRenderTarget;
    }

    /** The replay server has sent the viewers the packets of the tick a frame waits for (network thread). */
    public void onServerTickFinished() {
        serverTickGate.complete();
    }

    /** The replay server failed to reach the tick a frame waits for; that frame fails with the cause. */
    public void onServerTickFailed(Throwable cause) {
        serverTickGate.fail(cause);
    }

    /** Asks the run to stop; it ends at its next frame and leaves no output. */
    public void cancel() {
        cancellation.markCancelled(ExportJobQueue::stopDraining);
    }

    /**
     * Runs one step of the export on the render thread. Returns false once the job has ended
     * (finished, failed or cancelled) and was taken off {@link FlashReplay#EXPORT_JOB}.
     */
    public boolean renderNextFrame(DeltaTracker.Timer timer) {
        if (!running) {
            return false;
        }
        try {
            if (cancellation.isCancelled()) {
                finishCancelled();
                return false;
            }
            if (!started) {
                started = true;
                start();
            }
            if (frameIndex < frames.size()) {
                ExportTickContext ctx = ExportTickContext.of(frames.get(frameIndex), frames.size());
                moveTo(ctx);
                ctx.applyTimer(timer);
                ExportPauseScreenDrain.run(this, ctx, timer, frameIndex == 0 ? FIRST_FRAME_DUMMY_FRAMES : 0);
                ExportFrameRenderer.Result result = ExportFrameRenderer.render(this, ctx, timer, encoder, downloader, audioCarry);
                audioCarry = result.audioSamples();
                frameIndex++;
                if (result.cancel()) {
                    cancel();
                }
                return true;
            }
            finishCompleted();
            return false;
        } catch (Throwable t) {
            finishFailed(t);
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Set-up and frame stepping
    // ------------------------------------------------------------------------------------------

    private void start() throws IOException {
        FlashReplay.LOGGER.info("[Flash Replay] Export to {} started ({}x{} @ {} fps, {})", settings.output(),
                settings.resolutionX(), settings.resolutionY(), settings.framerate(), settings.container().text());
        frames = planFrames(settings);
        Path ffmpeg = settings.container().isImageSequence() ? null : resolveFfmpeg();

        tempOutput = ExportTempOutput.Plan.forOutput(settings.output());
        Path parent = settings.output().toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        tempOutput.discard();
        encoder = FrameEncoder.open(settings, tempOutput.temp(), ffmpeg);
        downloader = new SaveableFramebufferQueue(settings.resolutionX(), settings.resolutionY(), DOWNLOAD_QUEUE_SIZE);

        // The export moves the replay itself, frame by frame.
        ReplayServer server = FlashReplay.getReplayServer();
        if (server != null) {
            server.requestReplayPause();
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        mainTargetWidthBefore = main.width;
        mainTargetHeightBefore = main.height;
        if (main.width != width || main.height != height) {
            main.resize(width, height);
        }
        Window window = minecraft.getWindow();
        infoRenderTarget = new TextureTarget("Flash Replay export info", Math.max(1, window.getWidth()),
                Math.max(1, window.getHeight()), false);
        if (settings.noGui()) {
            hideGuiBefore = minecraft.options.hideGui;
            guiHidden = true;
            minecraft.options.hideGui = true;
        }
        // A queued or restored export starts from the camera pose taken when it was set up;
        // camera keyframes move the camera from there.
        if (minecraft.player != null) {
            minecraft.player.snapTo(settings.initialCameraPosition(), settings.initialCameraYaw(), settings.initialCameraPitch());
        }
        applyExportShaderPack();
        progress.startNanos = System.nanoTime();
    }

    /** The export's shader pack: "" keeps the current one, "none" turns shaders off, else a pack name. */
    private void applyExportShaderPack() {
        if (!IrisApiWrapper.isIrisAvailable()) {
            return;
        }
        String choice = FlashReplay.getConfig().internalExport.exportShaderPack;
        if (choice == null || choice.isBlank()) {
            return;
        }
        shaderPackBefore = IrisApiWrapper.isShaderPackInUse() ? IrisApiWrapper.currentShaderPackName() : "";
        if ("none".equals(choice)) {
            IrisApiWrapper.setShadersEnabled(false);
        } else {
            IrisApiWrapper.applyShaderPack(choice);
        }
    }

    /** Puts back the shader pack in use before the export, or turns shaders off if none was. */
    private void restoreShaderPack() {
        String before = shaderPackBefore;
        shaderPackBefore = null;
        if (before == null) {
            return;
        }
        if (before.isEmpty()) {
            IrisApiWrapper.setShadersEnabled(false);
        } else if (before.equals(IrisApiWrapper.currentShaderPackName())) {
            IrisApiWrapper.setShadersEnabled(true);
        } else {
            IrisApiWrapper.applyShaderPack(before);
        }
    }

    /** The frames of the range, one frame for a single tick, or one frame per still tick. */
    static List<ExportFrameTickSchedule.Frame> planFrames(ExportSettings settings) {
        if (settings.stillTicks() == null && settings.startTick() == settings.endTick()) {
            return List.of(new ExportFrameTickSchedule.Frame(0, 0.0, 0.0, false));
        }
        if (settings.stillTicks() != null) {
            List<ExportFrameTickSchedule.Frame> stills = new ArrayList<>();
            for (int tick : settings.stillTicks()) {
                double offset = tick - settings.startTick();
                stills.add(new ExportFrameTickSchedule.Frame(stills.size(), offset, offset, false));
            }
            return stills;
        }
        return ExportFrameTickSchedule.exportFrames(settings.editorState(), settings.startTick(), settings.endTick(),
                settings.framerate());
    }

    private static Path resolveFfmpeg() {
        FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
        if (provisioner == null || !provisioner.blockUntilReady(FFMPEG_LOOKUP_TIMEOUT)) {
            throw new IllegalStateException("FFmpeg was not found"
                    + (provisioner == null ? "" : ": " + provisioner.detail()));
        }
        return provisioner.resolvedBinary().orElseThrow(() -> new IllegalStateException("FFmpeg was not found"));
    }

    /**
     * Moves the replay server to the frame's whole tick and runs the client ticks up to its client
     * tick. Without a replay server (nothing to seek) only the client side moves.
     */
    private void moveTo(ExportTickContext ctx) {
        currentTick = settings.startTick() + ctx.clientTick();
        ReplayServer server = FlashReplay.getReplayServer();
        if (server != null) {
            int serverTick = settings.startTick() + (int) Math.floor(ctx.serverTick());
            if (server.getReplayTick() != serverTick || ctx.frameIndex() == 0) {
                ExportServerTickGate.Request request = serverTickGate.begin();
                server.goToReplayTick(serverTick);
                serverTickGate.await(request);
                // Packets the server sent for the tick are handled here, as the run loop would.
                Minecraft.getInstance().runAllTasks();
            }
        }
        // After a seek (stills far apart) the client catches up with a few ticks, not with every
        // tick in between.
        int clientTicks = (int) Math.floor(ctx.clientTick());
        int catchUp = Math.min(MAX_CLIENT_TICKS_PER_FRAME, clientTicks - clientTicksRun);
        clientTicksRun = Math.max(clientTicksRun, clientTicks);
        updateClientFreeze(ctx.frozen());
        for (int i = 0; i < catchUp; i++) {
            runClientTick(ctx.frozen());
        }
    }

    public void runClientTick(boolean frozen) {
        updateClientFreeze(frozen);
        Minecraft.getInstance().tick();
    }

    public void updateClientFreeze(boolean frozen) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.level.tickRateManager().setFrozen(frozen);
        }
    }

    /** Hands every finished download to the encoder in capture order; waitForAll also drains the rest. */
    void submitDownloadedFrames(FrameEncoder frameEncoder, SaveableFramebufferQueue queue, boolean waitForAll) {
        for (SaveableFramebufferQueue.DownloadedFrame frame : queue.drainDownloaded(waitForAll)) {
            if (thumbnail == null) {
                // The encoder closes the frame, so the Export Done card keeps a copy of the first.
                NativeImage image = frame.image();
                thumbnail = new NativeImage(NativeImage.Format.RGBA, image.getWidth(), image.getHeight(), false);
                MemoryUtil.memCopy(image.pixels, thumbnail.pixels, Math.min(image.size, thumbnail.size));
            }
            frameEncoder.encode(frame.image(), frame.audio());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Deterministic randomness (reset RNG)
    // ------------------------------------------------------------------------------------------

    private int currentClientTick() {
        return (int) Math.floor(currentTick);
    }

    public long getInitialEntitySeedForCurrentClientTick() {
        return mix(currentClientTick() ^ SEED_SALT_ENTITY);
    }

    public long getSeedForCurrentClientTick() {
        return mix(currentClientTick() * SEED_SALT_TICK);
    }

    /** Reseeded at each client tick, so the same tick draws the same particles in every export. */
    @Nullable
    public Random getParticleRandom() {
        int tick = currentClientTick();
        if (particleRandom == null || particleRandomTick != tick) {
            particleRandom = new Random(mix(tick));
            particleRandomTick = tick;
        }
        return particleRandom;
    }

    public double nextMathRandomDouble() {
        return mathRandom.nextDouble();
    }

    private static long mix(long value) {
        long z = value + SEED_SALT_TICK;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // ------------------------------------------------------------------------------------------
    // Endings
    // ------------------------------------------------------------------------------------------

    private void finishCompleted() throws IOException {
        submitDownloadedFrames(encoder, downloader, true);
        int writtenFrames = encoder.finish();
        closeResources();
        tempOutput.moveToOutput();
        long bytes = outputBytes(settings.output());
        double seconds = writtenFrames / settings.framerate();
        FlashReplay.LOGGER.info("[Flash Replay] Export finished: {} frames, {} bytes -> {}", writtenFrames, bytes, settings.output());
        recordCompleted(writtenFrames, seconds, bytes);
        end();
    }

    private void finishCancelled() {
        FlashReplay.LOGGER.info("[Flash Replay] Export to {} cancelled", settings.output());
        try {
            int inflight = encoder == null ? 0 : encoder.submittedFrames();
            if (encoder != null && settings.container().isImageSequence()
                    && ExportCancellationPolicy.evaluate(true, inflight) == ExportCancellationPolicy.Action.DRAIN_THEN_FINALIZE) {
                encoder.finish();
            }
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.debug("Draining a cancelled PNG export failed", e);
        } finally {
            closeResources();
        }
        if (tempOutput != null && !cancellation.shouldMoveToOutput(tempOutput)) {
            tempOutput.discard();
        }
        recordLifecycle(catalog -> catalog.upsert(ExportDeliverableFactory.fromCancelledExport(deliverableId,
                recordSettings(), dataRoot(), Clock.systemUTC())));
        ExportJobQueue.clearActiveLease(settings);
        end();
    }

    private void finishFailed(Throwable failure) {
        FlashReplay.LOGGER.error("[Flash Replay] Export to {} failed", settings.output(), failure);
        closeResources();
        if (tempOutput != null) {
            tempOutput.discard();
        }
        String message = failure.getMessage() == null ? failure.toString() : failure.getMessage();
        if (failure.getCause() != null) {
            // A failed replay server tick says what failed.
            message += ": " + failure.getCause();
        }
        ExportJobQueue.markFailed(settings, message);
        end();
    }

    /**
     * Gives the game back its GUI, freeze state, framebuffer size and shader pack, and frees the
     * export slot.
     */
    private void end() {
        running = false;
        shouldChangeFramebufferSize = false;
        if (thumbnail != null) {
            thumbnail.close();
            thumbnail = null;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (guiHidden) {
                minecraft.options.hideGui = hideGuiBefore;
            }
            restoreShaderPack();
            updateClientFreeze(false);
            RenderTarget main = minecraft.getMainRenderTarget();
            if (mainTargetWidthBefore > 0 && (main.width != mainTargetWidthBefore || main.height != mainTargetHeightBefore)) {
                main.resize(mainTargetWidthBefore, mainTargetHeightBefore);
            }
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.warn("Restoring the game after the export failed", e);
        } finally {
            FlashReplay.finishExportJob(this);
        }
    }

    private void closeResources() {
        FrameEncoder openEncoder = encoder;
        encoder = null;
        if (openEncoder != null) {
            try {
                openEncoder.close();
            } catch (RuntimeException e) {
                FlashReplay.LOGGER.warn("Closing the export encoder failed", e);
            }
        }
        SaveableFramebufferQueue openQueue = downloader;
        downloader = null;
        if (openQueue != null) {
            try {
                openQueue.close();
            } catch (RuntimeException e) {
                FlashReplay.LOGGER.warn("Closing the export read-back failed", e);
            }
        }
        RenderTarget info = infoRenderTarget;
        if (info != null) {
            info.destroyBuffers();
        }
    }

    /** Shows the finished export in the Export Done window, which takes the thumbnail. */
    private void showFinished(ExportSettings recorded, long bytes, double seconds, ExportDeliverable deliverable) {
        NativeImage cardThumbnail = thumbnail;
        thumbnail = null;
        try {
            ExportDoneWindow.addFinishedExport(new ExportDoneWindow.FinishedExportEntry(recorded, cardThumbnail, bytes,
                    seconds, Files.isDirectory(recorded.output()), deliverable));
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to show the finished export", e);
            if (cardThumbnail != null) {
                cardThumbnail.close();
            }
        }
    }

    /** Checks the output, writes the sidecars and records the deliverable. */
    private void recordCompleted(int writtenFrames, double seconds, long bytes) {
        ExportSettings recorded = recordSettings();
        Path dataRoot = dataRoot();
        ExportCompletionProbeResult check = ExportCompletionProbeValidator.validateIfProbeable(recorded, writtenFrames,
                seconds, bytes, new FfprobeRunner()::probe);
        List<String> warnings = new ArrayList<>(check.diagnosticsWarnings());
        List<ExportSidecar> sidecars = new ArrayList<>();
        try {
            CinematicExportSidecarPlan plan = CinematicExportSidecarPlanner.planWithDiagnostics(dataRoot, recorded);
            warnings.addAll(plan.warnings());
            sidecars.addAll(ExportSidecarBundleWriter.write(dataRoot, deliverableId, plan.bundle()));
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to write the export's sidecars", e);
            warnings.add("Sidecars were not written: " + e.getMessage());
        }
        sidecars.add(ExportDiagnosticsSidecarWriter.sidecarFor(deliverableId));
        ExportDeliverable deliverable = ExportDeliverableFactory.fromCompletedExport(deliverableId, recorded, dataRoot,
                writtenFrames, seconds, bytes, Clock.systemUTC(), sidecars, check.validationReport(), warnings);
        recordLifecycle(catalog -> {
            catalog.upsert(deliverable);
            ExportDiagnosticsSidecarWriter.write(dataRoot, deliverable);
        });
        CaptureClipCatalogWriter.recordTakeExport(FlashReplayDataDirectories.captureCatalogFile(dataRoot), dataRoot, recorded);
        ExportJobQueue.clearActiveLease(settings);
        showFinished(recorded, bytes, seconds, deliverable);
    }

    private ExportSettings recordSettings() {
        return settings.deliverableId() == null ? settings.withDeliverableId(deliverableId) : settings;
    }

    private static Path dataRoot() {
        return FlashReplay.getPublicDataDirectory();
    }

    private interface CatalogWrite {
        void write(ExportDeliverableCatalog catalog) throws IOException;
    }

    private static void recordLifecycle(CatalogWrite write) {
        try {
            write.write(new ExportDeliverableCatalog(FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot())));
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to record the export in the deliverables catalog", e);
        }
    }

    /** Size of the output file, or the sum of the files in a PNG sequence folder. */
    private static long outputBytes(Path output) throws IOException {
        if (!Files.isDirectory(output)) {
            return Files.size(output);
        }
        try (Stream<Path> files = Files.list(output)) {
            long total = 0;
            for (Path file : files.toList()) {
                if (Files.isRegularFile(file)) {
                    total += Files.size(file);
                }
            }
            return total;
        }
    }

    /**
     * Progress of the run: render time spent in the game renderer, the HUD labels (logged every
     * few seconds) and the cancel key. Each finished frame is shown in the window.
     */
    public final class Progress {
        public long renderTimeNanos;
        private long startNanos;
        private long lastLogNanos;

        /** Shows the frame and returns whether the user asked to cancel (Escape). */
        public boolean finishFrame(RenderTarget main, RenderTarget info, int frameIndex, int totalFrames) {
            Window window = Minecraft.getInstance().getWindow();
            int done = frameIndex + 1;
            long elapsed = System.nanoTime() - startNanos;
            long remaining = done <= 0 ? 0 : elapsed / done * Math.max(0, totalFrames - done);
            ExportRenderHudModel hud = ExportRenderHudModel.of(settings, done, totalFrames, formatDuration(elapsed), formatDuration(remaining),
                    "Press [ESC] to cancel", false);
            long now = System.nanoTime();
            if (now - lastLogNanos >= PROGRESS_LOG_INTERVAL_NANOS || done == totalFrames) {
                lastLogNanos = now;
                FlashReplay.LOGGER.info("[Flash Replay] {} | {} | {}", hud.framesLabel(), hud.elapsedLabel(), hud.etaLabel());
            }
            main.blitToScreen();
            window.updateDisplay(null);
            return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
        }

        private static String formatDuration(long nanos) {
            long seconds = Math.max(0, nanos / 1_000_000_000L);
            return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
