// Stand-in for Minecraft's Registry (host; not rebuilt): named, numbered values of one kind.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagLoader;

public interface Registry<T> extends IdMap<T>, HolderLookup.RegistryLookup<T> {
	@Override
	ResourceKey<? extends Registry<T>> key();

	Identifier getKey(T value);

	Optional<ResourceKey<T>> getResourceKey(T value);

	T getValue(ResourceKey<T> key);

	T getValue(Identifier id);

	default Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	default Optional<T> getOptional(ResourceKey<T> key) {
		return Optional.ofNullable(getValue(key));
	}

	default T getValueOrThrow(ResourceKey<T> key) {
		T value = getValue(key);
		if (value == null) {
			throw new IllegalStateException("Missing key in " + key() + ": " + key);
		}
		return value;
	}

	Optional<Holder.Reference<T>> get(Identifier id);

	Optional<Holder.Reference<T>> get(int id);

	boolean containsKey(Identifier id);

	boolean containsKey(ResourceKey<T> key);

	Set<Identifier> keySet();

	Set<ResourceKey<T>> registryKeySet();

	Set<Map.Entry<ResourceKey<T>, T>> entrySet();

	Holder<T> wrapAsHolder(T value);

	PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result);

	default Stream<T> stream() {
		return StreamSupport.stream(spliterator(), false);
	}

	interface PendingTags<T> {
		ResourceKey<? extends Registry<? extends T>> key();

		int size();

		void apply();
	}

	static <T> T register(Registry<? super T> registry, String name, T value) {
		return register(registry, Identifier.parse(name), value);
	}

	static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		return register(registry, ResourceKey.create(registry.key(), id), value);
	}

	/**
	 * Casts to MappedRegistry, so any other Registry implementation gets a ClassCastException.
	 * Minecraft casts to its writable registry interface instead.
	 */
	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		((MappedRegistry<V>) registry).register(key, value);
		return value;
	}
}
