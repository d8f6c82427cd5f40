/*
 * Two combo choices, finish and discard, each keyed under flashreplay.disconnect_recording_action;
 * toString returns text() so the entry displays its label.
 */
package com.mivefen.flashreplay.combo_options;

public enum DisconnectRecordingAction implements LocalizedComboOption {
    FINISH("finish"),
    DISCARD("discard");

    private final String key;

    DisconnectRecordingAction(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("disconnect_recording_action", key);
    }

    @Override
    public String toString() {
        return text();
    }
}
