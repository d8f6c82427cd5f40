/*
 * Pure, stateless math for the editor camera: it turns a drag of the view's forward vector into
 * pitch and yaw, derives look angles from a direction, scales scroll-wheel orbit distance, and
 * places the camera's feet for pan and orbit moves. Callers pass in start positions and vectors
 * and apply the returned angles or positions themselves. Pan and orbit both work on the eye
 * position and shift by eyeHeight to get back to feet.
 */
package com.mivefen.flashreplay.editor.ui;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Intersectionf;
import org.joml.Vector3f;

final class EditorMovementMath {

    private static final int ROTATION_SAMPLES = 10;
    private static final float MIN_YAW_RADIUS = 0.2F;
    private static final float YAW_RADIUS_SCALE = 1.08F;
    private static final float MIN_ORBIT_DISTANCE = 1.0F;

    private EditorMovementMath() {
    }

    record CameraAngles(float pitch, float yaw) {
    }

    // Applies the drag from startForward to currentForward in ROTATION_SAMPLES small interpolated steps.
    static CameraAngles rotateDrag(Vec3 startForward, Vec2 startAngles, Vec3 currentForward) {
        float pitch = startAngles.x;
        float yaw = startAngles.y;
        Vec3 previousForward = startForward;
        for (int step = 0; step < ROTATION_SAMPLES; step++) {
            // Alpha runs 0.1, 0.2 … 1.0, so the last step lands exactly on currentForward. Pitch
            // is updated before yaw because yawRadius reads the new pitch.
            double alpha = (step + 1) / (double) ROTATION_SAMPLES;
            Vec3 intermediateForward = startForward.lerp(currentForward, alpha);
            pitch = applyPitchDelta(pitch, previousForward, intermediateForward);
            yaw = applyYawDelta(yaw, pitch, previousForward, intermediateForward);
            previousForward = intermediateForward;
        }
        return new CameraAngles(pitch, yaw);
    }

    /**
     * Pitch is negated so that looking up gives negative pitch. The 90 degree yaw shift maps +Z to
     * yaw 0: (0,0,1) gives atan2 of 90, minus 90, which is 0, and (1,0,0) gives -90.
     */
    static CameraAngles lookAngles(Vec3 direction) {
        double horizontalLength = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float pitch = Mth.wrapDegrees((float) -Math.toDegrees(Mth.atan2(direction.y, horizontalLength)));
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Mth.atan2(direction.z, direction.x)) - 90.0F);
        return new CameraAngles(pitch, yaw);
    }

    /**
     * The step is 5% of the distance, with sqrt growth above 4. At distance 10 the step is 0.5, so
     * a positive wheel gives 9.5. At 100 the step is 4+sqrt(1)=5, giving 95. largeStep doubles the
     * step, and the result never drops below MIN_ORBIT_DISTANCE.
     */
    static float scrollOrbitDistance(float currentDistance, float wheelDelta, boolean largeStep) {
        if (wheelDelta == 0.0F) {
            return clampOrbitDistance(currentDistance);
        }

        float step = currentDistance * 0.05F;
        if (step > 4.0F) {
            step = 4.0F + (float) Math.sqrt(step - 4.0F);
        }

        step *= Math.signum(wheelDelta);
        if (largeStep) {
            step *= 2.0F;
        }

        return clampOrbitDistance(currentDistance - step);
    }

    /**
     * Returns null when the view ray misses the plane in front of the eye. Otherwise it moves the
     * feet by the offset from dragPlanePoint to the hit point, so the hit lands back on
     * dragPlanePoint.
     */
    static Vec3 panProjectedFeetPosition(
        Vec3 originalFeetPos,
        float eyeHeight,
        Vec3 viewForward,
        Vector3f dragPlanePoint,
        Vector3f dragPlaneNormal
    ) {
        Vector3f eyePos = originalFeetPos.add(0.0, eyeHeight, 0.0).toVector3f();
        Vector3f forward = viewForward.toVector3f();
        float intersectionDistance = Intersectionf.intersectRayPlane(
            eyePos,
            forward,
            dragPlanePoint,
            dragPlaneNormal,
            1.0E-5F
        );
        if (intersectionDistance < 0.0F) {
            return null;
        }

        Vector3f intersection = new Vector3f(eyePos).add(new Vector3f(forward).mul(intersectionDistance));
        Vector3f eyeDeltaToDragPlane = intersection.sub(dragPlanePoint, new Vector3f());
        return originalFeetPos.subtract(eyeDeltaToDragPlane.x, eyeDeltaToDragPlane.y, eyeDeltaToDragPlane.z);
    }

    static Vec3 orbitFeetPosition(Vec3 orbitCenter, Vec3 viewForward, float distance, float eyeHeight) {
        Vec3 eyePos = orbitCenter.subtract(viewForward.scale(distance));
        return eyePos.subtract(0.0, eyeHeight, 0.0);
    }

    /**
     * Cubic curve: a sensitivity of 0.5 gives (0.3+0.2)^3*8 = 1.0.
     */
    static double turnSensitivity(double mouseSensitivity) {
        double baseSensitivity = mouseSensitivity * 0.6 + 0.2;
        return baseSensitivity * baseSensitivity * baseSensitivity * 8.0;
    }

    static int verticalMouseDirection(boolean invertMouse) {
        return invertMouse ? -1 : 1;
    }

    private static float applyPitchDelta(float pitch, Vec3 previousForward, Vec3 currentForward) {
        double deltaY = previousForward.y - currentForward.y;
        // Turns the change in forward y into degrees as 2*asin(dy/2). A dy of 0.1 gives about 5.73
        // degrees, and the result is clamped to ±90.
        double deltaPitch = Math.toDegrees(Math.asin(deltaY / 2.0)) * 2.0;
        return Mth.clamp(Mth.wrapDegrees(pitch - (float) deltaPitch), -90.0F, 90.0F);
    }

    private static float applyYawDelta(float yaw, float pitch, Vec3 previousForward, Vec3 currentForward) {
        double previousYaw = Math.toDegrees(Math.atan2(previousForward.x, previousForward.z));
        double currentYaw = Math.toDegrees(Math.atan2(currentForward.x, currentForward.z));
        double deltaYaw = Mth.wrapDegrees(previousYaw - currentYaw);
        return Mth.wrapDegrees(yaw - (float) deltaYaw / yawRadius(pitch, previousForward, currentForward));
    }

    /**
     * Horizontal length of the pitch-corrected midpoint forward, scaled by 1.08. The 0.2 floor
     * keeps the yaw delta from growing more than fivefold near straight up or down.
     */
    private static float yawRadius(float pitch, Vec3 previousForward, Vec3 currentForward) {
        Vector3f forward = previousForward.lerp(currentForward, 0.5).toVector3f();
        forward.rotateX((float) Math.toRadians(pitch));
        forward.normalize();
        float lengthXZ = (float) Math.sqrt(1.0F - forward.y() * forward.y()) * YAW_RADIUS_SCALE;
        return Math.max(MIN_YAW_RADIUS, lengthXZ);
    }

    private static float clampOrbitDistance(float distance) {
        return Math.max(MIN_ORBIT_DISTANCE, distance);
    }
}
