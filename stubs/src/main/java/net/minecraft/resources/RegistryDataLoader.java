// Stand-in for Minecraft's RegistryDataLoader (host; not rebuilt): the data-driven registries and their element codecs.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Registry;

public final class RegistryDataLoader {
	public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of();
	public static final List<RegistryData<?>> SYNCHRONIZED_REGISTRIES = List.of();
	public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of();

	private RegistryDataLoader() {
	}

	public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
	}
}
