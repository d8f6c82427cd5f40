/*
 * Turns an icon name into the string to draw. Names found in a fixed table map to single-character
 * glyph strings, and anything else, including a glyph already passed in, is returned as given.
 * Null or blank input yields an empty string.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import java.util.Map;

/**
 * Maps semantic icon names to Material Symbols glyphs; unknown names pass through unchanged.
 */
final class PreferencesIconGlyphs {
    /**
     * Immutable; Map.ofEntries rejects duplicate keys at class load, so each name has exactly one
     * glyph.
     */
    private static final Map<String, String> GLYPHS = Map.ofEntries(
            Map.entry("arrow_back", "\uE5C4"),
            Map.entry("arrow_drop_down", "\uE5C5"),
            Map.entry("bookmark", "\uE866"),
            Map.entry("close", "\uE5CD"),
            Map.entry("crop_square", "\uE3C6"),
            Map.entry("extension", "\uE87B"),
            Map.entry("fiber_manual_record", "\uE061"),
            Map.entry("filter_none", "\uE3E0"),
            Map.entry("folder", "\uE2C7"),
            Map.entry("history", "\uE889"),
            Map.entry("info", "\uE88E"),
            Map.entry("key", "\uE73C"),
            Map.entry("keyboard", "\uE312"),
            Map.entry("movie", "\uE02C"),
            Map.entry("notifications", "\uE7F4"),
            Map.entry("remove", "\uE15B"),
            Map.entry("palette", "\uE40A"),
            Map.entry("place", "\uE55F"),
            Map.entry("play_arrow", "\uE037"),
            Map.entry("public", "\uE80B"),
            Map.entry("save", "\uE161"),
            Map.entry("search", "\uE8B6"),
            Map.entry("settings", "\uE8B8"),
            Map.entry("star", "\uE838"),
            Map.entry("stop", "\uE047"),
            Map.entry("text_fields", "\uE262"),
            Map.entry("toggle_on", "\uE9F6"),
            Map.entry("tune", "\uE429"),
            Map.entry("videocam", "\uE04B"));

    private PreferencesIconGlyphs() {
    }

    /**
     * For example, "save" returns its mapped glyph, "speed" is not a key and comes back as
     * "speed", and "  " returns "".
     */
    static String resolve(final String semanticNameOrGlyph) {
        if (semanticNameOrGlyph == null || semanticNameOrGlyph.isBlank()) {
            return "";
        }
        return GLYPHS.getOrDefault(semanticNameOrGlyph, semanticNameOrGlyph);
    }
}
