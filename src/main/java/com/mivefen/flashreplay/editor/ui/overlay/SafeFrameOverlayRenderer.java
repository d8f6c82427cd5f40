/*
 * Draws the export-aspect guide over a viewport: an outlined crop frame, optionally with the area
 * outside it dimmed. The public renderOverlay checks shouldRender, computes the crop relative to
 * the frame, and hands it to the package-private overload. That overload offsets the crop by the
 * frame origin and draws into the given draw list. cropRect gives the same rectangle in absolute
 * coordinates.
 */
package com.mivefen.flashreplay.editor.ui.overlay;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

public final class SafeFrameOverlayRenderer {

    static final int DEAD_ZONE_COLOUR = 0x66000000;
    static final int FRAME_COLOUR = 0xFFAEB82D;
    static final int INNER_FRAME_COLOUR = 0x598ACA74;

    private SafeFrameOverlayRenderer() {}

    public static boolean shouldRender(float viewportWidth, float viewportHeight,
                                       int exportWidth, int exportHeight) {
        // Guards the divisions below against zero and negative sizes.
        if (viewportWidth < 1 || viewportHeight < 1 || exportWidth <= 0 || exportHeight <= 0) {
            return false;
        }
        float viewportAspect = viewportWidth / viewportHeight;
        float targetAspect = (float) exportWidth / exportHeight;
        // When the aspects match within 0.001, the crop would fill the whole frame, so nothing is
        // drawn. A 1920×1080 viewport with a 1080×1080 export does draw.
        return Math.abs(viewportAspect - targetAspect) >= 1e-3f;
    }

    public static SafeFrameOverlay.Rect cropRect(float frameX, float frameY,
                                                 float frameWidth, float frameHeight,
                                                 int exportWidth, int exportHeight) {
        SafeFrameOverlay.Rect local = SafeFrameOverlay.aspectCrop(frameWidth, frameHeight,
                (double) exportWidth / exportHeight);
        return new SafeFrameOverlay.Rect(frameX + local.x(), frameY + local.y(), local.width(), local.height());
    }

    public static void renderOverlay(float frameX, float frameY, float frameWidth, float frameHeight,
                                     int exportWidth, int exportHeight, boolean dimOutside) {
        if (!shouldRender(frameWidth, frameHeight, exportWidth, exportHeight)) return;
        SafeFrameOverlay.Rect crop = SafeFrameOverlay.aspectCrop(frameWidth, frameHeight,
                (double) exportWidth / exportHeight);
        renderOverlay(ImGui.getBackgroundDrawList(), frameX, frameY, frameWidth, frameHeight, crop, dimOutside);
    }

    static void renderOverlay(ImDrawList drawList, float frameX, float frameY,
                              float frameWidth, float frameHeight,
                              SafeFrameOverlay.Rect crop, boolean dimOutside) {
        float cropX = frameX + (float) crop.x();
        float cropY = frameY + (float) crop.y();
        float cropRight = cropX + (float) crop.width();
        float cropBottom = cropY + (float) crop.height();
        float frameRight = frameX + frameWidth;
        float frameBottom = frameY + frameHeight;

        // Shade the left, right, top and bottom areas outside the crop.
        if (dimOutside) {
            // The left and right bands span the full height, while the top and bottom bands cover
            // only the crop's width, so no area is shaded twice.
            drawList.addRectFilled(frameX, frameY, cropX, frameBottom, DEAD_ZONE_COLOUR);
            drawList.addRectFilled(cropRight, frameY, frameRight, frameBottom, DEAD_ZONE_COLOUR);
            drawList.addRectFilled(cropX, frameY, cropRight, cropY, DEAD_ZONE_COLOUR);
            drawList.addRectFilled(cropX, cropBottom, cropRight, frameBottom, DEAD_ZONE_COLOUR);
        }

        drawList.addRect(cropX, cropY, cropRight, cropBottom, FRAME_COLOUR);
        // A second outline sits one pixel inside the first.
        drawList.addRect(cropX + 1f, cropY + 1f, cropRight - 1f, cropBottom - 1f, INNER_FRAME_COLOUR);
    }
}
