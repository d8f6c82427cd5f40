package com.mivefen.flashreplay.flashui.input;

/**
 * Pure shortcut precedence for the FlashUI editing surface.
 */
public final class FlashUiInputRouter {
    public FlashUiInputAction routeKey(int keyCode, int modifiers, FlashUiInputContext context) {
        // With either command bit set this wins over every other rule.
        if (keyCode == 70 /* F */ && hasCommandModifier(modifiers)) {
            return FlashUiInputAction.FOCUS_SEARCH;
        }
        if (keyCode == 258 /* Tab */) {
            // Bit 1 in modifiers reverses the Tab direction.
            return (modifiers & 1) != 0
                    ? FlashUiInputAction.FOCUS_PREVIOUS
                    : FlashUiInputAction.FOCUS_NEXT;
        }
        if (keyCode == 256 /* Escape */) {
            // A non-blank query is cleared first, even when no field is focused. Focus is left
            // only on a later Escape.
            if (context.hasSearchQuery()) {
                return FlashUiInputAction.CLEAR_SEARCH;
            }
            if (context.searchFocused() || context.inlineFieldFocused()) {
                return FlashUiInputAction.CLEAR_FOCUS;
            }
        }
        return FlashUiInputAction.NONE;
    }

    private boolean hasCommandModifier(int modifiers) {
        // Either bit 2 or bit 8 counts as the command modifier.
        return (modifiers & 2) != 0 || (modifiers & 8) != 0;
    }
}
