package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.screen.RecoverRecordingsScreen;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Static access to the editor state of the open replay. States come from the installed backend
 * (the cinematic project store); without one, from an in-memory backend that keeps one state and
 * saves it as {@code <editor_states>/<uuid>.json}.
 *
 * <p>The first time a replay's state is fetched in a session, the autosaves are checked: after a
 * crash with autosaves newer than the last save, a recovery prompt is offered.
 */
public final class EditorStateManager {

    private static final int MAX_EDITOR_STATE_JSON_BYTES = 16 * 1024 * 1024;
    private static final long AUTOSAVE_INTERVAL_MILLIS = 30_000L;

    private static final Object LOCK = new Object();
    private static volatile EditorStateBackend backend = new InMemoryBackend();
    private static final Set<UUID> recoveryChecked = new HashSet<>();
    @Nullable
    private static volatile EditorAutosaveManager.RecoveryOffer pendingRecovery;

    private static long lastAutosaveMillis;
    private static int lastAutosaveModCount = -1;
    @Nullable
    private static EditorState lastAutosavedState;

    private EditorStateManager() {
    }

    @Nullable
    public static EditorState getCurrent() {
        return backend.current();
    }

    /**
     * The state for a replay, loaded or created on first use.
     */
    public static EditorState get(UUID replayUuid) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        EditorState state = backend.get(replayUuid);
        boolean firstFetch;
        synchronized (LOCK) {
            firstFetch = recoveryChecked.add(replayUuid);
        }
        if (firstFetch) {
            checkForRecovery(replayUuid);
        }
        return state;
    }

    public static <T> Optional<T> currentBackend(Class<T> type) {
        EditorStateBackend current = backend;
        return type.isInstance(current) ? Optional.of(type.cast(current)) : Optional.empty();
    }

    public static void saveIfNeeded() {
        backend.saveIfNeeded();
    }

    /**
     * Puts a persistent backend in place. The in-memory state, if any, is saved first.
     */
    public static void installBackend(EditorStateBackend newBackend) {
        Objects.requireNonNull(newBackend, "newBackend");
        synchronized (LOCK) {
            EditorStateBackend previous = backend;
            if (previous != newBackend) {
                previous.reset();
            }
            backend = newBackend;
        }
    }

    /**
     * Saves and closes whatever is open and goes back to the in-memory backend.
     */
    public static void reset() {
        synchronized (LOCK) {
            backend.reset();
            backend = new InMemoryBackend();
            lastAutosavedState = null;
            lastAutosaveModCount = -1;
        }
    }

    /**
     * Queues an autosave of the current state when it has unsaved edits made since the last
     * autosave and the interval has passed. Runs on the client tick, with no stamp of the state
     * held (the autosave takes the write lock).
     */
    public static void tick() {
        EditorStateBackend current = backend;
        EditorState state = current.current();
        UUID replayUuid = current.boundReplayUuid();
        // Only unsaved edits are autosaved; a state that matches its save needs no snapshot.
        if (state == null || replayUuid == null || !state.isDirty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (state == lastAutosavedState && state.modCount == lastAutosaveModCount) {
            return;
        }
        if (now - lastAutosaveMillis < AUTOSAVE_INTERVAL_MILLIS) {
            return;
        }
        EditorAutosaveManager autosave = EditorAutosaveManager.getInstance();
        if (autosave == null) {
            return;
        }
        lastAutosaveMillis = now;
        lastAutosavedState = state;
        lastAutosaveModCount = state.modCount;
        autosave.autosave(replayUuid, state);
    }

    // ---- crash recovery ----

    public static boolean hasPendingRecoveryOffer() {
        return pendingRecovery != null;
    }

    /**
     * Drops the pending offer and deletes its autosaves.
     */
    public static void discardPendingRecovery() {
        EditorAutosaveManager.RecoveryOffer offer = pendingRecovery;
        pendingRecovery = null;
        EditorAutosaveManager autosave = EditorAutosaveManager.getInstance();
        if (offer != null && offer.replayUuid() != null && autosave != null) {
            autosave.discard(offer.replayUuid());
        }
    }

    private static void checkForRecovery(UUID replayUuid) {
        EditorAutosaveManager autosave = EditorAutosaveManager.getInstance();
        if (autosave == null) {
            return;
        }
        EditorAutosaveManager.RecoveryOffer offer;
        try {
            offer = autosave.checkForRecovery(replayUuid);
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to check editor autosaves for replay {}", replayUuid, e);
            return;
        }
        if (!offer.shouldOffer()) {
            return;
        }
        pendingRecovery = offer;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.setScreen(new RecoverRecordingsScreen(
                minecraft.screen,
                Component.translatable("flashreplay.editor_recovery.title"),
                Component.translatable("flashreplay.editor_recovery.text"),
                EditorStateManager::onRecoveryChoice)));
    }

    private static void onRecoveryChoice(RecoverRecordingsScreen.RecoveryOption option) {
        EditorAutosaveManager.RecoveryOffer offer = pendingRecovery;
        if (offer == null) {
            return;
        }
        switch (option) {
            case RECOVER -> {
                pendingRecovery = null;
                EditorStateBackend current = backend;
                if (offer.recoveredState() != null && Objects.equals(current.boundReplayUuid(), offer.replayUuid())) {
                    current.replaceCurrentState(offer.recoveredState());
                }
            }
            // Skipping keeps the autosaves, so the offer comes back next time.
            case SKIP -> pendingRecovery = null;
            case DELETE -> discardPendingRecovery();
        }
    }

    /**
     * Keeps the state of one replay in memory and saves it next to the other editor states.
     */
    private static final class InMemoryBackend implements EditorStateBackend {
        // Volatile and read without the monitor: current() is called from everywhere, also by
        // threads holding a stamp of the state, and must never wait on a save in progress.
        @Nullable
        private volatile UUID replayUuid;
        @Nullable
        private volatile EditorState state;

        @Override
        public synchronized EditorState get(UUID replayUuid) {
            EditorState current = this.state;
            if (current == null || !replayUuid.equals(this.replayUuid)) {
                saveIfNeeded();
                current = load(replayUuid);
                this.replayUuid = replayUuid;
                this.state = current;
            }
            return current;
        }

        @Nullable
        @Override
        public EditorState current() {
            return state;
        }

        @Nullable
        @Override
        public UUID boundReplayUuid() {
            return replayUuid;
        }

        @Override
        public void saveIfNeeded() {
            EditorState current = state;
            UUID uuid = replayUuid;
            if (current == null || uuid == null || !current.isDirty()) {
                return;
            }
            // Serialised under the state's write lock, like an autosave; the file is written after
            // the lock is released.
            long stamp = current.acquireWrite();
            String json;
            try {
                json = EditorStateCodec.toJson(current);
            } finally {
                current.release(stamp);
            }
            Path path = saveFile(uuid);
            try {
                Files.createDirectories(path.getParent());
                DurableFiles.writeTextReplacingWithOldBackup(path, json);
                current.markSaved();
            } catch (IOException e) {
                FlashReplay.LOGGER.error("Unable to save editor state {}", path, e);
            }
        }

        @Override
        public synchronized void replaceCurrentState(EditorState recovered) {
            Objects.requireNonNull(recovered, "recovered");
            recovered.markDirty();
            this.state = recovered;
        }

        @Override
        public synchronized void reset() {
            saveIfNeeded();
            this.state = null;
            this.replayUuid = null;
        }

        /**
         * The saved state when a readable one exists, otherwise a new one. An unreadable file is
         * left in place (its ".old" copy too) and a new state is used.
         */
        private static EditorState load(UUID replayUuid) {
            for (Path dir : FlashReplay.getEditorStateDirectories()) {
                Path path = dir.resolve(replayUuid + ".json");
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                try {
                    return EditorStateCodec.fromJson(DurableFiles.readTextCapped(path, MAX_EDITOR_STATE_JSON_BYTES));
                } catch (IOException | RuntimeException e) {
                    FlashReplay.LOGGER.warn("Unable to read editor state {}; starting a new one", path, e);
                }
            }
            return new EditorState();
        }

        private static Path saveFile(UUID replayUuid) {
            return FlashReplay.getEditorStateDirectories().getFirst().resolve(replayUuid + ".json");
        }
    }
}
