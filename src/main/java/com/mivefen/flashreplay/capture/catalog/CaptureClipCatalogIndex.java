/*
 * Builds an immutable, query-ready snapshot of the catalog once, at load time. It holds the
 * records plus lookup maps by output path, newest clip per type, newest per source replay and
 * type, newest take per cinematic reference and newest promoted clip per reference. Any runtime
 * failure while reading the catalog yields an empty index instead of an exception. Path lookups
 * are normalized like the writer's: relative to the data root where possible, with forward
 * slashes.
 */
package com.mivefen.flashreplay.capture.catalog;

import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Fail-soft read model over the managed catalog.
 */
public final class CaptureClipCatalogIndex {
	/**
	 * Ties in DISPLAY_ORDER are broken by name, then by the clipId string, so browse results are
	 * deterministic.
	 */
	private static final Comparator<CaptureClipRecord> BROWSE_ORDER = CaptureClipCatalog.DISPLAY_ORDER
			.thenComparing(CaptureClipRecord::name)
			.thenComparing(record -> record.clipId().toString());

	private final Path dataRoot;
	private final List<CaptureClipRecord> records;
	/**
	 * If two records share an output path, the later one in file order wins, because put
	 * overwrites.
	 */
	private final Map<String, CaptureClipRecord> recordsByOutputPath;
	private final Map<CaptureClipRecord.ClipType, CaptureClipRecord> latestByType;
	private final Map<SourceClipKey, CaptureClipRecord> latestBySourceAndType;
	private final Map<ExportCinematicRef, CaptureClipRecord> latestByCinematicRef;
	private final Map<ExportCinematicRef, CaptureClipRecord> latestPromotedClipByCinematicRef;

	private CaptureClipCatalogIndex(
			Path dataRoot,
			List<CaptureClipRecord> records,
			Map<String, CaptureClipRecord> recordsByOutputPath,
			Map<CaptureClipRecord.ClipType, CaptureClipRecord> latestByType,
			Map<SourceClipKey, CaptureClipRecord> latestBySourceAndType,
			Map<ExportCinematicRef, CaptureClipRecord> latestByCinematicRef,
			Map<ExportCinematicRef, CaptureClipRecord> latestPromotedClipByCinematicRef) {
		// The root is normalized once so the startsWith check in portableOutputPath compares paths
		// of the same form.
		this.dataRoot = dataRoot.toAbsolutePath().normalize();
		// Copies make the index immutable after load; later catalog writes are not seen until load
		// is called again.
		this.records = List.copyOf(records);
		this.recordsByOutputPath = Map.copyOf(recordsByOutputPath);
		this.latestByType = Map.copyOf(latestByType);
		this.latestBySourceAndType = Map.copyOf(latestBySourceAndType);
		this.latestByCinematicRef = Map.copyOf(latestByCinematicRef);
		this.latestPromotedClipByCinematicRef = Map.copyOf(latestPromotedClipByCinematicRef);
	}

	public static CaptureClipCatalogIndex load(Path catalogFile, Path dataRoot) {
		List<CaptureClipRecord> records = new ArrayList<>();
		Map<String, CaptureClipRecord> recordsByOutputPath = new LinkedHashMap<>();
		Map<CaptureClipRecord.ClipType, CaptureClipRecord> latestByType = new LinkedHashMap<>();
		Map<SourceClipKey, CaptureClipRecord> latestBySourceAndType = new LinkedHashMap<>();
		Map<ExportCinematicRef, CaptureClipRecord> latestByCinematicRef = new LinkedHashMap<>();
		Map<ExportCinematicRef, CaptureClipRecord> latestPromotedClipByCinematicRef = new LinkedHashMap<>();

		try {
			// Constructing the catalog reads the file; its IllegalStateException for an unreadable
			// catalog lands in the catch below.
			for (CaptureClipRecord record : new CaptureClipCatalog(catalogFile).records()) {
				records.add(record);
				recordsByOutputPath.put(normalizeCatalogPath(record.outputPath()), record);
				indexRecord(latestByType, latestBySourceAndType, latestByCinematicRef, latestPromotedClipByCinematicRef, record);
			}
		} catch (RuntimeException exception) {
			records.clear();
			recordsByOutputPath.clear();
			latestByType.clear();
			latestBySourceAndType.clear();
			latestByCinematicRef.clear();
			latestPromotedClipByCinematicRef.clear();
		}

		return new CaptureClipCatalogIndex(
				dataRoot,
				records,
				recordsByOutputPath,
				latestByType,
				latestBySourceAndType,
				latestByCinematicRef,
				latestPromotedClipByCinematicRef);
	}

	public List<CaptureClipRecord> browse(CaptureClipQuery query) {
		Objects.requireNonNull(query, "query");
		return this.records.stream()
				.filter(query::matches)
				.sorted(BROWSE_ORDER)
				.toList();
	}

	public List<CaptureClipRecord> allClips() {
		// all() sets no filters, so this returns every record in BROWSE_ORDER.
		return browse(CaptureClipQuery.all());
	}

	public Optional<CaptureClipRecord> findByOutputPath(Path outputFile) {
		// The argument goes through the same relativizing and slash step used when the record was
		// written. For example, with data root /data, the file /data/clips/a.mp4 is looked up as
		// "clips/a.mp4".
		return Optional.ofNullable(this.recordsByOutputPath.get(portableOutputPath(outputFile)));
	}

	public Optional<CaptureClipRecord> findLatestByType(CaptureClipRecord.ClipType type) {
		Objects.requireNonNull(type, "type");
		return Optional.ofNullable(this.latestByType.get(type));
	}

	public Optional<CaptureClipRecord> findLatestBySourceAndType(UUID sourceReplayUuid, CaptureClipRecord.ClipType type) {
		Objects.requireNonNull(sourceReplayUuid, "sourceReplayUuid");
		Objects.requireNonNull(type, "type");
		return Optional.ofNullable(this.latestBySourceAndType.get(new SourceClipKey(sourceReplayUuid, type)));
	}

	public Optional<CaptureClipRecord> findLatestTakeByCinematicRef(ExportCinematicRef ref) {
		Objects.requireNonNull(ref, "ref");
		// Only complete references are ever indexed, so an incomplete one returns empty without a
		// lookup.
		if (!ref.isComplete()) {
			return Optional.empty();
		}
		return Optional.ofNullable(this.latestByCinematicRef.get(ref));
	}

	public Optional<CaptureClipRecord> findLatestPromotedClipByCinematicRef(ExportCinematicRef ref) {
		Objects.requireNonNull(ref, "ref");
		if (!ref.isComplete()) {
			return Optional.empty();
		}
		return Optional.ofNullable(this.latestPromotedClipByCinematicRef.get(ref));
	}

	public boolean isEmpty() {
		// Each loaded record adds one path entry, so this map is empty exactly when no records
		// loaded.
		return this.recordsByOutputPath.isEmpty();
	}

	private String portableOutputPath(Path outputFile) {
		Path output = outputFile.toAbsolutePath().normalize();
		// Files outside the data root keep their absolute path as the key.
		Path relative = output.startsWith(this.dataRoot) ? this.dataRoot.relativize(output) : output;
		return normalizeCatalogPath(relative.toString());
	}

	private static void indexRecord(
			Map<CaptureClipRecord.ClipType, CaptureClipRecord> latestByType,
			Map<SourceClipKey, CaptureClipRecord> latestBySourceAndType,
			Map<ExportCinematicRef, CaptureClipRecord> latestByCinematicRef,
			Map<ExportCinematicRef, CaptureClipRecord> latestPromotedClipByCinematicRef,
			CaptureClipRecord record) {
		// merge keeps whichever of the stored and incoming record is newer, as decided by latest.
		latestByType.merge(record.type(), record, CaptureClipCatalogIndex::latest);
		// Records without a source replay are left out of the per-source map.
		if (record.sourceReplayUuid() != null) {
			latestBySourceAndType.merge(new SourceClipKey(record.sourceReplayUuid(), record.type()), record, CaptureClipCatalogIndex::latest);
		}

		ExportCinematicRef ref = new ExportCinematicRef(
				record.cinematicProjectId(),
				record.cinematicSceneId(),
				record.cinematicShotId(),
				record.cinematicTakeId());
		// The else-if puts a record in at most one of the two reference maps. TAKE records with a
		// complete reference go to the take map. SAVE_LAST or HIGHLIGHT records with a source
		// replay and a complete reference go to the promoted map.
		if (record.type() == CaptureClipRecord.ClipType.TAKE && ref.isComplete()) {
			latestByCinematicRef.merge(ref, record, CaptureClipCatalogIndex::latest);
		} else if (isPromotedClipRecord(record, ref)) {
			latestPromotedClipByCinematicRef.merge(ref, record, CaptureClipCatalogIndex::latest);
		}
	}

	private static boolean isPromotedClipRecord(CaptureClipRecord record, ExportCinematicRef ref) {
		return record.sourceReplayUuid() != null
				&& ref.isComplete()
				&& (record.type() == CaptureClipRecord.ClipType.SAVE_LAST || record.type() == CaptureClipRecord.ClipType.HIGHLIGHT);
	}

	private static CaptureClipRecord latest(CaptureClipRecord current, CaptureClipRecord candidate) {
		// The >= means that on equal timestamps the later record in file order replaces the
		// earlier; two records at 1000 ms leave the second stored.
		return candidate.createdAtEpochMs() >= current.createdAtEpochMs() ? candidate : current;
	}

	private static String normalizeCatalogPath(String path) {
		// Backslashes become forward slashes so paths stored on Windows compare equal to lookups
		// made elsewhere.
		return path.replace('\\', '/');
	}

	private record SourceClipKey(UUID sourceReplayUuid, CaptureClipRecord.ClipType type) {
	}
}
