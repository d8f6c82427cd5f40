/*
 * Holds an entity's position and rotation, with the angles wrapped by Mth.wrapDegrees on
 * construction. differsFrom wraps a new reading's angles the same way, so both sides can be
 * compared with exact equality.
 */
package com.mivefen.flashreplay.record;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

record RecorderEntityPosition(double x, double y, double z, float yaw, float pitch, float headYRot, boolean onGround) {
    RecorderEntityPosition {
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.wrapDegrees(pitch);
        headYRot = Mth.wrapDegrees(headYRot);
    }

    /**
     * A null last position counts as a change, so the first reading is always reported. Yaw 370
     * and yaw 10 both wrap to 10 and compare equal.
     */
    static boolean differsFrom(@Nullable RecorderEntityPosition last, double x, double y, double z, float yaw,
                               float pitch, float headYRot, boolean onGround) {
        if (last == null) return true;
        float wrappedYaw = Mth.wrapDegrees(yaw);
        float wrappedPitch = Mth.wrapDegrees(pitch);
        float wrappedHeadYRot = Mth.wrapDegrees(headYRot);
        return last.x != x
                || last.y != y
                || last.z != z
                || last.yaw != wrappedYaw
                || last.pitch != wrappedPitch
                || last.headYRot != wrappedHeadYRot
                || last.onGround != onGround;
    }
}
