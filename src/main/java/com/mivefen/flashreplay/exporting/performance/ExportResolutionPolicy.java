package com.mivefen.flashreplay.exporting.performance;

import java.util.zip.Deflater;

/**
 * Caps export frames at 4K while keeping native resolution behind an explicit caller-owned opt-in.
 */
public final class ExportResolutionPolicy {
    /** Maximum auto-sized export dimension: 4K UHD. */
    public static final int CAP_WIDTH = 3840;
    public static final int CAP_HEIGHT = 2160;

    /** "Native" keeps native (possibly > 4K) resolution and is caller-owned. */
    public enum Mode { COMPATIBILITY, NATIVE, REJECT }

    /**
     * Rejects zero or negative dimensions, so every Plan carries a usable size.
     */
    public record Resolution(int width, int height) {
        public Resolution {
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("resolution must be positive");
        }
    }

    /** Outcome: the allowed resolution, whether it was rejected, and a user-facing reason. */
    public record Plan(Resolution resolution, boolean rejected, String reason) {}

    private ExportResolutionPolicy() {}

    /** PNG compression level clamp (0..9). */
    public static int clampPngCompression(int level) {
        return Math.max(Deflater.NO_COMPRESSION, Math.min(Deflater.BEST_COMPRESSION, level));
    }

    /**
     * Exceeding either dimension counts. 3840x2160 itself is within the cap.
     */
    public static boolean exceedsCap(Resolution resolution) {
        return resolution.width() > CAP_WIDTH || resolution.height() > CAP_HEIGHT;
    }

    /** Plans the export resolution. Never silently exceeds the cap except {@link Mode#NATIVE}. */
    public static Plan plan(Mode mode, Resolution requested) {
        // A request within the cap is returned unchanged in every mode, REJECT included.
        if (!exceedsCap(requested)) {
            return new Plan(requested, false, "within cap");
        }
        return switch (mode) {
            case COMPATIBILITY -> {
                Resolution scaled = scaleToCap(requested);
                yield new Plan(scaled, false, "scaled to fit the 4K cap");
            }
            case NATIVE -> new Plan(requested, false, "native (above cap, caller-owned)");
            case REJECT -> new Plan(requested, true, "requested resolution exceeds the 4K export cap");
        };
    }

    /**
     * {@code cap-lifted} export is a caller-owned opt-in past the 4K cap. When {@code liftCap} is true
     * the requested resolution is allowed regardless of mode; otherwise the standard cap policy applies.
     */
    public static Plan liftedPlan(Mode mode, Resolution requested, boolean liftCap) {
        // Lifting the cap bypasses the mode entirely, so even REJECT allows the request.
        if (liftCap) {
            return new Plan(requested, false, "resolution cap lifted (caller-owned, may exceed 4K)");
        }
        return plan(mode, requested);
    }

    private static Resolution scaleToCap(Resolution requested) {
        // Scaling by the smaller ratio fits both dimensions and keeps the aspect ratio. For
        // example, 7680x4320 scales by 0.5 to 3840x2160, and 5000x1000 scales by 0.768 to
        // 3840x768.
        double scale = Math.min((double) CAP_WIDTH / requested.width(), (double) CAP_HEIGHT / requested.height());
        // The floor of 1 keeps extreme aspect ratios valid. For example, 100000x1 scales by 0.0384
        // and its height would round to 0, which Resolution rejects.
        int width = Math.max(1, (int) Math.round(requested.width() * scale));
        int height = Math.max(1, (int) Math.round(requested.height() * scale));
        return new Resolution(width, height);
    }
}
