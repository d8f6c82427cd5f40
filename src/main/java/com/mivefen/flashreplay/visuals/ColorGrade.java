/*
 * Mutable color grade settings with neutral defaults, an enabled switch, and a field-by-field
 * copy.
 */
package com.mivefen.flashreplay.visuals;

public class ColorGrade {

    public boolean enabled = false;
    public float exposure = 0f;
    public float contrast = 1f;
    public float saturation = 1f;
    public float temperature = 0f;
    public float tint = 0f;

    public boolean isNeutral() {
        return exposure == 0f && contrast == 1f && saturation == 1f && temperature == 0f && tint == 0f;
    }

    public void resetValues() {
        this.exposure = 0f;
        this.contrast = 1f;
        this.saturation = 1f;
        this.temperature = 0f;
        this.tint = 0f;
    }

    /**
     * A grade counts only when enabled and at least one value differs from neutral; resetValues
     * leaves enabled as it was.
     */
    public boolean isActive() {
        return enabled && !isNeutral();
    }

    public ColorGrade copy() {
        ColorGrade out = new ColorGrade();
        out.enabled = enabled;
        out.exposure = exposure;
        out.contrast = contrast;
        out.saturation = saturation;
        out.temperature = temperature;
        out.tint = tint;
        return out;
    }
}
