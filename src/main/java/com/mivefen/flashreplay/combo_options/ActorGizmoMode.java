/*
 * Three display modes for the actor gizmo, each turning its stored key into a translation key
 * under "actor_gizmo_mode"; toString returns text().
 */
package com.mivefen.flashreplay.combo_options;

/**
 * Display mode of the actor control gizmo.
 */
public enum ActorGizmoMode implements LocalizedComboOption {
    ALWAYS("always"),
    ON_HOVER("on_hover"),
    OFF("off");

    private final String key;

    ActorGizmoMode(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("actor_gizmo_mode", key);
    }

    @Override
    public String toString() {
        return text();
    }
}
