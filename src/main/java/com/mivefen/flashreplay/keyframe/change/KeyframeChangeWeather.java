package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

public record KeyframeChangeWeather(WeatherOverride weatherMode) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyWeather(weatherMode);
    }

    @Override
    public KeyframeChangeWeather interpolate(KeyframeChange other, double t) {
        // Weather is discrete, so the earlier keyframe's weather holds until the next keyframe.
        return this;
    }
}
