package com.mivefen.flashreplay.flashui.theme;

/**
 * Row spacing of the Flash UI screens; the names match combo_options.EditorUiDensity so the config
 * value converts by name.
 */
public enum FlashUiDensity {
    COMPACT(0.75F),
    STANDARD(1.0F),
    SPACIOUS(1.5F);

    private final float scale;

    FlashUiDensity(float scale) {
        this.scale = scale;
    }

    public float scale() {
        return scale;
    }
}
