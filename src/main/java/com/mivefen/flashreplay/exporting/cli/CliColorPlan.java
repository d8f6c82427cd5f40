package com.mivefen.flashreplay.exporting.cli;

/**
 * Default-SDR color-tag decisions for the CLI encode plan.
 *
 * YUV pixel formats are tagged as BT.709 limited-range; RGB pixel formats are
 * tagged as BT.709 full-range RGB.
 */
public final class CliColorPlan {
	private static final String BT709 = "bt709";
	/**
	 * This is FFmpeg's colorspace name for RGB pixel data, which has no YUV matrix.
	 */
	private static final String RGB = "gbr";
	private static final String RANGE_LIMITED = "tv";
	private static final String RANGE_FULL = "pc";

	private CliColorPlan() {}

	/**
	 * Return the default tag set for the selected pixel format.
	 *
	 * YUV paths are tagged limited range; RGB paths are tagged full range.
	 */
	public static CliEncodeRequest.ColorTags forPixelFormat(String outputPixelFormat) {
		// Any format that isYuv does not accept gets the full-range RGB tags.
		return CliPixelFormatPlan.isYuv(outputPixelFormat) ? limitedYuv() : fullRangeRgb();
	}

	/** Default SDR YUV tag set: BT.709 primaries/transfer/matrix, limited range. */
	public static CliEncodeRequest.ColorTags defaultSdr() {
		// This is the same tag set as limitedYuv.
		return limitedYuv();
	}

	/** Limited-range BT.709 YUV deliverables such as `yuv420p`. */
	public static CliEncodeRequest.ColorTags limitedYuv() {
		return new CliEncodeRequest.ColorTags(BT709, BT709, BT709, RANGE_LIMITED);
	}

	/** Full-range BT.709 RGB deliverable. */
	public static CliEncodeRequest.ColorTags fullRangeRgb() {
		return new CliEncodeRequest.ColorTags(BT709, BT709, RGB, RANGE_FULL);
	}
}
