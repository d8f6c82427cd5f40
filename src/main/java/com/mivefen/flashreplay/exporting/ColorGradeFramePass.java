package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.visuals.ColorGrade;
import com.mivefen.flashreplay.visuals.ColorGradeMath;
import com.mojang.blaze3d.platform.NativeImage;

import org.jetbrains.annotations.Nullable;

/**
 * CPU color-grade pass for exported frames. Applies {@link ColorGradeMath#grade} per pixel.
 * No-op for a missing image, a missing grade, or an inactive grade.
 */
public final class ColorGradeFramePass {
    private ColorGradeFramePass() {}

    /**
     * Grades in place, reading each pixel as 0xAARRGGBB.
     */
    public static void apply(@Nullable NativeImage image, @Nullable ColorGrade grade) {
        if (image == null || grade == null || !grade.isActive()) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Allocated once per call and reused for every pixel. grade() works on the three channels
        // inside it.
        float[] scratch = new float[3];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setPixel(x, y, gradePackedArgb(image.getPixel(x, y), grade, scratch));
            }
        }
    }

    /**
     * Grades a packed {@code 0xAABBGGRR} value, preserving alpha.
     * Quantize → float grade → round.
     */
    static int gradePackedRgba(int abgr, ColorGrade grade, float[] scratch) {
        // Alpha is masked off and restored unchanged; only the three colour bytes are graded.
        int alpha = abgr & 0xFF000000;
        // Each byte maps to 0..1, for example 0x80 becomes 128/255 ≈ 0.502.
        scratch[0] = (abgr & 0xFF) / 255f;
        scratch[1] = ((abgr >> 8) & 0xFF) / 255f;
        scratch[2] = ((abgr >> 16) & 0xFF) / 255f;
        ColorGradeMath.grade(scratch, grade);
        // Rounded, then clamped, because the grade may leave 0..1. For example, 1.02 becomes 260,
        // which clamps to 255.
        int r = clamp8(Math.round(scratch[0] * 255f));
        int g = clamp8(Math.round(scratch[1] * 255f));
        int b = clamp8(Math.round(scratch[2] * 255f));
        return alpha | (b << 16) | (g << 8) | r;
    }

    /** Same contract for a packed {@code 0xAARRGGBB} value. */
    static int gradePackedArgb(int argb, ColorGrade grade, float[] scratch) {
        int alpha = argb & 0xFF000000;
        // The shift sign-extends, but the 0xFF mask keeps only the channel byte.
        scratch[0] = ((argb >> 16) & 0xFF) / 255f;
        scratch[1] = ((argb >> 8) & 0xFF) / 255f;
        scratch[2] = (argb & 0xFF) / 255f;
        ColorGradeMath.grade(scratch, grade);
        int r = clamp8(Math.round(scratch[0] * 255f));
        int g = clamp8(Math.round(scratch[1] * 255f));
        int b = clamp8(Math.round(scratch[2] * 255f));
        return alpha | (r << 16) | (g << 8) | b;
    }

    private static int clamp8(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
