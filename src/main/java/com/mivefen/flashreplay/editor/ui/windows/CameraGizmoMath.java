package com.mivefen.flashreplay.editor.ui.windows;

import org.joml.Matrix4f;

/**
 * Pure coordinate math for the camera gizmo.
 *
 * <p>ImGuizmo operates in a view/projection world and returns a model matrix. The editor camera keyframe instead stores
 * user-facing position/yaw/pitch/roll fields. {@link CameraGizmo} must convert between those two representations for
 * display, live dragging, and committing an undo action.</p>
 *
 * <p>This class therefore answers only deterministic, testable questions:</p>
 * <ul>
 * <li>Where should ImGuizmo's camera-relative model matrix anchor?</li>
 * <li>How does a manipulated model matrix map back to keyframe position/yaw/pitch/roll?</li>
 * <li>Where does the anchor land on screen relative to the mouse?</li>
 * </ul>
 */
public final class CameraGizmoMath {
    private CameraGizmoMath() {
    }

    /** Gameplay keyframe pose extracted from an ImGuizmo manipulation. Roll may be preserved for gimbal-lock edge cases. */
    public static final class Pose {
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final float roll;

        public Pose(double x, double y, double z, float yaw, float pitch, float roll) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }
    }

    /**
     * Builds the model matrix in the camera-relative rendering space used by the captured view/projection matrices.
     * Position is expressed relative to the current camera position, then the keyframe orientation is applied.
     */
    public static float[] buildModelMatrix(double posX, double posY, double posZ,
                                           float yaw, float pitch, float roll,
                                           double camX, double camY, double camZ) {
        // Example: yaw, pitch and roll of 0 leave only the 180° Y turn, whose local Z column is
        // (0, 0, -1). forwardColumn then gives (0, 0, 1), so zero yaw faces +Z.
        float[] out = new float[16];
        new Matrix4f()
                .translation((float) (posX - camX), (float) (posY - camY), (float) (posZ - camZ))
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(-roll))
                // Turn 180 degrees about Y so the local -Z axis points along the camera's forward direction.
                .rotateY(3.14159265f)
                .get(out);
        return out;
    }

    /** Returns the negated local Z axis of the model matrix, i.e. the camera's forward direction. */
    public static double[] forwardColumn(float[] m16) {
        // Not normalized; a scaled basis scales the result.
        return new double[]{-m16[8], -m16[9], -m16[10]};
    }

    /**
     * Converts an ImGuizmo model matrix back into the editor's keyframe fields. Translation is restored to absolute
     * world space by adding the camera position offsets.
     */
    public static Pose extractPose(float[] m16, double camX, double camY, double camZ, float keepRoll) {
        // Indices 12 to 14 hold the translation in this column-major layout.
        double x = m16[12] + camX;
        double y = m16[13] + camY; // Still at eye height; the caller subtracts it.
        double z = m16[14] + camZ;

        // Forward is the negated local Z axis; normalize it in case the basis is scaled.
        double lx = -m16[8];
        double ly = -m16[9];
        double lz = -m16[10];
        double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (len > 1e-6) {
            lx /= len;
            ly /= len;
            lz /= len;
        }

        // The clamp keeps asin from returning NaN when rounding leaves ly just outside ±1. Looking
        // down (ly < 0) gives positive pitch.
        float pitch = (float) -Math.toDegrees(Math.asin(clamp(ly, -1.0, 1.0)));
        // Example: forward (0, 0, 1) gives yaw 0; forward (-1, 0, 0) gives atan2(-1, 0) = -90°, so
        // yaw is 90.
        float yaw = (float) -Math.toDegrees(Math.atan2(lx, lz));

        float roll;
        // Near ±90° pitch, yaw and roll cannot be separated, so the given roll is kept. Otherwise roll is measured
        // from the local X axis against a zero-roll basis with the same yaw and pitch.
        if (Math.abs(pitch) > 89.0f) {
            roll = keepRoll;
        } else {
            float[] yawR = buildModelMatrix(0.0, 0.0, 0.0, yaw, pitch, 0.0f, 0.0, 0.0, 0.0);
            // Both dot products scale with the basis, so uniform scale does not change atan2. With
            // no roll, right is positive and up is 0, so roll is 0.
            double right = m16[0] * yawR[0] + m16[1] * yawR[1] + m16[2] * yawR[2];
            double up = -(m16[0] * yawR[4] + m16[1] * yawR[5] + m16[2] * yawR[6]);
            roll = wrapDegrees((float) -Math.toDegrees(Math.atan2(up, right)));
        }
        // Yaw and pitch are wrapped into [-180, 180); roll already is, or is the kept value.
        return new Pose(x, y, z, wrapDegrees(yaw), wrapDegrees(pitch), roll);
    }


    /**
     * Returns the fixed forward probe used by runtime smoke to force a clean target.
     */
    public static double[] runtimeSmokeTargetPosition(double camX, double camY, double camZ,
                                                      double dx, double dy, double dz) {
        // A near-zero direction falls back to +Z. Example: camera (10, 64, -5) with direction (0,
        // 0, 2) gives (10, 64, -1).
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double nx = 0.0;
        double ny = 0.0;
        double nz = 1.0;
        if (len > 1.0e-6) {
            nx = dx / len;
            ny = dy / len;
            nz = dz / len;
        }
        // Place the target four blocks ahead of the camera.
        return new double[]{
                camX + nx * 4.0,
                camY + ny * 4.0,
                camZ + nz * 4.0
        };
    }

    /** Whether the anchor is in front of the camera but would still fail ImGuizmo's behind-camera clip check. */
    static boolean shouldBypassImGuizmoBehindGate(double camX, double camY, double camZ,
                                                  double anchorX, double anchorY, double anchorZ,
                                                  float forwardX, float forwardY, float forwardZ,
                                                  float[] view16, float[] projection16, float[] model16) {
        double relX = anchorX - camX;
        double relY = anchorY - camY;
        double relZ = anchorZ - camZ;
        double forwardDot = relX * forwardX + relY * forwardY + relZ * forwardZ;
        // forwardDot keeps anchors behind or beside the camera out, so only anchors in front with
        // clip z below 1e-3 qualify.
        return forwardDot > 1.0e-4 && imGuizmoClipZ(view16, projection16, model16) < 1.0e-3f;
    }

    /** Clip-space z of the model anchor, using ImGuizmo's row-vector multiplication order. */
    static float imGuizmoClipZ(float[] view16, float[] projection16, float[] model16) {
        float[] vp = multiplyImGuizmo(view16, projection16);
        float[] mvp = multiplyImGuizmo(model16, vp);
        // The anchor is the model origin: row vector (0, 0, 0, 1) times mvp is row 3, so
        // mvp[12..15] are its clip x, y, z and w.
        return mvp[14];
    }

    /**
     * Returns {@code true} when {@code mousePos} is within {@code radiusPixels} of the captured keyframe model anchor.
     * Reuses ImGuizmo's camera-relative model/view/projection convention and row-vector multiplication order so the test
     * matches the anchor position drawn in the viewport.
     */
    public static boolean isMouseNearViewportAnchor(float mouseX, float mouseY,
                                                    float viewportX, float viewportY,
                                                    float viewportW, float viewportH,
                                                    float[] view16,
                                                    float[] projection16,
                                                    float[] model16,
                                                    float radiusPixels) {
        if (viewportW <= 0.0f || viewportH <= 0.0f || radiusPixels < 0.0f) return false;
        float[] vp = multiplyImGuizmo(view16, projection16);
        float[] mvp = multiplyImGuizmo(model16, vp);
        float w = mvp[15];
        // A non-finite w or one near zero gives no usable screen point, so the mouse counts as not
        // near.
        if (!Float.isFinite(w) || Math.abs(w) <= 1.0e-6f) return false;
        float ndcX = mvp[12] / w;
        float ndcY = mvp[13] / w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) return false;
        // NDC -1..1 spans the viewport, and Y is flipped because screen Y grows downward. Example:
        // width 800 and ndcX 0.5 give 600 px from the left edge.
        float anchorX = viewportX + (ndcX * 0.5f + 0.5f) * viewportW;
        float anchorY = viewportY + (0.5f - ndcY * 0.5f) * viewportH;
        float dx = mouseX - anchorX;
        float dy = mouseY - anchorY;
        // Comparing squared distances avoids a square root. A radius of 0 matches only the exact
        // point.
        return dx * dx + dy * dy <= radiusPixels * radiusPixels;
    }

    /** ImGuizmo-style MultiplyMatrix: a * b with vectors applied as row * matrix. */
    private static float[] multiplyImGuizmo(float[] a, float[] b) {
        float[] out = new float[16];
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            for (int column = 0; column < 4; column++) {
                // The left matrix is applied to a row vector first, so multiplyImGuizmo(model,
                // view * projection) applies model, then view, then projection.
                out[r + column] =
                        a[r] * b[column]
                                + a[r + 1] * b[4 + column]
                                + a[r + 2] * b[8 + column]
                                + a[r + 3] * b[12 + column];
            }
        }
        return out;
    }
    /**
     * Returns the zero-roll unit direction for the given yaw and pitch.
     */
    public static double[] referenceNormal(float yaw, float pitch) {
        double radiansPerDegree = Math.toRadians(-yaw);
        double radiansPerDegreePitch = Math.toRadians(pitch);
        // Example: yaw 0 and pitch 0 give (0, 0, 1); pitch 90 gives (0, -1, 0), straight down,
        // matching the signs in extractPose.
        double forwardY = -Math.sin(radiansPerDegreePitch), horizontal = Math.cos(radiansPerDegreePitch);
        return new double[]{Math.sin(radiansPerDegree) * horizontal, forwardY, Math.cos(radiansPerDegree) * horizontal};
    }
    public static float wrapDegrees(float value) {
        // The result lies in [-180, 180), and Java's % keeps the sign of value. Examples: 190
        // gives -170, -190 gives 170, 540 gives -180.
        float result = value % 360.0f;
        if (result >= 180.0f) result -= 360.0f;
        if (result < -180.0f) result += 360.0f;
        return result;
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }


    /** Translates the model along its local +Z axis. */
    static float[] translateAlongLocalZ(float[] model16, float amount) {
        float zx = model16[8], zy = model16[9], zz = model16[10];
        float len = (float) Math.sqrt(zx*zx + zy*zy + zz*zz);
        // Works on a copy, leaving the input unchanged. A near-zero axis returns the copy as it
        // is.
        float[] out = model16.clone();
        if (len < 1e-6f) return out;
        out[12] += zx/len * amount;
        out[13] += zy/len * amount;
        out[14] += zz/len * amount;
        return out;
    }

    /** Steps back from the pivot along the model's local Z axis by the given distance. */
    static double[] apexFromPivot(float[] manipulatedModel16, double apexX, double apexY, double apexZ, float cursorDistance) {
        float zx = manipulatedModel16[8], zy = manipulatedModel16[9], zz = manipulatedModel16[10];
        float len = (float) Math.sqrt(zx*zx + zy*zy + zz*zz);
        // Moves the point opposite the normalized local Z column by cursorDistance. A near-zero
        // axis returns the point unchanged.
        if (len < 1e-6f) return new double[]{apexX, apexY, apexZ};
        return new double[]{apexX - zx/len*cursorDistance, apexY - zy/len*cursorDistance, apexZ - zz/len*cursorDistance};
    }

    public static final float FIRST_CLICK_CAPTURE_RADIUS_PIXELS = 56.0f;

    /**
     * Indices into the 16-float column-major matrix: 12 to 15 are the translation column, and 8 to
     * 10 are the local Z column that forwardColumn negates.
     */
    public static final int TX = 12, TY = 13, TZ = 14, TW = 15;
    public static final int FX = 8, FY = 9, FZ = 10;
}
