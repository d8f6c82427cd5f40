package com.mivefen.flashreplay.editor.ui.windows;

import org.joml.Matrix4f;

/**
 * Pure matrix helpers for the focus-target translate gizmo.
 *
 * <p>The gizmo's model matrix is built camera-relative: it translates the basis from the origin to
 * {@code target - camera}.</p>
 */
public final class FocusTargetGizmoMath {
    /** ImGuizmo model-matrix indices of the translation components (column-major 4x4). */
    public static final int TX = 12;
    public static final int TY = 13;
    public static final int TZ = 14;
    public static final int TW = 15;
    /** Forgiving hit-slop for the *first* click on the anchor, in screen pixels. */
    public static final float FIRST_CLICK_CAPTURE_RADIUS_PIXELS = 48.0f;

    private FocusTargetGizmoMath() {
    }

    /**
     * Build a column-major 4x4 model matrix that translates the gizmo basis to the target relative to the
     * camera: {@code (targetX - camX, targetY - camY, targetZ - camZ)}.
     */
    public static float[] buildModelMatrix(
            double targetX,
            double targetY,
            double targetZ,
            double camX,
            double camY,
            double camZ) {
        // The camera is subtracted in double before the cast, so float precision holds far from
        // the world origin.
        float[] out = new float[16];
        new Matrix4f()
                .translation((float) (targetX - camX), (float) (targetY - camY), (float) (targetZ - camZ))
                .get(out);
        return out;
    }

    /**
     * Read the manipulated target back out (camera-relative -> absolute) from an ImGuizmo model matrix.
     * Rotation/scale are ignored.
     */
    public static double[] extractTarget(float[] model16, double camX, double camY, double camZ) {
        // Adds the camera back in double, inverting buildModelMatrix.
        return new double[]{
                model16[TX] + camX,
                model16[TY] + camY,
                model16[TZ] + camZ
        };
    }

    /**
     * True when the mouse is close enough to the viewport-projected focus target to forgive a first-click
     * drag.
     */
    public static boolean isMouseNearViewportAnchor(
            float mouseX,
            float mouseY,
            float viewportX,
            float viewportY,
            float viewportWidth,
            float viewportHeight,
            float[] view16,
            float[] proj16,
            float[] model16,
            float radiusPixels) {
        if (viewportWidth <= 0.0f || viewportHeight <= 0.0f || radiusPixels < 0.0f) {
            return false;
        }

        // Row-vector order: model, then view, then projection. Elements 12 to 15 of the result are
        // the clip-space position of the target.
        float[] viewProjection = multiplyImGuizmo(view16, proj16);
        float[] modelViewProjection = multiplyImGuizmo(model16, viewProjection);
        float w = modelViewProjection[TW];
        // A w at or near zero, with the target on the camera plane, has no screen position.
        if (!Float.isFinite(w) || Math.abs(w) <= 0.000001f) {
            return false;
        }

        float ndcX = modelViewProjection[TX] / w;
        float ndcY = modelViewProjection[TY] / w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) {
            return false;
        }

        float anchorX = viewportX + (ndcX * 0.5f + 0.5f) * viewportWidth;
        // Screen Y grows downward while NDC Y grows upward; NDC (0, 0) maps to the viewport
        // center.
        float anchorY = viewportY + (0.5f - ndcY * 0.5f) * viewportHeight;
        float dx = mouseX - anchorX;
        float dy = mouseY - anchorY;
        // Compares squared distances, so no square root is needed.
        return dx * dx + dy * dy <= radiusPixels * radiusPixels;
    }

    /**
     * True if the target lies in front of the camera along its look direction. Guards against
     * drawing/manipulating a gizmo for a target behind the camera.
     */
    public static boolean isInFrontOfCamera(
            double camX,
            double camY,
            double camZ,
            double targetX,
            double targetY,
            double targetZ,
            float lookX,
            float lookY,
            float lookZ) {
        double toTargetX = targetX - camX;
        double toTargetY = targetY - camY;
        double toTargetZ = targetZ - camZ;
        double forwardDot = toTargetX * lookX + toTargetY * lookY + toTargetZ * lookZ;
        // The small threshold treats targets on or nearly on the camera plane as behind it.
        return forwardDot > 0.0001;
    }

    /** Key for a focus target owned by the editor state, scoped to a scene. */
    public static String focusKey(int sceneIndex, int track, int tick) {
        // Example: scene 0, track 2, tick 40 gives "0:2:40". The scene index keeps equal track and
        // tick values in different scenes apart.
        return sceneIndex + ":" + track + ":" + tick;
    }

    /**
     * Returns left × right, treating each array as four consecutive rows of four.
     */
    private static float[] multiplyImGuizmo(float[] left16, float[] right16) {
        float[] out = new float[16];
        for (int row = 0; row < 4; row++) {
            int rowOffset = row * 4;
            for (int column = 0; column < 4; column++) {
                out[rowOffset + column] =
                        left16[rowOffset] * right16[column]
                                + left16[rowOffset + 1] * right16[4 + column]
                                + left16[rowOffset + 2] * right16[8 + column]
                                + left16[rowOffset + 3] * right16[12 + column];
            }
        }
        return out;
    }
}
