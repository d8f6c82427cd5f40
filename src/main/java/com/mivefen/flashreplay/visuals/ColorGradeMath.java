/*
 * Applies a ColorGrade to one RGB triple in place, in a fixed order: exposure gain, temperature
 * and tint shift, contrast about mid-grey 0.5, saturation around Rec. 709 luma, then clamping to
 * 0..1.
 */
package com.mivefen.flashreplay.visuals;

public final class ColorGradeMath {

    private static final float WB_STRENGTH = 0.1f;
    private static final float LUMA_R = 0.2126f;
    private static final float LUMA_G = 0.7152f;
    private static final float LUMA_B = 0.0722f;

    private ColorGradeMath() {
    }

    public static void grade(float[] rgb, ColorGrade g) {
        float r = rgb[0];
        float green = rgb[1];
        float b = rgb[2];

        // Exposure is in stops: 1 doubles each channel, -1 halves it.
        float gain = (float) Math.pow(2.0, g.exposure);
        r *= gain;
        green *= gain;
        b *= gain;

        // Temperature/tint: a fixed-direction channel balance (not an illuminant
        // model).
        float temp = clampUnit(g.temperature) * WB_STRENGTH;
        // Both are clamped to -1..1 and scaled by 0.1, so full warmth adds 0.1 to red and takes
        // 0.1 from blue, while tint touches green only.
        float tint = clampUnit(g.tint) * WB_STRENGTH;
        r += temp;
        b -= temp;
        green += tint;

        r = (r - 0.5f) * g.contrast + 0.5f;
        green = (green - 0.5f) * g.contrast + 0.5f;
        b = (b - 0.5f) * g.contrast + 0.5f;

        float luma = LUMA_R * r + LUMA_G * green + LUMA_B * b;
        r = luma + (r - luma) * g.saturation;
        green = luma + (green - luma) * g.saturation;
        b = luma + (b - luma) * g.saturation;

        // Intermediate values may leave 0..1; clamping happens only here, at the end.
        rgb[0] = clamp01(r);
        rgb[1] = clamp01(green);
        rgb[2] = clamp01(b);
    }

    private static float clampUnit(float v) {
        return v < -1f ? -1f : (v > 1f ? 1f : v);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
