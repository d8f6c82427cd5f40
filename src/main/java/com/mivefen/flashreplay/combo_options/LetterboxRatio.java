/*
 * Letterbox presets that pair a translation key with a width-to-height ratio. OFF and CUSTOM both
 * carry 0.0, so callers must treat them apart from the fixed ratios.
 */
package com.mivefen.flashreplay.combo_options;

public enum LetterboxRatio implements LocalizedComboOption {
    OFF("off", 0.0f),
    ASPECT_239_1("cinemascope", 2.39f),
    ASPECT_185_1("widescreen", 1.85f),
    /**
     * Stored as a float quotient, so 21f / 9f is about 2.333 and 16f / 9f is about 1.778.
     */
    ASPECT_21_9("ultrawide", 21f / 9f),
    ASPECT_16_9("hdtv", 16f / 9f),
    ASPECT_4_3("fullscreen", 4f / 3f),
    CUSTOM("custom", 0.0f); // CUSTOM doesn't use aspectRatio

    private final String key;
    private final float aspectRatio;

    LetterboxRatio(String key, float aspectRatio) {
        this.key = key;
        this.aspectRatio = aspectRatio;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("letterbox", key);
    }

    public float aspectRatio() {
        return aspectRatio;
    }
}
