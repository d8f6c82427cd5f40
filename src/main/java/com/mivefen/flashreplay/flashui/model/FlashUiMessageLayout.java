package com.mivefen.flashreplay.flashui.model;

/**
 * Layout hints for multi-line informational controls.
 */
public record FlashUiMessageLayout(int maxRows, boolean centered) {
    public FlashUiMessageLayout {
        // Row counts of zero or less become 1, e.g. 0 or -3 gives 1.
        maxRows = Math.max(1, maxRows);
    }
}
