package com.mivefen.flashreplay.exporting.cli;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * FFmpeg command assembler for the external CLI backend.
 *
 * The CLI encode runs in two passes: first raw RGBA frames are streamed into
 * FFmpeg on stdin, then staged audio is muxed into the finished video. This
 * class builds the argv for both passes from one
 * [CliEncodeRequest](/src/main/java/com/mivefen/flashreplay/exporting/cli/CliEncodeRequest.java).
 *
 * The generated commands are tokenized ProcessBuilder argv, not shell strings.
 */
public final class CliEncodeCommand {
	static final String GIF_PALETTE_FILTER =
			"split[frames][source];[source]palettegen=reserve_transparent=1[palette];[frames][palette]paletteuse=alpha_threshold=128";

	private CliEncodeCommand() {}

	/**
	 * Build the stdin rawvideo pass of the CLI encode.
	 *
	 * `req.audio()` must be null for this method; audio is muxed in a second
	 * pass by {@link #buildAudioMux}.
	 *
	 * @param ffmpeg executable path
	 * @param req    resolved encode request
	 * @return immutable ProcessBuilder argv for the raw-video FFmpeg process
	 */
	public static List<String> build(Path ffmpeg, CliEncodeRequest req) {
		// An audio plan here is rejected, so the stdin pass is always video-only.
		if (req.audio() != null) {
			throw new IllegalArgumentException("raw video encode pass must be video-only; use buildAudioMux after it");
		}
		List<String> a = new ArrayList<>();
		a.add(ffmpeg.toString());
		a.add("-hide_banner");
		a.add("-loglevel");
		a.add("error");
		// This keeps FFmpeg from reading keyboard input, so stdin carries only frame bytes.
		a.add("-nostdin");
		// An existing output file is overwritten without a prompt.
		a.add("-y");

		// Input 0 is always raw RGBA frames on stdin.
		a.add("-f");
		a.add("rawvideo");
		a.add("-pix_fmt");
		a.add("rgba");
		a.add("-s");
		a.add(req.width() + "x" + req.height());
		a.add("-r");
		a.add(formatFps(req.framerate()));
		a.add("-i");
		a.add("pipe:0");

		// setparams only tags the frames' color properties; it does not convert the pixels.
		String vf = setParamsFilter(req.color());
		// The gif encoder takes only palette frames: a palette built from the clip with a
		// transparent entry keeps the alpha that a plain conversion to rgb8 would drop.
		boolean gif = "gif".equals(req.videoEncoder());
		if (gif) {
			vf = (vf == null ? "" : vf + ",") + GIF_PALETTE_FILTER;
		}
		if (vf != null) {
			a.add("-vf");
			a.add(vf);
		}

		a.add("-c:v");
		a.add(req.videoEncoder());

		// crf wins when both are set. When neither is set, no rate flag is emitted and the encoder
		// default applies.
		if (req.crf() != null) {
			a.add("-crf");
			a.add(Integer.toString(req.crf()));
		} else if (req.bitrate() != null) {
			a.add("-b:v");
			a.add(Integer.toString(req.bitrate()));
		}

		// Placed after the input, this sets the encoded format that rgba is converted into. The
		// palette filter already gives gif its format.
		if (!gif) {
			a.add("-pix_fmt");
			a.add(req.outputPixelFormat());
		}

		if (req.faststart()) {
			a.add("-movflags");
			a.add("+faststart");
		}
		if (req.outputFormat() != null) {
			a.add("-f");
			a.add(req.outputFormat());
		}
		a.add(req.outputPath());
		return List.copyOf(a);
	}

	/**
	 * Build the second CLI pass that muxes already-rendered mixed audio.
	 *
	 * The completed video is input 0 using `-c:v copy`; staged f32le PCM is
	 * input 1 using `f32le`. `-ar` and `-ac` are placed immediately before the
	 * PCM `-i` so FFmpeg treats them as input properties.
	 */
	public static List<String> buildAudioMux(Path ffmpeg, CliEncodeRequest req, Path completedVideoPath) {
		if (req.audio() == null || req.audio().inputPath() == null) {
			throw new IllegalArgumentException("audio mux requires an audio plan");
		}
		CliEncodeRequest.AudioPlan au = req.audio();
		List<String> a = new ArrayList<>();
		a.add(ffmpeg.toString());
		a.add("-hide_banner");
		a.add("-loglevel");
		a.add("error");
		a.add("-nostdin");
		a.add("-y");

		a.add("-i");
		a.add(completedVideoPath.toString());

		// Raw PCM has no container headers, so FFmpeg needs the exact reader
		// facts before the input path.
		a.add("-f");
		a.add("f32le");
		a.add("-ar");
		a.add(Integer.toString(au.sampleRate()));
		a.add("-ac");
		a.add(Integer.toString(au.channels()));
		a.add("-i");
		a.add(au.inputPath());

		// The video stream is copied without re-encoding, so this pass keeps the first pass's
		// output.
		a.add("-c:v");
		a.add("copy");
		a.add("-c:a");
		a.add(au.encoder());
		// ffmpeg's own opus and vorbis encoders are experimental and refuse to run without this.
		if ("opus".equals(au.encoder()) || "vorbis".equals(au.encoder())) {
			a.add("-strict");
			a.add("-2");
		}
		// The output ends at the shorter of the video and audio streams.
		a.add("-shortest");

		if (req.faststart()) {
			a.add("-movflags");
			a.add("+faststart");
		}
		if (req.outputFormat() != null) {
			a.add("-f");
			a.add(req.outputFormat());
		}
		a.add(req.outputPath());
		return List.copyOf(a);
	}

	static String formatFps(double fps) {
		// Whole rates print without decimals, so 60.0 gives "60" and 29.97 gives "29.97". NaN or
		// infinite rates reach BigDecimal.valueOf, which throws NumberFormatException.
		if (fps == Math.rint(fps) && !Double.isInfinite(fps)) return Long.toString((long) fps);
		return BigDecimal.valueOf(fps).stripTrailingZeros().toPlainString();
	}

	static String setParamsFilter(CliEncodeRequest.ColorTags color) {
		if (color == null) return null;
		List<String> parts = new ArrayList<>();
		if (color.range() != null) parts.add("range=" + color.range());
		if (color.primaries() != null) parts.add("color_primaries=" + color.primaries());
		if (color.trc() != null) parts.add("color_trc=" + color.trc());
		if (color.space() != null) parts.add("colorspace=" + color.space());
		// When every tag is null, this returns null and no -vf is added. Limited YUV gives
		// "setparams=range=tv:color_primaries=bt709:color_trc=bt709:colorspace=bt709".
		return parts.isEmpty() ? null : "setparams=" + String.join(":", parts);
	}
}
