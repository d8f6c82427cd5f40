package com.mivefen.flashreplay.screen;

/** Placement of a single text row along the bottom edge of a widget. */
final class BottomTextLayout {
    static final float LEFT = 0.0F;
    static final float CENTER = 0.5F;
    /** Pixels the baseline is pushed below the bottom-aligned line. */
    private static final int BASELINE_INSET = 1;

    private BottomTextLayout() {}

    /**
     * Alignment 0 is the left edge, 0.5 centers: width 100, text 40 at 0.5 gives widgetX + 30.
     * Text wider than the widget gives a negative offset.
     */
    static int x(int widgetX, int widgetWidth, int textWidth, float alignment) {
        int availableWidth = widgetWidth - textWidth;
        return widgetX + Math.round(availableWidth * alignment);
    }

    /**
     * E.g. y 10, height 20, lineHeight 9 gives 10 + 20 - 9 + 1 = 22.
     */
    static int baselineY(int widgetY, int widgetHeight, int lineHeight) {
        return widgetY + widgetHeight - lineHeight + BASELINE_INSET;
    }
}
