// Stand-in for Minecraft's RegistrySynchronization (host; not rebuilt): packs the synchronized registries for the configuration phase.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

public final class RegistrySynchronization {
	private RegistrySynchronization() {
	}

	/**
	 * clientKnownPacks is ignored, so every entry is sent with its data. Minecraft omits the data
	 * for entries from packs the client already knows.
	 */
	public static void packRegistries(DynamicOps<Tag> ops, RegistryAccess registries, Set<?> clientKnownPacks,
			BiConsumer<ResourceKey<? extends Registry<?>>, List<PackedRegistryEntry>> output) {
		for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.SYNCHRONIZED_REGISTRIES) {
			packRegistry(ops, data, registries, output);
		}
	}

	private static <T> void packRegistry(DynamicOps<Tag> ops, RegistryDataLoader.RegistryData<T> data, RegistryAccess registries,
			BiConsumer<ResourceKey<? extends Registry<?>>, List<PackedRegistryEntry>> output) {
		registries.lookup(data.key()).ifPresent(registry -> {
			List<PackedRegistryEntry> entries = new ArrayList<>();
			registry.listElements().forEach(holder -> entries.add(new PackedRegistryEntry(holder.key().location(),
					data.elementCodec().encodeStart(ops, holder.value()).result())));
			output.accept(registry.key(), entries);
		});
	}

	public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
	}
}
