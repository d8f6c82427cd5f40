/*
 * Enumerates the selectable video codecs, each pairing a display label with an FFmpeg codec name
 * and a transparency intent. Encoder names, tiers and alpha support come from a per-constant cache
 * that is filled lazily from CLI codec discovery. When discovery is absent, an empty result is
 * returned without being cached, so a later call can try again. Static helpers forward to the
 * shared availability snapshot and its warm-up.
 */
package com.mivefen.flashreplay.combo_options;

import com.mivefen.flashreplay.exporting.cli.CliPixelFormatPlan;

import java.util.Optional;

public enum VideoCodec implements ComboOption {
    H264("H264 (AVC)", "h264", TransparencyMode.FORCE_OPAQUE),
    H265("H265 (HEVC)", "hevc", TransparencyMode.FORCE_OPAQUE),
    AV1("AV1", "av1", TransparencyMode.DISCOVER),
    VP9("VP9", "vp9", TransparencyMode.FORCE_OPAQUE),
    PRO_RES("Apple ProRes", "prores", TransparencyMode.DISCOVER),
    QUICK_TIME("QuickTime", "qtrle", TransparencyMode.DISCOVER),
    WEBP("WebP", "webp", TransparencyMode.DISCOVER),
    GIF("GIF", "gif", TransparencyMode.DISCOVER);

    private enum TransparencyMode {          // Codec-family transparency intent; for DISCOVER the
        FORCE_OPAQUE,                        // actual answer is derived from the encoders' pixel formats.
        DISCOVER
    }

    private final String label;
    private final String ffmpegCodecName;
    private final TransparencyMode transparencyMode;
    /**
     * Filled on the first successful discovery and then reused. It is read only through
     * synchronized methods, which lock on the enum constant itself.
     */
    private CodecEncoderDiscoveryResult discoveryCache;

    VideoCodec(String label, String ffmpegCodecName, TransparencyMode transparencyMode) {
        this.label = label;
        this.ffmpegCodecName = ffmpegCodecName;
        this.transparencyMode = transparencyMode;
    }

    @Override
    public String text() {
        return label;
    }

    public String codecName() {
        return ffmpegCodecName;
    }

    public synchronized boolean supportsTransparency() {
        // FORCE_OPAQUE codecs answer false without ever touching discovery.
        if (transparencyMode == TransparencyMode.FORCE_OPAQUE) {
            return false;
        }
        return discovery().supportsTransparency();
    }

    public synchronized String[] getEncoders() {
        return discovery().encoders();
    }

    /**
     * The tier names belonging to the encoders of {@link #getEncoders()}.
     */
    public synchronized String[] getEncoderTiers() {
        return discovery().tiers();
    }

    private CodecEncoderDiscoveryResult discovery() {
        if (discoveryCache == null) {
            Optional<CliFfmpegCodecDiscovery> discovery = CliCodecDiscoveryAccess.discovery();
            // Returns without assigning discoveryCache, so a later call retries once discovery
            // becomes available.
            if (discovery.isEmpty()) {
                return new CodecEncoderDiscoveryResult(new String[0], new String[0], false);
            }

            CliFfmpegCodecDiscovery cli = discovery.get();
            String[] encoders = cli.videoEncoderNames(this.ffmpegCodecName);
            String[] tiers = cli.videoEncoderTiers(this.ffmpegCodecName);
            // Alpha support is computed once here from the encoder list. A DISCOVER codec with no
            // encoders therefore reports no transparency.
            discoveryCache = new CodecEncoderDiscoveryResult(encoders, tiers, derivesTransparency(encoders));
        }
        return discoveryCache;
    }

    /**
     * Checks every listed encoder with {@link CliPixelFormatPlan#carriesAlpha} on the pixel format
     * it would use with transparency; true if any of them carries alpha.
     */
    private static boolean derivesTransparency(String[] encoders) {
        for (String encoder : encoders) {
            if (CliPixelFormatPlan.carriesAlpha(CliPixelFormatPlan.pixelFormatFor(encoder, true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates the warm-up to CliCodecDiscoveryAccess, and the same shared state later backs
     * encoderAvailability().
     */
    public static void warmEncoderAvailability() {
        CliCodecDiscoveryAccess.warmAvailability();
    }

    /**
     * The process-wide encoder-availability snapshot.
     */
    public static EncoderAvailability encoderAvailability() {
        return CliCodecDiscoveryAccess.availability();
    }
}
