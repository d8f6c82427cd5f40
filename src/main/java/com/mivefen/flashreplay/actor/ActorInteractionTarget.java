/*
 * Stores where an actor interaction landed in one flat record: either a block hit (position, face,
 * hit point, inside flag) or an entity id, plus which hand was used. The factories fill the unused
 * half with neutral values, the codec persists it with every field optional, and the helpers
 * rebuild game objects from it.
 */
package com.mivefen.flashreplay.actor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Captured target for an actor-interaction keyframe.
 *
 * <p>Block targets store the world position and face. Entity targets store the runtime entity id.
 */
public record ActorInteractionTarget(
        int blockX,
        int blockY,
        int blockZ,
        Direction face,
        double hitX,
        double hitY,
        double hitZ,
        boolean offHand,
        int entityId,
        boolean insideBlock
) {
    /**
     * Neutral value: block origin, face UP, no hit offset, main hand and entity id -1, so
     * hasEntity() is false.
     */
    public static final ActorInteractionTarget NONE =
            new ActorInteractionTarget(0, 0, 0, Direction.UP, 0.0, 0.0, 0.0, false, -1, false);

    /**
     * Every field defaults to NONE's value, so missing keys decode to neutral values; for example
     * {"entity_id": 7} decodes like ofEntity(7, MAIN_HAND).
     */
    public static final Codec<ActorInteractionTarget> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("block_x", 0).forGetter(ActorInteractionTarget::blockX),
            Codec.INT.optionalFieldOf("block_y", 0).forGetter(ActorInteractionTarget::blockY),
            Codec.INT.optionalFieldOf("block_z", 0).forGetter(ActorInteractionTarget::blockZ),
            Direction.CODEC.optionalFieldOf("face", Direction.UP).forGetter(ActorInteractionTarget::face),
            Codec.DOUBLE.optionalFieldOf("hit_x", 0.0).forGetter(ActorInteractionTarget::hitX),
            Codec.DOUBLE.optionalFieldOf("hit_y", 0.0).forGetter(ActorInteractionTarget::hitY),
            Codec.DOUBLE.optionalFieldOf("hit_z", 0.0).forGetter(ActorInteractionTarget::hitZ),
            Codec.BOOL.optionalFieldOf("off_hand", false).forGetter(ActorInteractionTarget::offHand),
            Codec.INT.optionalFieldOf("entity_id", -1).forGetter(ActorInteractionTarget::entityId),
            Codec.BOOL.optionalFieldOf("inside_block", false).forGetter(ActorInteractionTarget::insideBlock)
    ).apply(instance, ActorInteractionTarget::new));

    /**
     * Entity id is forced to -1, so a block target never reports hasEntity(); only OFF_HAND sets
     * offHand.
     */
    public static ActorInteractionTarget ofBlock(BlockPos pos, Direction face, Vec3 hit, InteractionHand hand, boolean insideBlock) {
        return new ActorInteractionTarget(pos.getX(), pos.getY(), pos.getZ(), face,
                hit.x, hit.y, hit.z, hand == InteractionHand.OFF_HAND, -1, insideBlock);
    }

    public static ActorInteractionTarget ofEntity(int entityId, InteractionHand hand) {
        return new ActorInteractionTarget(0, 0, 0, Direction.UP, 0.0, 0.0, 0.0,
                hand == InteractionHand.OFF_HAND, entityId, false);
    }

    public BlockPos blockPos() {
        return new BlockPos(blockX, blockY, blockZ);
    }

    public InteractionHand hand() {
        return offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Entity id 0 counts as an entity; only negative ids mean a block or empty target.
     */
    public boolean hasEntity() {
        return entityId >= 0;
    }

    /**
     * For an entity target this yields a hit at the block origin facing UP, so check hasEntity()
     * first.
     */
    public BlockHitResult toBlockHitResult() {
        return new BlockHitResult(new Vec3(hitX, hitY, hitZ), face, blockPos(), insideBlock);
    }
}
