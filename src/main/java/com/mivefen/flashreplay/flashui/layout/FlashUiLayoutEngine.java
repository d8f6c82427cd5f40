/*
 * Lays out a navigation column beside a scrolling content pane, both inset by the style padding. A
 * prefix-sum array of row heights and gaps gives the content height, then the clamped scroll, then
 * the contiguous slice of rows overlapping the viewport. Only that slice becomes
 * FlashUiControlLayout entries, each tagged with its index in the full list.
 */
package com.mivefen.flashreplay.flashui.layout;

import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes virtualized FlashUI layout geometry from a control list, independent
 * of any drawing API.
 */
public final class FlashUiLayoutEngine {
    public static final int MESSAGE_LINE_HEIGHT = 9;

    private FlashUiLayoutEngine() {
    }

    public static FlashUiLayoutResult layout(
            int width,
            int height,
            int requestedScroll,
            List<FlashUiControl> controls,
            FlashUiLayoutStyle style
    ) {
        return layout(0, 0, width, height, requestedScroll, controls, style);
    }

    public static FlashUiLayoutResult layout(
            int x,
            int y,
            int width,
            int height,
            int requestedScroll,
            List<FlashUiControl> controls,
            FlashUiLayoutStyle style
    ) {
        int outerPadding = style.padding();
        int availableHeight = Math.max(0, height - outerPadding * 2);

        // Reserves three paddings and the minimum content width first: width 300, padding 8,
        // minimum 200, navigation 120 gives min(120, 76) = 76.
        int navigationWidth = Math.min(style.navigationWidth(), Math.max(0, width - outerPadding * 3 - style.minimumContentWidth()));
        FlashUiRect navigationRect = new FlashUiRect(x + outerPadding, y + outerPadding, navigationWidth, availableHeight);

        int contentX = navigationRect.right() + outerPadding;
        int contentWidth = Math.max(0, x + width - contentX - outerPadding);
        FlashUiRect contentRect = new FlashUiRect(contentX, y + outerPadding, contentWidth, availableHeight);

        int n = controls.size();
        int[] top = new int[n + 1];
        // top[i] is row i's offset in the content; padding 4, height 20, gap 2, three rows give 4,
        // 26, 48, 70.
        top[0] = style.padding();
        for (int i = 0; i < n; i++) {
            top[i + 1] = top[i] + heightOf(controls.get(i), style) + style.rowGap();
        }

        // Drops the last gap and adds bottom padding: 4 + 70 - 2 = 72; an empty list is two
        // paddings.
        int contentHeight = n == 0 ? style.padding() * 2 : style.padding() + top[n] - style.rowGap();
        int maxScroll = Math.max(0, contentHeight - contentRect.height());
        // Requests outside 0..maxScroll snap to the nearest end.
        int scroll = clamp(requestedScroll, 0, maxScroll);

        int firstVisible = 0;
        // Skips rows whose bottom is at or above the scroll; at scroll 30, row 0 (bottom 24) goes.
        while (firstVisible < n && top[firstVisible] + heightOf(controls.get(firstVisible), style) <= scroll) {
            firstVisible++;
        }
        int lastVisibleExclusive = firstVisible;
        // Keeps rows starting above the viewport bottom; a 40-high viewport at scroll 30 keeps
        // rows 1 and 2.
        while (lastVisibleExclusive < n && top[lastVisibleExclusive] < scroll + contentRect.height()) {
            lastVisibleExclusive++;
        }

        List<FlashUiControlLayout> rows = new ArrayList<>(lastVisibleExclusive - firstVisible);
        int rowX = contentRect.x() + style.padding();
        int rowWidth = Math.max(0, contentRect.width() - style.padding() * 2);
        for (int index = firstVisible; index < lastVisibleExclusive; index++) {
            // Partly scrolled-off rows keep full height, so rowY can sit above the content top.
            int rowY = contentRect.y() + top[index] - scroll;
            FlashUiRect rowRect = new FlashUiRect(rowX, rowY, rowWidth, heightOf(controls.get(index), style));
            rows.add(new FlashUiControlLayout(controls.get(index), rowRect, rowRect.intersectsVertically(contentRect), index));
        }

        return new FlashUiLayoutResult(navigationRect, contentRect, rows, contentHeight, maxScroll, scroll, n);
    }

    /**
     * Row height from control shape: a message whose layout has more than one
     * row reserves one extra {@link #MESSAGE_LINE_HEIGHT} per additional row.
     * All other controls use the base row height.
     */
    static int heightOf(FlashUiControl control, FlashUiLayoutStyle style) {
        if (control.kind() == FlashUiControlKind.MESSAGE && control.messageLayout() != null) {
            int maxRows = control.messageLayout().maxRows();
            if (maxRows > 1) {
                // Base 20 with three rows gives 20 + 2 * 9 = 38.
                return style.rowHeight() + (maxRows - 1) * MESSAGE_LINE_HEIGHT;
            }
        }
        return style.rowHeight();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
