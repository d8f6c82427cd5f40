package com.mivefen.flashreplay.flashui.layout;

import com.mivefen.flashreplay.flashui.search.MatchRange;

import java.util.Objects;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Single-line text layout for a FlashUI control row, computed against a rendering backend's own
 * string-width measurement (passed in as a plain function) rather than real font metrics.
 *
 * <p>The value (when present) is reserved at most half of the row's usable width, measured on its
 * own; the title then fits into whatever room is left. With no value, the title alone gets the
 * full usable width.
 *
 * <p>Highlight indices refer to positions in the fitted title/description, or are
 * {@link #NO_HIGHLIGHT} when nothing is highlighted.
 */
public record FlashUiRowTextLayout(
        String title,
        int titleX,
        int titleWidth,
        int titleMaxWidth,
        String value,
        int valueX,
        int valueWidth,
        int valueMaxWidth,
        String description,
        int descriptionX,
        int descriptionWidth,
        int descriptionMaxWidth,
        int titleHighlightStart,
        int titleHighlightEnd,
        int descriptionHighlightStart,
        int descriptionHighlightEnd
) {
    public static final int HORIZONTAL_PADDING = 6;
    public static final int TITLE_VALUE_GAP = 6;
    public static final int NO_HIGHLIGHT = -1;

    public FlashUiRowTextLayout {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(description, "description");
    }

    public static FlashUiRowTextLayout from(
            FlashUiRect rowRect,
            String title,
            @Nullable String value,
            @Nullable String description,
            ToIntFunction<String> widthOf
    ) {
        return from(rowRect, title, value, description, null, widthOf);
    }

    public static FlashUiRowTextLayout from(
            FlashUiRect rowRect,
            String title,
            @Nullable String value,
            @Nullable String description,
            @Nullable MatchRange highlight,
            ToIntFunction<String> widthOf
    ) {
        Objects.requireNonNull(rowRect, "rowRect");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(widthOf, "widthOf");

        int innerX = rowRect.x() + HORIZONTAL_PADDING;
        int innerWidth = Math.max(0, rowRect.width() - HORIZONTAL_PADDING * 2);
        // A blank value gets no room, so fit returns "" and the title takes the full width.
        int valueMaxWidth = value == null || value.isBlank() ? 0 : innerWidth / 2;
        String fittedValue = fit(value, valueMaxWidth, widthOf);
        int valueWidth = widthOf.applyAsInt(fittedValue);
        // The value is right-aligned to the inner right edge.
        int valueX = rowRect.right() - HORIZONTAL_PADDING - valueWidth;

        // For example, a row at x 0 with width 200 gives innerX 6 and innerWidth 188. A value
        // measuring 40 gets valueX 154, leaving the title 154 - 6 - 6 = 142.
        int titleMaxWidth = valueWidth == 0
                ? innerWidth
                : Math.max(0, valueX - TITLE_VALUE_GAP - innerX);
        String fittedTitle = fit(title, titleMaxWidth, widthOf);
        int titleWidth = widthOf.applyAsInt(fittedTitle);
        // The description ignores the value and shares the title's x with the full inner width.
        String fittedDescription = fit(description, innerWidth, widthOf);
        int descriptionWidth = widthOf.applyAsInt(fittedDescription);

        // Spans are computed from the unfitted source so its leading whitespace can be counted.
        int[] titleSpan = highlightSpan(highlight, "title", title, fittedTitle);
        int[] descriptionSpan = highlightSpan(highlight, "description", description, fittedDescription);

        return new FlashUiRowTextLayout(
                fittedTitle,
                innerX,
                titleWidth,
                titleMaxWidth,
                fittedValue,
                valueX,
                valueWidth,
                valueMaxWidth,
                fittedDescription,
                innerX,
                descriptionWidth,
                innerWidth,
                titleSpan[0],
                titleSpan[1],
                descriptionSpan[0],
                descriptionSpan[1]
        );
    }

    /**
     * An empty or inverted span counts as no highlight.
     */
    public boolean hasTitleHighlight() {
        return titleHighlightStart >= 0 && titleHighlightEnd > titleHighlightStart;
    }

    public boolean hasDescriptionHighlight() {
        return descriptionHighlightStart >= 0 && descriptionHighlightEnd > descriptionHighlightStart;
    }

    /**
     * Maps a match on the given field into the fitted text, shifted by the source's leading
     * whitespace and cut off before any trailing ellipsis.
     */
    private static int[] highlightSpan(
            @Nullable MatchRange highlight,
            String field,
            @Nullable String source,
            String fitted
    ) {
        if (highlight == null || !field.equals(highlight.field()) || source == null || fitted.isEmpty()) {
            return new int[]{NO_HIGHLIGHT, NO_HIGHLIGHT};
        }
        // Match indices are shifted by the leading whitespace in the source. For example, a match
        // 0..3 on "  abc" becomes 2..5.
        int leadingTrim = source.length() - source.stripLeading().length();
        // The end is cut off before a trailing "...", so the ellipsis itself is never highlighted.
        int prefixLen = fitted.endsWith("...") ? fitted.length() - "...".length() : fitted.length();
        int start = Math.max(0, highlight.startIndex() + leadingTrim);
        int end = Math.min(highlight.endIndex() + leadingTrim, prefixLen);
        // A match lying wholly past the kept text collapses here and yields no highlight.
        if (start >= end) {
            return new int[]{NO_HIGHLIGHT, NO_HIGHLIGHT};
        }
        return new int[]{start, end};
    }

    private static String fit(@Nullable String text, int maxWidth, ToIntFunction<String> widthOf) {
        // Null, blank or zero-room text yields "". Callers then measure widthOf("").
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return "";
        }
        if (widthOf.applyAsInt(text) <= maxWidth) {
            return text;
        }

        // If the ellipsis alone does not fit strictly inside the limit, nothing is shown.
        if (maxWidth <= widthOf.applyAsInt("...")) {
            return "";
        }

        int maxTextWidth = maxWidth - widthOf.applyAsInt("...");
        int end = text.length();
        // Drops one character per step, calling widthOf once each time, up to the text length in
        // calls.
        while (end > 0 && widthOf.applyAsInt(text.substring(0, end)) > maxTextWidth) {
            end--;
        }
        // "..." is appended only when at least one character is kept.
        return end == 0 ? "" : text.substring(0, end) + "...";
    }
}
