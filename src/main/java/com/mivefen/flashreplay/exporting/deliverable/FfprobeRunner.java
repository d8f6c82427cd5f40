/*
 * Runs ffprobe on a media file to get its streams and container format as JSON, and turns every
 * outcome into an FfprobeProbeResult instead of throwing. probe builds the command and hands it to
 * a CommandRunner. The default runner starts the process with stderr merged into stdout and reads
 * that output on a daemon thread. It then waits up to the timeout and collects whatever the reader
 * captured, capped at 1 MiB. Timeouts, non-zero exits, interruption and I/O or runtime errors all
 * become warnings, so only a clean exit reaches the JSON parser.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class FfprobeRunner {
    /**
     * 1,048,576 bytes; output beyond this is dropped and a truncation note is appended.
     */
    static final int MAX_FFPROBE_OUTPUT_BYTES = 1024 * 1024;

    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Extra wait for the reader thread once the process has ended or been killed; if the reader is
     * still busy, the output is reported as an empty string.
     */
    private static final Duration OUTPUT_DRAIN_TIMEOUT = Duration.ofSeconds(1);

    private final Path executable;
    private final Duration timeout;
    /**
     * Does the actual execution; the package-private constructor lets a runner that starts no real
     * process take its place.
     */
    private final CommandRunner commandRunner;

    public FfprobeRunner() {
        // A bare name, so the operating system's executable lookup decides which ffprobe runs.
        this(Path.of("ffprobe"), DEFAULT_TIMEOUT, FfprobeRunner::runProcess);
    }

    FfprobeRunner(Path executable, Duration timeout, CommandRunner commandRunner) {
        this.executable = executable;
        this.timeout = timeout;
        this.commandRunner = commandRunner;
    }

    public FfprobeProbeResult probe(Path mediaFile) {
        // "-v error" limits ffprobe's own logging to errors, and those lines share the stream with
        // the JSON because stderr is merged.
        List<String> command = List.of(
            executable.toString(),
            "-v",
            "error",
            "-print_format",
            "json",
            "-show_streams",
            "-show_format",
            mediaFile.toString()
        );

        try {
            FfprobeProcessResult result = commandRunner.run(command, timeout);
            // Checked before the exit code because a timed-out result carries the placeholder exit
            // code -1.
            if (result.timedOut()) {
                return FfprobeProbeResult.warning("ffprobe timed out after " + timeout.toMillis() + " ms");
            }
            if (result.exitCode() != 0) {
                return FfprobeProbeResult.warning(
                    "ffprobe failed with exit code " + result.exitCode() + ": " + result.output().strip()
                );
            }
            // Only a zero exit is parsed; a RuntimeException thrown while parsing is caught below
            // and becomes a warning.
            return FfprobeProbeResult.report(FfprobeReport.fromJson(result.output()));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so code further up still sees the interruption after it
            // is turned into a warning.
            Thread.currentThread().interrupt();
            return FfprobeProbeResult.warning("ffprobe was interrupted");
        } catch (IOException | RuntimeException ex) {
            return FfprobeProbeResult.warning("ffprobe could not validate export: " + ex.getMessage());
        }
    }

    private static FfprobeProcessResult runProcess(List<String> command, Duration timeout)
        throws IOException, InterruptedException {
        // Merging stderr lets one reader drain both streams, so an unread stderr pipe cannot stall
        // the process.
        Process process = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .start();
        // Output is drained on a separate thread so a full pipe cannot block the process.
        ProcessOutputDrain output = ProcessOutputDrain.start(process.getInputStream());

        boolean finished;
        try {
            finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Kills the child before rethrowing so it does not keep running after the caller gave
            // up waiting.
            process.destroyForcibly();
            throw ex;
        }
        if (!finished) {
            // Killing the process ends its output stream, which lets the reader finish; whatever
            // it read within the drain timeout is kept.
            process.destroyForcibly();
            return new FfprobeProcessResult(-1, output.await(OUTPUT_DRAIN_TIMEOUT), true);
        }
        return new FfprobeProcessResult(process.exitValue(), output.await(OUTPUT_DRAIN_TIMEOUT), false);
    }

    static String readProcessOutputCapped(InputStream input) throws IOException {
        // One byte past the cap is read to tell whether the output was truncated.
        byte[] bytes = input.readNBytes(MAX_FFPROBE_OUTPUT_BYTES + 1);
        // Example: exactly 1,048,576 bytes are returned whole; 1,048,577 or more yield the first
        // 1,048,576 plus the note, and a cut through a multi-byte UTF-8 character decodes as a
        // replacement character.
        if (bytes.length <= MAX_FFPROBE_OUTPUT_BYTES) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return new String(bytes, 0, MAX_FFPROBE_OUTPUT_BYTES, StandardCharsets.UTF_8)
            + "\n[ffprobe output truncated after " + MAX_FFPROBE_OUTPUT_BYTES + " bytes]";
    }

    @FunctionalInterface
    interface CommandRunner {
        FfprobeProcessResult run(List<String> command, Duration timeout) throws IOException, InterruptedException;
    }

    private static final class ProcessOutputDrain {
        /**
         * Released once, after the read ends by success or failure; await blocks on it.
         */
        private final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Starts as "" so a reader that never sets a value still yields an empty string.
         */
        private final AtomicReference<String> output = new AtomicReference<>("");

        private static ProcessOutputDrain start(InputStream input) {
            ProcessOutputDrain drain = new ProcessOutputDrain();
            Thread t = FlashReplayThreads.newPlatform("FlashReplay ffprobe output", () -> drain.read(input));
            // A daemon thread, so a read that never returns does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
            return drain;
        }

        private void read(InputStream input) {
            // try-with-resources closes the process stream when reading ends.
            try (input) {
                output.set(readProcessOutputCapped(input));
            } catch (IOException ex) {
                // On a read error, the exception message replaces the output and may be null.
                output.set(ex.getMessage());
            } finally {
                finished.countDown();
            }
        }

        private String await(Duration timeout) throws InterruptedException {
            // Gives "" rather than a partial result when the reader has not finished in time.
            if (!finished.await(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                return "";
            }
            return output.get();
        }
    }
}
