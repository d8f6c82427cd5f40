// Stand-in for Minecraft's IdMapper (host; not rebuilt): ids handed out in registration order.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class IdMapper<T> implements IdMap<T> {
	private int nextId;
	private final Reference2IntMap<T> tToId;
	private final List<T> idToT;

	public IdMapper() {
		this(512);
	}

	public IdMapper(int expectedSize) {
		idToT = new ArrayList<>(expectedSize);
		tToId = new Reference2IntOpenHashMap<>(expectedSize);
		tToId.defaultReturnValue(DEFAULT);
	}

	public void addMapping(T value, int id) {
		tToId.put(value, id);
		while (idToT.size() <= id) {
			idToT.add(null);
		}
		idToT.set(id, value);
		if (nextId <= id) {
			nextId = id + 1;
		}
	}

	public void add(T value) {
		addMapping(value, nextId);
	}

	@Override
	public int getId(T value) {
		return tToId.getInt(value);
	}

	@Override
	public T byId(int id) {
		return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
	}

	@Override
	public Iterator<T> iterator() {
		return idToT.stream().filter(Objects::nonNull).iterator();
	}

	public boolean contains(int id) {
		return byId(id) != null;
	}

	@Override
	public int size() {
		return tToId.size();
	}
}
