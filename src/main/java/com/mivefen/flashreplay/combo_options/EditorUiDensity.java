/*
 * Three editor densities, each with a scale factor of 0.75, 1.0 or 1.5 read through scale(), and a
 * key such as flashreplay.editor_ui_density.compact. toString returns text().
 */
package com.mivefen.flashreplay.combo_options;

public enum EditorUiDensity implements LocalizedComboOption {
    COMPACT("compact", 0.75F),
    STANDARD("standard", 1.0F),
    SPACIOUS("spacious", 1.5F);

    private final String key;
    private final float scale;

    EditorUiDensity(String key, float scale) {
        this.key = key;
        this.scale = scale;
    }

    public float scale() {
        return scale;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("editor_ui_density", key);
    }

    @Override
    public String toString() {
        return text();
    }
}
