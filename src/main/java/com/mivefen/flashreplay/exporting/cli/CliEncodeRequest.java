package com.mivefen.flashreplay.exporting.cli;

import javax.annotation.Nullable;

/**
 * Immutable plan for the external-FFmpeg CLI backend.
 *
 * {@link #audio()} is non-null exactly when the request is for the second,
 * audio-mux process; the first stdin rawvideo process is always video-only.
 *
 * This record is the hand-off between the export pipeline and
 * [CliEncodeCommand](/src/main/java/com/mivefen/flashreplay/exporting/cli/CliEncodeCommand.java),
 * which turns the plan into ProcessBuilder argv.
 *
 * @param width             output width in pixels
 * @param height            output height in pixels
 * @param framerate         constant output frame rate
 * @param videoEncoder      FFmpeg video encoder name
 * @param outputPixelFormat FFmpeg `-pix_fmt` value
 * @param bitrate           optional `-b:v` value in bits/second
 * @param crf               optional constant-quality fallback; not currently
 *                          produced by {@link CliExportRequestFactory}
 * @param color             optional `setparams` tags
 * @param audio             non-null for the audio-mux pass, null for stdin video
 * @param outputFormat      optional `-f` muxer name
 * @param faststart         whether MP4/MOV-style faststart flags should be
 *                          emitted
 * @param outputPath        final deliverable path
 */
public record CliEncodeRequest(
		int width,
		int height,
		double framerate,
		String videoEncoder,
		String outputPixelFormat,
		@Nullable Integer bitrate,
		@Nullable Integer crf,
		@Nullable ColorTags color,
		@Nullable AudioPlan audio,
		@Nullable String outputFormat,
		boolean faststart,
		String outputPath
) {

	/**
	 * Optional `setparams` color tags for the CLI video filter.
	 *
	 * A null field omits the corresponding tag.
	 */
	public record ColorTags(@Nullable String primaries, @Nullable String trc, @Nullable String space, @Nullable String range) {}

	/**
	 * Audio-mux plan. The input path is a separate f32le file produced by
	 * [CliAudioPcmSink](/src/main/java/com/mivefen/flashreplay/exporting/cli/CliAudioPcmSink.java).
	 *
	 * @param encoder     FFmpeg audio encoder name
	 * @param sampleRate  PCM input sample rate
	 * @param channels    PCM input channel count
	 * @param inputPath   f32le temp file path
	 */
	public record AudioPlan(String encoder, int sampleRate, int channels, String inputPath) {}
}
