/*
 * Snapshot of focus flags and search text that the shortcut router consults for Escape.
 */
package com.mivefen.flashreplay.flashui.input;

/**
 * Editing-surface state used to route shortcut keys.
 */
public record FlashUiInputContext(boolean searchFocused, boolean inlineFieldFocused, String searchQuery) {
    public FlashUiInputContext {
        searchQuery = searchQuery == null ? "" : searchQuery;
    }

    public boolean hasSearchQuery() {
        // A whitespace-only query counts as no query.
        return !searchQuery.trim().isEmpty();
    }
}
