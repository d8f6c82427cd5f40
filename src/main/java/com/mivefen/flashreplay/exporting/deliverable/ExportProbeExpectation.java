/*
 * Describes the output an export should have produced, for comparison against ffprobe results. The
 * canonical constructor rejects impossible shapes, and fromCompletedExport derives each field from
 * the export settings, the resolution and color plans, and the frame count and duration observed
 * when the export finished.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.exporting.ExportColorMetadataPlan;
import com.mivefen.flashreplay.exporting.ExportResolutionPlan;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.cli.CliExportRequestFactory;

import java.util.Optional;

/**
 * Expected finalized-output shape used to validate ffprobe evidence against capture settings.
 */
public record ExportProbeExpectation(
	int width,
	int height,
	double framerate,
	int frameCount,
	double durationSeconds,
	boolean expectAudio,
	int audioChannels,
	int audioSampleRate,
	Optional<ExportProbeColorExpectation> colorMetadata
) {

	public ExportProbeExpectation(
		int width,
		int height,
		double framerate,
		int frameCount,
		double durationSeconds,
		boolean expectAudio,
		int audioChannels,
		int audioSampleRate
	) {
		// Leaves color metadata empty, so no color tags are checked.
		this(width, height, framerate, frameCount, durationSeconds, expectAudio, audioChannels, audioSampleRate,
			Optional.empty());
	}

	public ExportProbeExpectation {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Expected probe resolution must be positive");
		}
		// Written as a negated comparison so NaN is rejected along with zero and negative rates.
		if (!(framerate > 0.0)) {
			throw new IllegalArgumentException("Expected probe framerate must be positive");
		}
		// Zero frames or zero duration pass here; the validator treats such zero values as not to
		// be checked.
		if (frameCount < 0) {
			throw new IllegalArgumentException("Expected probe frame count must be non-negative");
		}
		if (durationSeconds < 0.0) {
			throw new IllegalArgumentException("Expected probe duration must be non-negative");
		}
		// A null color metadata argument is stored as empty.
		colorMetadata = colorMetadata == null ? Optional.empty() : colorMetadata;
	}

	public static ExportProbeExpectation fromCompletedExport(
		ExportSettings settings,
		int writtenFrames,
		double durationSeconds
	) {
		ExportResolutionPlan resolutionPlan = ExportResolutionPlan.forSettings(settings);
		// Stereo gives 2 channels, mono 1 and no audio 0; the zero channel count and zero sample
		// rate make the validator skip both audio comparisons.
		int expectedChannels = settings.recordAudio() ? (settings.stereoAudio() ? 2 : 1) : 0;
		Optional<ExportProbeColorExpectation> colorMetadata = ExportProbeColorExpectation
			.fromPlan(ExportColorMetadataPlan.forSettings(settings));
		return new ExportProbeExpectation(
			resolutionPlan.outputWidth(),
			resolutionPlan.outputHeight(),
			settings.framerate(),
			writtenFrames,
			durationSeconds,
			settings.recordAudio(),
			expectedChannels,
			settings.recordAudio() ? CliExportRequestFactory.AUDIO_SAMPLE_RATE : 0,
			colorMetadata
		);
	}
}
