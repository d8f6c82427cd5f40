package com.mivefen.flashreplay.editor.ui.preferences;

/**
 * Keeps owned-shell background blur independent from global vanilla menu blur.
 */
final class PreferencesBackgroundBlur {
    private static final int MAX_RADIUS = 2;

    private PreferencesBackgroundBlur() {
    }

    /**
     * Clamps into 0..2, so a configured radius of 5 yields 2 and -1 yields 0.
     */
    static int radius(final int configuredRadius) {
        return Math.max(0, Math.min(configuredRadius, MAX_RADIUS));
    }
}
