package com.mivefen.flashreplay.exporting.cli;

import java.util.Locale;

/**
 * Pixel-format-related pure helpers for the CLI export pipeline.
 *
 * <p>Pure functions, no state, no MC dependency: unit-testable without a
 * game context.
 */
public final class CliPixelFormatPlan {
    private CliPixelFormatPlan() {
        // Static utility class.
    }

    /** Lower-case ffmpeg pixel-format identifiers used by the CLI path. */
    public static final String YUV420P = "yuv420p";

    /** 4:2:0 with alpha, used for VP8 / VP9 / AV1. */
    public static final String YUVA420P = "yuva420p";

    /** 10-bit 4:4:4 with alpha, used for ProRes with alpha. */
    public static final String YUVA444P10LE = "yuva444p10le";

    /** 10-bit 4:2:2, used for ProRes without alpha. */
    public static final String YUV422P10LE = "yuv422p10le";

    /** Raw packed RGBA, used for qtrle, gif and webp. */
    public static final String RGBA = "rgba";

    /**
     * Pick the ffmpeg output pix-fmt for the resolved video encoder, keeping
     * the alpha channel when {@code transparent} is set and the encoder family
     * can carry it. The returned identifier is one of the constants above.
     *
     * <ul>
     *   <li>VP8 / VP9 / AV1: {@code yuva420p} with alpha, {@code yuv420p} without.
     *   <li>ProRes: {@code yuva444p10le} with alpha, {@code yuv422p10le} without.
     *   <li>{@code qtrle} / {@code gif} / {@code webp}: always {@code rgba}.
     *   <li>Everything else: {@code yuv420p}.
     * </ul>
     *
     * @param videoEncoder the resolved encoder name; matched case-insensitively
     * @param transparent  {@code true} when the output should preserve the
     *                     rendered alpha channel
     * @return the ffmpeg pixel-format string ready for {@code -pix_fmt}
     */
    public static String pixelFormatFor(String videoEncoder, boolean transparent) {
        // See classify for the order of the substring checks, which decides names that match more
        // than one family.
        EncoderFamily family = EncoderFamily.classify(videoEncoder);
        if (transparent) {
            return switch (family) {
                case VPX, AV1 -> YUVA420P;
                case PRORES -> YUVA444P10LE;
                case RGBA_CONTAINER -> RGBA;
                // Unknown encoders drop alpha even when transparent is set.
                case OTHER -> YUV420P;
            };
        }
        return switch (family) {
            case VPX, AV1, OTHER -> YUV420P;
            case PRORES -> YUV422P10LE;
            case RGBA_CONTAINER -> RGBA;
        };
    }

    /** @return {@code true} when {@code pixelFormat} carries an alpha plane. */
    public static boolean carriesAlpha(String pixelFormat) {
        return YUVA420P.equals(pixelFormat)
                || YUVA444P10LE.equals(pixelFormat)
                || RGBA.equals(pixelFormat);
    }

    /** @return {@code true} when the chosen pix-fmt is one of the YUV family. */
    public static boolean isYuv(String pixelFormat) {
        // Any string other than "rgba" counts as YUV, including unknown formats and null.
        return !RGBA.equals(pixelFormat);
    }

    /** @return {@code true} when the chosen pix-fmt is one of the 10-bit YUV formats. */
    public static boolean isTenBit(String pixelFormat) {
        return YUVA444P10LE.equals(pixelFormat) || YUV422P10LE.equals(pixelFormat);
    }

    /** Encoder families distinguished when picking a pixel format. */
    private enum EncoderFamily {
        VPX,
        AV1,
        PRORES,
        RGBA_CONTAINER,
        OTHER;

        static EncoderFamily classify(String encoderName) {
            if (encoderName == null) {
                return OTHER;
            }
            // Trimming and lowercasing with Locale.ROOT make "  LibVPX-VP9 " match, whatever the
            // default locale is.
            String n = encoderName.toLowerCase(Locale.ROOT).trim();
            if (n.isEmpty()) {
                return OTHER;
            }
            // The checks are plain substrings, tested in this order: a name containing both "vp9"
            // and "av1" is VPX, and anything containing "gif" is RGBA_CONTAINER.
            if (n.contains("vp9") || n.contains("vp8") || n.contains("libvpx")) {
                return VPX;
            }
            if (n.contains("av1")) {
                return AV1;
            }
            if (n.contains("prores")) {
                return PRORES;
            }
            if (n.contains("qtrle") || n.contains("webp") || n.contains("gif")) {
                return RGBA_CONTAINER;
            }
            return OTHER;
        }
    }
}
