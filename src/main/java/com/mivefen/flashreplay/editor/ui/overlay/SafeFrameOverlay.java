/*
 * Pure geometry for framing guides: inset safe-area rectangles and centred crops of a given aspect
 * ratio. All results are relative to the viewport's own origin.
 */
package com.mivefen.flashreplay.editor.ui.overlay;

public final class SafeFrameOverlay {

    /**
     * Margins are fractions of each dimension, so 0.05 insets 5% from every edge.
     */
    public static final double ACTION_SAFE_MARGIN = 0.05;

    public static final double TITLE_SAFE_MARGIN = 0.10;

    public record Rect(double x, double y, double width, double height) {
        public double centerX() {
            return x + width * 0.5;
        }

        public double centerY() {
            return y + height * 0.5;
        }
    }

    private SafeFrameOverlay() {}

    public static Rect safeArea(double viewportWidth, double viewportHeight, double marginFraction) {
        // Clamping to 0–0.49 keeps the width and height positive. A 0.10 margin on 1920×1080 gives
        // insets of 192 and 108, leaving a 1536×864 rectangle.
        double m = Math.max(0, Math.min(0.49, marginFraction));
        double insetX = viewportWidth * m;
        double insetY = viewportHeight * m;
        return new Rect(insetX, insetY, viewportWidth - 2 * insetX, viewportHeight - 2 * insetY);
    }

    public static Rect aspectCrop(double viewportWidth, double viewportHeight, double targetAspect) {
        if (targetAspect <= 0) throw new IllegalArgumentException("targetAspect must be positive");
        double viewportAspect = viewportWidth / viewportHeight;

        // Largest centred rectangle of the target aspect that fits inside the viewport.
        double width;
        double height;
        // A wider viewport keeps the full height and narrows the width. For example, a 1000×500
        // viewport (aspect 2.0) with target 1.5 gives 750×500 at x = 125.
        if (viewportAspect > targetAspect) {
            height = viewportHeight;
            width = height * targetAspect;
        } else {
            width = viewportWidth;
            height = width / targetAspect;
        }
        double x = (viewportWidth - width) * 0.5;
        double y = (viewportHeight - height) * 0.5;
        return new Rect(x, y, width, height);
    }
}
