package com.mivefen.flashreplay.flashui.input;

/**
 * A single global-input intent for the FlashUI editing surface. Routing lives
 * in {@link FlashUiInputRouter}.
 */
public enum FlashUiInputAction {
    /**
     * Also returned for Escape when there is no query to clear and nothing is focused.
     */
    NONE,
    FOCUS_SEARCH,

    /** Clears the current search query. */
    CLEAR_SEARCH,

    /**
     * Leaves search or inline-value editing when there is no search query to
     * clear.
     */
    CLEAR_FOCUS,
    FOCUS_NEXT,
    FOCUS_PREVIOUS
}
