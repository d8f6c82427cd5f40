/*
 * Builds validated ExportDeliverable catalog records from export settings, with one entry point
 * per lifecycle stage. The queued, running, cancelled and failed entry points share
 * fromLifecycleExport, which records zero frames, zero duration, zero size and no sidecars. The
 * completed entry points chain down to the widest fromCompletedExport overload, which stores the
 * measured results and a validation report. Both builders take the output size and warnings from
 * ExportResolutionPlan and ExportColorMetadataPlan and store the output path relative to the data
 * root. Both run ExportDeliverableValidator before returning, so a bad combination throws instead
 * of yielding a record.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.exporting.ExportColorMetadataPlan;
import com.mivefen.flashreplay.exporting.ExportResolutionPlan;
import com.mivefen.flashreplay.exporting.ExportSettings;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class ExportDeliverableFactory {
    private ExportDeliverableFactory() {
    }

    /**
     * Queued, running and cancelled records carry the NOT_RUN report. Their encoding summary
     * therefore reports audio production as null (unknown) when audio was requested.
     */
    public static ExportDeliverable fromQueuedExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            Clock clock) {
        return fromLifecycleExport(
                deliverableId,
                settings,
                dataRoot,
                clock,
                ExportDeliverableStatus.QUEUED,
                ExportValidationReport.NOT_RUN);
    }

    public static ExportDeliverable fromRunningExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            Clock clock) {
        return fromLifecycleExport(
                deliverableId,
                settings,
                dataRoot,
                clock,
                ExportDeliverableStatus.RUNNING,
                ExportValidationReport.NOT_RUN);
    }

    public static ExportDeliverable fromCancelledExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            Clock clock) {
        return fromLifecycleExport(
                deliverableId,
                settings,
                dataRoot,
                clock,
                ExportDeliverableStatus.CANCELLED,
                ExportValidationReport.NOT_RUN);
    }

    public static ExportDeliverable fromFailedExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            Clock clock,
            String failure) {
        // A null or blank message is replaced because a FAILED validation report must carry at
        // least one non-blank issue. The validator enforces this, so an empty issue list would
        // make the build throw.
        String issue = failure == null || failure.isBlank() ? "Export failed" : failure;
        return fromLifecycleExport(
                deliverableId,
                settings,
                dataRoot,
                clock,
                ExportDeliverableStatus.FAILED,
                new ExportValidationReport(
                        ExportValidationReport.SCHEMA_VERSION,
                        ExportValidationReport.Status.FAILED,
                        List.of(issue)));
    }

    /**
     * Overload for a fresh export: it generates a random deliverable id and attaches no sidecars.
     */
    public static ExportDeliverable fromCompletedExport(
            ExportSettings settings,
            Path dataRoot,
            int writtenFrames,
            double durationSeconds,
            long fileSizeBytes,
            Clock clock) {
        return fromCompletedExport(
                UUID.randomUUID(),
                settings,
                dataRoot,
                writtenFrames,
                durationSeconds,
                fileSizeBytes,
                clock,
                List.of());
    }

    public static ExportDeliverable fromCompletedExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            int writtenFrames,
            double durationSeconds,
            long fileSizeBytes,
            Clock clock,
            List<ExportSidecar> sidecars) {
        // Derives the validation report by passing the container and the measured frames, duration
        // and size to ExportCompletionValidator, and adds no extra warnings.
        return fromCompletedExport(
                deliverableId,
                settings,
                dataRoot,
                writtenFrames,
                durationSeconds,
                fileSizeBytes,
                clock,
                sidecars,
                ExportCompletionValidator.fromCompletedExport(
                        settings.container(),
                        writtenFrames,
                        durationSeconds,
                        fileSizeBytes),
                List.of());
    }

    public static ExportDeliverable fromCompletedExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            int writtenFrames,
            double durationSeconds,
            long fileSizeBytes,
            Clock clock,
            List<ExportSidecar> sidecars,
            ExportValidationReport validationReport,
            List<String> additionalWarnings) {
        // Warnings are gathered in a fixed order: resolution-plan warnings, then color-metadata
        // warnings, then the caller's additional warnings. A null additional list counts as empty.
        ExportResolutionPlan resolutionPlan = ExportResolutionPlan.forSettings(settings);
        ExportColorMetadataPlan colorMetadataPlan = ExportColorMetadataPlan.forSettings(settings);
        List<String> warnings = new ArrayList<>(resolutionPlan.warnings());
        warnings.addAll(colorMetadataPlan.warnings());
        warnings.addAll(additionalWarnings == null ? List.of() : additionalWarnings);
        // Both the requested and the actual tick range are taken from the settings, the frame
        // variance summary is null and the review starts as UNREVIEWED. The status follows the
        // report: only a FAILED report gives FAILED, so a WARNING report still yields SUCCEEDED.
        ExportDeliverable deliverable = new ExportDeliverable(
                ExportDeliverable.SCHEMA_VERSION,
                deliverableId,
                deliverableName(settings.name(), settings.output()),
                portableOutputPath(dataRoot, settings.output()),
                settings.container(),
                resolutionPlan.outputWidth(),
                resolutionPlan.outputHeight(),
                settings.framerate(),
                clock.millis(),
                ExportCinematicRef.fromSettings(settings),
                new ExportDiagnostics(
                        settings.startTick(),
                        settings.endTick(),
                        settings.startTick(),
                        settings.endTick(),
                        writtenFrames,
                        durationSeconds,
                        fileSizeBytes,
                        warnings,
                        null,
                        encodingSummary(settings, resolutionPlan, validationReport)),
                sidecars,
                ExportDeliverableStatus.fromValidationReport(validationReport),
                validationReport,
                ExportReview.UNREVIEWED,
                settings.profileSnapshot());
        // Throws IllegalArgumentException if any record rule is broken, for example a non-positive
        // planned resolution or framerate.
        ExportDeliverableValidator.validate(deliverable);
        return deliverable;
    }

    /**
     * Shared builder for records without measured output. The caller picks the status and report,
     * and the diagnostics hold 0 frames, 0.0 seconds and 0 bytes.
     */
    private static ExportDeliverable fromLifecycleExport(
            UUID deliverableId,
            ExportSettings settings,
            Path dataRoot,
            Clock clock,
            ExportDeliverableStatus status,
            ExportValidationReport validationReport) {
        ExportResolutionPlan resolutionPlan = ExportResolutionPlan.forSettings(settings);
        List<String> warnings = new ArrayList<>(resolutionPlan.warnings());
        warnings.addAll(ExportColorMetadataPlan.forSettings(settings).warnings());
        ExportDeliverable deliverable = new ExportDeliverable(
                ExportDeliverable.SCHEMA_VERSION,
                deliverableId,
                deliverableName(settings.name(), settings.output()),
                portableOutputPath(dataRoot, settings.output()),
                settings.container(),
                resolutionPlan.outputWidth(),
                resolutionPlan.outputHeight(),
                settings.framerate(),
                clock.millis(),
                ExportCinematicRef.fromSettings(settings),
                new ExportDiagnostics(
                        settings.startTick(),
                        settings.endTick(),
                        settings.startTick(),
                        settings.endTick(),
                        0,
                        0.0D,
                        0L,
                        warnings,
                        null,
                        encodingSummary(settings, resolutionPlan, validationReport)),
                List.of(),
                status,
                validationReport,
                ExportReview.UNREVIEWED,
                settings.profileSnapshot());
        ExportDeliverableValidator.validate(deliverable);
        return deliverable;
    }

    /**
     * An absent codec becomes "none", while other missing or blank strings become "unknown" inside
     * EncodingSummary.
     */
    private static ExportDiagnostics.EncodingSummary encodingSummary(
            ExportSettings settings,
            ExportResolutionPlan resolutionPlan,
            ExportValidationReport validationReport) {
        String videoCodec = settings.codec() == null ? "none" : settings.codec().codecName();
        String audioCodec = settings.audioCodec() == null ? "none" : settings.audioCodec().codecName();
        return new ExportDiagnostics.EncodingSummary(
                settings.container().name(),
                videoCodec,
                settings.encoder(),
                settings.bitrate(),
                resolutionPlan.outputWidth(),
                resolutionPlan.outputHeight(),
                settings.framerate(),
                settings.recordAudio(),
                audioProduced(settings, validationReport),
                audioCodec);
    }

    /**
     * Gives a three-state answer: FALSE when audio was not requested, null when there is no report
     * or validation did not run, and otherwise TRUE unless some issue mentions "audio" in any
     * letter case. For example, with audio requested and a FAILED report whose only issue is
     * "Audio track missing", the lowercased text contains "audio", so the result is FALSE.
     */
    private static Boolean audioProduced(ExportSettings settings, ExportValidationReport validationReport) {
        if (!settings.recordAudio()) {
            return Boolean.FALSE;
        }
        if (validationReport == null || validationReport.status() == ExportValidationReport.Status.NOT_RUN) {
            return null;
        }
        return validationReport.issues().stream()
                .map(issue -> issue.toLowerCase(Locale.ROOT))
                .noneMatch(issue -> issue.contains("audio"));
    }

    /**
     * Both paths are made absolute and normalized, and an output under the root is stored relative
     * to it. With root /srv/data and output /srv/data/exports/../exports/clip.mp4 the result is
     * "exports/clip.mp4", while /tmp/clip.mp4 stays absolute. Path.startsWith compares whole name
     * elements, so /srv/database is not under /srv/data.
     */
    private static String portableOutputPath(Path dataRoot, Path outputFile) {
        Path root = dataRoot.toAbsolutePath().normalize();
        Path output = outputFile.toAbsolutePath().normalize();
        Path path = output.startsWith(root) ? root.relativize(output) : output;
        // Backslashes become forward slashes, so exports\clip.mp4 is stored as exports/clip.mp4,
        // the same form ExportDeliverableIndex builds for lookups.
        return path.toString().replace('\\', '/');
    }

    /**
     * Picks the first usable name: the settings name if it is not blank, else the output file name
     * (clip.mp4 for /srv/data/exports/clip.mp4), else "Export". The last case covers a root path,
     * whose getFileName is null.
     */
    private static String deliverableName(@Nullable String name, Path outputFile) {
        if (name != null && !name.isBlank()) {
            return name;
        }
        Path fileName = outputFile.getFileName();
        if (fileName != null && !fileName.toString().isBlank()) {
            return fileName.toString();
        }
        return "Export";
    }
}
