/*
 * Holds one computed set of Preferences rectangles, together with the full viewport, the scaled
 * canvas and the scale that produced them. It can also check that set against layout rules.
 * Instances are immutable value holders, and the checks build on Rect's contains and intersects.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import java.util.List;

/**
 * Pure geometry produced from a viewport size and a UI scale.
 *
 * <p>Rectangles intentionally contain no text, input, Minecraft or OpenGL dependencies.</p>
 */
public final class PreferencesLayout {
    /**
     * Whole viewport starting at the origin; every other region is checked against it.
     */
    private final Rect viewport;
    private final Rect canvas;
    /**
     * Factor applied to the fixed reference geometry; the sizing helpers in the layout engine
     * multiply by it.
     */
    private final float referenceScale;
    private final Rect header;
    private final Rect navigation;
    private final Rect content;
    private final Rect settingsBody;
    private final Rect footer;
    private final Rect search;
    private final Rect controlLane;
    private final Rect openConfigFolderButton;
    private final Rect saveChangesButton;
    private final Rect backButton;
    private final Rect resetToDefaultsButton;

    /**
     * Package-private so that layouts come from the layout engine; arguments are stored with no
     * validation beyond Rect's own constructor checks.
     */
    PreferencesLayout(final Rect viewport,
                      final Rect canvas,
                      final float referenceScale,
                      final Rect header,
                      final Rect navigation,
                      final Rect content,
                      final Rect settingsBody,
                      final Rect footer,
                      final Rect search,
                      final Rect controlLane,
                      final Rect openConfigFolderButton,
                      final Rect saveChangesButton,
                      final Rect backButton,
                      final Rect resetToDefaultsButton) {
        this.viewport = viewport;
        this.canvas = canvas;
        this.referenceScale = referenceScale;
        this.header = header;
        this.navigation = navigation;
        this.content = content;
        this.settingsBody = settingsBody;
        this.footer = footer;
        this.search = search;
        this.controlLane = controlLane;
        this.openConfigFolderButton = openConfigFolderButton;
        this.saveChangesButton = saveChangesButton;
        this.backButton = backButton;
        this.resetToDefaultsButton = resetToDefaultsButton;
    }

    public Rect viewport() {
        return viewport;
    }

    public Rect canvas() {
        return canvas;
    }

    public float referenceScale() {
        return referenceScale;
    }

    public Rect header() {
        return header;
    }

    public Rect navigation() {
        return navigation;
    }

    public Rect content() {
        return content;
    }

    public Rect settingsBody() {
        return settingsBody;
    }

    public Rect footer() {
        return footer;
    }

    public Rect search() {
        return search;
    }

    public Rect controlLane() {
        return controlLane;
    }

    public Rect openConfigFolderButton() {
        return openConfigFolderButton;
    }

    public Rect saveChangesButton() {
        return saveChangesButton;
    }

    public Rect backButton() {
        return backButton;
    }

    public Rect resetToDefaultsButton() {
        return resetToDefaultsButton;
    }

    /**
     * True when every rectangle from regions(), the canvas included, lies inside the viewport;
     * touching edges are allowed.
     */
    public boolean isWithinViewport() {
        return regions().stream().allMatch(viewport::contains);
    }

    /**
     * Checks four rules. Header, navigation, content and footer must be mutually disjoint, and so
     * must the four footer buttons. Search must sit in the header, the settings body in content
     * and the control lane in the settings body. Every footer button must sit in the footer. Pairs
     * outside these rules, such as search against navigation, are not compared.
     */
    public boolean hasNoOverlap() {
        final List<Rect> outerRegions = List.of(header, navigation, content, footer);
        final List<Rect> footerButtons = List.of(openConfigFolderButton, saveChangesButton, backButton, resetToDefaultsButton);
        return pairwiseDisjoint(outerRegions)
                && pairwiseDisjoint(footerButtons)
                && header.contains(search)
                && content.contains(settingsBody)
                && settingsBody.contains(controlLane)
                && footerButtons.stream().allMatch(footer::contains);
    }

    /**
     * Fixed order of twelve rectangles; the viewport itself is not included.
     */
    public List<Rect> regions() {
        return List.of(canvas, header, navigation, content, settingsBody, footer,
                search, controlLane, openConfigFolderButton,
                saveChangesButton, backButton, resetToDefaultsButton);
    }

    /**
     * Compares each unordered pair once; an empty or single-element list counts as disjoint.
     */
    private static boolean pairwiseDisjoint(final List<Rect> rectangles) {
        for (int leftIndex = 0; leftIndex < rectangles.size(); leftIndex++) {
            for (int rightIndex = leftIndex + 1; rightIndex < rectangles.size(); rightIndex++) {
                if (rectangles.get(leftIndex).intersects(rectangles.get(rightIndex))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Axis-aligned rectangle in GUI-scaled coordinates. */
    public record Rect(float x, float y, float width, float height) {
        /**
         * Rejects NaN, infinities and negative sizes; a zero width or height is allowed.
         */
        public Rect {
            if (!Float.isFinite(x) || !Float.isFinite(y)
                    || !Float.isFinite(width) || !Float.isFinite(height)
                    || width < 0F || height < 0F) {
                throw new IllegalArgumentException(
                        "Rectangle coordinates must be finite with non-negative size");
            }
        }

        public float right() {
            return x + width;
        }

        public float bottom() {
            return y + height;
        }

        /**
         * Inclusive on every edge, so a rectangle contains itself.
         */
        public boolean contains(final Rect other) {
            return other.x >= x
                    && other.y >= y
                    && other.right() <= right()
                    && other.bottom() <= bottom();
        }

        /**
         * Uses strict comparisons, so rectangles that only share an edge do not intersect: for
         * (0,0,10,10) and (10,0,5,5), the test 10 > 10 is false.
         */
        public boolean intersects(final Rect other) {
            return right() > other.x
                    && x < other.right()
                    && bottom() > other.y
                    && y < other.bottom();
        }
    }
}
