/*
 * Keeps a list of deliverables persisted as a JSON object with a formatVersion field and a
 * deliverables array. Every mutating method takes this instance's monitor and then a JVM-wide lock
 * keyed by the normalized absolute path. It then rereads the file, applies its change to the fresh
 * list, validates, and writes the whole list back, so the in-memory list mirrors the last load or
 * write. Loading falls back to the ".old" sibling when the main file is missing or unreadable,
 * except when the version is unsupported. The load records whether the backup was used, and the
 * next write treats the backup accordingly.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON-backed deliverable catalog. It loads eagerly so a corrupt catalog fails in the
 * constructor, and writes changes through a replace that keeps an ".old" backup copy.
 */
public final class ExportDeliverableCatalog {
    /**
     * 16 MiB, that is 16,777,216 bytes, is the read cap passed to readTextCapped for both the main
     * file and the backup.
     */
    static final int MAX_CATALOG_JSON_BYTES = 16 * 1024 * 1024;

    /**
     * Written into every saved catalog; a file without the field is read as this version.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Grows by one entry for each distinct normalized path locked; entries are never removed.
     */
    private static final Map<Path, Object> FILE_LOCKS = new ConcurrentHashMap<>();

    private final Path catalogFile;
    /**
     * Rebuilt from disk at the start of each mutation and guarded by this instance's monitor.
     */
    private final List<ExportDeliverable> records;

    /**
     * Loads immediately and throws IllegalStateException if neither the main file nor the backup
     * parses. If both are absent, the catalog starts empty.
     */
    public ExportDeliverableCatalog(Path catalogFile) {
        this.catalogFile = catalogFile;
        this.records = new ArrayList<>(loadResult(catalogFile).records());
    }

    /**
     * Returns a copy of the last loaded or written list without rereading the file, so another
     * instance's writes appear here only after this instance mutates.
     */
    public synchronized List<ExportDeliverable> records() {
        return List.copyOf(records);
    }

    /**
     * Validation runs before any lock, so an invalid record throws without touching the file.
     * Unlike upsert, this adds the record even if its ID is already present.
     */
    public synchronized void append(ExportDeliverable record) throws IOException {
        ExportDeliverableValidator.validate(Objects.requireNonNull(record, "record"));
        synchronized (fileLock()) {
            // Reloading under the file lock keeps records another instance wrote since this one
            // last read.
            LoadResult loaded = loadResult(catalogFile);
            records.clear();
            records.addAll(loaded.records());
            records.add(record);
            writeRecords(loaded.recoveredFromBackup());
        }
    }

    /**
     * Adds or replaces one deliverable by its ID.
     */
    public synchronized void upsert(ExportDeliverable record) throws IOException {
        ExportDeliverableValidator.validate(Objects.requireNonNull(record, "record"));
        synchronized (fileLock()) {
            LoadResult loaded = loadResult(catalogFile);
            records.clear();
            records.addAll(loaded.records());
            boolean replaced = false;
            // Only the first record with a matching ID is replaced.
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).deliverableId().equals(record.deliverableId())) {
                    records.set(i, record);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                records.add(record);
            }
            writeRecords(loaded.recoveredFromBackup());
        }
    }

    /**
     * Updates the status and validation report of an existing deliverable. Missing records are
     * ignored rather than added.
     */
    public synchronized boolean updateStatus(UUID deliverableId,
                                             ExportDeliverableStatus status,
                                             ExportValidationReport validationReport)
        throws IOException {

        // If the updated record fails validation, the exception escapes before the write. The file
        // stays unchanged, though records already holds the reloaded list.
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(validationReport, "validationReport");
        synchronized (fileLock()) {
            LoadResult loaded = loadResult(catalogFile);
            records.clear();
            records.addAll(loaded.records());
            boolean changed = false;
            for (int i = 0; i < records.size(); i++) {
                ExportDeliverable record = records.get(i);
                if (!record.deliverableId().equals(deliverableId)) {
                    continue;
                }
                ExportDeliverable updated = record.withStatus(status, validationReport);
                ExportDeliverableValidator.validate(updated);
                records.set(i, updated);
                changed = true;
                break;
            }
            // When no record has the ID, nothing is written, so the file and its backup are left
            // untouched.
            if (changed) {
                writeRecords(loaded.recoveredFromBackup());
            }
            return changed;
        }
    }

    public synchronized boolean updateReview(UUID deliverableId, ExportReview review)
        throws IOException {
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(review, "review");
        // A single review goes through the batch path, so it gets the same locking and single
        // write.
        return updateReviews(Map.of(deliverableId, review));
    }

    /** Applies several reviews under one lock, with one reload and one write. */
    public synchronized boolean updateReviews(Map<UUID, ExportReview> reviews)
        throws IOException {
        Objects.requireNonNull(reviews, "reviews");
        // An empty map returns false before taking the file lock or reading the file.
        if (reviews.isEmpty()) {
            return false;
        }
        // Nulls are rejected before locking, since a caller's map may allow them.
        for (Map.Entry<UUID, ExportReview> entry : reviews.entrySet()) {
            Objects.requireNonNull(entry.getKey(), "deliverableId");
            Objects.requireNonNull(entry.getValue(), "review");
        }
        synchronized (fileLock()) {
            LoadResult loaded = loadResult(catalogFile);
            records.clear();
            records.addAll(loaded.records());
            // Changes are made on a copy, so if validate throws midway, records keeps the reloaded
            // list with no partial updates.
            List<ExportDeliverable> pending = new ArrayList<>(records);
            boolean changed = false;
            for (int i = 0; i < pending.size(); i++) {
                ExportDeliverable record = pending.get(i);
                // IDs in the map that match no record are ignored; the method returns true if at
                // least one matched.
                ExportReview review = reviews.get(record.deliverableId());
                if (review == null) {
                    continue;
                }
                ExportDeliverable updated = record.withReview(review);
                ExportDeliverableValidator.validate(updated);
                pending.set(i, updated);
                changed = true;
            }
            if (changed) {
                records.clear();
                records.addAll(pending);
                writeRecords(loaded.recoveredFromBackup());
            }
            return changed;
        }
    }

    /**
     * If the main file is missing, a present backup is loaded with recovered set to true; if both
     * are missing, the result is empty with recovered false.
     */
    private static LoadResult loadResult(Path catalogFile) {
        if (!Files.exists(catalogFile)) {
            Path backupFile = oldBackupFile(catalogFile);
            // A backup that exists but fails to parse is fatal here, because there is no other
            // copy to try.
            if (Files.exists(backupFile)) {
                try {
                    return new LoadResult(parseCatalog(backupFile), true);
                } catch (IOException | RuntimeException exception) {
                    throw new IllegalStateException(
                        "Cannot load export deliverable catalog: " + catalogFile,
                        exception);
                }
            }
            return new LoadResult(List.of(), false);
        }

        // A main file that parses gives recovered false. Any other failure tries the backup and,
        // if that also fails, throws with the backup's error suppressed on the original.
        try {
            return new LoadResult(parseCatalog(catalogFile), false);
        } catch (UnsupportedCatalogVersionException exception) {
            // An unsupported version is reported instead of falling back to the backup copy.
            throw new IllegalStateException(
                "Cannot load export deliverable catalog: " + catalogFile,
                exception);
        } catch (IOException | RuntimeException exception) {
            Path backupFile = oldBackupFile(catalogFile);
            if (Files.exists(backupFile)) {
                try {
                    return new LoadResult(parseCatalog(backupFile), true);
                } catch (IOException | RuntimeException backupException) {
                    exception.addSuppressed(backupException);
                }
            }
            throw new IllegalStateException(
                "Cannot load export deliverable catalog: " + catalogFile,
                exception);
        }
    }

    private static List<ExportDeliverable> parseCatalog(Path catalogFile) throws IOException {
        // A root that is not a JSON object throws a RuntimeException from Gson, which loadResult
        // treats as corruption and answers with the backup fallback.
        JsonObject root = JsonParser.parseString(
            DurableFiles.readTextCapped(catalogFile, MAX_CATALOG_JSON_BYTES)
        ).getAsJsonObject();
        // A non-numeric formatVersion throws from getAsInt and is also handled as corruption, not
        // as an unsupported version.
        int formatVersion = root.has("formatVersion")
            ? root.get("formatVersion").getAsInt()
            : FORMAT_VERSION;
        if (formatVersion != FORMAT_VERSION) {
            throw new UnsupportedCatalogVersionException(
                "Unsupported export deliverable catalog version " + formatVersion);
        }
        // Thrown as a RuntimeException, so a missing or mistyped array also triggers the backup
        // fallback.
        if (!root.has("deliverables") || !root.get("deliverables").isJsonArray()) {
            throw new IllegalStateException("Export deliverable catalog is missing deliverables array");
        }

        List<ExportDeliverable> loaded = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("deliverables")) {
            // One invalid element fails the whole file rather than being skipped.
            ExportDeliverable record = FlashReplayGson.PRETTY.fromJson(element, ExportDeliverable.class);
            ExportDeliverableValidator.validate(record);
            loaded.add(record);
        }
        return loaded;
    }

    /**
     * Always writes the current FORMAT_VERSION, so saving a catalog read from a versionless file
     * adds the field.
     */
    private static JsonObject toJson(List<ExportDeliverable> records) {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", FORMAT_VERSION);
        JsonArray deliverables = new JsonArray();
        for (ExportDeliverable record : records) {
            deliverables.add(FlashReplayGson.PRETTY.toJsonTree(record));
        }
        root.add("deliverables", deliverables);
        return root;
    }

    /**
     * preserveOldBackup is true only when the last load came from the backup; the delete happens
     * only if ".old" still exists at write time.
     */
    private void writeRecords(boolean preserveOldBackup) throws IOException {
        if (preserveOldBackup && Files.exists(oldBackupFile(catalogFile))) {
            // The records came from the ".old" copy; drop the current file so that copy is kept.
            Files.deleteIfExists(catalogFile);
        }
        // The whole list is serialized and written on each change, never a single record.
        DurableFiles.writeTextReplacingWithOldBackup(
            catalogFile,
            FlashReplayGson.PRETTY.toJson(toJson(records)));
    }

    private Object fileLock() {
        // Normalizing makes paths such as "dir/../catalog.json" and the absolute form share one
        // lock.
        Path normalized = catalogFile.toAbsolutePath().normalize();
        // Shared JVM-wide so two catalog instances for one file cannot read a stale list and drop
        // the other's append.
        return FILE_LOCKS.computeIfAbsent(normalized, ignored -> new Object());
    }

    private static Path oldBackupFile(Path catalogFile) {
        // For example, "deliverables.json" maps to "deliverables.json.old" in the same directory.
        return catalogFile.resolveSibling(catalogFile.getFileName() + ".old");
    }

    /**
     * A distinct type lets loadResult tell a version mismatch apart from other parse errors and
     * skip the backup fallback for it.
     */
    private static final class UnsupportedCatalogVersionException extends RuntimeException {
        private UnsupportedCatalogVersionException(String message) {
            super(message);
        }
    }

    /**
     * recoveredFromBackup is handed to writeRecords as preserveOldBackup on the next write.
     */
    private record LoadResult(List<ExportDeliverable> records, boolean recoveredFromBackup) {
    }
}
