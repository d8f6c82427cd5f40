/*
 * Holds the measured outcome of an export: requested and actual tick ranges, frame count,
 * duration, file size and warnings. It also carries two optional summaries, one of frame variance
 * and one of encoding.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;

public record ExportDiagnostics(
        int requestedStartTick,
        int requestedEndTick,
        int actualStartTick,
        int actualEndTick,
        int writtenFrames,
        double durationSeconds,
        long fileSizeBytes,
        List<String> warnings,
        FrameVarianceSummary frameVarianceSummary,
        EncodingSummary encodingSummary) {
    /**
     * Shorter form for callers without summaries; both summary fields are null.
     */
    public ExportDiagnostics(
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            int writtenFrames,
            double durationSeconds,
            long fileSizeBytes,
            List<String> warnings) {
        this(
                requestedStartTick,
                requestedEndTick,
                actualStartTick,
                actualEndTick,
                writtenFrames,
                durationSeconds,
                fileSizeBytes,
                warnings,
                null,
                null);
    }

    public ExportDiagnostics {
        // Null warnings become an empty list; otherwise the list is copied into an unmodifiable
        // one, so later changes to the caller's list do not show here. A null element makes
        // List.copyOf throw.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    public record FrameVarianceSummary(
            int sampledFrames,
            double minVariance,
            double maxVariance,
            double meanVariance) {
        public FrameVarianceSummary {
            if (sampledFrames < 0) {
                throw new IllegalArgumentException("sampledFrames must not be negative");
            }
            // Double.isFinite rejects NaN and both infinities for each of the three variance
            // values.
            if (!Double.isFinite(minVariance) || !Double.isFinite(maxVariance) || !Double.isFinite(meanVariance)) {
                throw new IllegalArgumentException("frame variance values must be finite");
            }
        }
    }

    public record EncodingSummary(
            String container,
            String videoCodec,
            String encoder,
            int targetBitrate,
            int resolutionX,
            int resolutionY,
            double framerate,
            boolean audioRequested,
            Boolean audioProduced,
            String audioCodec) {
        /**
         * Null or blank container, codec, encoder and audio codec strings become "unknown".
         * audioProduced stays a nullable Boolean so that null can mean not known.
         */
        public EncodingSummary {
            container = normalize(container);
            videoCodec = normalize(videoCodec);
            encoder = normalize(encoder);
            audioCodec = normalize(audioCodec);
        }

        private static String normalize(String value) {
            return value == null || value.isBlank() ? "unknown" : value;
        }
    }
}
