package com.mivefen.flashreplay.exporting;

import java.util.Locale;

/**
 * The compatibility H.264 encoders (OpenH264, VideoToolbox, the native and Vulkan ones) are
 * limited to level 5.1 sizes; above that, another listed H.264 encoder delivers the video.
 */
public final class H264ExportCompatibilityPlan {
    /** Level 5.1 limit: 36,864 macroblocks of 16x16 per frame (4096x2304). */
    private static final long MAX_COMPATIBLE_MACROBLOCKS = 36_864L;

    private H264ExportCompatibilityPlan() {
    }

    public static String encoderForDelivery(String encoder, int width, int height, String[] encoders) {
        if (!isCompatibilityEncoder(encoder) || fitsCompatibilityLevel(width, height) || encoders == null) {
            return encoder;
        }
        for (String candidate : encoders) {
            if (candidate != null && !candidate.isBlank() && !isCompatibilityEncoder(candidate)) {
                return candidate;
            }
        }
        return encoder;
    }

    static boolean fitsCompatibilityLevel(int width, int height) {
        long macroblocks = (long) ((width + 15) / 16) * ((height + 15) / 16);
        return macroblocks <= MAX_COMPATIBLE_MACROBLOCKS;
    }

    static boolean isCompatibilityEncoder(String encoder) {
        if (encoder == null) return false;
        String n = encoder.toLowerCase(Locale.ROOT);
        return n.equals("libopenh264") || n.equals("openh264") || n.equals("h264_videotoolbox")
                || n.equals("h264") || n.equals("h264_vulkan");
    }
}
