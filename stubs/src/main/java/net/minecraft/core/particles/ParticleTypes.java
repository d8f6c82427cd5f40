// Stand-in for Minecraft's ParticleTypes (host; not rebuilt): the particle types the project names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
	public static final ParticleType<?> BLOCK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "block", new ParticleType<>(false) {
	});

	private ParticleTypes() {
	}
}
