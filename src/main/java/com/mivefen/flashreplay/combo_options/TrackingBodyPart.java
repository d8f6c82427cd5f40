/*
 * Three body parts that tracking can follow, each mapped to a translation key in the
 * tracking_body_part group.
 */
package com.mivefen.flashreplay.combo_options;

public enum TrackingBodyPart implements LocalizedComboOption {
    HEAD("head"),
    BODY("body"),
    ROOT("root");

    private final String key;

    TrackingBodyPart(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("tracking_body_part", key);
    }
}
