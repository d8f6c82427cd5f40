package com.mivefen.flashreplay.editor.ui.actor;

/**
 * Pure, UI-agnostic math for the scale drag-gizmo. The gizmo reports a cumulative transform factor
 * extracted from the accumulated delta matrix; this module folds that factor onto the captured start
 * scale and applies optional snap + a sanity clamp. Uniform-only.
 */
public final class ScaleDragMath {
    /** Smallest scale a drag may produce; guards against collapsing to zero / negative mirroring. */
    public static final double MIN_SCALE = 0.05;
    /** Largest scale a drag may produce; guards against runaway growth. */
    public static final double MAX_SCALE = 64.0;

    private ScaleDragMath() {
    }

    /**
     * Extracts the uniform scale factor from the accumulated 4x4 delta matrix the gizmo reports
     * during a scale drag. Uniform scale is the length of column 0 of the top-left 3x3, which for a
     * pure scaling matrix equals the applied factor. Returns 1.0 for null / short / degenerate input.
     */
    public static double uniformFactor(float[] matrix16) {
        if (matrix16 == null || matrix16.length < 16) {
            return 1.0;
        }
        // column 0 = (m00, m01, m02); its length is the uniform scale for S * I.
        double x = matrix16[0];
        double y = matrix16[1];
        double z = matrix16[2];
        double len = Math.sqrt(x * x + y * y + z * z);
        // NaN, infinite or near-zero lengths (at most 1e-6) return 1.0, meaning no change, instead
        // of collapsing the scale.
        return Double.isFinite(len) && len > 1.0e-6 ? len : 1.0;
    }

    /**
     * Maps the gizmo drag {@code factor} onto a new scale: {@code startScale * factor}, optionally
     * snapped to {@code snapIncrement}, then clamped to [{@link #MIN_SCALE}, {@link #MAX_SCALE}]. A
     * non-finite or non-positive start scale or factor is treated as 1.0.
     */
    public static double newScale(double startScale, double gizmoFactor, double snapIncrement, boolean snapEnabled) {
        double start = Double.isFinite(startScale) && startScale > 0.0 ? startScale : 1.0;
        double factor = Double.isFinite(gizmoFactor) && gizmoFactor > 0.0 ? gizmoFactor : 1.0;
        double scaled = start * factor;
        if (snapEnabled && snapIncrement > 0.0) {
            // Example: 1.5 * 1.3 = 1.95; with snap 0.25, round(7.8) = 8, giving 2.0.
            scaled = Math.round(scaled / snapIncrement) * snapIncrement;
        }
        // Clamping after snapping keeps the result in range even when the snap rounds down to 0.
        // For example, 0.1 with snap 0.25 rounds to 0 and is lifted to 0.05.
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scaled));
    }
}
