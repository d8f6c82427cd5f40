/*
 * Immutable sample of one named bone: a rotation quaternion plus a position offset and a scale,
 * all stored as doubles.
 */
package com.mivefen.flashreplay.cinematic.vfx;

import java.util.Objects;

import org.joml.Quaternionf;

/**
 * Player-bone rotation plus body-part offset and scale.
 */
public record VfxBoneSample(
        String boneName,
        double qx, double qy, double qz, double qw,
        double posX, double posY, double posZ,
        double scaleX, double scaleY, double scaleZ) {

    /**
     * Only the name is checked. NaN or infinite components are accepted here and reported later by
     * isFinite.
     */
    public VfxBoneSample {
        if (boneName == null || boneName.isBlank()) {
            throw new IllegalArgumentException("boneName must not be blank");
        }
    }

    public static VfxBoneSample of(
            String boneName,
            Quaternionf rotation,
            float posX, float posY, float posZ,
            float scaleX, float scaleY, float scaleZ) {
        // The rotation is copied before normalize, which changes its receiver in place, so the
        // caller's quaternion is left untouched.
        Quaternionf normalized = new Quaternionf(Objects.requireNonNull(rotation, "rotation")).normalize();
        return new VfxBoneSample(boneName,
                normalized.x, normalized.y, normalized.z, normalized.w,
                posX, posY, posZ, scaleX, scaleY, scaleZ);
    }

    public boolean isFinite() {
        return Double.isFinite(qx) && Double.isFinite(qy) && Double.isFinite(qz) && Double.isFinite(qw)
                && Double.isFinite(posX) && Double.isFinite(posY) && Double.isFinite(posZ)
                && Double.isFinite(scaleX) && Double.isFinite(scaleY) && Double.isFinite(scaleZ);
    }
}
