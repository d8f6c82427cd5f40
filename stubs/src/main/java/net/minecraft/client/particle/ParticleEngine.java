// Stand-in for Minecraft's ParticleEngine (host; not rebuilt): a list of live particles; nothing is simulated.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { this.particles.add(particle); }

    public void clearParticles() { this.particles.clear(); }
}
