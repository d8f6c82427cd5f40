package com.mivefen.flashreplay.exporting.cli;

import com.mivefen.flashreplay.exporting.VideoWriter;
import com.mivefen.flashreplay.util.FlashReplayThreads;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VideoWriter} that streams rendered frames to an FFmpeg process started by
 * {@link CliEncodeCommand#build} and keeps audio capture outside the FFmpeg stdin contract.
 *
 * <p>{@link #encode} blocks on a synchronous pipe write, and {@link #finish}
 * blocks on {@code Process.waitFor}. When audio is requested, the video is first
 * written to an intermediate file and then muxed with the captured audio in a
 * second ffmpeg pass.
 */
public final class CliFFmpegVideoWriter implements VideoWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/cli-ffmpeg-writer");

    /**
     * Caps the stderr lines kept for failure messages; the video pass and the audio mux both add
     * to the same ring.
     */
    static final int STDERR_RING_LINES = 200;
    /**
     * Default stall limit: ffmpeg is killed when no frame is accepted for 60 seconds.
     */
    private static final long DEFAULT_PER_FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60L);
    /**
     * Applies to each wait on its own, so the video pass and the audio mux may each take up to 600
     * seconds.
     */
    private static final long FINALIZE_TIMEOUT_SECONDS = 600L;
    /**
     * A frame at least this large skips the buffer and goes straight to the pipe; for example,
     * 1920x1080 RGBA is 8,294,400 bytes.
     */
    private static final int STDIN_BUFFER_BYTES = 1024 * 1024;

    private final CliEncodeRequest request;
    private final List<String> command;
    private final List<String> audioMuxCommand;
    @Nullable private final Path intermediateVideoPath;
    private final AudioFrameSink audioSink;
    private final long perFrameTimeoutNanos;
    private final int frameBytes;
    private final byte[] frameBuffer;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);

    @Nullable private Process process;
    @Nullable private OutputStream stdin;
    @Nullable private Thread stderrPump;
    @Nullable private Thread stdoutPump;
    @Nullable private FfmpegProcessWatchdog watchdog;

    private final StderrRing stderrRing = new StderrRing(STDERR_RING_LINES);

    public CliFFmpegVideoWriter(Path ffmpeg, CliEncodeRequest request) {
        this(ffmpeg, request, AudioFrameSink.NO_OP, DEFAULT_PER_FRAME_TIMEOUT_NANOS);
    }

    /**
     * Creates a writer with an explicit audio sink and per-frame watchdog timeout.
     * A request that carries audio requires a sink other than {@link AudioFrameSink#NO_OP}.
     */
    public CliFFmpegVideoWriter(
            Path ffmpeg,
            CliEncodeRequest request,
            AudioFrameSink audioSink,
            long perFrameTimeoutNanos) {
        // With audio requested but no real sink, the mux pass would have no captured audio to
        // combine with the video.
        if (request.audio() != null && audioSink == AudioFrameSink.NO_OP) {
            throw new IllegalArgumentException("audio export requires a real AudioFrameSink");
        }
        this.request = request;
        // Audio requests encode to a sibling intermediate file first, and the mux pass writes the
        // real output path.
        this.intermediateVideoPath = request.audio() == null ? null : intermediateVideoPath(request.outputPath());
        CliEncodeRequest videoPassRequest = intermediateVideoPath == null
                ? request
                : videoOnlyRequest(request, intermediateVideoPath.toString());
        this.command = CliEncodeCommand.build(ffmpeg, videoPassRequest);
        this.audioMuxCommand = intermediateVideoPath == null
                ? List.of()
                : CliEncodeCommand.buildAudioMux(ffmpeg, request, intermediateVideoPath);
        this.audioSink = audioSink;
        this.perFrameTimeoutNanos = perFrameTimeoutNanos;
        // Bytes per tightly packed RGBA frame, for example 1920 * 1080 * 4 = 8,294,400.
        // multiplyExact throws ArithmeticException instead of wrapping on huge sizes.
        this.frameBytes = Math.multiplyExact(Math.multiplyExact(request.width(), request.height()), 4);
        this.frameBuffer = new byte[frameBytes];
    }

    /**
     * Rebuilds the request with outputPath as the target and null for the component between color
     * and output format. This is the request for the first pass when audio is muxed later.
     */
    static CliEncodeRequest videoOnlyRequest(CliEncodeRequest request, String outputPath) {
        return new CliEncodeRequest(
                request.width(),
                request.height(),
                request.framerate(),
                request.videoEncoder(),
                request.outputPixelFormat(),
                request.bitrate(),
                request.crf(),
                request.color(),
                null,
                request.outputFormat(),
                request.faststart(),
                outputPath);
    }

    /**
     * Examples: "/out/clip.mp4" gives "/out/clip.video-only.mp4", "clip" gives
     * "clip.video-only.tmp", and ".cfg" (dot at index 0) gives ".cfg.video-only.tmp". A path with
     * no file name gives "flashreplay-export.video-only.tmp".
     */
    static Path intermediateVideoPath(String outputPath) {
        Path output = Path.of(outputPath);
        Path fileNamePath = output.getFileName();
        String fileName = fileNamePath == null ? "flashreplay-export" : fileNamePath.toString();
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : ".tmp";
        Path intermediateName = Path.of(stem + ".video-only" + ext);
        Path parent = output.getParent();
        return parent == null
                ? intermediateName
                : parent.resolve(intermediateName);
    }

    private void ensureStarted() {
        // Only the first caller launches ffmpeg. If the launch throws, started stays true, so
        // later calls do not retry and the next frame write fails with "ffmpeg stdin not open".
        if (!started.compareAndSet(false, true)) {
            return;
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to launch ffmpeg: " + command.get(0), e);
        }
        this.process = p;
        this.stdin = new BufferedOutputStream(p.getOutputStream(), STDIN_BUFFER_BYTES);
        // stderr pump keeps the ring buffer populated for diagnostics;
        // both pumps keep the output pipes drained so ffmpeg never blocks
        // on a full pipe.
        this.stderrPump = FlashReplayThreads.newPlatform(
                "Flash Replay FFmpeg stderr", () -> pumpStderr(p.getErrorStream()));
        this.stdoutPump = FlashReplayThreads.newPlatform(
                "Flash Replay FFmpeg stdout", () -> drainSilently(p.getInputStream()));
        this.watchdog = new FfmpegProcessWatchdog(
                perFrameTimeoutNanos,
                p::destroyForcibly,
                msg -> LOGGER.error("[FR-CLI-EXPORT] {}", msg));
        // Both pumps run before the first frame is written, so ffmpeg output can never fill a pipe
        // while encode blocks on stdin.
        stderrPump.start();
        stdoutPump.start();
        watchdog.start();
        // Arm the watchdog so a hang BEFORE the first frame write is also
        // detected; from here on `frameAccepted()` calls reseed it.
        watchdog.frameAccepted();
        LOGGER.info(
                "[FR-CLI-EXPORT] spawned ffmpeg ({}x{} @ {} fps -> {})",
                request.width(),
                request.height(),
                request.framerate(),
                intermediateVideoPath == null ? request.outputPath() : intermediateVideoPath);
    }

    @Override
    public void encode(NativeImage src, @Nullable FloatBuffer audioBuffer) {
        // The first encode call spawns ffmpeg lazily.
        ensureStarted();
        try {
            validateFrame(src);
            // Row padding (`src.size`) can exceed the nominal
            // `width * height * 4`, so we walk the buffer row-by-row and
            // copy only the first `width * 4` bytes per row into a tightly
            // packed scratch array — that's what ffmpeg expects on stdin.
            ByteBuffer pixels = MemoryUtil.memByteBuffer(src.pixels, (int) src.size);
            copyTightlyPacked(pixels, frameBuffer, src.getWidth(), src.getHeight(), srcStrideBytes(src));
            writeFrame(frameBuffer, frameBytes);
            // Audio is forwarded only after the video frame is fully written; a null buffer means
            // this frame carries no audio.
            if (audioBuffer != null) {
                audioSink.accept(audioBuffer);
            }
            // The deadline is reseeded only after both writes succeed, so a frame that throws
            // leaves the previous deadline running.
            watchdog().frameAccepted();
        } finally {
            // The writer owns src, which is closed even when validation or the write throws.
            src.close();
        }
    }

    @Override
    public boolean acceptsAudioInput() {
        // A NO_OP sink cannot be paired with an audio request (see the constructor), so in
        // practice this means "audio was requested".
        return request.audio() != null && audioSink != AudioFrameSink.NO_OP;
    }

    private void validateFrame(NativeImage src) {
        if (src.getWidth() != request.width() || src.getHeight() != request.height()) {
            throw new IllegalStateException(
                    "Frame " + src.getWidth() + "x" + src.getHeight()
                            + " does not match the encode request "
                            + request.width() + "x" + request.height());
        }
    }

    /**
     * Example: width 100, height 10 and size 4400 give a stride of 440; size 4000 gives 400.
     * Integer division drops any remainder.
     */
    private static int srcStrideBytes(NativeImage src) {
        // NativeImage doesn't expose row pitch directly; derive it from
        // size / height, never narrower than width * 4. Falls back to the
        // nominal width * 4 if the image has no rows.
        long rows = src.getHeight();
        if (rows <= 0L) {
            return src.getWidth() * 4;
        }
        long byteStride = src.size / rows;
        return (int) Math.max(byteStride, src.getWidth() * 4L);
    }

    private void writeFrame(byte[] data, int length) {
        OutputStream out = this.stdin;
        if (out == null) {
            throw new IllegalStateException("ffmpeg stdin not open");
        }
        try {
            out.write(data, 0, length);
        } catch (IOException e) {
            FfmpegProcessWatchdog wd = this.watchdog;
            // A pipe error right after a watchdog kill is reported as a stall, not as a plain
            // write failure.
            if (wd != null && wd.tripped()) {
                throw failWithStderr("ffmpeg was force-killed after stalling on a frame", e);
            }
            throw failWithStderr("ffmpeg stdin write failed", e);
        }
    }

    /**
     * Copies a possibly-row-padded byte buffer into a tightly packed
     * {@code width*4} destination array row-by-row.  When the source row
     * stride is exactly {@code width * 4}, this collapses to a single
     * {@link ByteBuffer#get(byte[], int, int)}.
     */
    static void copyTightlyPacked(
            ByteBuffer src, byte[] dst, int width, int height, int srcRowStrideBytes) {
        int tightRowBytes = width * 4;
        if (srcRowStrideBytes < tightRowBytes) {
            throw new IllegalArgumentException(
                    "source row stride " + srcRowStrideBytes
                            + " is narrower than the tight RGBA pitch " + tightRowBytes);
        }
        int needed = Math.multiplyExact(tightRowBytes, height);
        if (dst.length < needed) {
            throw new IllegalArgumentException(
                    "destination buffer " + dst.length + " < required " + needed);
        }
        // The fast path reads from absolute offset 0, whatever src's current position is;
        // duplicate() leaves src's own position and limit untouched.
        if (srcRowStrideBytes == tightRowBytes) {
            ByteBuffer view = src.duplicate();
            view.position(0).limit(needed);
            view.get(dst, 0, needed);
            return;
        }
        // Example: width 2 and stride 12 read 8 bytes from offsets 0, 12, 24 into 0, 8, 16. The
        // last row's padding never has to exist in src.
        ByteBuffer view = src.duplicate();
        for (int y = 0; y < height; y++) {
            int srcPos = Math.multiplyExact(y, srcRowStrideBytes);
            view.position(srcPos);
            view.get(dst, y * tightRowBytes, tightRowBytes);
        }
    }

    @Override
    public void finish() {
        // Never started, so there is no process to reap; only the sink is finalised, and its
        // failure is ignored.
        if (!started.get()) {
            // No frames were ever encoded; still finalise the audio sink
            // on a best-effort basis.
            try {
                audioSink.finish();
            } catch (RuntimeException ignored) {
                // Nothing to finalise; the sink may not even have opened.
            }
            return;
        }
        // A second finish() is a no-op; it does not rerun the wait or the mux.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // Finalise the PCM stream before asking ffmpeg to finalise so the
        // audio mux pass has a complete file to pick up.
        audioSink.finish();
        FfmpegProcessWatchdog wdDisarm = this.watchdog;
        if (wdDisarm != null) {
            // Disarm first so the watchdog's kill action does not fire
            // while we are still closing stdin or reaping the process.
            wdDisarm.disarm();
        }
        OutputStream out = this.stdin;
        if (out != null) {
            try {
                // Closing flushes the last buffered frame bytes and sends EOF, which is what lets
                // ffmpeg finalise and exit.
                out.close();
            } catch (IOException e) {
                throw failWithStderr("failed to close ffmpeg stdin", e);
            }
        }
        Process p = this.process;
        if (p == null) {
            return;
        }
        int exit;
        try {
            if (!p.waitFor(FINALIZE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                // The pumps are joined before failWithStderr so the ring holds ffmpeg's final
                // lines.
                joinPumps();
                throw failWithStderr(
                        "ffmpeg did not finalize within " + FINALIZE_TIMEOUT_SECONDS + "s", null);
            }
            exit = p.exitValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            throw new IllegalStateException("Interrupted while waiting for ffmpeg to finish", e);
        }
        joinPumps();
        FfmpegProcessWatchdog wd = this.watchdog;
        // Checked before the exit code: a killed process also exits nonzero, and the stall message
        // is the more precise cause. A trip during encoding still counts after disarm.
        if (wd != null && wd.tripped()) {
            throw failWithStderr("ffmpeg was force-killed after stalling", null);
        }
        if (exit != 0) {
            throw failWithStderr("ffmpeg exited with code " + exit, null);
        }
        LOGGER.info(
                "[FR-CLI-EXPORT] ffmpeg finished cleanly -> {}",
                intermediateVideoPath == null ? request.outputPath() : intermediateVideoPath);
        // The mux runs only after the video pass exited with 0.
        if (intermediateVideoPath != null) {
            runAudioMux();
        }
    }

    @Override
    public void close() {
        // Order: stop the watchdog, close stdin, kill a still-live process, join pumps, close the
        // sink, delete the intermediate file. After a successful finish, nothing is alive and the
        // intermediate file is already gone.
        FfmpegProcessWatchdog wd = this.watchdog;
        if (wd != null) {
            wd.close();
        }
        OutputStream out = this.stdin;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // close anyway
            }
        }
        Process p = this.process;
        if (p != null && p.isAlive()) {
            p.destroyForcibly();
            try {
                // The wait after the kill is bounded so close() cannot hang on a process that will
                // not die.
                p.waitFor(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        joinPumps();
        // Closing the audio sink also covers callers that never reached finish().
        try {
            audioSink.close();
        } catch (Exception ignored) {
            // best-effort cleanup
        }
        // A failed or abandoned export leaves no video-only file behind; deleteIfExists makes a
        // repeat harmless.
        deleteIntermediateVideoQuietly();
    }

    private FfmpegProcessWatchdog watchdog() {
        FfmpegProcessWatchdog wd = this.watchdog;
        if (wd == null) {
            throw new IllegalStateException("watchdog not started");
        }
        return wd;
    }

    /**
     * Each join is capped at 5 seconds, so a stuck pump delays shutdown by at most 10 seconds.
     */
    private void joinPumps() {
        joinQuietly(stderrPump);
        joinQuietly(stdoutPump);
    }

    private static void joinQuietly(@Nullable Thread t) {
        if (t == null) {
            return;
        }
        try {
            t.join(TimeUnit.SECONDS.toMillis(5L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void pumpStderr(InputStream err) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(err, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stderrRing.add(line);
            }
        } catch (IOException ignored) {
            // process closed, ring captured what we have
        }
    }

    /**
     * Output is discarded; reading it only keeps ffmpeg from blocking on a full stdout pipe.
     */
    private static void drainSilently(InputStream in) {
        byte[] scratch = new byte[8192];
        try {
            while (in.read(scratch) >= 0) {
                // discard
            }
        } catch (IOException ignored) {
            // process closed
        }
    }

    private IllegalStateException failWithStderr(String message, @Nullable Throwable cause) {
        String tail = stderrRing.tail();
        // The tail is appended only when stderr produced lines, so messages stay short when there
        // is nothing to show.
        String full = tail.isEmpty() ? message : message + "\n--- ffmpeg stderr (tail) ---\n" + tail;
        return cause == null
                ? new IllegalStateException(full)
                : new IllegalStateException(full, cause);
    }

    private void runAudioMux() {
        Path completedVideo = this.intermediateVideoPath;
        if (completedVideo == null) {
            return;
        }

        ProcessBuilder pb = new ProcessBuilder(audioMuxCommand);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
        Process mux;
        try {
            mux = pb.start();
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to launch ffmpeg audio mux: " + audioMuxCommand.getFirst(), e);
        }
        try {
            // Closing stdin at once gives the mux immediate EOF in case it reads from stdin.
            mux.getOutputStream().close();
        } catch (IOException ignored) {
            // The mux receives no stdin; closing is cleanup only.
        }

        // Mux stderr joins the same ring, so a mux failure message can also show lines left over
        // from the video pass.
        Thread muxStderr = FlashReplayThreads.newPlatform(
                "Flash Replay FFmpeg mux stderr", () -> pumpStderr(mux.getErrorStream()));
        Thread muxStdout = FlashReplayThreads.newPlatform(
                "Flash Replay FFmpeg mux stdout", () -> drainSilently(mux.getInputStream()));
        muxStderr.start();
        muxStdout.start();

        int exit;
        try {
            if (!mux.waitFor(FINALIZE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                mux.destroyForcibly();
                joinQuietly(muxStderr);
                joinQuietly(muxStdout);
                throw failWithStderr(
                        "ffmpeg audio mux did not finalize within " + FINALIZE_TIMEOUT_SECONDS + "s", null);
            }
            exit = mux.exitValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            mux.destroyForcibly();
            throw new IllegalStateException("Interrupted while waiting for ffmpeg audio mux to finish", e);
        }
        joinQuietly(muxStderr);
        joinQuietly(muxStdout);
        if (exit != 0) {
            throw failWithStderr("ffmpeg audio mux exited with code " + exit, null);
        }
        LOGGER.info("[FR-CLI-EXPORT] ffmpeg audio mux finished cleanly -> {}", request.outputPath());
        // The intermediate file is deleted only after a clean mux; on a failure it is left for
        // close() to remove.
        deleteIntermediateVideoQuietly();
    }

    private void deleteIntermediateVideoQuietly() {
        Path path = this.intermediateVideoPath;
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOGGER.warn("[FR-CLI-EXPORT] failed to delete intermediate video {}", path, e);
        }
    }

    /**
     * Bounded ring buffer of the most recent stderr lines, used to enrich
     * failure messages without dragging in unbounded log lines from a long
     * encode.
     */
    static final class StderrRing {
        private final int capacity;
        private final Deque<String> lines = new ArrayDeque<>();

        StderrRing(int capacity) {
            this.capacity = capacity;
        }

        /**
         * The capacity must be at least 1: with 0, removeFirst() on the empty deque throws
         * NoSuchElementException.
         */
        synchronized void add(String line) {
            if (lines.size() == capacity) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }

        /**
         * Synchronized because pump threads add lines while the failing thread reads the tail.
         */
        synchronized String tail() {
            return String.join("\n", lines);
        }
    }
}
