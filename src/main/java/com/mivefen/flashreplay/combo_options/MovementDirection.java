/*
 * Two movement modes for a combo box, with keys in the movement_direction group.
 */
package com.mivefen.flashreplay.combo_options;

public enum MovementDirection implements LocalizedComboOption {
    HORIZONTAL("horizontal"),
    CAMERA("camera");

    private final String key;

    MovementDirection(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("movement_direction", key);
    }

    /**
     * Returns translated text, so printing the value shows the localized label.
     */
    @Override
    public String toString() {
        return text();
    }
}
