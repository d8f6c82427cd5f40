package com.mivefen.flashreplay.combo_options;

/**
 * NONE leaves the replay's own weather; the others force it.
 */
public enum WeatherOverride implements LocalizedComboOption {
    NONE("none"),
    CLEAR("clear"),
    OVERCAST("overcast"),
    RAINING("raining"),
    THUNDERING("thundering"),
    SNOWING("snowing");

    private final String key;

    WeatherOverride(String key) {
        this.key = key;
    }

    @Override
    public String translationKey() {
        return ComboTranslationKeys.flashReplay("weather_override", key);
    }

    /**
     * A weather keyframe always sets a weather, so NONE is left out.
     */
    public static WeatherOverride[] keyframeableModes() {
        return new WeatherOverride[]{CLEAR, OVERCAST, RAINING, THUNDERING, SNOWING};
    }
}
