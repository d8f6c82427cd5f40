// Stand-in for Minecraft's DataComponentMap (host; not rebuilt): an immutable map from component type to value.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DataComponentMap {
	public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
	private final Map<DataComponentType<?>, Object> map;

	private DataComponentMap(Map<DataComponentType<?>, Object> map) {
		this.map = map;
	}

	public static Builder builder() {
		return new Builder();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) map.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return map.containsKey(type);
	}

	public Set<DataComponentType<?>> keySet() {
		return map.keySet();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof DataComponentMap components && map.equals(components.map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}

	public static final class Builder {
		private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

		private Builder() {
		}

		public <T> Builder set(DataComponentType<T> type, T value) {
			if (value != null) {
				map.put(type, value);
			} else {
				map.remove(type);
			}
			return this;
		}

		public DataComponentMap build() {
			return map.isEmpty() ? EMPTY : new DataComponentMap(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
		}
	}
}
