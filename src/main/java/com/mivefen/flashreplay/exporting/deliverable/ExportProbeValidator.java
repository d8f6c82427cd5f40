/*
 * Turns an ffprobe report and an expected output shape into one validation report. Video, audio
 * and container-duration checks add messages to a failures list or a warnings list, and optional
 * export diagnostics add a blank-frame check. Any failure yields FAILED with only the failure
 * messages; otherwise any warning yields WARNING; otherwise PASSED with no issues. GIF streams get
 * a frame rate derived from frame count over duration, a wider frame-rate tolerance and no color
 * tag checks.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

/**
 * Compares an ffprobe summary against export settings and expected output shape.
 */
public final class ExportProbeValidator {

	/**
	 * Allowed absolute frame-rate gap for non-GIF streams and the floor for GIF streams.
	 */
	private static final double FRAME_RATE_TOLERANCE = 0.01;
	/**
	 * Gap beyond this between expected and reported container duration produces only a warning.
	 */
	private static final double DURATION_TOLERANCE_SECONDS = 0.5;
	/**
	 * Extra seconds added to a GIF's ideal duration when widening its frame-rate tolerance.
	 */
	private static final double GIF_DELAY_SLACK_SECONDS = 0.015;
	/**
	 * A maximum sampled variance at or below this marks the sampled frames as near-blank.
	 */
	private static final double NEAR_BLANK_FRAME_VARIANCE_THRESHOLD = 1.0E-6;

	private ExportProbeValidator() {
	}

	public static ExportValidationReport validate(FfprobeReport report, ExportProbeExpectation expectation) {
		// Without diagnostics the blank-frame check is skipped.
		return validate(report, expectation, null);
	}

	public static ExportValidationReport validate(
		FfprobeReport report,
		ExportProbeExpectation expectation,
		ExportDiagnostics diagnostics
	) {
		List<String> failures = new ArrayList<>();
		List<String> warnings = new ArrayList<>();

		report.videoStream().ifPresentOrElse(
			video -> validateVideo(video, expectation, failures, warnings),
			() -> failures.add("ffprobe did not report a video stream")
		);

		// When audio is not expected, any audio stream in the report is not inspected.
		if (expectation.expectAudio()) {
			report.audioStream().ifPresentOrElse(
				audio -> validateAudio(audio, expectation, failures, warnings),
				() -> failures.add("ffprobe did not report an expected audio stream")
			);
		}

		validateFormat(report, expectation, warnings);
		validateFrameVariance(diagnostics, failures);

		// Warnings are dropped once there is a failure, so a FAILED report lists failures only.
		if (!failures.isEmpty()) {
			return new ExportValidationReport(ExportValidationReport.SCHEMA_VERSION, ExportValidationReport.Status.FAILED, failures);
		}
		if (!warnings.isEmpty()) {
			return new ExportValidationReport(ExportValidationReport.SCHEMA_VERSION, ExportValidationReport.Status.WARNING, warnings);
		}
		return new ExportValidationReport(ExportValidationReport.SCHEMA_VERSION, ExportValidationReport.Status.PASSED, List.of());
	}

	private static void validateFrameVariance(ExportDiagnostics diagnostics, List<String> failures) {
		if (diagnostics == null || diagnostics.frameVarianceSummary() == null) {
			return;
		}
		ExportDiagnostics.FrameVarianceSummary summary = diagnostics.frameVarianceSummary();
		// With zero sampled frames nothing is judged; 12 sampled frames with max variance 5.0E-7
		// fail.
		if (summary.sampledFrames() > 0
			&& summary.maxVariance() <= NEAR_BLANK_FRAME_VARIANCE_THRESHOLD) {
			failures.add("export diagnostics sampled only near-blank frames; max frame variance was "
				+ summary.maxVariance());
		}
	}

	private static void validateVideo(
		FfprobeStream video,
		ExportProbeExpectation expectation,
		List<String> failures,
		List<String> warnings
	) {
		validatePositiveVideoDuration(video, failures);
		compareInt(video.width(), expectation.width(), "ffprobe video width", failures, warnings);
		compareInt(video.height(), expectation.height(), "ffprobe video height", failures, warnings);

		OptionalDouble effectiveFrameRate = effectiveFrameRate(video);
		if (effectiveFrameRate.isPresent()) {
			double actual = effectiveFrameRate.getAsDouble();
			// E.g. 90 GIF frames over 3.01 s give 29.90 fps; the tolerance for 90 frames at 30 fps
			// is about 0.149, so the 0.10 gap passes.
			if (Math.abs(actual - expectation.framerate()) > frameRateTolerance(video, expectation.framerate())) {
				failures.add("ffprobe video framerate mismatch: expected " + expectation.framerate() + ", got " + actual);
			}
		} else {
			warnings.add("ffprobe did not report video framerate");
		}

		// A zero expected frame count disables this check; a missing or different count only
		// warns, while a non-positive reported count fails.
		if (expectation.frameCount() > 0) {
			if (video.frameCount().isPresent()) {
				long actual = video.frameCount().getAsLong();
				if (actual <= 0) {
					failures.add("ffprobe video frame count was not positive");
					return;
				}
				if (actual != expectation.frameCount()) {
					warnings.add("ffprobe video frame count mismatch: expected " + expectation.frameCount()
						+ ", got " + actual);
				}
			} else {
				warnings.add("ffprobe did not report video frame count");
			}
		}

		// Color tags are not compared for GIF streams.
		if (!isGif(video)) {
			expectation.colorMetadata().ifPresent(color -> validateColorMetadata(video, color, warnings));
		}
	}

	private static void validatePositiveVideoDuration(FfprobeStream video, List<String> failures) {
		// An absent duration is not a failure; a reported zero, negative or NaN duration is.
		if (video.durationSeconds().isPresent() && !(video.durationSeconds().getAsDouble() > 0.0)) {
			failures.add("ffprobe video duration was not positive");
		}
	}

	// GIF streams derive their rate from frame count over duration when both are reported.
	private static OptionalDouble effectiveFrameRate(FfprobeStream video) {
		if (isGif(video)
			&& video.frameCount().isPresent()
			&& video.durationSeconds().isPresent()) {
			double durationSeconds = video.durationSeconds().getAsDouble();
			long frames = video.frameCount().getAsLong();
			// Zero or negative values fall through to the stream's reported rate, as does an
			// infinite quotient.
			if (durationSeconds > 0.0 && frames > 0) {
				double frameRate = frames / durationSeconds;
				if (Double.isFinite(frameRate)) {
					return OptionalDouble.of(frameRate);
				}
			}
		}
		// Non-GIF streams, and GIFs lacking count or duration, use the reported rate as is; it may
		// be empty, which only warns.
		return video.frameRate();
	}

	/**
	 * GIF frame delays are whole centiseconds, so a GIF's duration, and the rate derived from it,
	 * may be off by about one centisecond: 30 frames at 30 fps last 1.01 s.
	 */
	private static double frameRateTolerance(FfprobeStream video, double expectedFrameRate) {
		if (!isGif(video) || video.frameCount().isEmpty() || video.frameCount().getAsLong() <= 0 || !(expectedFrameRate > 0.0)) {
			return FRAME_RATE_TOLERANCE;
		}
		long frames = video.frameCount().getAsLong();
		// The tolerance is how far the rate drops when the slack is added to the ideal duration:
		// 30 frames at 30 fps gives 30 - 30/1.015, about 0.443, never below FRAME_RATE_TOLERANCE.
		return Math.max(FRAME_RATE_TOLERANCE, expectedFrameRate - frames / (frames / expectedFrameRate + GIF_DELAY_SLACK_SECONDS));
	}

	private static boolean isGif(FfprobeStream video) {
		// The codec name is matched after trimming and lowercasing; no codec name means not GIF.
		return video.codecName()
			.map(name -> "gif".equals(normalizeTag(name)))
			.orElse(false);
	}

	private static void validateColorMetadata(
		FfprobeStream video,
		ExportProbeColorExpectation expectation,
		List<String> warnings
	) {
		compareString(video.pixelFormat(), expectation.pixelFormat(), "ffprobe video pixel format", warnings);
		compareString(video.colorPrimaries(), expectation.colorPrimaries(), "ffprobe video color primaries", warnings);
		compareString(video.colorTransfer(), expectation.colorTransfer(), "ffprobe video color transfer", warnings);
		compareString(video.colorSpace(), expectation.colorSpace(), "ffprobe video color space", warnings);
		compareString(video.colorRange(), expectation.colorRange(), "ffprobe video color range", warnings);
	}

	private static void validateAudio(
		FfprobeStream audio,
		ExportProbeExpectation expectation,
		List<String> failures,
		List<String> warnings
	) {
		// An expected value of zero skips that audio comparison.
		compareInt(audio.channels(), expectation.audioChannels(), "ffprobe audio channels", failures, warnings);
		compareInt(audio.sampleRate(), expectation.audioSampleRate(), "ffprobe audio sample rate", failures, warnings);
	}

	private static void validateFormat(FfprobeReport report, ExportProbeExpectation expectation, List<String> warnings) {
		// Zero expected duration skips the container check; otherwise a gap over half a second,
		// e.g. expected 10.0 and got 10.6, adds a warning.
		if (expectation.durationSeconds() <= 0.0) {
			return;
		}
		if (report.durationSeconds().isPresent()) {
			double actual = report.durationSeconds().getAsDouble();
			if (Math.abs(actual - expectation.durationSeconds()) > DURATION_TOLERANCE_SECONDS) {
				warnings.add("ffprobe duration differs from expected duration: expected "
					+ expectation.durationSeconds() + ", got " + actual);
			}
		} else {
			warnings.add("ffprobe did not report container duration");
		}
	}

	private static void compareInt(
		OptionalInt actual,
		int expected,
		String label,
		List<String> failures,
		List<String> warnings
	) {
		// Non-positive expected values mean not checked; a present mismatch fails, while an absent
		// value only warns.
		if (expected <= 0) {
			return;
		}
		if (actual.isPresent()) {
			int value = actual.getAsInt();
			if (value != expected) {
				failures.add(label + " mismatch: expected " + expected + ", got " + value);
			}
		} else {
			warnings.add(label + " is missing");
		}
	}

	private static void compareString(
		Optional<String> actual,
		Optional<String> expected,
		String label,
		List<String> warnings
	) {
		// Color differences only ever warn; both sides are normalized here, so raw ffprobe text
		// compares case-insensitively.
		if (expected.isEmpty()) {
			return;
		}
		String expectedValue = normalizeTag(expected.orElseThrow());
		if (actual.isPresent()) {
			String actualValue = normalizeTag(actual.orElseThrow());
			if (!actualValue.equals(expectedValue)) {
				warnings.add(label + " mismatch: expected " + expectedValue + ", got " + actualValue);
			}
		} else {
			warnings.add(label + " is missing");
		}
	}

	private static String normalizeTag(String value) {
		return value.trim().toLowerCase(Locale.ROOT);
	}
}
