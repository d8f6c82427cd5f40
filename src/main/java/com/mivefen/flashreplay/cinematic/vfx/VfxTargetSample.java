/*
 * Immutable transform of one VFX target at a possibly fractional source tick: position, Euler
 * angles, an orientation quaternion and per-bone samples.
 */
package com.mivefen.flashreplay.cinematic.vfx;

import java.util.List;
import java.util.Objects;

import org.joml.Quaternionf;

/**
 * Sampled target transform for one VFX track at a source tick.
 */
public record VfxTargetSample(
        double tick,
        double x, double y, double z,
        float bodyYaw, float pitch, float roll,
        float headYaw,
        double qx, double qy, double qz, double qw,
        List<VfxBoneSample> bones) {

    public VfxTargetSample {
        bones = List.copyOf(Objects.requireNonNull(bones, "bones"));
    }

    public static VfxTargetSample of(
            double tick,
            double x, double y, double z,
            float bodyYaw, float pitch, float roll, float headYaw,
            List<VfxBoneSample> bones) {
        // Built from body yaw, pitch and roll in Y, X, Z order, with yaw and roll negated. Head
        // yaw is stored but doesn't enter the quaternion.
        Quaternionf q = new Quaternionf()
                .rotationYXZ((float) -Math.toRadians(bodyYaw), (float) Math.toRadians(pitch), (float) -Math.toRadians(roll))
                .normalize();
        return new VfxTargetSample(tick, x, y, z, bodyYaw, pitch, roll, headYaw,
                q.x, q.y, q.z, q.w, bones);
    }

    public boolean isFinite() {
        if (!(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Float.isFinite(bodyYaw) && Float.isFinite(pitch) && Float.isFinite(roll)
                && Float.isFinite(headYaw)
                && Double.isFinite(qx) && Double.isFinite(qy) && Double.isFinite(qz) && Double.isFinite(qw))) {
            return false;
        }
        // The sample counts as finite only if every bone sample is finite too.
        for (VfxBoneSample bone : bones) {
            if (!bone.isFinite()) {
                return false;
            }
        }
        return true;
    }
}
