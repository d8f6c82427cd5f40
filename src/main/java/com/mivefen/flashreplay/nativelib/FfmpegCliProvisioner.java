/*
 * Finds a local FFmpeg executable that actually runs and tracks that lookup for callers.
 * initialize creates one shared instance; ensureReadyAsync starts a background thread running
 * resolveSynchronously, which tries the configured path, the bare binary name, platform install
 * folders, then the game directory's ffmpeg folder, probing each with "-version" and publishing
 * the first that works. State moves from UNRESOLVED through RESOLVING to READY or FAILED; a
 * failure waits FAILED_RETRY_INTERVAL before another lookup. updateConfiguredPath resets
 * everything and bumps a generation counter so an older lookup cannot publish. It also checks
 * whether a binary lists libx264 and derives an os-arch platform id.
 */
package com.mivefen.flashreplay.nativelib;

import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds a local FFmpeg executable. Flash Replay does not download or distribute FFmpeg.
 */
public final class FfmpegCliProvisioner {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay-ffmpeg-cli");
    /**
     * Used both for the watchdog kill and for each waitFor in the probes.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(15);
    static final Duration FAILED_RETRY_INTERVAL = Duration.ofSeconds(30);
    /**
     * Bytes past these caps are not read; the encoders listing gets the larger cap because it is
     * longer than the version text.
     */
    private static final int PROBE_OUTPUT_CAP = 64 * 1024;
    private static final int ENCODERS_OUTPUT_CAP = 512 * 1024;

    /**
     * Written once under the class lock in initialize; get returns null before that.
     */
    private static volatile FfmpegCliProvisioner instance;

    private final Path gameDir;
    private final String platform;
    private final List<Path> commonInstallCandidates;
    /**
     * Volatile because updateConfiguredPath writes it under the lock while the resolver thread
     * reads it without one.
     */
    private volatile String configuredPath;

    public enum Source {CONFIG, PATH, COMMON_INSTALL, MINECRAFT_SCAN, NONE}

    public enum State {UNRESOLVED, RESOLVING, READY, FAILED}

    /**
     * The status fields are volatile so polling readers such as blockUntilReady see the worker's
     * updates without locking.
     */
    private volatile State state = State.UNRESOLVED;
    private volatile Source source = Source.NONE;
    private volatile Path resolved;
    private volatile String detail = "";
    /**
     * 0 means no failure time is recorded, which shouldStartResolve treats as allowing a retry at
     * once.
     */
    private volatile long lastFailureNanos;
    /**
     * Last resolver thread started, guarded by this; tells whether a RESOLVING lookup is still
     * running.
     */
    private Thread worker;
    /**
     * Guarded by this; bumped by updateConfiguredPath so a lookup started earlier does not publish
     * its result.
     */
    private long generation;

    private FfmpegCliProvisioner(Path gameDir, String platform, String configuredPath) {
        this(gameDir, platform, configuredPath, defaultCommonInstallCandidates(platform));
    }

    private FfmpegCliProvisioner(Path gameDir, String platform, String configuredPath, List<Path> commonInstallCandidates) {
        this.gameDir = gameDir;
        this.platform = platform;
        this.configuredPath = configuredPath;
        // List.copyOf keeps an unmodifiable copy and rejects null entries.
        this.commonInstallCandidates = List.copyOf(commonInstallCandidates);
    }

    /**
     * The cacheRoot argument is only logged; this provisioner does not store FFmpeg binaries.
     */
    public static synchronized FfmpegCliProvisioner initialize(Path cacheRoot, Path gameDir, String configuredPath) {
        // Later calls return the existing instance and ignore their arguments, including a
        // different configuredPath.
        if (instance == null) {
            instance = new FfmpegCliProvisioner(gameDir, detectPlatform(), configuredPath);
            LOG.info("[FR-FFMPEG-CLI] platform={} cacheRoot={}", instance.platform, cacheRoot);
        }
        return instance;
    }

    public static FfmpegCliProvisioner get() {
        return instance;
    }

    static FfmpegCliProvisioner forTesting(Path cacheRoot, Path gameDir, String platform, String configuredPath) {
        // Bypasses the shared instance; with no install candidates only the configured path, the
        // bare name and the game directory are probed.
        return new FfmpegCliProvisioner(gameDir, platform, configuredPath, List.of());
    }

    static FfmpegCliProvisioner forTesting(
            Path cacheRoot,
            Path gameDir,
            String platform,
            String configuredPath,
            List<Path> commonInstallCandidates
    ) {
        return new FfmpegCliProvisioner(gameDir, platform, configuredPath, commonInstallCandidates);
    }

    public State state() {
        return state;
    }

    public Source source() {
        return source;
    }

    public String detail() {
        return detail;
    }

    public String platform() {
        return platform;
    }

    /** Updates discovery input and discards cached results, so the next request resolves again right away. */
    public synchronized void updateConfiguredPath(String configuredPath) {
        this.configuredPath = configuredPath;
        this.resolved = null;
        this.source = Source.NONE;
        this.detail = "";
        this.lastFailureNanos = 0L;
        this.state = State.UNRESOLVED;
        // A running worker is not stopped; because its captured generation no longer matches, it
        // drops its result, and a new lookup may start alongside it.
        this.generation++;
    }

    public boolean isReady() {
        return state == State.READY && resolved != null;
    }

    public boolean requiresUserSetup() {
        return state == State.FAILED && resolved == null;
    }

    public Optional<Path> resolvedBinary() {
        return Optional.ofNullable(resolved);
    }

    /**
     * Locates a local FFmpeg binary asynchronously. Failed lookups retry only after
     * {@link #FAILED_RETRY_INTERVAL}.
     */
    public synchronized void ensureReadyAsync() {
        // Runs under the lock so two callers cannot both pass this check and start two workers.
        if (!shouldStartResolve(System.nanoTime())) {
            return;
        }
        state = State.RESOLVING;
        detail = "locating FFmpeg...";
        // The thread discards resolveSynchronously's return value; results reach callers only
        // through the fields set by publish.
        worker = FlashReplayThreads.newPlatform("flashreplay-ffmpeg-cli-resolve", this::resolveSynchronously);
        worker.start();
    }

    boolean shouldStartResolve(long nowNanos) {
        // A READY result is kept until updateConfiguredPath resets it.
        if (state == State.READY) {
            return false;
        }
        // A RESOLVING state whose worker has ended lets a new lookup start, so resolution cannot
        // stay stuck.
        if (state == State.RESOLVING && worker != null && worker.isAlive()) {
            return false;
        }
        // Example: a failure at 10 s seen at 25 s gives 15 s, under 30 s, so false; at 40 s it
        // gives 30 s, so true.
        return state != State.FAILED
                || lastFailureNanos == 0L
                || nowNanos - lastFailureNanos >= FAILED_RETRY_INTERVAL.toNanos();
    }

    /**
     * Answers the first-launch prompt. Nothing is downloaded: the failure wait is dropped and the
     * local lookup runs again at once, so an FFmpeg installed meanwhile is picked up.
     */
    public synchronized void requestDownload() {
        if (state == State.READY) {
            return;
        }
        // Clearing the timestamp makes shouldStartResolve pass immediately even within the retry
        // wait.
        lastFailureNanos = 0L;
        LOG.info("[FR-FFMPEG-CLI] download requested; FFmpeg is not bundled, looking for a local install again");
        ensureReadyAsync();
    }

    long lastFailureNanosForTesting() {
        return lastFailureNanos;
    }

    /**
     * Ensures resolution has started, then waits until it completes or the timeout expires.
     * Blocks the calling thread, so it should not run on the render/client thread.
     */
    public boolean blockUntilReady(Duration timeout) {
        if (isReady()) {
            return true;
        }
        // If a recent failure is still inside the retry wait, no lookup starts and the loop below
        // returns false on its first pass.
        ensureReadyAsync();
        long deadline = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadline) {
            if (state == State.READY) {
                return true;
            }
            if (state == State.FAILED) {
                return false;
            }
            try {
                // Polls every 100 ms; an interrupt restores the flag and gives false.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isReady();
    }

    Optional<Path> resolveSynchronously() {
        long gen;
        // The generation is captured before the slow probes so a reset during them is noticed at
        // publish time.
        synchronized (this) {
            gen = generation;
        }
        Path cfg = candidatePath(configuredPath);
        if (cfg != null && isWorkingFfmpeg(cfg)) {
            return publish(cfg, Source.CONFIG, gen);
        }

        // A bare name makes the process launch search the system PATH.
        Path onPath = Path.of(binaryName());
        if (isWorkingFfmpeg(onPath)) {
            return publish(onPath, Source.PATH, gen);
        }

        for (Path commonInstall : commonInstallCandidates) {
            if (isWorkingFfmpeg(commonInstall)) {
                return publish(commonInstall, Source.COMMON_INSTALL, gen);
            }
        }

        // Resolves to gameDir/ffmpeg/ffmpeg, or ffmpeg.exe on Windows.
        Path scan = gameDir == null ? null : gameDir.resolve("ffmpeg").resolve(binaryName());
        if (scan != null && isWorkingFfmpeg(scan)) {
            return publish(scan, Source.MINECRAFT_SCAN, gen);
        }

        synchronized (this) {
            // A lookup made stale by updateConfiguredPath exits without touching state.
            if (gen != generation) {
                return Optional.empty();
            }
            resolved = null;
            source = Source.NONE;
            // This timestamp starts the retry wait checked by shouldStartResolve.
            lastFailureNanos = System.nanoTime();
            state = State.FAILED;
            detail = "no local ffmpeg found - install ffmpeg, add it to PATH, "
                    + "place it in the .minecraft/ffmpeg folder, or set its path in Flash Replay preferences";
            LOG.info("[FR-FFMPEG-CLI] no local ffmpeg; export stays blocked until ffmpeg is installed or configured");
        }
        return Optional.empty();
    }

    private synchronized Optional<Path> publish(Path binary, Source how, long gen) {
        // Results from an older generation are dropped so they cannot overwrite a newer configured
        // path's state.
        if (gen != generation) {
            return Optional.empty();
        }
        resolved = binary;
        source = how;
        state = State.READY;
        detail = "";
        LOG.info("[FR-FFMPEG-CLI] resolved ffmpeg via {} -> {}", how, binary);
        return Optional.of(binary);
    }

    /** Returns true only if the candidate exists, starts, prints FFmpeg's version, and exits normally. */
    static boolean isWorkingFfmpeg(Path candidate) {
        if (candidate == null) {
            return false;
        }
        Process process = null;
        CompletableFuture<Void> watchdog = null;
        try {
            // Standard error is merged into the output so the version text is read whichever
            // stream it goes to.
            process = new ProcessBuilder(candidate.toString(), "-hide_banner", "-version")
                    .redirectErrorStream(true)
                    .start();
            // If the child hangs without closing its output, the watchdog's kill ends the blocking
            // read below.
            watchdog = killAfterProbeTimeout(process);
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(readCapped(in, PROBE_OUTPUT_CAP), StandardCharsets.UTF_8);
            }
            // A child still running after this wait is killed and counted as not working.
            if (!process.waitFor(PROBE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return false;
            }
            // Needs exit code 0 and, ignoring case, "ffmpeg version" within the first 64 KiB.
            return process.exitValue() == 0
                    && output.toLowerCase(Locale.ROOT).contains("ffmpeg version");
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Cancelling stops a late kill; the final kill leaves no probe process running
            // whichever path was taken.
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Returns {@code false} only when the candidate is null or a successful {@code -encoders} listing
     * lacks the {@code libx264} encoder. A binary that cannot be probed (fails to start, times out,
     * or exits non-zero) is assumed to provide it.
     */
    static boolean advertisesLibx264(Path candidate) {
        if (candidate == null) {
            return false;
        }
        Process process = null;
        CompletableFuture<Void> watchdog = null;
        try {
            process = new ProcessBuilder(candidate.toString(), "-hide_banner", "-encoders")
                    .redirectErrorStream(true)
                    .start();
            watchdog = killAfterProbeTimeout(process);
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(readCapped(in, ENCODERS_OUTPUT_CAP), StandardCharsets.UTF_8);
            }
            // Unlike isWorkingFfmpeg, a timeout here counts as the encoder being present.
            if (!process.waitFor(PROBE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return true;
            }
            // A non-zero exit counts as present; a zero exit is true only if "libx264" appears
            // within the first 512 KiB.
            return process.exitValue() != 0 || encodersListHasLibx264(output);
        } catch (IOException e) {
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } finally {
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /** True when an {@code ffmpeg -encoders} listing advertises the {@code libx264} token. Null-safe and pure. */
    static boolean encodersListHasLibx264(String encodersOutput) {
        return encodersOutput != null && encodersOutput.contains("libx264");
    }

    String binaryName() {
        // For example "windows-x86_64" gives "ffmpeg.exe" and "linux-arm64" gives "ffmpeg".
        return platform.startsWith("windows") ? "ffmpeg.exe" : "ffmpeg";
    }

    static List<Path> defaultCommonInstallCandidates(String platform) {
        // A null platform becomes "", which matches no branch and yields an empty list.
        String normalized = platform == null ? "" : platform.toLowerCase(Locale.ROOT);
        String binary = normalized.startsWith("windows") ? "ffmpeg.exe" : "ffmpeg";
        if (normalized.startsWith("macosx")) {
            return List.of(
                    Path.of("/opt/homebrew/bin", binary),
                    Path.of("/usr/local/bin", binary),
                    Path.of("/opt/local/bin", binary),
                    Path.of("/usr/bin", binary)
            );
        }
        if (normalized.startsWith("linux")) {
            return List.of(
                    Path.of("/usr/local/bin", binary),
                    Path.of("/usr/bin", binary),
                    Path.of("/bin", binary),
                    Path.of("/snap/bin", binary)
            );
        }
        if (normalized.startsWith("windows")) {
            return List.of(
                    Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"))
                            .resolve("ffmpeg").resolve("bin").resolve(binary),
                    Path.of(System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)"))
                            .resolve("ffmpeg").resolve("bin").resolve(binary)
            );
        }
        return List.of();
    }

    /** Kills a child that outlives the probe timeout, which also ends the blocking read. */
    private static CompletableFuture<Void> killAfterProbeTimeout(Process process) {
        // After the timeout, destroyForcibly runs on the common pool unless the future is
        // cancelled first.
        return CompletableFuture.runAsync(process::destroyForcibly,
                CompletableFuture.delayedExecutor(PROBE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS));
    }

    private static Path candidatePath(String configured) {
        // Null or blank skips the configured step; surrounding spaces are trimmed, so " /opt/ff "
        // becomes /opt/ff.
        return configured == null || configured.isBlank() ? null : Path.of(configured.trim());
    }

    private static byte[] readCapped(InputStream in, int cap) throws IOException {
        byte[] buf = new byte[Math.min(cap, 8192)];
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        int n;
        // Stops at the cap or when read returns 0 or -1; each write is trimmed, so with cap 64
        // KiB, 60 KiB held and 8 KiB read, only 4 KiB is kept.
        while (acc.size() < cap && (n = in.read(buf)) > 0) {
            acc.write(buf, 0, Math.min(n, cap - acc.size()));
        }
        return acc.toByteArray();
    }

    /** Returns a lowercase {@code os-arch} identifier from JVM system properties. */
    static String detectPlatform() {
        // Missing properties become "", which gives "unknown-unknown".
        return detectPlatform(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    static String detectPlatform(String osName, String osArch) {
        String os = osName.toLowerCase(Locale.ROOT);
        String arch = osArch.toLowerCase(Locale.ROOT);
        // Mac is tested before Windows because "darwin" contains "win"; "Linux" matches through
        // "nux".
        String o = os.contains("mac") || os.contains("darwin") ? "macosx"
                : os.contains("win") ? "windows"
                : os.contains("nux") || os.contains("nix") || os.contains("aix") ? "linux"
                : "unknown";
        // Known aliases collapse to one name and any other arch passes through lowercased, so
        // "Windows 11" with "amd64" gives "windows-x86_64" and "Linux" with "ppc64le" gives
        // "linux-ppc64le".
        String a = arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64") ? "x86_64"
                : arch.equals("aarch64") || arch.equals("arm64") ? "arm64"
                : arch.equals("x86") || arch.equals("i386") || arch.equals("i486")
                        || arch.equals("i586") || arch.equals("i686") ? "x86"
                : arch.isEmpty() ? "unknown" : arch;
        return o + "-" + a;
    }

}
