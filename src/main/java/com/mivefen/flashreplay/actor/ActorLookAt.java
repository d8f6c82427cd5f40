package com.mivefen.flashreplay.actor;

import org.joml.Vector3d;

/**
 * Turns an actor (or camera) to face a point, in the game's convention: yaw 0 faces +Z, yaw 90
 * faces -X, positive pitch looks down.
 */
public final class ActorLookAt {
    private ActorLookAt() {
    }

    /**
     * {yaw, pitch} in degrees looking from {@code from} to {@code target}. Straight up or down, or
     * a target on the position, keeps yaw 0.
     */
    public static float[] yawPitch(Vector3d from, Vector3d target) {
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Direction (0, 0, 1) gives yaw 0 and (-1, 0, 0) gives yaw 90.
        float yaw = horizontal < 1.0E-9 ? 0.0F : (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        return new float[] {yaw, pitch};
    }
}
