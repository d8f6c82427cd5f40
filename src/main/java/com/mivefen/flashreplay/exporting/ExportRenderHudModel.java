/*
 * Builds an immutable snapshot of the text and progress values an export-progress overlay shows.
 * It works from the export settings, the current and total frame counts, and time strings that
 * arrive already formatted. The of() factory adds fixed prefixes to the labels, clamps a progress
 * ratio, and builds an ExportSpecs table whose rows come from the settings. ResolvedVideoSpec
 * passes the settings through CliVideoEncoderFallback, so the codec and encoder shown are the
 * resolved ones rather than only the requested ones.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.combo_options.CliVideoEncoderFallback;
import com.mivefen.flashreplay.combo_options.VideoCodec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

record ExportRenderHudModel(
		ExportSpecs specs,
		boolean specsVisible,
		String fileNameLabel,
		String framesLabel,
		String elapsedLabel,
		String etaLabel,
		String cancelLabel,
		String specsHintLabel,
		float progressRatio
) {
	static ExportRenderHudModel of(
			ExportSettings settings,
			int currentFrame,
			int totalFrames,
			String elapsedLabel,
			String etaLabel,
			String cancelLabel,
			boolean specsVisible
	) {
		return new ExportRenderHudModel(
				ExportSpecs.from(settings),
				specsVisible,
				"File name: " + exportFileName(settings),
				"Exported Frames: " + currentFrame + "/" + totalFrames,
				"Time elapsed: " + elapsedLabel,
				"Estimated time remaining: " + etaLabel,
				cancelLabel,
				specsVisible ? "Click [F3] to close specs" : "Click [F3] to show specs",
				progressRatio(currentFrame, totalFrames)
		);
	}

	/**
	 * Returns currentFrame/totalFrames clamped to [0, 1], and returns 0 for a zero or negative
	 * total instead of dividing by it. For example, 45 of 90 gives 0.5, 120 of 100 gives 1.0, and
	 * -5 of 100 gives 0.
	 */
	static float progressRatio(int currentFrame, int totalFrames) {
		if (totalFrames <= 0) {
			return 0.0F;
		}

		return Math.max(0.0F, Math.min(1.0F, currentFrame / (float) totalFrames));
	}

	/**
	 * Prefers the explicit name and falls back to the last element of the output path. Returns "-"
	 * when neither gives a non-blank string.
	 */
	private static String exportFileName(ExportSettings settings) {
		String name = settings.name();
		if (name == null || name.isBlank()) {
			Path output = settings.output();
			if (output != null) {
				Path fileName = output.getFileName();
				if (fileName != null) {
					name = fileName.toString();
				}
			}
		}

		if (name == null || name.isBlank()) {
			return "-";
		}

		// The extension is stripped case-insensitively and the dot goes with it: with container
		// extension "mp4", "Clip.MP4" becomes "Clip", while "clip.mov" is kept whole.
		String extension = "." + settings.container().extension();
		if (name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT))) {
			return name.substring(0, name.length() - extension.length());
		}

		return name;
	}

	record SpecLine(String label, String value, boolean blank) {
		static SpecLine of(String label, String value) {
			return new SpecLine(label, value, false);
		}

		static SpecLine spacer() {
			return new SpecLine("", "", true);
		}
	}

	record ExportSpecs(List<SpecLine> lines) {
		ExportSpecs {
			// List.copyOf makes the rows unmodifiable and unaffected by later changes to the
			// caller's list, and it throws on a null list or a null row.
			lines = List.copyOf(lines);
		}

		/**
		 * Rows always come out in this order: container, codec, encoder, quality mode and bitrate,
		 * then one spacer, then resolution and frame rate.
		 */
		static ExportSpecs from(ExportSettings settings) {
			ResolvedVideoSpec video = ResolvedVideoSpec.from(settings);
			List<SpecLine> lines = new ArrayList<>();
			lines.add(SpecLine.of("Format Type:", formatContainer(settings)));
			lines.add(SpecLine.of("Video Codec:", video.codecLabel()));
			lines.add(SpecLine.of("Encoder:", encoderLabel(video.encoder())));
			lines.add(SpecLine.of("Quality mode:", qualityMode(settings)));
			lines.add(SpecLine.of("Target Bitrate:", bitrateLabel(settings.bitrate())));
			lines.add(SpecLine.spacer());
			lines.add(SpecLine.of("Resolution:", settings.resolutionX() + " x " + settings.resolutionY()));
			lines.add(SpecLine.of("Frame rate:", frameRateLabel(settings.framerate())));
			return new ExportSpecs(lines);
		}

		static String formatContainer(ExportSettings settings) {
			return settings.container().text().toUpperCase(Locale.ROOT);
		}

		static String encoderLabel(String encoder) {
			if (encoder == null || encoder.isBlank()) {
				return "-";
			}

			return encoder + " (" + encoderTier(encoder) + ")";
		}

		/**
		 * Classifies by case-insensitive substring. Any encoder name containing one of the listed
		 * markers counts as "HW", and every other name, including unknown ones, counts as "SW".
		 */
		static String encoderTier(String encoder) {
			String normalized = encoder.toLowerCase(Locale.ROOT);
			if (normalized.contains("nvenc")
					|| normalized.contains("qsv")
					|| normalized.contains("amf")
					|| normalized.contains("videotoolbox")
					|| normalized.contains("vaapi")
					|| normalized.contains("vulkan")) {
				return "HW";
			}

			return "SW";
		}

		static String qualityMode(ExportSettings settings) {
			return settings.profileSnapshot() == null ? "Custom" : settings.profileSnapshot().displayName();
		}

		/**
		 * Zero or negative gives "Auto". Whole megabits print without decimals and other values
		 * with one decimal place, so 8_000_000 gives "8 Mbps" and 2_500_000 gives "2.5 Mbps".
		 */
		static String bitrateLabel(int bitrate) {
			if (bitrate <= 0) {
				return "Auto";
			}
			if (bitrate % 1_000_000 == 0) {
				return (bitrate / 1_000_000) + " Mbps";
			}
			return String.format(Locale.ROOT, "%.1f Mbps", bitrate / 1_000_000.0D);
		}

		static String frameRateLabel(double framerate) {
			// Whole values print as integers, so 60.0 gives "60". Other values get three decimals,
			// then trailing zeros and a dangling dot are removed: 29.97 becomes "29.970" and then
			// "29.97", while 59.9999 rounds to "60.000" and ends as "60".
			if (Math.rint(framerate) == framerate) {
				return Integer.toString((int) framerate);
			}
			return String.format(Locale.ROOT, "%.3f", framerate).replaceAll("0+$", "").replaceAll("\\.$", "");
		}
	}

	private record ResolvedVideoSpec(String codecLabel, String encoder) {
		static ResolvedVideoSpec from(ExportSettings settings) {
			// PNG exports have no video codec.
			if (settings.codec() == null) {
				return new ResolvedVideoSpec("PNG", settings.encoder());
			}
			// The encoder shown is resolved.encoderName(), so it can differ from the encoder
			// stored in the settings.
			CliVideoEncoderFallback.Resolved resolved = CliVideoEncoderFallback.resolve(
					settings.container().extension(),
					settings.codec(),
					settings.encoder(),
					settings.transparent()
			);
			return new ResolvedVideoSpec(
					codecLabel(resolved.codecName(), settings.codec()),
					resolved.encoderName()
			);
		}

		/**
		 * Maps the resolved codec name back to the VideoCodec whose codecName matches, so a
		 * fallback to another codec shows that codec's text. A name that matches no VideoCodec
		 * shows the requested codec's text instead.
		 */
		private static String codecLabel(String codecName, VideoCodec fallback) {
			for (VideoCodec codec : VideoCodec.values()) {
				if (codec.codecName().equals(codecName)) {
					return codec.text();
				}
			}
			return fallback.text();
		}
	}
}
