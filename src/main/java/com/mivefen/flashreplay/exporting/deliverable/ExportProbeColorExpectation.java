/*
 * Holds optional expected color tags for an ffprobe check, stored trimmed and lowercased so later
 * comparisons ignore case and padding. fromPlan reads them from the plan's video option map, never
 * sets a pixel format, and returns empty when no tag is present.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.exporting.ExportColorMetadataPlan;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Optional ffprobe video color expectations derived from export metadata. Absent fields are not
 * validated.
 */
public record ExportProbeColorExpectation(
	Optional<String> pixelFormat,
	Optional<String> colorPrimaries,
	Optional<String> colorTransfer,
	Optional<String> colorSpace,
	Optional<String> colorRange
) {

	public ExportProbeColorExpectation {
		// Normalizing in the constructor means a null Optional or blank text becomes empty, e.g. "
		// BT709 " is stored as "bt709".
		pixelFormat = normalize(pixelFormat);
		colorPrimaries = normalize(colorPrimaries);
		colorTransfer = normalize(colorTransfer);
		colorSpace = normalize(colorSpace);
		colorRange = normalize(colorRange);
	}

	public static Optional<ExportProbeColorExpectation> fromPlan(ExportColorMetadataPlan plan) {
		var options = plan.videoOptions();
		ExportProbeColorExpectation expectation = new ExportProbeColorExpectation(
			Optional.empty(),
			value(options, "color_primaries"),
			value(options, "color_trc").or(() -> value(options, "color_transfer")),
			value(options, "colorspace").or(() -> value(options, "color_space")),
			value(options, "color_range")
		);
		// An empty result lets callers skip color checks entirely when the plan sets no tags.
		return expectation.isEmpty() ? Optional.empty() : Optional.of(expectation);
	}

	public boolean isEmpty() {
		return pixelFormat.isEmpty()
			&& colorPrimaries.isEmpty()
			&& colorTransfer.isEmpty()
			&& colorSpace.isEmpty()
			&& colorRange.isEmpty();
	}

	private static Optional<String> value(Map<String, String> options, String key) {
		return normalize(Optional.ofNullable(options.get(key)));
	}

	private static Optional<String> normalize(Optional<String> value) {
		if (value == null || value.isEmpty()) {
			return Optional.empty();
		}
		String normalized = value.orElseThrow().trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty() ? Optional.empty() : Optional.of(normalized);
	}
}
