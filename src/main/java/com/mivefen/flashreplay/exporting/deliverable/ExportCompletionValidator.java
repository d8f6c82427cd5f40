/*
 * Turns the frame count, duration and byte size reported by the pipeline into a validation report
 * without touching the file system. Any failure makes the report FAILED and lists only the
 * failures. Warnings alone give WARNING. Otherwise the result is PASSED with no issues.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.combo_options.VideoContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Completion checks limited to facts produced by the export pipeline. Container verification
 * with ffprobe is done separately.
 */
public final class ExportCompletionValidator {
    /**
     * The issue texts are public so callers can match them exactly.
     */
    public static final String NO_FRAMES_WRITTEN = "No frames were written";
    public static final String NON_POSITIVE_DURATION = "Export duration was not positive";
    public static final String NON_POSITIVE_FILE_SIZE = "Exported file size was not positive";
    public static final String PNG_SEQUENCE_SIZE_WARNING =
        "PNG sequence byte size is tracked per frame, not as a single file";

    private ExportCompletionValidator() {
    }

    public static ExportValidationReport fromCompletedExport(VideoContainer container,
                                                             int writtenFrames,
                                                             double durationSeconds,
                                                             long fileSizeBytes) {
        Objects.requireNonNull(container, "container");
        List<String> failures = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Zero and negative counts both fail.
        if (writtenFrames <= 0) {
            failures.add(NO_FRAMES_WRITTEN);
        }
        // The negated comparison also fails on NaN: NaN > 0.0 is false, so NaN reaches the
        // failure, whereas a plain <= 0.0 test would let it pass.
        if (!(durationSeconds > 0.0)) {
            failures.add(NON_POSITIVE_DURATION);
        }
        // A PNG sequence has no single output file, so a zero size only warns. For example,
        // PNG_SEQUENCE with 10 frames, 2.0 s and 0 bytes gives WARNING with one issue, while MP4
        // with the same numbers gives FAILED.
        if (fileSizeBytes <= 0L) {
            if (container == VideoContainer.PNG_SEQUENCE) {
                warnings.add(PNG_SEQUENCE_SIZE_WARNING);
            } else {
                failures.add(NON_POSITIVE_FILE_SIZE);
            }
        }

        // Failures take precedence, and any warnings collected alongside them are dropped from the
        // report.
        if (!failures.isEmpty()) {
            return new ExportValidationReport(
                ExportValidationReport.SCHEMA_VERSION,
                ExportValidationReport.Status.FAILED,
                failures);
        }
        if (!warnings.isEmpty()) {
            return new ExportValidationReport(
                ExportValidationReport.SCHEMA_VERSION,
                ExportValidationReport.Status.WARNING,
                warnings);
        }
        return new ExportValidationReport(
            ExportValidationReport.SCHEMA_VERSION,
            ExportValidationReport.Status.PASSED,
            List.of());
    }
}
