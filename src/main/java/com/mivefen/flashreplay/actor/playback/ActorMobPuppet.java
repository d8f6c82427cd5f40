/*
 * A pathfinder mob built to stand in as a puppet. It is created with AI off and is persistent,
 * invulnerable and silent. Goal registration, both AI steps and despawn-by-distance are overridden
 * to do nothing, so its own tick logic never moves or removes it.
 */
package com.mivefen.flashreplay.actor.playback;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class ActorMobPuppet extends PathfinderMob implements ActorPuppet {
    public ActorMobPuppet(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoAi(true);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        this.setSilent(true);
    }

    @Override
    protected void registerGoals() {}

    @Override
    public void aiStep() {}

    @Override
    protected void customServerAiStep() {}

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
