/*
 * Three glow choices for a combo box, each resolved to a translation key within the
 * glowing_override group.
 */
package com.mivefen.flashreplay.combo_options;

public enum GlowingOverride implements LocalizedComboOption {
    DEFAULT("default"),
    FORCE_GLOW("force_glow"),
    FORCE_NO_GLOW("force_no_glow");

    private final String key;

    GlowingOverride(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("glowing_override", key);
    }
}
