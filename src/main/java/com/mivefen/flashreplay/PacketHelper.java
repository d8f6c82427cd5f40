package com.mivefen.flashreplay;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the entity packets that the recorder and the replay server send on their own, outside
 * the game's normal tracking.
 */
public final class PacketHelper {

    private PacketHelper() {
    }

    /**
     * Rotations come in the wire's byte form (256 steps per turn) and are turned back into
     * degrees; 64 gives 90.
     */
    public static Packet<ClientGamePacketListener> createTeleportForUnknown(int id, double x, double y, double z,
            byte yRot, byte xRot, boolean onGround) {
        PositionMoveRotation change = new PositionMoveRotation(
                new Vec3(x, y, z),
                Vec3.ZERO,
                yRot * 360.0F / 256.0F,
                xRot * 360.0F / 256.0F
        );
        return new ClientboundTeleportEntityPacket(id, change, Set.of(), onGround);
    }

    /**
     * Entities already removed from the level would be recreated by a snapshot, so they are
     * skipped.
     */
    public static boolean shouldIgnoreEntity(Entity entity) {
        return entity == null || entity.isRemoved();
    }

    /**
     * The extra data field carries what the game sends for these kinds: the owner of a
     * projectile, the block of a falling block and the facing of a hanging entity.
     */
    public static Packet<? super ClientGamePacketListener> createAddEntity(Entity entity) {
        int data = 0;
        if (entity instanceof Projectile projectile && projectile.getOwner() != null) {
            data = projectile.getOwner().getId();
        } else if (entity instanceof FallingBlockEntity fallingBlock) {
            data = Block.getId(fallingBlock.getBlockState());
        } else if (entity instanceof HangingEntity hanging) {
            data = hanging.getDirection().get3DDataValue();
        }
        return new ClientboundAddEntityPacket(
                entity.getId(),
                entity.getUUID(),
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                entity.getXRot(),
                entity.getYRot(),
                entity.getType(),
                data,
                entity.getDeltaMovement(),
                entity.getYHeadRot()
        );
    }
}
