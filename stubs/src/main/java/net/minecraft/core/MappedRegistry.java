// Stand-in for Minecraft's MappedRegistry (host; not rebuilt): the writable registry with name, id and value maps.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final ObjectList<Holder.Reference<T>> byId = new ObjectArrayList<>(256);
	private final Reference2IntMap<T> toId = new Reference2IntOpenHashMap<>();
	private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
	private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Lifecycle registryLifecycle;
	private boolean frozen;

	public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
		this.key = key;
		this.registryLifecycle = lifecycle;
		toId.defaultReturnValue(DEFAULT);
	}

	public Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
		if (frozen) {
			throw new IllegalStateException("Registry is already frozen (trying to add key " + elementKey + ")");
		}
		Objects.requireNonNull(value);
		if (byLocation.containsKey(elementKey.location())) {
			throw new IllegalStateException("Adding duplicate key '" + elementKey + "' to registry");
		}
		Holder.Reference<T> holder = Holder.Reference.createStandAlone(elementKey, value);
		byKey.put(elementKey, holder);
		byLocation.put(elementKey.location(), holder);
		// A value already registered under another key is not refused, so byValue and toId then
		// point to the newer entry. Minecraft's register throws for a duplicate value.
		byValue.put(value, holder);
		toId.put(value, byId.size());
		byId.add(holder);
		return holder;
	}

	public Registry<T> freeze() {
		// Only sets the flag. Minecraft's freeze also validates the entries and can throw.
		frozen = true;
		return this;
	}

	public Lifecycle registryLifecycle() {
		return registryLifecycle;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	@Override
	public Identifier getKey(T value) {
		Holder.Reference<T> holder = byValue.get(value);
		return holder == null ? null : holder.key().location();
	}

	@Override
	public Optional<ResourceKey<T>> getResourceKey(T value) {
		return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
	}

	@Override
	public int getId(T value) {
		return toId.getInt(value);
	}

	@Override
	public T byId(int id) {
		return id >= 0 && id < byId.size() && byId.get(id) != null ? byId.get(id).value() : null;
	}

	@Override
	public int size() {
		return byKey.size();
	}

	@Override
	public T getValue(ResourceKey<T> elementKey) {
		Holder.Reference<T> holder = byKey.get(elementKey);
		return holder == null ? null : holder.value();
	}

	@Override
	public T getValue(Identifier id) {
		Holder.Reference<T> holder = byLocation.get(id);
		return holder == null ? null : holder.value();
	}

	@Override
	public Optional<Holder.Reference<T>> get(Identifier id) {
		return Optional.ofNullable(byLocation.get(id));
	}

	@Override
	public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
		return Optional.ofNullable(byKey.get(elementKey));
	}

	@Override
	public Optional<Holder.Reference<T>> get(int id) {
		return id >= 0 && id < byId.size() ? Optional.ofNullable(byId.get(id)) : Optional.empty();
	}

	@Override
	public Stream<Holder.Reference<T>> listElements() {
		return byId.stream().filter(Objects::nonNull).distinct();
	}

	@Override
	public boolean containsKey(Identifier id) {
		return byLocation.containsKey(id);
	}

	@Override
	public boolean containsKey(ResourceKey<T> elementKey) {
		return byKey.containsKey(elementKey);
	}

	@Override
	public Set<Identifier> keySet() {
		return java.util.Collections.unmodifiableSet(byLocation.keySet());
	}

	@Override
	public Set<ResourceKey<T>> registryKeySet() {
		return java.util.Collections.unmodifiableSet(byKey.keySet());
	}

	@Override
	public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
		// Builds a new set at call time that the caller can modify. Minecraft returns an
		// unmodifiable view.
		return byKey.entrySet().stream()
				.map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().value()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> holder = byValue.get(value);
		return holder != null ? holder : Holder.direct(value);
	}

	@Override
	public PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result) {
		// Runs on an unfrozen registry as well and silently skips holders that are not References.
		// Minecraft refuses to prepare tags for a registry that is not frozen.
		Map<Holder.Reference<T>, List<TagKey<T>>> tagsByHolder = new IdentityHashMap<>();
		result.tags().forEach((tag, holders) -> holders.forEach(holder -> {
			if (holder instanceof Holder.Reference<T> reference) {
				tagsByHolder.computeIfAbsent(reference, unused -> new ArrayList<>()).add(tag);
			}
		}));
		return new PendingTags<>() {
			@Override
			public ResourceKey<? extends Registry<? extends T>> key() {
				return key;
			}

			@Override
			public int size() {
				return result.tags().size();
			}

			@Override
			public void apply() {
				listElements().forEach(holder -> holder.bindTags(tagsByHolder.getOrDefault(holder, List.of())));
			}
		};
	}

	@Override
	public Iterator<T> iterator() {
		return listElements().map(Holder.Reference::value).iterator();
	}

	@Override
	public String toString() {
		return "Registry[" + key + " (" + registryLifecycle + ")]";
	}
}
