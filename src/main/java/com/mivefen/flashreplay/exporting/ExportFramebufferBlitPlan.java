/*
 * Plans a framebuffer copy for export capture: source rectangle, destination rectangle and GL
 * filter. capture checks that all four sizes are positive, then stretches the whole source over
 * the whole destination.
 */
package com.mivefen.flashreplay.exporting;

import org.lwjgl.opengl.GL11;

record ExportFramebufferBlitPlan(int srcX0, int srcY0, int srcX1, int srcY1,
                                 int dstX0, int dstY0, int dstX1, int dstY1,
                                 int filter) {
    static ExportFramebufferBlitPlan capture(int srcWidth,
                                             int srcHeight,
                                             int dstWidth,
                                             int dstHeight,
                                             boolean supersampling) {
        validate(srcWidth, "srcWidth");
        validate(srcHeight, "srcHeight");
        validate(dstWidth, "dstWidth");
        validate(dstHeight, "dstHeight");

        // srcY0 is srcHeight and srcY1 is 0, so the copy flips rows vertically; with
        // supersampling, linear filtering blends neighbouring source pixels.
        return new ExportFramebufferBlitPlan(
                0, srcHeight, srcWidth, 0,
                0, 0, dstWidth, dstHeight,
                supersampling ? GL11.GL_LINEAR : GL11.GL_NEAREST
        );
    }

    /**
     * Zero or negative sizes throw IllegalArgumentException.
     */
    private static void validate(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }
}
