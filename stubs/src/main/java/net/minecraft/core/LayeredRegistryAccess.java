// Stand-in for Minecraft's LayeredRegistryAccess (host; not rebuilt): registries stacked in named layers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class LayeredRegistryAccess<T> {
	private final List<T> keys;
	private final List<RegistryAccess.Frozen> values;
	private final RegistryAccess.Frozen composite;

	public LayeredRegistryAccess(List<T> keys) {
		this(keys, keys.stream().map(key -> RegistryAccess.EMPTY).toList());
	}

	private LayeredRegistryAccess(List<T> keys, List<RegistryAccess.Frozen> values) {
		this.keys = List.copyOf(keys);
		this.values = List.copyOf(values);
		List<Registry<?>> all = new ArrayList<>();
		// Layers that hold the same registry key are merged without error, and the later layer
		// wins. Minecraft throws for a duplicated registry here.
		values.forEach(access -> access.registries().forEach(entry -> all.add(entry.value())));
		this.composite = new RegistryAccess.ImmutableRegistryAccess(all).freeze();
	}

	public RegistryAccess.Frozen getLayer(T key) {
		return values.get(keys.indexOf(key));
	}

	public RegistryAccess.Frozen compositeAccess() {
		return composite;
	}

	public LayeredRegistryAccess<T> replaceFrom(T key, RegistryAccess.Frozen... layers) {
		List<RegistryAccess.Frozen> replaced = new ArrayList<>(values);
		int start = keys.indexOf(key);
		for (int i = 0; i < layers.length; i++) {
			replaced.set(start + i, layers[i]);
		}
		return new LayeredRegistryAccess<>(keys, replaced);
	}

	public Stream<RegistryAccess.RegistryEntry<?>> registries() {
		return composite.registries();
	}
}
