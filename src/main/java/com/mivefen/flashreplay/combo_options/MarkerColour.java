/*
 * Each constant carries an ARGB int and chooses its own translation key: the named colours reuse
 * the game's colour keys, and CUSTOM_RGB, whose colour field is 0, uses a mod key.
 */
package com.mivefen.flashreplay.combo_options;

import java.util.Locale;

/**
 * The sixteen dye colours as ARGB, plus CUSTOM_RGB whose colour comes from a hex setting.
 */
public enum MarkerColour implements LocalizedComboOption {
    WHITE(0xFFF9FFFE),
    ORANGE(0xFFF9801D),
    MAGENTA(0xFFC74EBD),
    LIGHT_BLUE(0xFF3AB3DA),
    YELLOW(0xFFFED83D),
    LIME(0xFF80C71F),
    PINK(0xFFF38BAA),
    GRAY(0xFF474F52),
    LIGHT_GRAY(0xFF9D9D97),
    CYAN(0xFF169C9C),
    PURPLE(0xFF8932B8),
    BLUE(0xFF3C44AA),
    BROWN(0xFF835432),
    GREEN(0xFF5E7C16),
    RED(0xFFB02E26),
    BLACK(0xFF1D1D21),
    CUSTOM_RGB(0);

    public final int colour;

    MarkerColour(int colour) {
        this.colour = colour;
    }

    @Override
    public String translationKey() {
        if (this == CUSTOM_RGB) {
            return ComboTranslationKeys.flashReplay("marker_colour", "custom_rgb");
        }
        return ComboTranslationKeys.minecraftColour(name().toLowerCase(Locale.ROOT));
    }
}
