package com.mivefen.flashreplay.actor.skeleton.client;

import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeletonRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;

/**
 * Client-only resolution of a live entity's current renderer model to an {@link ActorSkeleton}.
 * Humanoid models resolve to {@link ActorSkeleton#BIPED}; anything else goes through
 * {@link ActorSkeletonRegistry}. Best-effort: an entity without a living renderer, or any failure,
 * reads as {@link ActorSkeleton#GENERIC_FALLBACK}.
 */
public final class ActorSkeletonResolver {
    private ActorSkeletonResolver() {
    }

    public static ActorSkeleton forEntity(Entity entity) {
        if (entity == null) {
            return ActorSkeleton.GENERIC_FALLBACK;
        }
        try {
            // Catching Throwable makes even errors from the client or renderer lookup read as the
            // fallback.
            EntityRenderer<?, ?> renderer = Minecraft.getInstance()
                    .getEntityRenderDispatcher()
                    .getRenderer(entity);
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) {
                Class<?> modelClass = living.getModel().getClass();
                // Humanoid models get BIPED here, whereas the registry would give HUMANOID for the
                // same class; only other models reach the registry.
                if (HumanoidModel.class.isAssignableFrom(modelClass)) {
                    return ActorSkeleton.BIPED;
                }
                return ActorSkeletonRegistry.forModelClass(modelClass);
            }
        } catch (Throwable ignored) {
        }
        // Also reached when the renderer is not a LivingEntityRenderer.
        return ActorSkeleton.GENERIC_FALLBACK;
    }
}
