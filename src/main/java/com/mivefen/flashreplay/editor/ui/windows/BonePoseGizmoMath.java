package com.mivefen.flashreplay.editor.ui.windows;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure model-space math for {@link BonePoseGizmo}. The entity's body basis is
 * {@code Ry(180° - bodyYawDegrees)}; the gizmo edits {@code bodyBasis * boneLocal} placed at the
 * camera-relative bone pivot.
 */
public final class BonePoseGizmoMath {
    /**
     * Model units are 1/16 of a block. For example, 8 units equal 0.5 blocks.
     */
    private static final float MODEL_UNIT = 1.0f / 16.0f;

    private BonePoseGizmoMath() {}

    /** Body rotation about Y for 180° - yaw. */
    public static Quaternionf bodyRotation(float bodyYawDegrees) {
        // Yaw 180 gives identity. Yaw 0 turns the model 180° about Y.
        return new Quaternionf().rotationY((float) Math.toRadians(180.0f - bodyYawDegrees));
    }

    /** Camera-relative world position of the bone pivot before any authored bone transform. */
    public static Vector3f bonePivotWorld(double entityX, double entityY, double entityZ, float bodyYawDegrees,
                                          float pivotX, float pivotY, float pivotZ, double camX, double camY, double camZ) {
        // Model Y grows downward from 24. For example, pivotY 0 gives (24 - 0) / 16 = 1.5 blocks
        // above the entity origin, and pivotY 24 gives 0.
        Vector3f pivotModel = new Vector3f(pivotX * MODEL_UNIT, (24.0f - pivotY) * MODEL_UNIT, pivotZ * MODEL_UNIT);
        bodyRotation(bodyYawDegrees).transform(pivotModel);
        return new Vector3f(
                (float) (entityX - camX) + pivotModel.x,
                (float) (entityY - camY) + pivotModel.y,
                (float) (entityZ - camZ) + pivotModel.z);
    }

    /** The matrix ImGuizmo manipulates, with no pose offset and unit scale. */
    public static float[] buildBoneMatrix(double entityX, double entityY, double entityZ, float bodyYawDegrees,
                                          float pivotX, float pivotY, float pivotZ, Quaternionf relRot,
                                          double camX, double camY, double camZ) {
        return buildBoneMatrix(entityX, entityY, entityZ, bodyYawDegrees, pivotX, pivotY, pivotZ,
                relRot, 0, 0, 0, 1, 1, 1, camX, camY, camZ);
    }

    /** The matrix ImGuizmo manipulates: translation to the pivot, body-relative rotation, then scale. */
    public static float[] buildBoneMatrix(double entityX, double entityY, double entityZ, float bodyYawDegrees,
                                          float pivotX, float pivotY, float pivotZ, Quaternionf relRot,
                                          float modelX, float modelY, float modelZ,
                                          float scaleX, float scaleY, float scaleZ,
                                          double camX, double camY, double camZ) {
        // Offsets are added in model units before conversion, so they share the pivot's downward-Y
        // convention.
        Vector3f pivotWorld = bonePivotWorld(entityX, entityY, entityZ, bodyYawDegrees,
                pivotX + modelX, pivotY + modelY, pivotZ + modelZ, camX, camY, camZ);
        Quaternionf bodyBasis = bodyRotation(bodyYawDegrees);
        // body * rel; extractBoneRotation undoes this with body⁻¹ * world, so the operand order
        // must match there.
        Quaternionf world = bodyBasis.mul(relRot, new Quaternionf());
        float[] matrix = new float[16];
        // Builds T * R * S, so scale acts in bone-local axes before rotation.
        new Matrix4f()
                .translation(pivotWorld.x, pivotWorld.y, pivotWorld.z)
                .rotate(world)
                .scale(scaleX, scaleY, scaleZ)
                .get(matrix);
        return matrix;
    }

    /**
     * Extract the bone's body-relative quaternion from the manipulated matrix. A reflected basis is
     * rebuilt into a proper rotation before extraction.
     */
    public static Quaternionf extractBoneRotation(float[] model16, float bodyYawDegrees) {
        Quaternionf world = properWorldRotation(model16);
        // For a unit quaternion the conjugate is the inverse.
        Quaternionf bodyInverse = bodyRotation(bodyYawDegrees).conjugate();
        return bodyInverse.mul(world, new Quaternionf()).normalize();
    }

    private static Quaternionf properWorldRotation(float[] model16) {
        Vector3f c0 = new Vector3f(model16[0], model16[1], model16[2]);
        Vector3f c1 = new Vector3f(model16[4], model16[5], model16[6]);
        Vector3f c2 = new Vector3f(model16[8], model16[9], model16[10]);
        // A negative triple product means the determinant is negative, so the basis is mirrored.
        boolean reflected = c0.dot(new Vector3f(c1).cross(c2, new Vector3f())) < 0.0f;
        // Near-zero columns cannot be re-orthogonalised, so they go straight to JOML's extraction.
        if (!reflected || c0.lengthSquared() < 1e-12f || c1.lengthSquared() < 1e-12f) {
            return new Matrix4f().set(model16).getNormalizedRotation(new Quaternionf());
        }
        c0.normalize();
        // Gram-Schmidt step: removes c1's component along c0. The third axis is then rebuilt as c0
        // × c1, dropping the flipped column and giving a right-handed basis.
        c1.sub(new Vector3f(c0).mul(c0.dot(c1))).normalize();
        Vector3f c2Proper = new Vector3f(c0).cross(c1, new Vector3f());
        // JOML's Matrix3f arguments are column-major, so c0, c1 and c2 become columns.
        Matrix3f proper = new Matrix3f(
                c0.x, c0.y, c0.z,
                c1.x, c1.y, c1.z,
                c2Proper.x, c2Proper.y, c2Proper.z);
        return proper.getNormalizedRotation(new Quaternionf());
    }

    /**
     * Translation of the manipulated matrix relative to the bone pivot, in model units
     * (16 per block) with the vertical axis measured down from 24.
     */
    public static Vector3f extractBoneTranslation(float[] m16, double entityX, double entityY, double entityZ,
                                                  float bodyYawDegrees,
                                                  float pivotX, float pivotY, float pivotZ,
                                                  double camX, double camY, double camZ) {
        // The matrix translation is camera-relative. Adding the camera back gives the offset from
        // the entity origin.
        Vector3f worldDelta = new Vector3f(
                (float) (m16[12] + camX - entityX),
                (float) (m16[13] + camY - entityY),
                (float) (m16[14] + camZ - entityZ));
        bodyRotation(bodyYawDegrees).conjugate().transform(worldDelta);
        float modelX = worldDelta.x * 16f;
        // Inverse of bonePivotWorld's Y mapping. For example, 1.5 blocks up gives 24 - 24 = 0.
        float modelY = 24f - worldDelta.y * 16f;
        float modelZ = worldDelta.z * 16f;
        return new Vector3f(modelX - pivotX, modelY - pivotY, modelZ - pivotZ);
    }

    public static Vector3f extractBoneScale(float[] model16) {
        // Column lengths are always non-negative, so a mirrored axis is not reported as negative
        // scale.
        return new Matrix4f().set(model16).getScale(new Vector3f());
    }
}
