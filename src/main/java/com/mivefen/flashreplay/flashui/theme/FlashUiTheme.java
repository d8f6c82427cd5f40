/*
 * Builds the Flash UI colour and metric record. professionalDark maps accent ramp and surface
 * scheme colours onto the record's slots and scales layout sizes by density. The one-argument form
 * uses the FLASH_RED ramp and the default surface scheme.
 */
package com.mivefen.flashreplay.flashui.theme;

import com.mivefen.flashreplay.appearance.AccentRamp;
import com.mivefen.flashreplay.appearance.AccentPreset;
import com.mivefen.flashreplay.appearance.SurfaceScheme;
import com.mivefen.flashreplay.flashui.layout.FlashUiLayoutStyle;

/**
 * ARGB colours and layout metrics for the Flash UI screens, built from the accent ramp and surface
 * scheme the replay UI uses.
 */
public record FlashUiTheme(
        int accent,
        int accentHover,
        int background,
        int border,
        int control,
        int controlBorder,
        int controlDisabled,
        int controlHover,
        int controlSelected,
        int mutedText,
        int panel,
        int panelAlt,
        int row,
        int rowDisabled,
        int text,
        int valueText,
        FlashUiLayoutStyle layoutStyle
) {
    /**
     * Text colours are fixed ARGB values, not taken from the ramp or the scheme.
     */
    private static final int TEXT = 0xFFE8E9ED;
    private static final int MUTED_TEXT = 0xFF9A9DA8;

    public static FlashUiTheme professionalDark(FlashUiDensity density) {
        return professionalDark(density, AccentPreset.FLASH_RED.ramp(), SurfaceScheme.defaultScheme());
    }

    public static FlashUiTheme professionalDark(FlashUiDensity density, AccentRamp accent, SurfaceScheme surfaces) {
        float scale = density.scale();
        // The first four sizes scale with density and round: COMPACT 0.75 gives 120, 24, 6 and 3,
        // while SPACIOUS 1.5 gives 240, 48, 12 and 6. The last value, 200, is never scaled.
        FlashUiLayoutStyle style = new FlashUiLayoutStyle(
                Math.round(160 * scale),
                Math.round(32 * scale),
                Math.round(8 * scale),
                Math.round(4 * scale),
                200);
        // Some surface colours fill more than one slot: panelDeep backs both controlDisabled and
        // rowDisabled, and the divider colour serves as controlBorder.
        return new FlashUiTheme(
                accent.baseArgb(),
                accent.hoverArgb(),
                surfaces.windowBgArgb(),
                surfaces.borderArgb(),
                surfaces.frameBgArgb(),
                surfaces.dividerArgb(),
                surfaces.panelDeepArgb(),
                surfaces.frameBgHoveredArgb(),
                accent.selectedArgb(),
                MUTED_TEXT,
                surfaces.panelBgArgb(),
                surfaces.panelRaisedArgb(),
                surfaces.chipFillArgb(),
                surfaces.panelDeepArgb(),
                TEXT,
                accent.valueTextArgb(),
                style);
    }
}
