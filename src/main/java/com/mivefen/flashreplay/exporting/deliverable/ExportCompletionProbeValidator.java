/*
 * Builds one export verdict by first running the pipeline's completion checks and then adding a
 * second check chosen by container. PNG sequences get a frame-count check. Other containers must
 * exist as a regular file. WebP files are judged on completion facts alone. Everything else goes
 * through an ffprobe inspection that is compared against expectations derived from the same
 * settings. Partial reports are folded together by merge, which keeps the more severe status and
 * concatenates issues only from reports that warned or failed. The public entry point inspects
 * settings.output(), while the package-private overload accepts any path.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.PNGSequenceCompletion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Combines the pipeline's completion checks with a check of the written output.
 */
public final class ExportCompletionProbeValidator {
    /**
     * Holds only static methods, so no instance is ever created.
     */
    private ExportCompletionProbeValidator() {
    }

    /**
     * Validates export completion facts, then merges in an ffprobe check of the output file.
     * PNG sequences are checked without ffprobe.
     */
    public static ExportCompletionProbeResult validateIfProbeable(ExportSettings settings,
                                                                  int writtenFrames,
                                                                  double durationSeconds,
                                                                  long fileSizeBytes,
                                                                  ProbeRunner probeRunner) {
        // Delegates with the configured output path as the file to inspect.
        return validateIfProbeable(
            settings,
            writtenFrames,
            durationSeconds,
            fileSizeBytes,
            settings.output(),
            probeRunner);
    }

    /**
     * Branches are tried in a fixed order (PNG sequence, missing file, WebP, ffprobe), and the
     * first one that applies returns.
     */
    static ExportCompletionProbeResult validateIfProbeable(ExportSettings settings,
                                                           int writtenFrames,
                                                           double durationSeconds,
                                                           long fileSizeBytes,
                                                           Path mediaFile,
                                                           ProbeRunner probeRunner) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(mediaFile, "mediaFile");
        Objects.requireNonNull(probeRunner, "probeRunner");
        // Computed once before branching, so every returned result carries the completion facts.
        ExportValidationReport completionReport = ExportCompletionValidator.fromCompletedExport(
            settings.container(),
            writtenFrames,
            durationSeconds,
            fileSizeBytes);

        // Returns before the regular-file test, so for a PNG sequence mediaFile does not have to
        // be a regular file.
        if (settings.container() == VideoContainer.PNG_SEQUENCE) {
            return new ExportCompletionProbeResult(
                merge(completionReport, pngSequenceReport(settings, writtenFrames)),
                List.of());
        }

        // A missing path or a directory fails here without the probe runner ever being called.
        if (!Files.isRegularFile(mediaFile)) {
            return new ExportCompletionProbeResult(
                merge(completionReport, missingOutputReport(mediaFile)),
                List.of());
        }

        // ffprobe does not decode animated WebP: it reports no picture size or a default 25 fps,
        // so such a file is judged by the completion facts alone.
        if (settings.container() == VideoContainer.WEBP) {
            // Returns the completion report unmerged, together with a warning that names the
            // skipped probe.
            return new ExportCompletionProbeResult(completionReport,
                List.of("ffprobe cannot read animated WebP; only the completion facts were checked"));
        }

        FfprobeProbeResult probeResult = probeRunner.probe(mediaFile);
        // When the runner produced no report, the status comes from the completion facts alone and
        // the runner's warnings are passed on, so an unavailable probe does not by itself fail the
        // export.
        if (probeResult.report().isEmpty()) {
            return new ExportCompletionProbeResult(completionReport, probeResult.warnings());
        }

        // The expectation is built from the same settings, frame count and duration that fed the
        // completion check, so both halves judge the same export.
        ExportValidationReport probeReport = ExportProbeValidator.validate(
            probeResult.report().orElseThrow(),
            ExportProbeExpectation.fromCompletedExport(settings, writtenFrames, durationSeconds));
        return new ExportCompletionProbeResult(
            merge(completionReport, probeReport),
            probeResult.warnings());
    }

    private static ExportValidationReport merge(ExportValidationReport first,
                                                ExportValidationReport second) {
        // For example, a WARNING completion merged with a FAILED probe gives FAILED, with
        // completion issues listed first and probe issues after.
        ExportValidationReport.Status status = mostSevere(first.status(), second.status());
        // A merged PASSED carries no issues: its inputs can only be PASSED or NOT_RUN, and
        // collectIssues takes nothing from those.
        if (status == ExportValidationReport.Status.PASSED) {
            return new ExportValidationReport(
                ExportValidationReport.SCHEMA_VERSION,
                status,
                List.of());
        }

        List<String> issues = new ArrayList<>();
        collectIssues(first, issues);
        collectIssues(second, issues);
        return new ExportValidationReport(
            ExportValidationReport.SCHEMA_VERSION,
            status,
            issues);
    }

    /**
     * Issues attached to a PASSED or NOT_RUN report are ignored even if its list is non-empty.
     */
    private static void collectIssues(ExportValidationReport report, List<String> issues) {
        if (report.status() == ExportValidationReport.Status.WARNING
            || report.status() == ExportValidationReport.Status.FAILED) {
            issues.addAll(report.issues());
        }
    }

    /**
     * Maps PNGSequenceCompletion's pass or fail onto a report; this path has no warning level.
     */
    private static ExportValidationReport pngSequenceReport(ExportSettings settings,
                                                            int writtenFrames) {
        PNGSequenceCompletion.CheckResult result =
            PNGSequenceCompletion.validate(settings, writtenFrames);
        if (result.passed()) {
            return new ExportValidationReport(
                ExportValidationReport.SCHEMA_VERSION,
                ExportValidationReport.Status.PASSED,
                List.of());
        }
        return new ExportValidationReport(
            ExportValidationReport.SCHEMA_VERSION,
            ExportValidationReport.Status.FAILED,
            result.issues());
    }

    /**
     * The path is made absolute and normalized so the message names the file unambiguously.
     */
    private static ExportValidationReport missingOutputReport(Path mediaFile) {
        return new ExportValidationReport(
            ExportValidationReport.SCHEMA_VERSION,
            ExportValidationReport.Status.FAILED,
            List.of("Export output file is missing: " + mediaFile.toAbsolutePath().normalize()));
    }

    private static ExportValidationReport.Status mostSevere(ExportValidationReport.Status first,
                                                           ExportValidationReport.Status second) {
        // Ties keep the first argument, which is harmless because equal severity here means the
        // same status.
        return severity(first) >= severity(second) ? first : second;
    }

    /**
     * NOT_RUN ranks lowest, so any check that actually ran outranks it. The switch has no default,
     * so a new status constant must be ranked here or this method stops compiling.
     */
    private static int severity(ExportValidationReport.Status status) {
        return switch (status) {
            case FAILED -> 3;
            case WARNING -> 2;
            case PASSED -> 1;
            case NOT_RUN -> 0;
        };
    }

    /**
     * The seam through which ffprobe is invoked, so a caller can supply a lambda. Its result may
     * hold no report, and it carries warnings that are passed through.
     */
    @FunctionalInterface
    public interface ProbeRunner {
        FfprobeProbeResult probe(Path mediaFile);
    }
}
