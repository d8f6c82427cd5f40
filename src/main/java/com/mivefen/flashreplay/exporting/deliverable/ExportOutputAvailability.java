package com.mivefen.flashreplay.exporting.deliverable;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Whether a deliverable's recorded output still exists on disk.
 *
 * <p>Single-file exports use the recorded output file plus stored size when available. PNG sequence
 * exports treat the recorded {@linkplain com.mivefen.flashreplay.combo_options.VideoContainer#PNG_SEQUENCE PNG_SEQUENCE}
 * series folder as available only when every expected frame is present.
 */
public record ExportOutputAvailability(Status status, Path resolvedPath) {

	public enum Status {
		AVAILABLE,
		MISSING
	}

	public ExportOutputAvailability {
		Objects.requireNonNull(status, "status");
		Objects.requireNonNull(resolvedPath, "resolvedPath");
		// Stored absolute and normalized, so equal locations compare equal however they were
		// given.
		resolvedPath = resolvedPath.toAbsolutePath().normalize();
	}

	public boolean available() {
		return status == Status.AVAILABLE;
	}
}
