// Stand-in for Minecraft's Mob (host; not rebuilt): only the members FlashReplay calls and overrides.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity implements Leashable {
    private boolean noAi;
    private boolean persistenceRequired;
    private Entity leashHolder;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Runs on either side here; Minecraft registers goals only on the server.
        registerGoals();
    }

    protected void registerGoals() {
    }

    public void aiStep() {
    }

    protected void customServerAiStep() {
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return !persistenceRequired;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    @Override
    public Entity getLeashHolder() {
        return leashHolder;
    }
}
