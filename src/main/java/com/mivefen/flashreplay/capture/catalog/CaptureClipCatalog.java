/*
 * Keeps capture clip records in a versioned JSON file and rewrites that file on each change. Every
 * change (append, delete, reorder) first reloads the file under a per-path lock shared by all
 * instances in the process. It then edits that fresh list, mirrors it into the in-memory copy and
 * writes it back through DurableFiles next to a ".old" sibling. Loading falls back to the sibling
 * when the main file is missing or unreadable, but an unknown format version stops the load
 * instead.
 */
package com.mivefen.flashreplay.capture.catalog;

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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent JSON catalog for capture artifacts Flash Replay creates in the managed data root.
 */
public final class CaptureClipCatalog {
	/**
	 * Cap handed to readTextCapped so an oversized catalog is refused instead of parsed: 16 * 1024
	 * * 1024 = 16,777,216 bytes.
	 */
	static final int MAX_CATALOG_JSON_BYTES = 16 * 1024 * 1024;
	private static final int FORMAT_VERSION = 1;
	/**
	 * Static, so separate instances opened on the same file share one monitor and their
	 * reload-edit-write cycles run one at a time; entries are never removed from this map.
	 */
	private static final Map<Path, Object> FILE_LOCKS = new ConcurrentHashMap<>();

	private final Path catalogFile;
	private final List<CaptureClipRecord> records;

	public CaptureClipCatalog(Path catalogFile) {
		this.catalogFile = catalogFile;
		// Loading is eager, so an unreadable catalog makes the constructor throw
		// IllegalStateException.
		this.records = new ArrayList<>(loadResult(catalogFile).records());
	}

	public synchronized java.util.List<CaptureClipRecord> records() {
		// Returns a snapshot, so callers can neither change the catalog through it nor see later
		// edits.
		return java.util.List.copyOf(records);
	}

	/**
	 * Display ordering: clips without a manual order ahead of manually ordered ones, then by
	 * manual index, then newest first.
	 */
	public static final java.util.Comparator<CaptureClipRecord> DISPLAY_ORDER =
			java.util.Comparator.<CaptureClipRecord>comparingInt(r -> r.manualOrder() == null ? 0 : 1)
					.thenComparingInt(r -> r.manualOrder() == null ? 0 : r.manualOrder())
					.thenComparing(java.util.Comparator.comparingLong(CaptureClipRecord::createdAtEpochMs).reversed());

	/**
	 * Moves one clip within the manual order, replacing every record's explicit order index
	 * atomically. Returns false (no write) if either id is unknown; a null {@code beforeId}
	 * appends the clip at the end.
	 */
	public synchronized boolean reorder(java.util.UUID draggedId, java.util.UUID beforeId) throws IOException {
		Objects.requireNonNull(draggedId, "draggedId");
		synchronized (fileLock()) {
			// Reads the file again instead of using this.records, so clips written by other
			// instances since construction are kept.
			LoadResult loaded = loadResult(catalogFile);
			List<CaptureClipRecord> ordered = new ArrayList<>(loaded.records());
			// Indices are taken in display order so the move matches what the user sees: unordered
			// clips newest first, then manual 0, 1, 2 and so on.
			ordered.sort(DISPLAY_ORDER);
			int from = indexOfClip(ordered, draggedId);
			if (from < 0 || (beforeId != null && indexOfClip(ordered, beforeId) < 0)) {
				return false;
			}
			CaptureClipRecord dragged = ordered.remove(from);
			// Indices are looked up again after the removal, so later clips have shifted down by
			// one. Example [A,B,C,D]: dragging A before C removes A to give [B,C,D], finds C at 1
			// and yields [B,A,C,D]. Dragging D before B gives [A,D,B,C]. A clip dropped before
			// itself goes back to from.
			int to = beforeId == null ? ordered.size()
					: beforeId.equals(draggedId) ? from : indexOfClip(ordered, beforeId);
			ordered.add(to, dragged);
			this.records.clear();
			// Renumbers every clip 0..n-1, so after one reorder all clips are manually ordered,
			// and a later appended clip with no manual order sorts ahead of them under
			// DISPLAY_ORDER.
			for (int i = 0; i < ordered.size(); i++) {
				this.records.add(ordered.get(i).withManualOrder(i));
			}
			// The backup flag carries through so that, when the data came from .old, writeRecords
			// removes the unreadable main file before writing.
			writeRecords(loaded.recoveredFromBackup());
			return true;
		}
	}

	/**
	 * Removes one clip record from the catalog, atomically (backup preservation as {@link
	 * #append}). Returns false when the id is unknown. Artifact files are never touched.
	 */
	public synchronized boolean delete(java.util.UUID clipId) throws IOException {
		Objects.requireNonNull(clipId, "clipId");
		synchronized (fileLock()) {
			LoadResult loaded = loadResult(catalogFile);
			List<CaptureClipRecord> current = new ArrayList<>(loaded.records());
			// If several records share the id, only the first in file order is removed.
			int at = indexOfClip(current, clipId);
			if (at < 0) {
				return false;
			}
			current.remove(at);
			this.records.clear();
			this.records.addAll(current);
			writeRecords(loaded.recoveredFromBackup());
			return true;
		}
	}

	private static int indexOfClip(List<CaptureClipRecord> list, java.util.UUID clipId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).clipId().equals(clipId)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void append(CaptureClipRecord record) throws IOException {
		Objects.requireNonNull(record, "record");
		synchronized (fileLock()) {
			// The list is rebuilt from disk, not extended, so records written elsewhere survive;
			// there is no check for an existing clipId, so a duplicate id adds a second entry.
			LoadResult loaded = loadResult(catalogFile);
			this.records.clear();
			this.records.addAll(loaded.records());
			this.records.add(record);
			writeRecords(loaded.recoveredFromBackup());
		}
	}

	private static LoadResult loadResult(Path catalogFile) {
		// Missing main file: use .old if it exists and flag the data as recovered, otherwise start
		// empty; an unreadable .old here throws.
		if (!Files.exists(catalogFile)) {
			Path backupFile = oldBackupFile(catalogFile);
			if (Files.exists(backupFile)) {
				try {
					return new LoadResult(parseCatalog(backupFile), true);
				} catch (IOException | RuntimeException exception) {
					throw new IllegalStateException("Cannot load capture clip catalog: " + catalogFile, exception);
				}
			}
			return new LoadResult(List.of(), false);
		}

		try {
			return new LoadResult(parseCatalog(catalogFile), false);
		} catch (UnsupportedCatalogVersionException exception) {
			throw new IllegalStateException("Cannot load capture clip catalog: " + catalogFile, exception);
		} catch (IOException | RuntimeException exception) {
			Path backupFile = oldBackupFile(catalogFile);
			if (Files.exists(backupFile)) {
				try {
					return new LoadResult(parseCatalog(backupFile), true);
				} catch (IOException | RuntimeException backupException) {
					exception.addSuppressed(backupException);
				}
			}
			throw new IllegalStateException("Cannot load capture clip catalog: " + catalogFile, exception);
		}
	}

	private static List<CaptureClipRecord> parseCatalog(Path catalogFile) throws IOException {
		JsonObject root = JsonParser.parseString(DurableFiles.readTextCapped(catalogFile, MAX_CATALOG_JSON_BYTES)).getAsJsonObject();
		// A file without formatVersion is read as the current version 1.
		int formatVersion = root.has("formatVersion") ? root.get("formatVersion").getAsInt() : FORMAT_VERSION;
		if (formatVersion != FORMAT_VERSION) {
			throw new UnsupportedCatalogVersionException("Unsupported capture clip catalog version " + formatVersion);
		}
		// An empty clips array is valid and gives an empty catalog.
		if (!root.has("clips") || !root.get("clips").isJsonArray()) {
			throw new IllegalStateException("Capture clip catalog is missing clips array");
		}

		JsonArray recordsJson = root.getAsJsonArray("clips");
		List<CaptureClipRecord> loaded = new ArrayList<>();
		for (JsonElement element : recordsJson) {
			loaded.add(FlashReplayGson.PRETTY.fromJson(element, CaptureClipRecord.class));
		}
		return loaded;
	}

	private static JsonObject toJson(List<CaptureClipRecord> records) {
		JsonObject root = new JsonObject();
		root.addProperty("formatVersion", FORMAT_VERSION);
		JsonArray clips = new JsonArray();
		for (CaptureClipRecord record : records) {
			clips.add(FlashReplayGson.PRETTY.toJsonTree(record));
		}
		root.add("clips", clips);
		return root;
	}

	private void writeRecords(boolean preserveOldBackup) throws IOException {
		// Runs only when the loaded data came from .old and that file still exists; the unreadable
		// main file is deleted before the replacing write.
		if (preserveOldBackup && Files.exists(oldBackupFile(this.catalogFile))) {
			Files.deleteIfExists(this.catalogFile);
		}
		DurableFiles.writeTextReplacingWithOldBackup(this.catalogFile, FlashReplayGson.PRETTY.toJson(toJson(this.records)));
	}

	private Object fileLock() {
		// The key is absolute and normalized, so "dir/../catalog.json" and "catalog.json" share a
		// lock; symlinks are not resolved, so two link paths to one file get separate locks.
		return FILE_LOCKS.computeIfAbsent(this.catalogFile.toAbsolutePath().normalize(), ignored -> new Object());
	}

	private static Path oldBackupFile(Path catalogFile) {
		// For example, catalog.json maps to catalog.json.old in the same directory.
		return catalogFile.resolveSibling(catalogFile.getFileName() + ".old");
	}

	/**
	 * A distinct type lets loadResult tell a version mismatch from corruption and skip the backup.
	 */
	private static final class UnsupportedCatalogVersionException extends RuntimeException {
		private UnsupportedCatalogVersionException(String message) {
			super(message);
		}
	}

	private record LoadResult(List<CaptureClipRecord> records, boolean recoveredFromBackup) {
	}
}
