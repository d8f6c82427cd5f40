/*
 * Shared UI colors kept as ARGB ints in mutable static fields that drawing code reads directly.
 * applyAccentRamp replaces the three accent values, and applySurfaceScheme replaces the four
 * surface values. Passing null to either restores the defaults.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.appearance.AccentPreset;
import com.mivefen.flashreplay.appearance.AccentRamp;
import com.mivefen.flashreplay.appearance.SurfaceScheme;

/**
 * Shared colors for Flash Replay's UI. Accent and surface colors can be
 * swapped at runtime; text colors are fixed.
 */
public final class BrandChrome {
    /**
     * These defaults must stay above the mutable fields, because static initializers run top to
     * bottom and the fields below read them.
     */
    private static final AccentRamp DEFAULT_ACCENT = AccentPreset.FLASH_RED.ramp();
    private static final SurfaceScheme DEFAULT_SURFACE = SurfaceScheme.defaultScheme();

    public static int CHIP_FILL = DEFAULT_SURFACE.chipFillArgb();
    public static int CHIP_FILL_HOVER = DEFAULT_SURFACE.chipFillHoverArgb();
    public static int CHIP_BORDER = DEFAULT_SURFACE.borderArgb();
    public static int ACCENT = DEFAULT_ACCENT.baseArgb();
    public static int ACCENT_HOVER = DEFAULT_ACCENT.hoverArgb();
    public static int ACCENT_DEEP = DEFAULT_ACCENT.selectedArgb();
    /**
     * The text and danger colors are final and are not affected by accent or surface changes.
     */
    public static final int TEXT = 0xffeceef3;
    public static final int TEXT_MUTED = 0xffa5aab6;
    public static final int DANGER = 0xfff06a6a;
    public static int BAND_FILL = DEFAULT_SURFACE.bandFillArgb();

    private BrandChrome() {
    }

    /**
     * ACCENT_DEEP takes the ramp's selected color.
     */
    public static void applyAccentRamp(AccentRamp ramp) {
        AccentRamp safeRamp = ramp == null ? DEFAULT_ACCENT : ramp;
        ACCENT = safeRamp.baseArgb();
        ACCENT_HOVER = safeRamp.hoverArgb();
        ACCENT_DEEP = safeRamp.selectedArgb();
    }

    public static void applySurfaceScheme(SurfaceScheme scheme) {
        SurfaceScheme safeScheme = scheme == null ? DEFAULT_SURFACE : scheme;
        CHIP_FILL = safeScheme.chipFillArgb();
        CHIP_FILL_HOVER = safeScheme.chipFillHoverArgb();
        CHIP_BORDER = safeScheme.borderArgb();
        BAND_FILL = safeScheme.bandFillArgb();
    }
}
