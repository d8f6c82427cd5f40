/*
 * Camera pose sample holding a position, Euler angles, a field of view and an orientation
 * quaternion, with checks that every component is finite and that the FOV is usable.
 */
package com.mivefen.flashreplay.cinematic.vfx;

public record VfxCameraSample(
        double x, double y, double z,
        float yaw, float pitch, float roll,
        float fov,
        double qx, double qy, double qz, double qw) {

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Float.isFinite(yaw) && Float.isFinite(pitch) && Float.isFinite(roll)
                && Float.isFinite(fov)
                && Double.isFinite(qx) && Double.isFinite(qy) && Double.isFinite(qz) && Double.isFinite(qw);
    }

    /**
     * Whether the sampled FOV lies strictly between 0 and 180 degrees.
     */
    public boolean hasUsableFov() {
        return fov > 0F && fov < 180F;
    }
}
