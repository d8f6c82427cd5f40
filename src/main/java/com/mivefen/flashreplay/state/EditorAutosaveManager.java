package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over the autosave store, the background writer and the
 * clean-shutdown marker as one unit. The data-directory roots are resolved
 * lazily at first use.
 */
public final class EditorAutosaveManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EditorAutosaveManager.class);

    private static final long SHUTDOWN_FLUSH_TIMEOUT_MS = 10_000L;

    private static final Object LOCK = new Object();
    private static volatile EditorAutosaveManager instance;

    private final EditorAutosaveStore store;
    private final EditorAutosaveService service;
    private final CleanShutdownMarker marker;
    private volatile Boolean previousRunCrashed;

    EditorAutosaveManager(EditorAutosaveStore store, EditorAutosaveService service, CleanShutdownMarker marker) {
        this.store = Objects.requireNonNull(store);
        this.service = Objects.requireNonNull(service);
        this.marker = Objects.requireNonNull(marker);
    }

    /**
     * The process-wide instance, created on first access. Returns null if the
     * data directory cannot be resolved in the current environment; callers
     * treat that as "autosave unavailable".
     */
    @Nullable
    public static EditorAutosaveManager getInstance() {
        // Double-checked locking; the volatile field makes a published instance fully visible.
        EditorAutosaveManager local = instance;
        if (local != null) return local;
        synchronized (LOCK) {
            if (instance != null) return instance;
            Path dataDir;
            try {
                dataDir = FlashReplay.getPublicDataDirectory();
            } catch (RuntimeException | LinkageError exception) {
                // Failure is not cached, so the next call tries to resolve the directory again.
                return null;
            }
            Path autosaveFolder = FlashReplayDataDirectories.editorAutosaveFolder(dataDir);
            Path markerFile = FlashReplayDataDirectories.cleanShutdownMarkerFile(dataDir);
            EditorAutosaveStore newStore = new EditorAutosaveStore(autosaveFolder);
            instance = new EditorAutosaveManager(newStore, new EditorAutosaveService(newStore), new CleanShutdownMarker(markerFile));
            return instance;
        }
    }

    /** The on-disk autosave slots. */
    EditorAutosaveStore store() {
        return this.store;
    }

    /** The clean-shutdown marker. */
    CleanShutdownMarker marker() {
        return this.marker;
    }

    /**
     * Serializes {@code state} under its write lock and queues the JSON plus
     * the supplied {@code replayUuid} for the background writer.
     */
    public void autosave(UUID replayUuid, EditorState state) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        Objects.requireNonNull(state, "state");
        long stamp = state.acquireWrite();
        String json;
        try {
            json = EditorStateCodec.toJson(state);
        } catch (RuntimeException exception) {
            // A serialization failure only skips this autosave.
            LOGGER.warn("Skipping editor autosave for replay {}: serialization failed", replayUuid, exception);
            // A serialization failure only skips this autosave; nothing is queued.
            return;
        } finally {
            // The lock covers only serialization. It is released before the disk write is queued,
            // so I/O never runs under it.
            state.release(stamp);
        }
        autosave(replayUuid, json);
    }

    public void autosave(UUID replayUuid, String json) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        Objects.requireNonNull(json, "json");
        this.service.enqueue(replayUuid, json, System.currentTimeMillis());
    }

    /**
     * Launch preflight: consume the previous run's marker and remember whether
     * it exited cleanly. Idempotent.
     */
    public void captureLaunchCrashState() {
        if (this.previousRunCrashed != null) return;
        synchronized (this) {
            if (this.previousRunCrashed == null) {
                // Consuming deletes the marker, so a second consume would wrongly report a crash.
                // The double check on the volatile field ensures only the first caller consumes
                // it.
                this.previousRunCrashed = !this.marker.consumeCleanShutdown();
            }
        }
    }

    public boolean previousRunCrashed() {
        if (this.previousRunCrashed == null) {
            captureLaunchCrashState();
        }
        // Treats a still-unset value as no crash.
        return Boolean.TRUE.equals(this.previousRunCrashed);
    }

    /**
     * Clean-exit path. Stops (and flushes) the autosave worker FIRST, then
     * writes the marker.
     */
    public void onCleanExit() {
        // The worker is stopped and flushed before the marker is written. shutdown returns after
        // the timeout even if the worker is still running, and the marker is written regardless.
        this.service.shutdown(SHUTDOWN_FLUSH_TIMEOUT_MS);
        this.marker.writeCleanExit();
    }

    /**
     * Startup recovery decision for {@code replayUuid}. Discards the autosaves
     * when the decision says so; otherwise returns the newest readable
     * snapshot without deleting it.
     */
    public RecoveryOffer checkForRecovery(UUID replayUuid) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        boolean cleanShutdown = !previousRunCrashed();
        EditorAutosaveStore.Snapshot newest = this.store.newestSnapshot(replayUuid);
        // -1 means no snapshot exists. manualMillis uses the same -1 for no manual save.
        long newestMillis = newest == null ? -1L : newest.timestampMillis();
        long manualMillis = manualSaveMillis(replayUuid);
        EditorAutosaveStore.RecoveryDecision decision = EditorAutosaveStore.decide(cleanShutdown, newestMillis, manualMillis);
        switch (decision) {
            case NO_AUTOSAVE -> {
                return RecoveryOffer.none(decision);
            }
            case DISCARD_CLEAN_EXIT, DISCARD_MANUAL_NEWER -> {
                // Both discard outcomes delete every autosave for this replay.
                this.store.discardAll(replayUuid);
                return RecoveryOffer.none(decision);
            }
            case OFFER_RECOVERY -> {
                EditorState recovered = this.store.loadNewestReadable(replayUuid);
                if (recovered == null) {
                    // Unreadable snapshots are reported as NO_AUTOSAVE and are left on disk.
                    return RecoveryOffer.none(EditorAutosaveStore.RecoveryDecision.NO_AUTOSAVE);
                }
                return RecoveryOffer.offer(decision, recovered, replayUuid);
            }
            default -> {
                return RecoveryOffer.none(decision);
            }
        }
    }

    /** Explicit user discard. */
    public void discard(UUID replayUuid) {
        this.store.discardAll(replayUuid);
    }

    private static long manualSaveMillis(UUID replayUuid) {
        // A backend with its own store (the cinematic project's take state) saves there, not in the folders below.
        Optional<Path> storeSave = EditorStateManager.currentBackend(EditorStateBackend.class)
                .filter(backend -> replayUuid.equals(backend.boundReplayUuid()))
                .map(EditorStateBackend::savedStatePath);
        if (storeSave.isPresent()) return mtimeOrNegative(storeSave.get());
        List<Path> dirs;
        try {
            // If the directories cannot be resolved, it acts as though no manual save exists.
            dirs = FlashReplay.getEditorStateDirectories();
        } catch (RuntimeException | LinkageError exception) {
            return -1L;
        }
        long newest = -1L;
        for (Path dir : dirs) {
            // Takes the newest modification time of "<uuid>.json" across all editor-state
            // directories.
            Path manual = dir.resolve(replayUuid + ".json");
            long millis = mtimeOrNegative(manual);
            if (millis > newest) newest = millis;
        }
        return newest;
    }

    private static long mtimeOrNegative(Path path) {
        // -1 for a missing file and also for an unreadable timestamp.
        if (!Files.exists(path)) return -1L;
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return -1L;
        }
    }

    /** The outcome of a startup recovery check. */
    public record RecoveryOffer(EditorAutosaveStore.RecoveryDecision decision,
                                @Nullable EditorState recoveredState,
                                @Nullable UUID replayUuid) {
        static RecoveryOffer none(EditorAutosaveStore.RecoveryDecision decision) {
            return new RecoveryOffer(decision, null, null);
        }

        static RecoveryOffer offer(EditorAutosaveStore.RecoveryDecision decision, EditorState state, UUID uuid) {
            return new RecoveryOffer(decision, state, uuid);
        }

        public boolean shouldOffer() {
            // An offer needs both the decision and a loaded state.
            return this.decision == EditorAutosaveStore.RecoveryDecision.OFFER_RECOVERY && this.recoveredState != null;
        }

        public @Nullable EditorState recoveredState() {
            return this.recoveredState;
        }

        public @Nullable UUID replayUuid() {
            return this.replayUuid;
        }
    }
}
