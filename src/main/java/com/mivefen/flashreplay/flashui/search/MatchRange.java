package com.mivefen.flashreplay.flashui.search;

/**
 * A search match in one text field of a control ("title" or "description"), as start
 * (inclusive) and end (exclusive) indices into that text with its leading whitespace stripped.
 */
public record MatchRange(String field, int startIndex, int endIndex) {
}
