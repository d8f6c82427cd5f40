/*
 * Maps a viewport size and UI scale to a PreferencesLayout by scaling a fixed reference canvas and
 * its fixed region rectangles uniformly, then centring the canvas. resolve computes one scale
 * factor, and transform applies it, with the canvas offset, to every reference rectangle. The
 * row-height and header helpers reuse the same factor from a finished layout.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

/**
 * Scales Flash's fixed 1672 x 941 canvas from one computed value and centres it.
 */
public final class PreferencesLayoutEngine {
    /**
     * Reference canvas size; all reference rectangles below use this coordinate space.
     */
    private static final float REFERENCE_WIDTH = 1672F;
    private static final float REFERENCE_HEIGHT = 941F;

    /**
     * Reference rectangles stacked top to bottom: the header spans 0..102, navigation and content
     * run from 130 and 125 down to 838, and the footer spans 850..941.
     */
    private static final PreferencesLayout.Rect HEADER =
            new PreferencesLayout.Rect(0F, 0F, 1672F, 102F);
    private static final PreferencesLayout.Rect NAVIGATION =
            new PreferencesLayout.Rect(35F, 130F, 302F, 708F);
    private static final PreferencesLayout.Rect CONTENT =
            new PreferencesLayout.Rect(355F, 125F, 1283F, 713F);
    private static final PreferencesLayout.Rect SETTINGS_BODY =
            new PreferencesLayout.Rect(370F, 229F, 1249F, 593F);
    private static final PreferencesLayout.Rect FOOTER =
            new PreferencesLayout.Rect(0F, 850F, 1672F, 91F);
    private static final PreferencesLayout.Rect SEARCH =
            new PreferencesLayout.Rect(593F, 29F, 403F, 49F);
    private static final PreferencesLayout.Rect CONTROL_LANE =
            new PreferencesLayout.Rect(1383F, 259F, 208F, 543F);
    private static final PreferencesLayout.Rect OPEN_CONFIG_FOLDER_BUTTON =
            new PreferencesLayout.Rect(35F, 867F, 209F, 51F);
    private static final PreferencesLayout.Rect SAVE_CHANGES_BUTTON =
            new PreferencesLayout.Rect(644F, 867F, 390F, 51F);
    private static final PreferencesLayout.Rect BACK_BUTTON =
            new PreferencesLayout.Rect(1060F, 867F, 311F, 51F);
    private static final PreferencesLayout.Rect RESET_TO_DEFAULTS_BUTTON =
            new PreferencesLayout.Rect(1394F, 867F, 243F, 51F);

    private PreferencesLayoutEngine() {
    }

    /**
     * Throws IllegalArgumentException for a non-positive or non-finite input before computing
     * anything.
     */
    public static PreferencesLayout resolve(final float viewportWidth,
                                            final float viewportHeight,
                                            final float uiScale) {
        validatePositiveFinite("viewportWidth", viewportWidth);
        validatePositiveFinite("viewportHeight", viewportHeight);
        validatePositiveFinite("uiScale", uiScale);

        // Largest uniform factor that fits the whole reference canvas inside the viewport while
        // keeping its aspect ratio.
        final float viewportFitScale = Math.min(
                viewportWidth / REFERENCE_WIDTH,
                viewportHeight / REFERENCE_HEIGHT);
        // The UI scale can only shrink the canvas: values above 1 are capped at 1, so 2 gives the
        // plain fit scale and 0.5 halves it.
        final float referenceScale = viewportFitScale * Math.min(uiScale, 1F);
        final float canvasWidth = REFERENCE_WIDTH * referenceScale;
        final float canvasHeight = REFERENCE_HEIGHT * referenceScale;
        // Centres the canvas by splitting the spare space evenly. For example, a viewport of 836 x
        // 600 at UI scale 1 gives scale 0.5, a canvas of 836 x 470.5 at x 0 and y 64.75, and a
        // header of (0, 64.75, 836, 51).
        final float canvasX = (viewportWidth - canvasWidth) / 2F;
        final float canvasY = (viewportHeight - canvasHeight) / 2F;

        return new PreferencesLayout(
                new PreferencesLayout.Rect(0F, 0F, viewportWidth, viewportHeight),
                new PreferencesLayout.Rect(canvasX, canvasY, canvasWidth, canvasHeight),
                referenceScale,
                transform(HEADER, canvasX, canvasY, referenceScale),
                transform(NAVIGATION, canvasX, canvasY, referenceScale),
                transform(CONTENT, canvasX, canvasY, referenceScale),
                transform(SETTINGS_BODY, canvasX, canvasY, referenceScale),
                transform(FOOTER, canvasX, canvasY, referenceScale),
                transform(SEARCH, canvasX, canvasY, referenceScale),
                transform(CONTROL_LANE, canvasX, canvasY, referenceScale),
                transform(OPEN_CONFIG_FOLDER_BUTTON, canvasX, canvasY, referenceScale),
                transform(SAVE_CHANGES_BUTTON, canvasX, canvasY, referenceScale),
                transform(BACK_BUTTON, canvasX, canvasY, referenceScale),
                transform(RESET_TO_DEFAULTS_BUTTON, canvasX, canvasY, referenceScale));
    }

    /**
     * Font scale for Preferences windows: the readable scale widened by a factor of 16/13.
     */
    static float windowFontScale(final PreferencesLayout layout, final float uiScale) {
        // Throws for a null layout or an invalid uiScale; the result comes from the layout's
        // reference scale passed through PreferencesTypography.readableScale.
        if (layout == null) throw new IllegalArgumentException("layout is required");
        validatePositiveFinite("uiScale", uiScale);
        return PreferencesTypography.readableScale(layout.referenceScale()) * 16F / 13F;
    }

    /**
     * Reference row height of 84 scaled, giving 42 at scale 0.5.
     */
    static float settingsRowHeight(final PreferencesLayout layout) {
        if (layout == null) throw new IllegalArgumentException("layout is required");
        return 84F * layout.referenceScale();
    }

    /**
     * Reference navigation row of 63 scaled, giving 31.5 at scale 0.5.
     */
    static float navigationRowHeight(final PreferencesLayout layout) {
        if (layout == null) throw new IllegalArgumentException("layout is required");
        return 63F * layout.referenceScale();
    }

    static float headerLabelX(final PreferencesLayout layout) {
        if (layout == null) throw new IllegalArgumentException("layout is required");
        // The label x is the larger of a fixed reference offset and the room needed to clear the
        // wordmark, whose text part scales with the readable scale rather than the reference
        // scale. The chosen offset is added to the canvas left edge.
        final float fixedReferenceX = 260F * layout.referenceScale();
        final float wordmarkClearanceX = 99F * layout.referenceScale()
                + 145F * PreferencesTypography.readableScale(layout.referenceScale());
        return layout.canvas().x() + Math.max(fixedReferenceX, wordmarkClearanceX);
    }

    /**
     * Scales position and size about the reference origin, then shifts the result by the canvas
     * offset.
     */
    private static PreferencesLayout.Rect transform(final PreferencesLayout.Rect reference,
                                                    final float canvasX,
                                                    final float canvasY,
                                                    final float scale) {
        return new PreferencesLayout.Rect(
                canvasX + reference.x() * scale,
                canvasY + reference.y() * scale,
                reference.width() * scale,
                reference.height() * scale);
    }

    /**
     * Float.isFinite is false for NaN and infinities, so those fail along with zero and negative
     * values.
     */
    private static void validatePositiveFinite(final String name, final float value) {
        if (!Float.isFinite(value) || value <= 0F) {
            throw new IllegalArgumentException(name + " must be finite and greater than zero");
        }
    }
}
