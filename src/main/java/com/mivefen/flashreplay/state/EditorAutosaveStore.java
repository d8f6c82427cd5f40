package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the rolling autosave snapshots for the cinematic editor.
 *
 * <p>Each successful snapshot write keeps the newest {@code maxSnapshots} files
 * for that replay and deletes older ones after the new file has been written.
 *
 * <p>Crash recovery is conservative. Unreadable snapshots are skipped, and a
 * manual save that is at least as new as the newest autosave wins.
 */
public final class EditorAutosaveStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(EditorAutosaveStore.class);

    /** Default number of rolling snapshots retained per replay. */
    public static final int DEFAULT_MAX_SNAPSHOTS = 5;
    /**
     * 16 MiB, or 16,777,216 bytes, per snapshot.
     */
    static final int MAX_SNAPSHOT_JSON_BYTES = 16 * 1024 * 1024;

    private static final String SUFFIX = ".json";
    /**
     * A 36-character hex-and-dash prefix, a dot, decimal digits, then ".json". Names with a
     * negative timestamp never match, so such files are never listed.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(?<uuid>[0-9a-fA-F-]{36})\\.(?<ts>\\d+)\\.json$");

    private final Path autosaveFolder;
    private final int maxSnapshots;
    /**
     * Shared by every replay in this store. Starting at Long.MIN_VALUE lets the first write use
     * the supplied time as is; after 1000 was issued, a request for 1000 or 900 gets 1001.
     */
    private final AtomicLong lastIssuedTimestamp = new AtomicLong(Long.MIN_VALUE);

    public EditorAutosaveStore(Path autosaveFolder) {
        this(autosaveFolder, DEFAULT_MAX_SNAPSHOTS);
    }

    public EditorAutosaveStore(Path autosaveFolder, int maxSnapshots) {
        this.autosaveFolder = Objects.requireNonNull(autosaveFolder, "autosaveFolder");
        if (maxSnapshots < 1) {
            throw new IllegalArgumentException("maxSnapshots must be >= 1, was " + maxSnapshots);
        }
        this.maxSnapshots = maxSnapshots;
    }

    public Path folder() {
        return autosaveFolder;
    }

    /**
     * Writes one snapshot of the supplied JSON and prunes older snapshots for the
     * replay. The method is synchronous.
     *
     * @return the newly committed snapshot file
     */
    public Path writeSnapshot(UUID replayUuid, String json, long timestampMillis) throws IOException {
        Objects.requireNonNull(replayUuid, "replayUuid");
        Objects.requireNonNull(json, "json");
        // Issued timestamps strictly increase so two writes never share a file name.
        long ts = lastIssuedTimestamp.updateAndGet(prev -> Math.max(timestampMillis, prev + 1L));
        Path target = snapshotPath(replayUuid, ts);
        DurableFiles.writeTextAtomically(target, json);
        // Pruning runs only after the new file is written, so a failed write leaves older
        // snapshots in place. Retention follows the timestamp in the file name, so files with
        // later timestamps outrank the new one.
        prune(replayUuid);
        return target;
    }

    public Path snapshotPath(UUID replayUuid, long timestampMillis) {
        return autosaveFolder.resolve(replayUuid + "." + timestampMillis + SUFFIX);
    }

    /** Lists readable-name snapshots newest first. A missing folder is treated as empty. */
    public List<Snapshot> listSnapshots(UUID replayUuid) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        if (!Files.isDirectory(autosaveFolder)) return List.of();

        List<Snapshot> snapshots = new ArrayList<>();
        try (Stream<Path> children = Files.list(autosaveFolder)) {
            children.forEach(path -> {
                Snapshot snapshot = parse(path);
                if (snapshot != null && snapshot.replayUuid().equals(replayUuid)) {
                    snapshots.add(snapshot);
                }
            });
        } catch (IOException e) {
            LOGGER.warn("Unable to list editor autosave snapshots in {}", autosaveFolder, e);
            // An empty result means prune deletes nothing and recovery sees no autosave.
            return List.of();
        }
        // Newest first; newestSnapshot and prune rely on index 0 being the latest.
        snapshots.sort(Comparator.comparingLong(Snapshot::timestampMillis).reversed());
        return snapshots;
    }

    /** Newest readable-name snapshot, or {@code null} when none exists. */
    @Nullable
    public Snapshot newestSnapshot(UUID replayUuid) {
        List<Snapshot> snapshots = listSnapshots(replayUuid);
        return snapshots.isEmpty() ? null : snapshots.get(0);
    }

    /**
     * Loads the newest decodable and structurally valid snapshot. Corrupt files
     * are skipped rather than discarded.
     */
    @Nullable
    public EditorState loadNewestReadable(UUID replayUuid) {
        for (Snapshot snapshot : listSnapshots(replayUuid)) {
            EditorState state = readState(snapshot.path());
            if (state != null) return state;
            LOGGER.warn("Skipping corrupt editor autosave snapshot {}", snapshot.path());
        }
        return null;
    }

    /** Deletes every autosave snapshot for the replay. */
    public void discardAll(UUID replayUuid) {
        for (Snapshot snapshot : listSnapshots(replayUuid)) {
            DurableFiles.deleteIfExists(snapshot.path());
        }
    }

    /**
     * Applies the recovery policy without touching the filesystem.
     *
     * @param manualSaveMillis latest project save time, or negative when unknown.
     *                         A tie favors the manual save.
     */
    public static RecoveryDecision decide(boolean cleanShutdown,
                                          long newestAutosaveMillis,
                                          long manualSaveMillis) {
        // Order matters: a clean shutdown discards even an autosave newer than the manual save.
        // With autosave 5000, manual 5000 gives DISCARD_MANUAL_NEWER and manual -1 gives
        // OFFER_RECOVERY.
        if (newestAutosaveMillis < 0L) return RecoveryDecision.NO_AUTOSAVE;
        if (cleanShutdown) return RecoveryDecision.DISCARD_CLEAN_EXIT;
        if (manualSaveMillis >= 0L && manualSaveMillis >= newestAutosaveMillis) {
            return RecoveryDecision.DISCARD_MANUAL_NEWER;
        }
        return RecoveryDecision.OFFER_RECOVERY;
    }

    private void prune(UUID replayUuid) {
        List<Snapshot> snapshots = listSnapshots(replayUuid);
        // With maxSnapshots 5 and 7 listed, indices 5 and 6 (the two oldest) are deleted.
        for (int i = maxSnapshots; i < snapshots.size(); i++) {
            DurableFiles.deleteIfExists(snapshots.get(i).path());
        }
    }

    @Nullable
    private static EditorState readState(Path path) {
        // A file removed after listing is treated like a corrupt one.
        if (!Files.exists(path)) return null;
        try {
            String json = DurableFiles.readTextCapped(path, MAX_SNAPSHOT_JSON_BYTES);
            EditorState state = EditorStateCodec.fromJson(json);
            if (hasValidActiveScene(state)) return state;
            LOGGER.warn("Editor autosave snapshot {} has no valid active scene; skipping", path);
            return null;
        } catch (Exception e) {
            LOGGER.warn("Unable to read editor autosave snapshot {}", path, e);
            return null;
        }
    }

    private static boolean hasValidActiveScene(EditorState state) {
        // Index and scene count come from one read stamp, which is released even if getScenes
        // throws.
        long stamp = state.acquireRead();
        try {
            int index = state.getSceneIndex();
            int size = state.getScenes(stamp).size();
            return size > 0 && index >= 0 && index < size;
        } finally {
            state.release(stamp);
        }
    }

    @Nullable
    private static Snapshot parse(Path path) {
        Matcher matcher = NAME_PATTERN.matcher(path.getFileName().toString());
        if (!matcher.matches()) return null;
        UUID uuid;
        long timestamp;
        try {
            uuid = UUID.fromString(matcher.group("uuid"));
            timestamp = Long.parseLong(matcher.group("ts"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Snapshot(path, uuid, timestamp);
    }

    public record Snapshot(Path path, UUID replayUuid, long timestampMillis) {
    }

    public enum RecoveryDecision {
        NO_AUTOSAVE,
        DISCARD_CLEAN_EXIT,
        DISCARD_MANUAL_NEWER,
        OFFER_RECOVERY;

        public boolean shouldOffer() {
            return this == OFFER_RECOVERY;
        }
    }
}
