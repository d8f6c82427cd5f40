/*
 * Turns finished exports into catalog records and appends them, reporting the outcome in a
 * CatalogWriteResult instead of throwing. Save-last and highlight results become records tied to
 * their source replay. Take exports become TAKE records carrying the cinematic ids. Promotion
 * re-adds an unlinked clip with a cinematic reference attached. Public entry points use the system
 * UTC clock for the creation time; package-private overloads accept a Clock instead, and all
 * writes pass through appendRecord.
 */
package com.mivefen.flashreplay.capture.catalog;

import com.mivefen.flashreplay.capture.export.SaveLastService;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Nullable;

/**
 * Catalog writes are bookkeeping. A failed catalog update never rewrites or deletes the artifact.
 */
public final class CaptureClipCatalogWriter {
	/**
	 * Per-path monitor keyed like the catalog's own lock map; it wraps both constructing the
	 * catalog and appending.
	 */
	private static final ConcurrentMap<Path, Object> CATALOG_LOCKS = new ConcurrentHashMap<>();

	private CaptureClipCatalogWriter() {
	}

	public static CatalogWriteResult recordSaveLast(
			Path catalogFile,
			Path dataRoot,
			SaveLastService.SaveLastResult saveLastResult,
			@Nullable String name) {
		return recordClip(catalogFile, dataRoot, saveLastResult, name, CaptureClipRecord.ClipType.SAVE_LAST, Clock.systemUTC());
	}

	static CatalogWriteResult recordSaveLast(
			Path catalogFile,
			Path dataRoot,
			SaveLastService.SaveLastResult saveLastResult,
			@Nullable String name,
			Clock clock) {
		return recordClip(catalogFile, dataRoot, saveLastResult, name, CaptureClipRecord.ClipType.SAVE_LAST, clock);
	}

	public static CatalogWriteResult recordHighlight(
			Path catalogFile,
			Path dataRoot,
			SaveLastService.SaveLastResult saveLastResult,
			@Nullable String name) {
		return recordClip(catalogFile, dataRoot, saveLastResult, name, CaptureClipRecord.ClipType.HIGHLIGHT, Clock.systemUTC());
	}

	static CatalogWriteResult recordHighlight(
			Path catalogFile,
			Path dataRoot,
			SaveLastService.SaveLastResult saveLastResult,
			@Nullable String name,
			Clock clock) {
		return recordClip(catalogFile, dataRoot, saveLastResult, name, CaptureClipRecord.ClipType.HIGHLIGHT, clock);
	}

	public static CatalogWriteResult recordTakeExport(Path catalogFile, Path dataRoot, ExportSettings settings) {
		return recordTakeExport(catalogFile, dataRoot, settings, Clock.systemUTC());
	}

	static CatalogWriteResult recordTakeExport(Path catalogFile, Path dataRoot, ExportSettings settings, Clock clock) {
		// Only exports with a take id are cataloged; others return notRequested, with persisted
		// false and no record.
		if (settings.cinematicTakeId() == null) {
			return CatalogWriteResult.notRequested();
		}
		// Both the requested and actual tick pairs are filled from the settings' start and end,
		// and there is no source replay.
		CaptureClipRecord record = new CaptureClipRecord(
				UUID.randomUUID(),
				CaptureClipRecord.ClipType.TAKE,
				clipName(settings.name(), settings.output()),
				portableOutputPath(dataRoot, settings.output()),
				settings.startTick(),
				settings.endTick(),
				settings.startTick(),
				settings.endTick(),
				clock.millis(),
				null,
				settings.cinematicProjectId(),
				settings.cinematicSceneId(),
				settings.cinematicShotId(),
				settings.cinematicTakeId());
		return appendRecord(catalogFile, record);
	}

	public static CatalogWriteResult recordPromotedClip(
			Path catalogFile,
			CaptureClipRecord sourceRecord,
			ExportCinematicRef ref) {
		return recordPromotedClip(catalogFile, sourceRecord, ref, Clock.systemUTC());
	}

	static CatalogWriteResult recordPromotedClip(
			Path catalogFile,
			CaptureClipRecord sourceRecord,
			ExportCinematicRef ref,
			Clock clock) {
		// Promotion needs a SAVE_LAST or HIGHLIGHT source with a source replay and no cinematic
		// ids, plus a complete reference; otherwise nothing is written.
		if (!isPromotableSourceClip(sourceRecord) || ref == null || !ref.isComplete()) {
			return CatalogWriteResult.notRequested();
		}
		// Keeps the source's clipId with a fresh timestamp, so the catalog then holds two entries
		// with that id and the new one counts as newest in the index; catalog delete removes only
		// the first match in file order.
		CaptureClipRecord record = new CaptureClipRecord(
				sourceRecord.clipId(),
				sourceRecord.type(),
				sourceRecord.name(),
				sourceRecord.outputPath(),
				sourceRecord.requestedStartTick(),
				sourceRecord.requestedEndTick(),
				sourceRecord.actualStartTick(),
				sourceRecord.actualEndTick(),
				clock.millis(),
				sourceRecord.sourceReplayUuid(),
				ref.projectId(),
				ref.sceneId(),
				ref.shotId(),
				ref.takeId());
		return appendRecord(catalogFile, record);
	}

	private static CatalogWriteResult recordClip(
			Path catalogFile,
			Path dataRoot,
			SaveLastService.SaveLastResult saveLastResult,
			@Nullable String name,
			CaptureClipRecord.ClipType type,
			Clock clock) {
		// A failed capture produced no artifact worth recording, so nothing is written.
		if (!saveLastResult.success()) {
			return CatalogWriteResult.notRequested();
		}
		CaptureClipRecord record = new CaptureClipRecord(
				UUID.randomUUID(),
				type,
				clipName(name, saveLastResult.outputFile()),
				portableOutputPath(dataRoot, saveLastResult.outputFile()),
				saveLastResult.requestedStartTick(),
				saveLastResult.requestedEndTick(),
				saveLastResult.actualStartTick(),
				saveLastResult.actualEndTick(),
				clock.millis(),
				saveLastResult.sourceReplayUuid(),
				null,
				null,
				null,
				null);
		return appendRecord(catalogFile, record);
	}

	private static boolean isPromotableSourceClip(@Nullable CaptureClipRecord sourceRecord) {
		return sourceRecord != null
				&& sourceRecord.sourceReplayUuid() != null
				&& !hasAnyCinematicRef(sourceRecord)
				&& (sourceRecord.type() == CaptureClipRecord.ClipType.SAVE_LAST
						|| sourceRecord.type() == CaptureClipRecord.ClipType.HIGHLIGHT);
	}

	private static boolean hasAnyCinematicRef(CaptureClipRecord sourceRecord) {
		return sourceRecord.cinematicProjectId() != null
				|| sourceRecord.cinematicSceneId() != null
				|| sourceRecord.cinematicShotId() != null
				|| sourceRecord.cinematicTakeId() != null;
	}

	/**
	 * Any IOException or RuntimeException from loading or writing becomes persisted false with a
	 * message and the unsaved record; the artifact file is left as is.
	 */
	private static CatalogWriteResult appendRecord(Path catalogFile, CaptureClipRecord record) {
		Path lockKey = catalogFile.toAbsolutePath().normalize();
		synchronized (CATALOG_LOCKS.computeIfAbsent(lockKey, ignored -> new Object())) {
			try {
				new CaptureClipCatalog(catalogFile).append(record);
				return new CatalogWriteResult(true, null, record);
			} catch (IOException | RuntimeException exception) {
				return new CatalogWriteResult(false, "Catalog update failed: " + exception.getMessage(), record);
			}
		}
	}

	private static String portableOutputPath(Path dataRoot, Path outputFile) {
		Path root = dataRoot.toAbsolutePath().normalize();
		Path output = outputFile.toAbsolutePath().normalize();
		// Example: root /srv/fr and output /srv/fr/clips/a.mp4 give "clips/a.mp4"; an output
		// elsewhere stays absolute, with forward slashes.
		Path path = output.startsWith(root) ? root.relativize(output) : output;
		return path.toString().replace('\\', '/');
	}

	private static String clipName(@Nullable String name, Path outputFile) {
		if (name != null && !name.isBlank()) {
			return name;
		}
		Path fileName = outputFile.getFileName();
		// A name is chosen in this order: the given name if not blank, then the file name, then
		// "Save Last". The same fallback applies to take exports.
		return fileName != null && !fileName.toString().isBlank() ? fileName.toString() : "Save Last";
	}

	public record CatalogWriteResult(boolean persisted, @Nullable String message, @Nullable CaptureClipRecord record) {
		/**
		 * Both this and a failure have persisted false; this case is told apart by its null
		 * message and null record.
		 */
		public static CatalogWriteResult notRequested() {
			return new CatalogWriteResult(false, null, null);
		}
	}
}
