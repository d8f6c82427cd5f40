/*
 * Decides the output frame size for an export from a requested width and height. FFmpeg exports
 * are capped to a 3840x2160 pixel area unless the cap is lifted. A request over the cap is shrunk
 * uniformly by the square root of the area ratio, then trimmed one pixel at a time until it fits.
 * downscaled() and warning() report when the output differs from the request.
 */
package com.mivefen.flashreplay.exporting;

import java.util.List;
import java.util.Optional;

public record ExportResolutionPlan(
		int requestedWidth,
		int requestedHeight,
		int outputWidth,
		int outputHeight,
		int maxFrameArea
) {
	public static final int FFMPEG_MAX_FRAME_AREA = 3840 * 2160;

	public ExportResolutionPlan {
		if (requestedWidth <= 0 || requestedHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
			throw new IllegalArgumentException("Export resolution dimensions must be positive");
		}
		if (maxFrameArea <= 0) {
			throw new IllegalArgumentException("Export max frame area must be positive");
		}
	}

	/**
	 * Uses the requested size unchanged, with no area check.
	 */
	public static ExportResolutionPlan forSettings(ExportSettings settings) {
		return nativeDimensions(settings.resolutionX(), settings.resolutionY());
	}

	public static ExportResolutionPlan forFfmpegDimensions(int requestedWidth, int requestedHeight) {
		return forFfmpegDimensions(requestedWidth, requestedHeight, false);
	}

	public static ExportResolutionPlan forFfmpegDimensions(
			int requestedWidth,
			int requestedHeight,
			boolean liftResolutionCap
	) {
		validateRequested(requestedWidth, requestedHeight);
		if (liftResolutionCap) {
			return nativeDimensions(requestedWidth, requestedHeight);
		}

		// The product is taken as a long because sizes like 50000 x 50000 overflow int.
		long requestedArea = (long) requestedWidth * requestedHeight;
		if (requestedArea <= FFMPEG_MAX_FRAME_AREA) {
			return nativeDimensions(requestedWidth, requestedHeight);
		}

		// Dividing both sides by the square root of the area ratio keeps the aspect ratio. For
		// example, 7680x4320 has four times the cap's area, so the factor is 2 and the output is
		// 3840x2160.
		double factor = Math.sqrt(requestedArea / (double) FFMPEG_MAX_FRAME_AREA);
		int outputWidth = Math.max(1, (int) Math.floor(requestedWidth / factor));
		int outputHeight = Math.max(1, (int) Math.floor(requestedHeight / factor));
		// Flooring can still leave the product just over the cap through floating-point error, so
		// each pass trims the longer side, or the height on a tie-free narrow frame, by one pixel
		// until the area fits.
		while ((long) outputWidth * outputHeight > FFMPEG_MAX_FRAME_AREA) {
			if (outputWidth >= outputHeight) {
				outputWidth--;
			} else {
				outputHeight--;
			}
		}

		return new ExportResolutionPlan(
				requestedWidth,
				requestedHeight,
				outputWidth,
				outputHeight,
				FFMPEG_MAX_FRAME_AREA
		);
	}

	public boolean downscaled() {
		return requestedWidth != outputWidth || requestedHeight != outputHeight;
	}

	public Optional<String> warning() {
		if (!downscaled()) {
			return Optional.empty();
		}

		return Optional.of(
				"FFmpeg output downscaled from "
						+ requestedWidth + "x" + requestedHeight
						+ " to "
						+ outputWidth + "x" + outputHeight
						+ " to stay within 4K frame area"
		);
	}

	/**
	 * Holds zero entries when the size was kept and exactly one when it was downscaled.
	 */
	public List<String> warnings() {
		return warning().map(List::of).orElseGet(List::of);
	}

	private static ExportResolutionPlan nativeDimensions(int requestedWidth, int requestedHeight) {
		validateRequested(requestedWidth, requestedHeight);
		return new ExportResolutionPlan(
				requestedWidth,
				requestedHeight,
				requestedWidth,
				requestedHeight,
				FFMPEG_MAX_FRAME_AREA
		);
	}

	private static void validateRequested(int requestedWidth, int requestedHeight) {
		if (requestedWidth <= 0 || requestedHeight <= 0) {
			throw new IllegalArgumentException("Export requested resolution dimensions must be positive");
		}
	}
}
