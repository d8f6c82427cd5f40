// Stand-in for Minecraft's RegistryAccess (host; not rebuilt): the set of registries a world or connection knows.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
	RegistryAccess.Frozen EMPTY = new ImmutableRegistryAccess(List.of()).freeze();

	<E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

	@Override
	default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
		return this.<E>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
	}

	Stream<RegistryEntry<?>> registries();

	@Override
	default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
		return registries().map(RegistryEntry::key);
	}

	default RegistryAccess.Frozen freeze() {
		// The registries inside are not frozen here. Minecraft's freeze also freezes each registry
		// it wraps.
		return new ImmutableRegistryAccess(registries().map(RegistryEntry::value).toList()).freezeSelf();
	}

	record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
		private static <T> RegistryEntry<T> fromRegistry(Registry<T> registry) {
			return new RegistryEntry<>(registry.key(), registry);
		}
	}

	interface Frozen extends RegistryAccess {
	}

	class ImmutableRegistryAccess implements RegistryAccess {
		private final Map<ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

		public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
			Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
			for (Registry<?> registry : registries) {
				// A later registry with the same key replaces the earlier one. Minecraft's list
				// constructor collects into an unmodifiable map and throws on duplicate keys.
				map.put(registry.key(), registry);
			}
			this.registries = map;
		}

		public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
			this.registries = new LinkedHashMap<>(registries);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
			return Optional.ofNullable((Registry<E>) registries.get(registryKey));
		}

		@Override
		public Stream<RegistryEntry<?>> registries() {
			return registries.values().stream().map(RegistryEntry::fromRegistry);
		}

		Frozen freezeSelf() {
			ImmutableRegistryAccess self = this;
			return new Frozen() {
				@Override
				public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
					return self.lookup(registryKey);
				}

				@Override
				public Stream<RegistryEntry<?>> registries() {
					return self.registries();
				}
			};
		}
	}
}
