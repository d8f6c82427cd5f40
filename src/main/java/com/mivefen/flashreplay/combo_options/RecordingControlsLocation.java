/*
 * Four placements for the recording controls, including HIDDEN, with keys in the
 * recording_controls_location group.
 */
package com.mivefen.flashreplay.combo_options;

public enum RecordingControlsLocation implements LocalizedComboOption {
    RIGHT("right"),
    BELOW("below"),
    LEFT("left"),
    HIDDEN("hidden");

    private final String key;

    RecordingControlsLocation(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("recording_controls_location", key);
    }

    /**
     * Returns translated text, so anything that renders the value by its string form shows the
     * localized label.
     */
    @Override
    public String toString() {
        return text();
    }
}
