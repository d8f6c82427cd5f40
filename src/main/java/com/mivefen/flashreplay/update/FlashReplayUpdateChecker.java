/*
 * Checks on a virtual thread whether a newer mod build exists for the running Minecraft version,
 * and publishes the result through volatile fields that callers poll. checkAsync starts
 * checkBlocking, which gets the manifest text from a six-hour disk cache or an HTTP GET, parses it
 * with FlashReplayUpdateManifest, and compares versions in applyManifest. initialize must run
 * before get returns non-null, and later initialize calls return the first instance unchanged. A
 * failure while fetching, parsing or comparing is caught, sets State.FAILED and is logged.
 */
package com.mivefen.flashreplay.update;

import com.mivefen.flashreplay.storage.DurableFiles;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlashReplayUpdateChecker {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay-update");

    private static final String DEFAULT_BASE_URL =
            "https://releases.example/flash-replay/version-manifest";
    public static final String BASE_URL_PROPERTY = "flashreplay.update.baseUrl";
    private static final String MANIFEST_FILE = "version.json";
    private static final String CACHE_FILE = "last-check.json";
    /**
     * A cached manifest younger than this is reused instead of going to the network.
     */
    private static final long THROTTLE_MILLIS = Duration.ofHours(6).toMillis();
    /**
     * Cap on the manifest body; the cache read allows 256 extra bytes for the timestamp line
     * written in front of it.
     */
    private static final int MANIFEST_MAX_BYTES = 64 * 1024;

    public enum State { DISABLED, CHECKING, UP_TO_DATE, UPDATE_AVAILABLE, FAILED }

    public enum Severity { NONE, UPDATE, MANDATORY }

    private static volatile FlashReplayUpdateChecker instance;

    private final ModVersion current;
    private final String minecraftVersion;
    private final Path cacheRoot;
    private final boolean enabled;
    /**
     * Starts as UP_TO_DATE when enabled, even though no check has run yet.
     */
    private volatile State state;
    private volatile Severity severity = Severity.NONE;
    private volatile String latestVersion = "";
    private volatile String url = "";
    private volatile String notes = "";
    /**
     * Only read and written inside the synchronized checkAsync.
     */
    private Thread worker;

    private FlashReplayUpdateChecker(ModVersion current, String minecraftVersion, Path cacheRoot, boolean enabled) {
        this.current = current;
        this.minecraftVersion = minecraftVersion;
        this.cacheRoot = cacheRoot;
        this.enabled = enabled;
        this.state = enabled ? State.UP_TO_DATE : State.DISABLED;
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the arguments of any later
     * call are ignored.
     */
    public static synchronized FlashReplayUpdateChecker initialize(
            String currentVersion, String minecraftVersion, Path cacheRoot, boolean enabled) {
        if (instance == null) {
            instance = new FlashReplayUpdateChecker(
                    ModVersion.parse(currentVersion), minecraftVersion, cacheRoot, enabled);
            LOG.info("[FR-UPDATE] current={} mc={} enabled={}", currentVersion, minecraftVersion, enabled);
        }
        return instance;
    }

    public static FlashReplayUpdateChecker get() {
        return instance;
    }

    /**
     * Builds a separate instance that is not stored as the shared singleton.
     */
    static FlashReplayUpdateChecker forTesting(
            String currentVersion, String minecraftVersion, Path cacheRoot, boolean enabled) {
        return new FlashReplayUpdateChecker(
                ModVersion.parse(currentVersion), minecraftVersion, cacheRoot, enabled);
    }

    public State state() { return state; }
    public Severity severity() { return severity; }
    public String latestVersion() { return latestVersion; }
    public String currentVersion() { return current.raw(); }
    public String url() { return url; }
    public String notes() { return notes; }
    public boolean updateAvailable() { return state == State.UPDATE_AVAILABLE; }

    public synchronized void checkAsync() {
        if (!enabled) {
            state = State.DISABLED;
            return;
        }
        // Skips a second worker while one is still running; a CHECKING state whose thread has
        // already ended starts a new check.
        if (state == State.CHECKING && worker != null && worker.isAlive()) {
            return;
        }
        state = State.CHECKING;
        worker = FlashReplayThreads.startVirtual("flashreplay-update-check", this::checkBlocking);
    }

    /**
     * Runs the whole check on the caller's thread, so the returned state is final.
     */
    State checkForTesting() {
        checkBlocking();
        return state;
    }

    private void checkBlocking() {
        try {
            String json = throttledFetch();
            FlashReplayUpdateManifest manifest = FlashReplayUpdateManifest.parse(json);
            applyManifest(manifest);
        } catch (Exception e) {
            state = State.FAILED;
            LOG.info("[FR-UPDATE] check failed (non-fatal): {}", e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private String throttledFetch() throws IOException, InterruptedException {
        Path cache = cacheRoot.resolve("update").resolve(CACHE_FILE);
        long now = System.currentTimeMillis();
        // Cache layout: first line is the fetch time in epoch millis, the rest is the manifest body.
        try {
            if (Files.isRegularFile(cache)) {
                String cached = DurableFiles.readTextCapped(cache, MANIFEST_MAX_BYTES + 256);
                int sep = cached.indexOf('\n');
                // sep > 0 requires a non-empty timestamp before the first newline.
                if (sep > 0) {
                    long epoch = Long.parseLong(cached.substring(0, sep).trim());
                    // Example: a body fetched 2 hours ago is returned; one fetched 7 hours ago, or
                    // stamped in the future, falls through to a fresh fetch.
                    if (now - epoch >= 0 && now - epoch < THROTTLE_MILLIS) {
                        return cached.substring(sep + 1);
                    }
                }
            }
        } catch (RuntimeException | IOException ignored) {
        }
        String fresh = httpGet(baseUrl() + "/" + MANIFEST_FILE);
        // Validates before caching, so a malformed body is never written; a parse error propagates
        // to checkBlocking.
        FlashReplayUpdateManifest.parse(fresh);
        try {
            // A failed write is ignored, so the next check simply fetches again.
            DurableFiles.writeTextAtomically(cache, now + "\n" + fresh);
        } catch (IOException ignored) {
        }
        return fresh;
    }

    private void applyManifest(FlashReplayUpdateManifest manifest) {
        // Uses the per-Minecraft-version entry when present, otherwise the top-level latest.
        ModVersion latest = ModVersion.parse(manifest.latestFor(minecraftVersion));
        if (current.isOlderThan(latest)) {
            latestVersion = latest.raw();
            url = manifest.url() == null ? "" : manifest.url();
            notes = manifest.notes() == null ? "" : manifest.notes();
            String min = manifest.minimumSupported();
            // Example: current 1.2, latest 1.5, minimumSupported 1.3 gives MANDATORY; with
            // minimumSupported 1.1 or absent it gives UPDATE.
            severity = min != null && current.isOlderThan(ModVersion.parse(min))
                    ? Severity.MANDATORY : Severity.UPDATE;
            state = State.UPDATE_AVAILABLE;
            LOG.info("[FR-UPDATE] update available: {} (current {}, {})",
                    latest.raw(), current.raw(), severity);
        } else {
            severity = Severity.NONE;
            state = State.UP_TO_DATE;
            LOG.info("[FR-UPDATE] up to date (current {})", current.raw());
        }
    }

    private static String baseUrl() {
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null && !override.isBlank()) {
            return override.endsWith("/") ? override.substring(0, override.length() - 1) : override;
        }
        return DEFAULT_BASE_URL;
    }

    private static String httpGet(String url) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "FlashReplay")
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        HttpResponse<InputStream> response =
                client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // Closes the unread body so the connection is released before the error is thrown.
            response.body().close();
            throw new IOException("GET " + url + " -> HTTP " + response.statusCode());
        }
        try (InputStream in = response.body()) {
            // Reads at most MANIFEST_MAX_BYTES of the body before decoding it as UTF-8.
            byte[] bytes = DurableFiles.readBytesCapped(in, MANIFEST_MAX_BYTES, url);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
