// Stand-in for Minecraft's Particle (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.particle;

public abstract class Particle {
    protected boolean removed;

    public void remove() { this.removed = true; }

    public boolean isAlive() { return !this.removed; }
}
