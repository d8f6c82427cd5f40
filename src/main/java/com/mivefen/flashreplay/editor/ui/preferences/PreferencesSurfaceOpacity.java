package com.mivefen.flashreplay.editor.ui.preferences;

// Preference-only translucency helper for the custom host scrim and HTML surfaces.
final class PreferencesSurfaceOpacity {
    // Alpha of the host scrim drawn behind Preferences.
    static final int HOST_SCRIM = 64;
    static final int CANVAS = 32;
    static final int HEADER = 200;
    static final int NAVIGATION = 192;
    static final int CONTENT = 96;
    static final int SETTINGS_BODY = 112;
    static final int FOOTER = 216;

    private PreferencesSurfaceOpacity() {}

    /**
     * Alpha goes in the top byte and the RGB in the low 24 bits, giving 0x4014181A. Alpha values
     * above 255 would lose their high bits.
     */
    static int hostScrimArgb() {
        return (HOST_SCRIM << 24) | 0x14181A;
    }

    // Combined coverage of the given alpha layers stacked on top of each other.
    static float composite(int... alphas) {
        // Example: composite(64, 32) leaves 191/255 × 223/255 ≈ 0.655 uncovered, so coverage is ≈
        // 0.345. With no arguments the result is 0.
        float remaining = 1.0f;
        for (int alpha : alphas) {
            if (alpha < 0 || alpha > 255) {
                throw new IllegalArgumentException("alpha must be between 0 and 255");
            }
            remaining *= 1.0f - alpha / 255.0f;
        }
        return 1.0f - remaining;
    }
}
