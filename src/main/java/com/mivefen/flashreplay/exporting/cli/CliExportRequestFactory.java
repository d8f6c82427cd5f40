package com.mivefen.flashreplay.exporting.cli;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.CliVideoEncoderFallback;
import com.mivefen.flashreplay.combo_options.ContainerCodecMatrix;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Builds the immutable CLI encode request from resolved export settings.
 *
 * `CliEncodeRequest` is the hand-off object between the export pipeline and
 * [CliEncodeCommand](/src/main/java/com/mivefen/flashreplay/exporting/cli/CliEncodeCommand.java).
 * Keeping the mapping here keeps settings knowledge out of argv assembly.
 */
public final class CliExportRequestFactory {
	private static final int ABSOLUTE_MAX_BITRATE = 288_000_000;
	private static final int SVT_AV1_MAX_BITRATE = 100_000_000;
	/** Bitrate ceiling for 4K output from the compatibility-capped H.264 encoders. */
	private static final int H264_FOUR_K_DELIVERY_COMPATIBILITY_BITRATE = 65_000_000;
	private static final long FOUR_K_PIXEL_AREA = 3840L * 2160L;
	/** Fixed sample rate of the exported audio stream. */
	public static final int AUDIO_SAMPLE_RATE = 48_000;

	private CliExportRequestFactory() {}

	/**
	 * Create the concrete CLI request for the chosen video encoder.
	 *
	 * @param settings        resolved user-facing settings
	 * @param ffmpeg          executable path
	 * @param videoEncoder    FFmpeg video encoder name chosen by the caller
	 * @param audioSinkPath   completed mixed-audio temp stream, or null when no
	 *                        audio-mux pass is needed
	 * @param outputPath      final deliverable path
	 * @return concrete CLI request for
	 *         [CliEncodeCommand.build(Path, CliEncodeRequest)](/src/main/java/com/mivefen/flashreplay/exporting/cli/CliEncodeCommand.java)
	 * @throws IllegalStateException if codec/container legality fails
	 */
	public static CliEncodeRequest create(
			ExportSettings settings,
			Path ffmpeg,
			String videoEncoder,
			Path audioSinkPath,
			String outputPath
	) {
		return create(settings, ffmpeg, videoEncoder, audioSinkPath, outputPath,
				availableVideoCodecNames(), availableAudioCodecNames());
	}

	/**
	 * Overload with injectable "available codec" snapshots.
	 * Production callers should use the five-argument overload above.
	 */
	static CliEncodeRequest create(
			ExportSettings settings,
			Path ffmpeg,
			String videoEncoder,
			Path audioSinkPath,
			String outputPath,
			Set<String> availableVideo,
			Set<String> availableAudio
	) {
		// Only ffmpeg is checked up front. audioSinkPath is required only when an audio plan is
		// built.
		Objects.requireNonNull(ffmpeg, "ffmpeg");

		VideoContainer container = settings.container();
		String containerName = container.extension();
		String videoCodecName = settings.codec().codecName();
		// Re-check the chosen encoder against the container and codec; a
		// substitute replaces both the codec name and the encoder.
		CliVideoEncoderFallback.Resolved safeEncoder =
				CliVideoEncoderFallback.resolve(containerName, settings.codec(), videoEncoder, settings.transparent());
		if (safeEncoder.substituted()) {
			FlashReplay.LOGGER.warn("[FR-EXPORT] {} \u2014 video output is now {} ({}).",
					safeEncoder.note(), safeEncoder.codecName(), safeEncoder.encoderName());
			// Both the codec name and the encoder are replaced, so the legality check below
			// validates what is actually encoded.
			videoCodecName = safeEncoder.codecName();
			videoEncoder = safeEncoder.encoderName();
		}
		int width = settings.resolutionX();
		int height = settings.resolutionY();
		double framerate = settings.framerate();
		// Derive pix_fmt from the final encoder, after any substitution above.
		String pixelFormat = CliPixelFormatPlan.pixelFormatFor(videoEncoder, settings.transparent());
		// PNG sequences get no color tags, so build emits no setparams filter for them.
		CliEncodeRequest.ColorTags color = container == VideoContainer.PNG_SEQUENCE
				? null
				: CliColorPlan.forPixelFormat(pixelFormat);

		CliEncodeRequest.AudioPlan audio = null;
		String audioCodecName = null;
		// Image sequences never get an audio plan, even with recordAudio set, and audioCodecName
		// stays null for validation.
		if (settings.recordAudio() && !ContainerCodecMatrix.isImageSequence(containerName)) {
			audioCodecName = settings.audioCodec().codecName();
			String audioEncoder = firstEncoderName(settings.audioCodec(), audioCodecName);
			int channels = settings.stereoAudio() ? 2 : 1;
			// The sample rate is always 48000, whatever the settings say, so the PCM sink must be
			// opened at this same rate.
			audio = new CliEncodeRequest.AudioPlan(audioEncoder, AUDIO_SAMPLE_RATE, channels,
					Objects.requireNonNull(audioSinkPath, "audioSinkPath").toString());
		}

		// Legality is the pure container/codec matrix used for CLI command assembly.
		ContainerCodecMatrix.Result legality =
				ContainerCodecMatrix.validate(containerName, videoCodecName, audioCodecName, availableVideo, availableAudio);
		if (!legality.ok()) {
			throw new IllegalStateException(legality.reason());
		}

		// The bitrate is always set and crf is always null, so build always emits -b:v.
		int bitrate = bitrateFor(videoEncoder, width, height, framerate, settings.bitrate());
		// Faststart is emitted only for MP4 and MOV.
		boolean faststart = container == VideoContainer.MP4 || container == VideoContainer.MOV;

		return new CliEncodeRequest(
				width, height, framerate, videoEncoder, pixelFormat, bitrate, null, color,
				// ffmpeg's muxer for .mkv is named "matroska"; the other extensions are muxer names.
				audio, container == VideoContainer.MKV ? "matroska" : containerName, faststart, outputPath);
	}

	/** Bitrate ceiling for this encoder; a non-positive request selects the ceiling. */
	static int bitrateFor(String encoder, int width, int height, double framerate, int requestedBitrate) {
		// The ceiling is one bit per pixel per frame per second plus 5000, computed in double so
		// the product cannot overflow int. 1920x1080 at 60 gives 124,421,000, while 3840x2160 at
		// 60 is capped at 288,000,000.
		int maxBitrate = Math.min(ABSOLUTE_MAX_BITRATE, 5_000 + (int) Math.ceil((double) width * height * framerate));
		if (isSvtAv1(encoder)) {
			// SVT-AV1 gets a lower ceiling.
			maxBitrate = Math.min(SVT_AV1_MAX_BITRATE, maxBitrate);
		}
		int effectiveMaximum = compatibilityMaximum(encoder, width, height, maxBitrate);

		// A zero or negative request selects the ceiling itself.
		if (requestedBitrate <= 0) return effectiveMaximum;
		return Math.min(requestedBitrate, effectiveMaximum);
	}

	private static int compatibilityMaximum(String encoder, int width, int height, int calculatedMaximumBitrate) {
		if (capsConservativeFourK(encoder, width, height)) {
			return Math.min(calculatedMaximumBitrate, H264_FOUR_K_DELIVERY_COMPATIBILITY_BITRATE);
		}
		return calculatedMaximumBitrate;
	}

	// The 4K cap follows the producing encoder, not the requested codec.
	private static boolean capsConservativeFourK(String encoder, int width, int height) {
		// The check is on pixel area in long, so portrait 2160x3840 and larger frames also
		// qualify. An H.264 encoder at 4K60 drops from 288,000,000 to 65,000,000.
		return isCompatibilityCappedFallback(encoder) && (long) width * height >= FOUR_K_PIXEL_AREA;
	}

	private static boolean isCompatibilityCappedFallback(String encoder) {
		// A null or blank encoder never gets the 4K cap.
		if (encoder == null || encoder.isBlank()) return false;
		String n = encoder.toLowerCase(Locale.ROOT);
		// H.264-family encoders that get the 4K compatibility cap.
		return "libopenh264".equals(n) || "openh264".equals(n) || "h264_videotoolbox".equals(n)
				|| "h264".equals(n) || "h264_vulkan".equals(n);
	}

	private static boolean isSvtAv1(String encoder) {
		return encoder != null && "libsvtav1".equals(encoder.toLowerCase(Locale.ROOT));
	}

	/**
	 * A codec counts as available if its enum lists at least one encoder; the ffmpeg binary is not
	 * consulted here.
	 */
	private static Set<String> availableVideoCodecNames() {
		Set<String> names = new LinkedHashSet<>();
		for (VideoCodec codec : VideoCodec.values()) {
			if (codec.getEncoders().length > 0) names.add(codec.codecName());
		}
		return names;
	}

	private static Set<String> availableAudioCodecNames() {
		Set<String> names = new LinkedHashSet<>();
		for (AudioCodec codec : AudioCodec.values()) {
			if (codec.getEncoders().length > 0) names.add(codec.codecName());
		}
		return names;
	}

	private static String firstEncoderName(AudioCodec codec, String codecName) {
		String[] encoders = codec.getEncoders();
		// When no encoder is listed, the codec name itself is passed as the encoder name.
		return encoders.length > 0 ? encoders[0] : codecName;
	}
}
