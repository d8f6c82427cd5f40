// Stand-in for Minecraft's player Abilities (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }
}
