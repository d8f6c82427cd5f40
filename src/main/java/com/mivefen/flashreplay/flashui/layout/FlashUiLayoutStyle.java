/*
 * Sizes FlashUiLayoutEngine reads; padding is both outer and inner inset.
 */
package com.mivefen.flashreplay.flashui.layout;

public record FlashUiLayoutStyle(
        int navigationWidth,
        int rowHeight,
        int padding,
        int rowGap,
        int minimumContentWidth
) {
}
