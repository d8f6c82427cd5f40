/*
 * Enforces the structural rules of an ExportDeliverable and throws IllegalArgumentException naming
 * the first rule that fails. validate checks the top-level fields first. It then checks
 * diagnostics, sidecars, the status against the report, the report itself and finally the review.
 * It returns nothing on success, and the factory calls it before returning each new record.
 */
package com.mivefen.flashreplay.exporting.deliverable;

public final class ExportDeliverableValidator {
    private ExportDeliverableValidator() {
    }

    public static void validate(ExportDeliverable deliverable) {
        if (deliverable.schemaVersion() != ExportDeliverable.SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported export deliverable schema " + deliverable.schemaVersion());
        }
        if (deliverable.name() == null || deliverable.name().isBlank()) {
            throw new IllegalArgumentException("Export deliverable name must not be blank");
        }
        if (deliverable.outputPath() == null || deliverable.outputPath().isBlank()) {
            throw new IllegalArgumentException("Export deliverable outputPath must not be blank");
        }
        if (deliverable.resolutionX() <= 0 || deliverable.resolutionY() <= 0) {
            throw new IllegalArgumentException("Export deliverable resolution must be positive");
        }
        // The comparison is negated so that a NaN framerate is rejected along with zero and
        // negative values.
        if (!(deliverable.framerate() > 0.0D)) {
            throw new IllegalArgumentException("Export deliverable framerate must be positive");
        }
        if (deliverable.createdAtEpochMs() < 0L) {
            throw new IllegalArgumentException("Export deliverable createdAtEpochMs must be non-negative");
        }
        ExportCinematicRef ref = deliverable.cinematicRef();
        // A reference must be either fully empty or complete; a partly filled one is rejected.
        if (!ref.isEmpty() && !ref.isComplete()) {
            throw new IllegalArgumentException("Export deliverable cinematic reference must be empty or complete");
        }
        validateDiagnostics(deliverable.diagnostics());
        validateSidecars(deliverable);
        validateStatus(deliverable.status(), deliverable.validationReport());
        validateValidationReport(deliverable.validationReport());
        validateReview(deliverable.review());
    }

    private static void validateStatus(
            ExportDeliverableStatus status,
            ExportValidationReport validationReport) {
        if (status == null) {
            throw new IllegalArgumentException("Export deliverable status must not be null");
        }
        // A succeeded status may still pair with a WARNING report; only a FAILED report is
        // refused.
        if (status == ExportDeliverableStatus.SUCCEEDED && validationReport.status() == ExportValidationReport.Status.FAILED) {
            throw new IllegalArgumentException("Succeeded export deliverable cannot carry failed validation");
        }
    }

    private static void validateDiagnostics(ExportDiagnostics diagnostics) {
        // Only the start ticks need a lower bound, since each end tick is then checked to be not
        // before its start. A one-tick range with equal start and end passes.
        if (diagnostics.requestedStartTick() < 0 || diagnostics.actualStartTick() < 0) {
            throw new IllegalArgumentException("Export diagnostics ticks must be non-negative");
        }
        if (diagnostics.requestedEndTick() < diagnostics.requestedStartTick()) {
            throw new IllegalArgumentException("Export diagnostics requested range is invalid");
        }
        if (diagnostics.actualEndTick() < diagnostics.actualStartTick()) {
            throw new IllegalArgumentException("Export diagnostics actual range is invalid");
        }
        if (diagnostics.writtenFrames() < 0) {
            throw new IllegalArgumentException("Export diagnostics writtenFrames must be non-negative");
        }
        if (diagnostics.durationSeconds() < 0.0D) {
            throw new IllegalArgumentException("Export diagnostics durationSeconds must be non-negative");
        }
        if (diagnostics.fileSizeBytes() < 0L) {
            throw new IllegalArgumentException("Export diagnostics fileSizeBytes must be non-negative");
        }
    }

    private static void validateSidecars(ExportDeliverable deliverable) {
        // Sidecars are checked in list order, and the first bad one stops validation.
        for (ExportSidecar sidecar : deliverable.sidecars()) {
            if (sidecar.kind() == null) {
                throw new IllegalArgumentException("Export sidecar kind must not be null");
            }
            if (sidecar.path() == null || sidecar.path().isBlank()) {
                throw new IllegalArgumentException("Export sidecar path must not be blank");
            }
            if (!isPortableRelativePath(sidecar.path())) {
                throw new IllegalArgumentException("Export sidecar path must be a portable relative path");
            }
            if (sidecar.schemaVersion() < 0) {
                throw new IllegalArgumentException("Export sidecar schemaVersion must be non-negative");
            }
        }
    }

    private static void validateValidationReport(ExportValidationReport report) {
        if (report.schemaVersion() != ExportValidationReport.SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported export validation report schema " + report.schemaVersion());
        }
        if (report.status() == null) {
            throw new IllegalArgumentException("Export validation report status must not be null");
        }
        for (String issue : report.issues()) {
            if (issue == null || issue.isBlank()) {
                throw new IllegalArgumentException("Export validation report issue must not be blank");
            }
        }
        // Clean statuses (NOT_RUN, PASSED) must carry no issues, and problem statuses (WARNING,
        // FAILED) must carry at least one. Blank issues were already rejected above.
        if (report.status() == ExportValidationReport.Status.NOT_RUN
                || report.status() == ExportValidationReport.Status.PASSED) {
            if (!report.issues().isEmpty()) {
                throw new IllegalArgumentException("Clean export validation report status must not carry issues");
            }
        } else if (report.status() == ExportValidationReport.Status.WARNING
                || report.status() == ExportValidationReport.Status.FAILED) {
            if (report.issues().isEmpty()) {
                throw new IllegalArgumentException("Problem export validation report status must carry at least one issue");
            }
        }
    }

    private static void validateReview(ExportReview review) {
        if (review.schemaVersion() != ExportReview.SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported export review schema " + review.schemaVersion());
        }
        if (review.status() == null) {
            throw new IllegalArgumentException("Export review status must not be null");
        }
        if (review.updatedAtEpochMs() < 0L) {
            throw new IllegalArgumentException("Export review updatedAtEpochMs must be non-negative");
        }
        for (String note : review.notes()) {
            if (note == null || note.isBlank()) {
                throw new IllegalArgumentException("Export review note must not be blank");
            }
        }
    }

    /**
     * Accepts only slash-separated relative paths with a real name in every segment. A leading
     * slash, any backslash and any colon, as in a drive letter or URI scheme, are rejected
     * outright.
     */
    private static boolean isPortableRelativePath(String path) {
        if (path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "captures/" splits into "captures" and ""
        // and is rejected. "a//b", "./a" and "../a" are rejected too, while "captures/clip.json"
        // passes.
        for (String segment : path.split("/", -1)) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
