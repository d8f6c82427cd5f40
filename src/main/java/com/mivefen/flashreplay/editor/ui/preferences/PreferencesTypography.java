/*
 * Resolves a text role to a whole-pixel size: the layout overload checks its inputs and passes the
 * layout's reference scale to the float overload, which multiplies the role's base size by
 * readableScale and the UI scale, then rounds.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

// Maps named preference text roles onto pixel sizes for the current reference and UI scale.
// Reference scales below MIN_TEXT_SCALE are clamped so preference labels stay readable.
final class PreferencesTypography {
    // Lower bound for the reference scale applied to text.
    private static final float MIN_TEXT_SCALE = 0.75f;

    enum Role {
        BRAND(26f),
        HEADER_LABEL(14f),
        SEARCH(16f),
        NAVIGATION(18f),
        CATEGORY_ICON(28f),
        CATEGORY_TITLE(28f),
        CATEGORY_DESCRIPTION(16f),
        ROW_ICON(22f),
        ROW_TITLE(18f),
        ROW_DESCRIPTION(16f),
        BUTTON(16f);

        /**
         * Base size in logical pixels before any reference or UI scaling is applied.
         */
        private final float logicalPixels;

        Role(float logicalPixels) {
            this.logicalPixels = logicalPixels;
        }
    }

    private PreferencesTypography() {}

    static int pixels(Role role, PreferencesLayout layout, float uiScale) {
        if (role == null || layout == null) {
            throw new IllegalArgumentException("role and layout are required");
        }
        if (!Float.isFinite(uiScale) || uiScale <= 0.0f) {
            throw new IllegalArgumentException("uiScale must be finite and greater than zero");
        }
        return pixels(role, layout.referenceScale(), uiScale);
    }

    static int pixels(Role role, float referenceScale, float uiScale) {
        if (role == null) {
            throw new IllegalArgumentException("role is required");
        }
        if (!Float.isFinite(referenceScale) || referenceScale <= 0.0f) {
            throw new IllegalArgumentException("referenceScale must be finite and greater than zero");
        }
        if (!Float.isFinite(uiScale) || uiScale <= 0.0f) {
            throw new IllegalArgumentException("uiScale must be finite and greater than zero");
        }
        // Example: ROW_TITLE at reference 0.5 and UI scale 2 clamps to 0.75, so 18 × 0.75 × 2
        // gives 27. The floor of 1 matters for tiny UI scales: HEADER_LABEL at UI scale 0.01 gives
        // 0.105, which rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(role.logicalPixels * readableScale(referenceScale) * uiScale));
    }

    static float readableScale(float referenceScale) {
        if (!Float.isFinite(referenceScale) || referenceScale <= 0.0f) {
            throw new IllegalArgumentException("referenceScale must be finite and greater than zero");
        }
        return Math.max(MIN_TEXT_SCALE, referenceScale);
    }
}
