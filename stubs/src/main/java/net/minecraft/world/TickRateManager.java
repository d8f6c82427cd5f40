// Stand-in for Minecraft's TickRateManager (host; not rebuilt): only the members FlashReplay calls and its mixins target.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    public static final float MIN_TICKRATE = 1.0F;

    protected float tickrate = 20.0F;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, MIN_TICKRATE);
    }

    public float tickrate() {
        return tickrate;
    }

    public float millisecondsPerTick() {
        return 1000.0F / tickrate;
    }

    public void setFrozenTicksToRun(int frozenTicksToRun) {
        this.frozenTicksToRun = frozenTicksToRun;
    }

    public boolean runsNormally() {
        return runGameElements;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    public void tick() {
        runGameElements = !isFrozen || frozenTicksToRun > 0;
        if (frozenTicksToRun > 0) {
            frozenTicksToRun--;
        }
    }

    /**
     * The entity argument is ignored, so players count as frozen too; Minecraft exempts players
     * and entities carrying a player.
     */
    public boolean isEntityFrozen(Entity entity) {
        return !runsNormally();
    }
}
