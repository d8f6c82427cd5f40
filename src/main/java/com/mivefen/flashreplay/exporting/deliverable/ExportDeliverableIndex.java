/*
 * Read-only lookup over the export deliverable catalog, built once by load. load reads each
 * catalog record and keys it by its slash-normalized output path. For records with a complete
 * cinematic reference it keeps the newest record per reference overall, among SELECTED reviews and
 * among APPROVED reviews. The constructor freezes these maps, so an index reflects the catalog
 * only as it was when loaded.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ExportDeliverableIndex {
    private final Path dataRoot;
    private final ExportOutputAvailabilityResolver outputAvailabilityResolver;
    /**
     * Keyed by the catalog's stored output path with backslashes turned into forward slashes;
     * findByOutputPath builds the same form from a file path.
     */
    private final Map<String, ExportDeliverable> recordsByOutputPath;
    private final Map<ExportCinematicRef, ExportDeliverable> latestByCinematicRef;
    private final Map<ExportCinematicRef, ExportDeliverable> latestSelectedByCinematicRef;
    private final Map<ExportCinematicRef, ExportDeliverable> latestApprovedByCinematicRef;

    private ExportDeliverableIndex(
            Path dataRoot,
            Map<String, ExportDeliverable> recordsByOutputPath,
            Map<ExportCinematicRef, ExportDeliverable> latestByCinematicRef,
            Map<ExportCinematicRef, ExportDeliverable> latestSelectedByCinematicRef,
            Map<ExportCinematicRef, ExportDeliverable> latestApprovedByCinematicRef) {
        // The root is made absolute and normalized once here, so portableOutputPath compares it
        // against output paths in the same form.
        this.dataRoot = dataRoot.toAbsolutePath().normalize();
        this.outputAvailabilityResolver = new ExportOutputAvailabilityResolver(this.dataRoot);
        this.recordsByOutputPath = Map.copyOf(recordsByOutputPath);
        this.latestByCinematicRef = Map.copyOf(latestByCinematicRef);
        this.latestSelectedByCinematicRef = Map.copyOf(latestSelectedByCinematicRef);
        this.latestApprovedByCinematicRef = Map.copyOf(latestApprovedByCinematicRef);
    }

    public static ExportDeliverableIndex load(Path catalogFile, Path dataRoot) {
        Map<String, ExportDeliverable> recordsByOutputPath = new LinkedHashMap<>();
        Map<ExportCinematicRef, ExportDeliverable> latestByCinematicRef = new LinkedHashMap<>();
        Map<ExportCinematicRef, ExportDeliverable> latestSelectedByCinematicRef = new LinkedHashMap<>();
        Map<ExportCinematicRef, ExportDeliverable> latestApprovedByCinematicRef = new LinkedHashMap<>();
        // Any RuntimeException while reading or indexing discards everything gathered so far. A
        // damaged catalog therefore yields an empty index rather than a partial one.
        try {
            for (ExportDeliverable record : new ExportDeliverableCatalog(catalogFile).records()) {
                // A later record with the same output path replaces an earlier one.
                recordsByOutputPath.put(normalizeCatalogPath(record.outputPath()), record);
                indexCinematicRef(
                        latestByCinematicRef,
                        latestSelectedByCinematicRef,
                        latestApprovedByCinematicRef,
                        record);
            }
        } catch (RuntimeException e) {
            recordsByOutputPath.clear();
            latestByCinematicRef.clear();
            latestSelectedByCinematicRef.clear();
            latestApprovedByCinematicRef.clear();
        }
        return new ExportDeliverableIndex(
                dataRoot,
                recordsByOutputPath,
                latestByCinematicRef,
                latestSelectedByCinematicRef,
                latestApprovedByCinematicRef);
    }

    public Optional<ExportDeliverable> findByOutputPath(Path outputFile) {
        return Optional.ofNullable(recordsByOutputPath.get(portableOutputPath(outputFile)));
    }

    public ExportOutputAvailability outputAvailability(ExportDeliverable record) {
        return outputAvailabilityResolver.resolve(record);
    }

    public Optional<ExportDeliverable> findLatestByCinematicRef(ExportCinematicRef ref) {
        Objects.requireNonNull(ref, "ref");
        // Incomplete references are never indexed, so they are answered with empty without a map
        // lookup.
        if (!ref.isComplete()) {
            return Optional.empty();
        }
        return Optional.ofNullable(latestByCinematicRef.get(ref));
    }

    public Optional<ExportDeliverable> findLatestSelectedByCinematicRef(ExportCinematicRef ref) {
        Objects.requireNonNull(ref, "ref");
        if (!ref.isComplete()) {
            return Optional.empty();
        }
        return Optional.ofNullable(latestSelectedByCinematicRef.get(ref));
    }

    public Optional<ExportDeliverable> findLatestApprovedByCinematicRef(ExportCinematicRef ref) {
        Objects.requireNonNull(ref, "ref");
        if (!ref.isComplete()) {
            return Optional.empty();
        }
        return Optional.ofNullable(latestApprovedByCinematicRef.get(ref));
    }

    /**
     * True only when no records were indexed, which includes a catalog that failed to load.
     */
    public boolean isEmpty() {
        return recordsByOutputPath.isEmpty();
    }

    private static void indexCinematicRef(
            Map<ExportCinematicRef, ExportDeliverable> latestByCinematicRef,
            Map<ExportCinematicRef, ExportDeliverable> latestSelectedByCinematicRef,
            Map<ExportCinematicRef, ExportDeliverable> latestApprovedByCinematicRef,
            ExportDeliverable record) {
        ExportCinematicRef ref = record.cinematicRef();
        if (!ref.isComplete()) {
            return;
        }
        latestByCinematicRef.merge(ref, record, ExportDeliverableIndex::latest);
        if (record.review().status() == ExportReview.Status.SELECTED) {
            latestSelectedByCinematicRef.merge(ref, record, ExportDeliverableIndex::latest);
        }
        if (record.review().status() == ExportReview.Status.APPROVED) {
            latestApprovedByCinematicRef.merge(ref, record, ExportDeliverableIndex::latest);
        }
    }

    /**
     * Ties on creation time go to the candidate: with current at 1000 ms and candidate at 1000 ms,
     * the record read later from the catalog wins.
     */
    private static ExportDeliverable latest(ExportDeliverable current, ExportDeliverable candidate) {
        return candidate.createdAtEpochMs() >= current.createdAtEpochMs() ? candidate : current;
    }

    /**
     * Mirrors the factory's conversion: a file under the data root becomes relative, for example
     * <root>/exports/clip.mp4 becomes exports/clip.mp4, while other files keep their absolute
     * path.
     */
    private String portableOutputPath(Path outputFile) {
        Path output = outputFile.toAbsolutePath().normalize();
        Path relative = output.startsWith(dataRoot) ? dataRoot.relativize(output) : output;
        return normalizeCatalogPath(relative.toString());
    }

    private static String normalizeCatalogPath(String path) {
        return path.replace('\\', '/');
    }
}
