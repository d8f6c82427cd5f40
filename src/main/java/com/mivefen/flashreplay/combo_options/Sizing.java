/*
 * Four sizing strategies offered in a combo box, each mapped to a translation key in the sizing
 * group.
 */
package com.mivefen.flashreplay.combo_options;

public enum Sizing implements LocalizedComboOption {
    KEEP_ASPECT_RATIO("keep_aspect_ratio"),
    CHANGE_ASPECT_RATIO("change_aspect_ratio"),
    FILL("fill"),
    UNDERLAY("underlay");

    private final String key;

    Sizing(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("sizing", key);
    }
}
