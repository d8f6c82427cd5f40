// Stand-in for Minecraft's ResourceKey (host; not rebuilt): a registry name plus an element name.
package net.minecraft.resources;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
	/**
	 * Interns keys so one registry and element name always give one instance, which equality
	 * relies on; entries here are held strongly and never dropped, unlike the game, whose map
	 * keeps weak values.
	 */
	private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
	private final Identifier registryName;
	private final Identifier location;

	private ResourceKey(Identifier registryName, Identifier location) {
		this.registryName = registryName;
		this.location = location;
	}

	@SuppressWarnings("unchecked")
	private static <T> ResourceKey<T> create(Identifier registryName, Identifier location) {
		return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " @ " + location, k -> new ResourceKey<>(registryName, location));
	}

	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier location) {
		return create(registryKey.location, location);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
		return create(Identifier.withDefaultNamespace("root"), location);
	}

	public Identifier location() {
		return location;
	}

	public Identifier identifier() {
		return location;
	}

	public Identifier registry() {
		return registryName;
	}

	public <E> ResourceKey<Registry<E>> registryKey() {
		return createRegistryKey(registryName);
	}

	public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
		return registryName.equals(registryKey.location());
	}

	@SuppressWarnings("unchecked")
	public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
		return isFor(registryKey) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registryName + " / " + location + "]";
	}
}
