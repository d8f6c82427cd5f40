package com.mivefen.flashreplay.actor.skeleton;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.QuadrupedModel;

/**
 * Maps an archetype's model class to its {@link ActorSkeleton}: humanoid and quadruped models get
 * their matching skeletons, while a null or unrecognised class gets
 * {@link ActorSkeleton#GENERIC_FALLBACK}.
 */
public final class ActorSkeletonRegistry {
    private ActorSkeletonRegistry() {
    }

    public static ActorSkeleton forModelClass(Class<?> modelClass) {
        if (modelClass == null) {
            return ActorSkeleton.GENERIC_FALLBACK;
        }
        // isAssignableFrom lets subclasses of these model classes match too. ActorSkeletonResolver
        // returns BIPED for humanoid models before it ever calls this.
        if (HumanoidModel.class.isAssignableFrom(modelClass)) {
            return ActorSkeleton.HUMANOID;
        }
        if (QuadrupedModel.class.isAssignableFrom(modelClass)) {
            return ActorSkeleton.QUADRUPED;
        }
        return ActorSkeleton.GENERIC_FALLBACK;
    }
}
