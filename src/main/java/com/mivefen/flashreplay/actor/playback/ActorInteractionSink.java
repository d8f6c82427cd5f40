/*
 * Replays one action keyframe onto an entity in the replay world. Entities that are not server
 * players are handed off whole: EF_ANIMATION goes to the Epic Fight sink and every other action
 * goes to the runtime sink. For a player puppet, accept opens an actor block edit when the server
 * is a ReplayServer and switches entity spawning on for the level. It then runs the handler
 * matching the action and closes both again in a finally block, so a failing handler leaves
 * neither switched on. The handlers read the optional target's block position, hand and entity id,
 * and most of them return quietly when the target is missing.
 */
package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;

import net.minecraft.server.MinecraftServer;

/**
 * Replays discrete actor interactions (break, place, use, interact, attack) onto a player
 * puppet in the replay world.
 *
 * <p>Non-player entities and actions not handled here go to {@link ActorActionRuntimeSink};
 * EF_ANIMATION goes to {@link com.mivefen.flashreplay.compat.ef.EpicFightAnimationPlaybackSink}.
 */
public enum ActorInteractionSink implements ActionTrackApplier.ActionSink {
    INSTANCE;

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("flashreplay/actor-interaction");

    @Override
    public void accept(net.minecraft.world.entity.Entity entity, ActorActionKeyframe keyframe) {
        // Only ServerPlayer puppets can run the player handlers below; any other entity is routed
        // by its action alone.
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer puppet)) {
            if (keyframe != null && keyframe.action == com.mivefen.flashreplay.actor.ActorAction.EF_ANIMATION) {
                com.mivefen.flashreplay.compat.ef.EpicFightAnimationPlaybackSink.INSTANCE.accept(entity, keyframe);
            } else {
                ActorActionRuntimeSink.INSTANCE.accept(entity, keyframe);
            }
            return;
        }
        // The target is optional, and a missing one becomes null here; each handler below decides
        // what a null target means.
        var target = keyframe.target.orElse(null);
        // Bracket the whole interaction as an actor block edit and allow entity spawning while it runs.
        MinecraftServer server = puppet.level().getServer();
        // A server that is not a ReplayServer gets no block-edit bracket, but spawning is still
        // enabled for the interaction.
        com.mivefen.flashreplay.playback.ReplayServer rs =
            server instanceof com.mivefen.flashreplay.playback.ReplayServer r ? r : null;
        if (rs != null) {
            rs.beginActorBlockEdit();
        }
        ((ServerLevelExt) puppet.level()).flashReplay$setCanSpawnEntities(true);
        try {
            switch (keyframe.action) {
                case BREAK -> breakBlock(puppet, target);
                case USE_ON_BLOCK -> useOnBlockOrUseItemFallback(puppet, target);
                case PLACE -> useOnBlock(puppet, target);
                case USE_ITEM, EAT -> useItem(puppet, target);
                case INTERACT_ENTITY -> interactEntity(puppet, target);
                case ATTACK -> attackEntity(puppet, target);
                case EF_ANIMATION ->
                    com.mivefen.flashreplay.compat.ef.EpicFightAnimationPlaybackSink.INSTANCE.accept(entity, keyframe);
                default -> ActorActionRuntimeSink.INSTANCE.accept(entity, keyframe);
            }
        } catch (Throwable t) {
            LOGGER.warn("[Flash Replay] actor interaction {} failed", keyframe.action, t);
        } finally {
            ((ServerLevelExt) puppet.level()).flashReplay$setCanSpawnEntities(false);
            if (rs != null) {
                rs.endActorBlockEdit();
            }
        }
    }

    private static void breakBlock(net.minecraft.server.level.ServerPlayer puppet, com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        if (target == null) return;
        net.minecraft.server.level.ServerLevel level = puppet.level();
        // Destroys the block with drops, crediting the puppet as the breaker, then swings the
        // recorded hand.
        level.destroyBlock(target.blockPos(), true, puppet, 512);
        puppet.swing(target.hand());
    }

    /** Uses the held item on the target block first; falls back to plain item use if that did not consume the action. */
    private static void useOnBlockOrUseItemFallback(net.minecraft.server.level.ServerPlayer puppet,
                                                    com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        // With a null target, useOnBlock returns PASS, which does not consume the action, so a
        // USE_ON_BLOCK without a target falls back to useItem with the main hand.
        var result = useOnBlock(puppet, target);
        if (!result.consumesAction()) {
            useItem(puppet, target);
        }
    }

    /**
     * PLACE calls this directly and ignores the result, so unlike USE_ON_BLOCK it has no item-use
     * fallback.
     */
    private static net.minecraft.world.InteractionResult useOnBlock(net.minecraft.server.level.ServerPlayer puppet,
                                                                    com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        if (target == null) return net.minecraft.world.InteractionResult.PASS;
        var stack = puppet.getItemInHand(target.hand());
        net.minecraft.world.item.context.UseOnContext context = new net.minecraft.world.item.context.UseOnContext(
            puppet, target.hand(), target.toBlockHitResult());
        var result = stack.useOn(context);
        // The arm swings only for a success whose swing source is not NONE; every other result
        // leaves it still.
        if (result instanceof net.minecraft.world.InteractionResult.Success success
            && success.swingSource() != net.minecraft.world.InteractionResult.SwingSource.NONE) {
            puppet.swing(target.hand());
        }
        return result;
    }

    private static void useItem(net.minecraft.server.level.ServerPlayer puppet, com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        // Without a target the main hand is used, so a synthetic USE_ITEM with no target still
        // fires.
        net.minecraft.world.InteractionHand hand = target != null
            ? target.hand()
            : net.minecraft.world.InteractionHand.MAIN_HAND;
        var stack = puppet.getItemInHand(hand);
        // ItemStack.use runs the item's own server-side use logic from the puppet's position and rotation.
        var result = stack.use(puppet.level(), puppet, hand);
        // When the use turns the held stack into another one, that stack replaces the item in the
        // same hand.
        if (result instanceof net.minecraft.world.InteractionResult.Success success
            && success.heldItemTransformedTo() != null) {
            puppet.setItemInHand(hand, success.heldItemTransformedTo());
        }
        // The swing happens whatever the use result was.
        puppet.swing(hand);
    }

    private static void interactEntity(net.minecraft.server.level.ServerPlayer puppet, com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        if (target == null || !target.hasEntity()) return;
        // The entity is looked up by id in the puppet's own level; if it is not found, nothing
        // happens and the arm does not swing.
        net.minecraft.world.entity.Entity other = puppet.level().getEntity(target.entityId());
        if (other != null) {
            puppet.interactOn(other, target.hand());
            puppet.swing(target.hand());
        }
    }

    private static void attackEntity(net.minecraft.server.level.ServerPlayer puppet, com.mivefen.flashreplay.actor.ActorInteractionTarget target) {
        if (target == null || !target.hasEntity()) return;
        net.minecraft.world.entity.Entity other = puppet.level().getEntity(target.entityId());
        // Unlike interactEntity, this handler triggers no swing.
        if (other != null) puppet.attack(other);
    }
}
