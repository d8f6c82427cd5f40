/*
 * Maps a GLFW key and modifier bitmask to one action, tested in order: Ctrl or Super with F, then
 * Tab, then Escape; anything else is NONE.
 */
package com.mivefen.flashreplay.flashui.input;

import org.lwjgl.glfw.GLFW;

/**
 * Pure shortcut precedence for the FlashUI editing surface.
 */
public final class FlashUiInputRouter {
    public FlashUiInputAction routeKey(int keyCode, int modifiers, FlashUiInputContext context) {
        if (keyCode == GLFW.GLFW_KEY_F && hasCommandModifier(modifiers)) {
            return FlashUiInputAction.FOCUS_SEARCH;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Only Shift is checked, so Ctrl+Shift+Tab still moves backward.
            return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0
                    ? FlashUiInputAction.FOCUS_PREVIOUS
                    : FlashUiInputAction.FOCUS_NEXT;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // A query outranks focus, so Escape first clears text; with neither a query nor focus
            // it falls through to NONE.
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
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 || (modifiers & GLFW.GLFW_MOD_SUPER) != 0;
    }
}
