/*
 * Decides whether a deliverable's recorded output is still present, resolving its stored path
 * against a fixed data root. PNG sequences are judged by frame completeness against the recorded
 * written frame count, and other containers by file existence and size.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.PNGSequenceCompletion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

final class ExportOutputAvailabilityResolver {

	private final Path dataRoot;

	ExportOutputAvailabilityResolver(Path dataRoot) {
		// Normalized once so every relative output path resolves against the same absolute root.
		this.dataRoot = Objects.requireNonNull(dataRoot, "dataRoot").toAbsolutePath().normalize();
	}

	ExportOutputAvailability resolve(ExportDeliverable record) {
		Objects.requireNonNull(record, "record");
		Path outputPath = resolveOutputPath(record.outputPath());
		ExportOutputAvailability.Status status;
		if (record.container() == VideoContainer.PNG_SEQUENCE) {
			// Only a passing sequence completion result counts as available; any other result is
			// reported as missing.
			status = PNGSequenceCompletion.validatePublishedOutput(outputPath, record.diagnostics().writtenFrames()).passed()
				? ExportOutputAvailability.Status.AVAILABLE
				: ExportOutputAvailability.Status.MISSING;
		} else {
			status = singleFileStatus(record, outputPath);
		}
		return new ExportOutputAvailability(status, outputPath);
	}

	private static ExportOutputAvailability.Status singleFileStatus(ExportDeliverable record, Path outputPath) {
		if (!Files.isRegularFile(outputPath)) {
			return ExportOutputAvailability.Status.MISSING;
		}
		try {
			long actualSize = Files.size(outputPath);
			long expectedSize = record.diagnostics().fileSizeBytes();
			// An empty file is never treated as valid output.
			if (actualSize <= 0) {
				return ExportOutputAvailability.Status.MISSING;
			}
			// A recorded size of 0 or less means no size was stored, so any non-empty file passes;
			// with 1048576 bytes recorded, a 1048000-byte file is missing.
			if (expectedSize > 0 && actualSize != expectedSize) {
				return ExportOutputAvailability.Status.MISSING;
			}
			return ExportOutputAvailability.Status.AVAILABLE;
		} catch (IOException e) {
			// A failure reading the size is reported as missing rather than thrown.
			return ExportOutputAvailability.Status.MISSING;
		}
	}

	Path resolveOutputPath(String outputPath) {
		// Absolute paths are kept and only normalized; relative ones such as "exports/a.mp4"
		// resolve under the data root.
		Path path = Path.of(outputPath);
		return path.isAbsolute()
			? path.toAbsolutePath().normalize()
			: dataRoot.resolve(path).normalize();
	}
}
