/*
 * Named color grade presets, each carrying a full set of values that it copies into a new
 * ColorGrade or onto an existing one. NEUTRAL is disabled with neutral values, and every other
 * preset is enabled.
 */
package com.mivefen.flashreplay.visuals;

public enum ColorGradePreset {

    NEUTRAL(false, 0f, 0f, 0f, 1f, 1f),
    WARM_FILM(true, 0.08f, 0.32f, 0.04f, 1.12f, 1.08f),
    COOL(true, 0f, -0.3f, -0.04f, 1.18f, 0.95f),
    VIBRANT(true, 0.05f, 0.06f, 0f, 1.18f, 1.30f),
    MUTED_FILM(true, 0f, 0.05f, 0f, 1.14f, 0.68f),
    MONOCHROME(true, 0f, 0f, 0f, 1.22f, 0f);

    private final boolean enabled;
    private final float exposure;
    private final float temperature;
    private final float tint;
    private final float contrast;
    private final float saturation;

    /**
     * Parameter order is enabled, exposure, temperature, tint, contrast, saturation, unlike the
     * field order in ColorGrade; in WARM_FILM 0.32 is temperature and 1.12 is contrast.
     */
    ColorGradePreset(boolean enabled, float exposure, float temperature, float tint, float contrast, float saturation) {
        this.enabled = enabled;
        this.exposure = exposure;
        this.temperature = temperature;
        this.tint = tint;
        this.contrast = contrast;
        this.saturation = saturation;
    }

    public ColorGrade toColorGrade() {
        ColorGrade g = new ColorGrade();
        g.enabled = this.enabled;
        g.exposure = this.exposure;
        g.temperature = this.temperature;
        g.tint = this.tint;
        g.contrast = this.contrast;
        g.saturation = this.saturation;
        return g;
    }

    /**
     * Overwrites every field including enabled, so applying NEUTRAL turns grading off.
     */
    public void applyTo(ColorGrade g) {
        g.enabled = this.enabled;
        g.exposure = this.exposure;
        g.temperature = this.temperature;
        g.tint = this.tint;
        g.contrast = this.contrast;
        g.saturation = this.saturation;
    }
}
