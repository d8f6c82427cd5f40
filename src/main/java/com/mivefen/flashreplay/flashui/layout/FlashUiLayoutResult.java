/*
 * Output of one layout pass: both pane rectangles, only the visible row slice, and the scroll
 * bounds; totalControlCount still counts every control laid out.
 */
package com.mivefen.flashreplay.flashui.layout;

import java.util.List;
import java.util.Objects;

public record FlashUiLayoutResult(
        FlashUiRect navigationRect,
        FlashUiRect contentRect,
        List<FlashUiControlLayout> rows,
        int contentHeight,
        int maxScroll,
        int scroll,
        int totalControlCount
) {
    public FlashUiLayoutResult {
        Objects.requireNonNull(navigationRect, "navigationRect");
        Objects.requireNonNull(contentRect, "contentRect");
        rows = List.copyOf(rows);
    }
}
