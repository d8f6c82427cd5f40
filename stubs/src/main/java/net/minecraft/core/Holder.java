// Stand-in for Minecraft's Holder (host; not rebuilt): a registry value, either direct or a named reference.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	boolean isBound();

	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(Identifier id) {
		return unwrapKey().map(key -> key.location().equals(id)).orElse(false);
	}

	default boolean is(ResourceKey<T> key) {
		return unwrapKey().map(own -> own == key).orElse(false);
	}

	default boolean is(TagKey<T> tag) {
		return false;
	}

	default Stream<TagKey<T>> tags() {
		return Stream.empty();
	}

	default String getRegisteredName() {
		return unwrapKey().map(key -> key.location().toString()).orElse("[unregistered]");
	}

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public boolean isBound() {
			return true;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private T value;
		/**
		 * Starts as an empty set, so is(tag) answers false before bindTags is called. Minecraft's
		 * Reference starts with no tags bound and throws an IllegalStateException when asked.
		 */
		private Set<TagKey<T>> tags = Set.of();

		protected Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) {
			return new Reference<>(key, value);
		}

		public ResourceKey<T> key() {
			return key;
		}

		@Override
		public T value() {
			if (value == null) {
				throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
			}
			return value;
		}

		@Override
		public boolean isBound() {
			return value != null;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(key);
		}

		@Override
		public boolean is(TagKey<T> tag) {
			return tags.contains(tag);
		}

		@Override
		public Stream<TagKey<T>> tags() {
			return tags.stream();
		}

		void bindValue(T value) {
			this.value = value;
		}

		void bindTags(Collection<TagKey<T>> tags) {
			this.tags = Set.copyOf(tags);
		}

		@Override
		public String toString() {
			return "Reference{" + key + "=" + value + "}";
		}
	}
}
