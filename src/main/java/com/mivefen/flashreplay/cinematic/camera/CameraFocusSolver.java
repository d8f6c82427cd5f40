package com.mivefen.flashreplay.cinematic.camera;

import com.mivefen.flashreplay.actor.ActorLookAt;

import org.joml.Vector3d;

/**
 * Aims a camera at a point, using the game's yaw and pitch convention: yaw 0 faces +Z, yaw 90
 * faces -X, positive pitch looks down.
 */
public final class CameraFocusSolver {
    private CameraFocusSolver() {
    }

    /**
     * The base pose turned to look from its position at {@code look}; position, roll and fov are
     * kept. A look point on the position keeps the base angles.
     */
    public static CameraPose lookAt(CameraPose base, Vector3d look) {
        float[] angles = yawPitch(base.position(), look);
        if (angles == null) {
            return base;
        }
        return new CameraPose(new Vector3d(base.position()), angles[0], angles[1], base.roll(), base.fov());
    }

    /**
     * Yaw and pitch in degrees that look from {@code from} to {@code target}, or null when the two
     * points coincide.
     */
    static float[] yawPitch(Vector3d from, Vector3d target) {
        if (from.distanceSquared(target) < 1.0E-18) {
            return null;
        }
        return ActorLookAt.yawPitch(from, target);
    }
}
