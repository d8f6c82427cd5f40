// Stand-in for Minecraft's PositionMoveRotation (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /**
     * Each field named in {@code relatives} is taken as an offset from {@code current}, the rest as absolute
     * values. With ROTATE_DELTA the current motion is first turned by the change of rotation.
     */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change, Set<Relative> relatives) {
        Vec3 position = new Vec3(
                pick(relatives, Relative.X, current.position.x, change.position.x),
                pick(relatives, Relative.Y, current.position.y, change.position.y),
                pick(relatives, Relative.Z, current.position.z, change.position.z));
        float yRot = (float) pick(relatives, Relative.Y_ROT, current.yRot, change.yRot);
        float xRot = Math.clamp((float) pick(relatives, Relative.X_ROT, current.xRot, change.xRot), -90.0F, 90.0F);
        Vec3 motion = current.deltaMovement;
        if (relatives.contains(Relative.ROTATE_DELTA)) {
            motion = rotateY(rotateX(motion, Math.toRadians(current.xRot - xRot)), Math.toRadians(current.yRot - yRot));
        }
        Vec3 deltaMovement = new Vec3(
                pick(relatives, Relative.DELTA_X, motion.x, change.deltaMovement.x),
                pick(relatives, Relative.DELTA_Y, motion.y, change.deltaMovement.y),
                pick(relatives, Relative.DELTA_Z, motion.z, change.deltaMovement.z));
        return new PositionMoveRotation(position, deltaMovement, yRot, xRot);
    }

    private static double pick(Set<Relative> relatives, Relative field, double current, double change) {
        return relatives.contains(field) ? current + change : change;
    }

    /**
     * These rotations use exact double-precision sine and cosine, while Minecraft's Vec3 rotations
     * take a float angle and use Mth's table-based sine and cosine, so results here can differ
     * slightly from the game's.
     */
    private static Vec3 rotateX(Vec3 v, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(v.x, v.y * cos + v.z * sin, v.z * cos - v.y * sin);
    }

    private static Vec3 rotateY(Vec3 v, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(v.x * cos + v.z * sin, v.y, v.z * cos - v.x * sin);
    }
}
