/*
 * Immutable description of one finished export: identity, output location and format, diagnostics,
 * sidecar files, status, validation report, review and profile snapshot. The shorter constructors
 * each fill the next omitted component with a default (empty sidecars, the NOT_RUN report,
 * UNREVIEWED, no profile snapshot) and chain down to the canonical constructor, whose compact body
 * replaces nulls. Status is derived from the validation report unless a caller passes it
 * explicitly. The with* methods copy every component and swap one or two, so each copy passes
 * through the same normalization.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.profile.ExportProfileSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ExportDeliverable(
    int schemaVersion,
    UUID deliverableId,
    String name,
    String outputPath,
    VideoContainer container,
    int resolutionX,
    int resolutionY,
    double framerate,
    long createdAtEpochMs,
    ExportCinematicRef cinematicRef,
    ExportDiagnostics diagnostics,
    List<ExportSidecar> sidecars,
    ExportDeliverableStatus status,
    ExportValidationReport validationReport,
    ExportReview review,
    ExportProfileSnapshot profileSnapshot) {
    /**
     * Current schema version for callers building new records; the constructors store whatever
     * schemaVersion they are given as is.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * With the shortest form, the record gets no sidecars, a NOT_RUN report with a status derived
     * from it, an UNREVIEWED review and no profile snapshot.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics, List.of());
    }

    /**
     * Chains with the NOT_RUN report, so the status is still derived rather than supplied.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics,
                             List<ExportSidecar> sidecars) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics,
            sidecars, ExportValidationReport.NOT_RUN);
    }

    /**
     * Chains through the review and snapshot overloads into the one that derives the status from
     * this report.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics,
                             List<ExportSidecar> sidecars,
                             ExportValidationReport validationReport) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics,
            sidecars, validationReport, ExportReview.UNREVIEWED);
    }

    /**
     * Passes a null snapshot to the overload that derives the status from validationReport.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics,
                             List<ExportSidecar> sidecars,
                             ExportValidationReport validationReport,
                             ExportReview review) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics,
            sidecars, validationReport, review, null);
    }

    /**
     * Keeps a caller-supplied status instead of deriving one. A null status here still falls back
     * to derivation in the compact constructor.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics,
                             List<ExportSidecar> sidecars,
                             ExportDeliverableStatus status,
                             ExportValidationReport validationReport,
                             ExportReview review) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics,
            sidecars, status, validationReport, review, null);
    }

    /**
     * Derives the status from the report here, then hands everything to the canonical constructor.
     */
    public ExportDeliverable(int schemaVersion,
                             UUID deliverableId,
                             String name,
                             String outputPath,
                             VideoContainer container,
                             int resolutionX,
                             int resolutionY,
                             double framerate,
                             long createdAtEpochMs,
                             ExportCinematicRef cinematicRef,
                             ExportDiagnostics diagnostics,
                             List<ExportSidecar> sidecars,
                             ExportValidationReport validationReport,
                             ExportReview review,
                             ExportProfileSnapshot profileSnapshot) {
        this(schemaVersion, deliverableId, name, outputPath, container, resolutionX,
            resolutionY, framerate, createdAtEpochMs, cinematicRef, diagnostics,
            sidecars, ExportDeliverableStatus.fromValidationReport(validationReport),
            validationReport, review, profileSnapshot);
    }

    /**
     * Only deliverableId, container and diagnostics are required. The name, output path and
     * profile snapshot may stay null, and every other nullable component gets a default.
     */
    public ExportDeliverable {
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(container, "container");
        // A null reference becomes ExportCinematicRef.EMPTY, so readers need not null-check it.
        cinematicRef = cinematicRef == null ? ExportCinematicRef.EMPTY : cinematicRef;
        Objects.requireNonNull(diagnostics, "diagnostics");
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the record, and it throws on a null element.
        sidecars = sidecars == null ? List.of() : List.copyOf(sidecars);
        // Defaulted before the status because status derivation below reads this report.
        validationReport = validationReport == null
            ? ExportValidationReport.NOT_RUN
            : validationReport;
        status = status == null
            ? ExportDeliverableStatus.fromValidationReport(validationReport)
            : status;
        review = review == null ? ExportReview.UNREVIEWED : review;
    }

    /**
     * Keeps the existing status and report, so a review change never changes the validation
     * outcome.
     */
    public ExportDeliverable withReview(ExportReview review) {
        return new ExportDeliverable(
            schemaVersion,
            deliverableId,
            name,
            outputPath,
            container,
            resolutionX,
            resolutionY,
            framerate,
            createdAtEpochMs,
            cinematicRef,
            diagnostics,
            sidecars,
            status,
            validationReport,
            review,
            profileSnapshot);
    }

    /**
     * The new list goes through the compact constructor, so null becomes empty and the list is
     * copied.
     */
    public ExportDeliverable withSidecars(List<ExportSidecar> sidecars) {
        return new ExportDeliverable(
            schemaVersion,
            deliverableId,
            name,
            outputPath,
            container,
            resolutionX,
            resolutionY,
            framerate,
            createdAtEpochMs,
            cinematicRef,
            diagnostics,
            sidecars,
            status,
            validationReport,
            review,
            profileSnapshot);
    }

    /**
     * Status and report are replaced together. A null status here is re-derived from the new
     * report in the compact constructor.
     */
    public ExportDeliverable withStatus(ExportDeliverableStatus status,
                                         ExportValidationReport validationReport) {
        return new ExportDeliverable(
            schemaVersion,
            deliverableId,
            name,
            outputPath,
            container,
            resolutionX,
            resolutionY,
            framerate,
            createdAtEpochMs,
            cinematicRef,
            diagnostics,
            sidecars,
            status,
            validationReport,
            review,
            profileSnapshot);
    }
}
