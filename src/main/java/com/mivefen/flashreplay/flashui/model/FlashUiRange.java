/*
 * Validated numeric range with a visible min, max and step and a separate clamp min, max and step.
 * Construction rejects non-finite values, inverted bounds and non-positive steps.
 */
package com.mivefen.flashreplay.flashui.model;

public record FlashUiRange(
        double min,
        double max,
        double step,
        double clampMin,
        double clampMax,
        double clampStep) {
    public FlashUiRange {
        requireFinite("min", min);
        requireFinite("max", max);
        requireFinite("step", step);
        requireFinite("clampMin", clampMin);
        requireFinite("clampMax", clampMax);
        requireFinite("clampStep", clampStep);
        // Equal bounds pass, so a single-value range such as min 5 and max 5 is allowed.
        if (min > max) {
            throw new IllegalArgumentException("FlashUI visible range min must be <= max");
        }
        if (clampMin > clampMax) {
            throw new IllegalArgumentException("FlashUI clamp range min must be <= max");
        }
        if (step <= 0.0) {
            throw new IllegalArgumentException("FlashUI visible range step must be > 0");
        }
        if (clampStep <= 0.0) {
            throw new IllegalArgumentException("FlashUI clamp range step must be > 0");
        }
    }

    /**
     * Whether the clamp range differs from the visible range.
     */
    public boolean hasClamp() {
        // Uses exact double comparison: identical visible and clamp values give false, while
        // clampMax 100 against max 10 gives true.
        return this.clampMin != this.min || this.clampMax != this.max || this.clampStep != this.step;
    }

    private static void requireFinite(final String name, final double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("FlashUI range " + name + " must be finite");
        }
    }
}
