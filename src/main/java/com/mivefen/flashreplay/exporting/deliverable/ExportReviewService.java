/*
 * Changes the review status of one deliverable in a catalog file, checking approval rules first
 * and demoting other selected deliverables that share a complete cinematic ref. Each updateReview
 * call builds a catalog object, finds the target by id and validates the transition. It then
 * collects every review change into one map and hands that map to the catalog in a single
 * updateReviews call. Output availability for approval checks is resolved against a data root,
 * which by default is inferred from the catalog's location.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Backend service for export review status mutations.
 */
public final class ExportReviewService {
    private final Path catalogFile;
    private final ExportOutputAvailabilityResolver outputAvailabilityResolver;

    /**
     * The data root is derived from the catalog path by inferDataRoot.
     */
    public ExportReviewService(Path catalogFile) {
        this(catalogFile, inferDataRoot(catalogFile));
    }

    public ExportReviewService(Path catalogFile, Path dataRoot) {
        this.catalogFile = Objects.requireNonNull(catalogFile, "catalogFile");
        this.outputAvailabilityResolver =
                new ExportOutputAvailabilityResolver(dataRoot);
    }

    /**
     * Returns false without writing when no record has the given id; otherwise it returns whatever
     * catalog.updateReviews reports.
     */
    public boolean updateReview(
            UUID deliverableId,
            ExportReview.Status status,
            List<String> notes,
            long updatedAtEpochMs) throws IOException {
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(status, "status");
        // A new catalog object is created on every call, so no catalog state is kept between
        // updates.
        ExportDeliverableCatalog catalog = new ExportDeliverableCatalog(catalogFile);
        List<ExportDeliverable> records = catalog.records();
        ExportDeliverable target = records.stream()
                .filter(candidate -> deliverableId.equals(candidate.deliverableId()))
                .findFirst()
                .orElse(null);
        if (target == null) return false;
        // Validation runs before any update is built, so a blocked approval throws
        // IllegalStateException and nothing is written.
        validateTransition(target, status, outputAvailabilityResolver);

        Map<UUID, ExportReview> updates = new LinkedHashMap<>();
        // Selecting demotes every other record with the same cinematic ref that is currently
        // SELECTED to UNREVIEWED, keeping its notes and stamping the new time. For an incomplete
        // ref no demotion happens, so several records can stay selected.
        if (status == ExportReview.Status.SELECTED
                && target.cinematicRef().isComplete()) {
            for (ExportDeliverable record : records) {
                if (!record.deliverableId().equals(target.deliverableId())
                        && target.cinematicRef().equals(record.cinematicRef())
                        && record.review().status() == ExportReview.Status.SELECTED) {
                    updates.put(record.deliverableId(), new ExportReview(
                            ExportReview.SCHEMA_VERSION,
                            ExportReview.Status.UNREVIEWED,
                            record.review().notes(),
                            updatedAtEpochMs));
                }
            }
        }
        // The loop above skips the target id, so this entry for the target is never overwritten.
        updates.put(deliverableId, new ExportReview(
                ExportReview.SCHEMA_VERSION,
                status,
                notes,
                updatedAtEpochMs));
        return catalog.updateReviews(updates);
    }

    /**
     * Only APPROVED is checked, and every other status passes without resolving availability. Each
     * named blocker becomes an IllegalStateException, while NONE and any other value fall to
     * default and allow the change.
     */
    private static void validateTransition(
            ExportDeliverable deliverable,
            ExportReview.Status status,
            ExportOutputAvailabilityResolver outputAvailabilityResolver) {
        if (status != ExportReview.Status.APPROVED) return;

        ExportOutputAvailability outputAvailability =
                outputAvailabilityResolver.resolve(deliverable);
        ExportReviewApprovalPolicy.ApprovalBlocker blocker =
                ExportReviewApprovalPolicy.assess(deliverable, outputAvailability);
        switch (blocker) {
            case OUTPUT_MISSING -> throw new IllegalStateException(
                    "Cannot approve export because output file is missing: "
                            + outputAvailability.resolvedPath());
            case EXPORT_NOT_SUCCEEDED -> throw new IllegalStateException(
                    "Cannot approve export because export status is "
                            + deliverable.status());
            case VALIDATION_NOT_PASSED -> throw new IllegalStateException(
                    "Cannot approve export with validation status "
                            + deliverable.validationReport().status());
            case NO_LATEST -> throw new IllegalStateException(
                    "Cannot approve missing export deliverable");
            default -> { }
        }
    }

    /**
     * For example, /data/exports/catalog.json gives /data and /data/reports/catalog.json gives
     * /data/reports. A catalog path with no parent falls back to the current working directory.
     */
    private static Path inferDataRoot(Path catalogFile) {
        Path absolute = Objects.requireNonNull(
                catalogFile, "catalogFile").toAbsolutePath().normalize();
        Path parent = absolute.getParent();
        if (parent == null) return Path.of(".").toAbsolutePath().normalize();
        if (parent.getFileName() != null
                && "exports".equals(parent.getFileName().toString())
                && parent.getParent() != null) {
            return parent.getParent();
        }
        return parent;
    }
}
