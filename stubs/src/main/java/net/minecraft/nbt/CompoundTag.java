// Stand-in for Minecraft's CompoundTag (host; not rebuilt): a named map of NBT values (type 10).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
	private final Map<String, Tag> tags;

	public CompoundTag() {
		this(new HashMap<>());
	}

	CompoundTag(Map<String, Tag> tags) {
		this.tags = tags;
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			Tag tag = entry.getValue();
			output.writeByte(tag.getId());
			if (tag.getId() != TAG_END) {
				output.writeUTF(entry.getKey());
				tag.write(output);
			}
		}
		output.writeByte(TAG_END);
	}

	@Override
	public CompoundTag copy() {
		Map<String, Tag> copied = new HashMap<>();
		tags.forEach((key, value) -> copied.put(key, value.copy()));
		return new CompoundTag(copied);
	}

	@Override
	public Optional<CompoundTag> asCompound() {
		return Optional.of(this);
	}

	public Set<String> keySet() {
		return tags.keySet();
	}

	public Set<Map.Entry<String, Tag>> entrySet() {
		return tags.entrySet();
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	public Tag put(String key, Tag tag) {
		return tags.put(key, tag);
	}

	public Tag remove(String key) {
		return tags.remove(key);
	}

	public void putByte(String key, byte value) {
		tags.put(key, ByteTag.valueOf(value));
	}

	public void putShort(String key, short value) {
		tags.put(key, ShortTag.valueOf(value));
	}

	public void putInt(String key, int value) {
		tags.put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		tags.put(key, LongTag.valueOf(value));
	}

	public void putFloat(String key, float value) {
		tags.put(key, FloatTag.valueOf(value));
	}

	public void putDouble(String key, double value) {
		tags.put(key, DoubleTag.valueOf(value));
	}

	public void putString(String key, String value) {
		tags.put(key, StringTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		tags.put(key, ByteTag.valueOf(value));
	}

	public void putByteArray(String key, byte[] value) {
		tags.put(key, new ByteArrayTag(value));
	}

	public void putIntArray(String key, int[] value) {
		tags.put(key, new IntArrayTag(value));
	}

	public void putLongArray(String key, long[] value) {
		tags.put(key, new LongArrayTag(value));
	}

	private Optional<Number> number(String key) {
		Tag tag = tags.get(key);
		return tag == null ? Optional.empty() : tag.asNumber();
	}

	public Optional<Integer> getInt(String key) {
		return number(key).map(Number::intValue);
	}

	public int getIntOr(String key, int fallback) {
		return getInt(key).orElse(fallback);
	}

	public Optional<Long> getLong(String key) {
		return number(key).map(Number::longValue);
	}

	public long getLongOr(String key, long fallback) {
		return getLong(key).orElse(fallback);
	}

	public Optional<Float> getFloat(String key) {
		return number(key).map(Number::floatValue);
	}

	public float getFloatOr(String key, float fallback) {
		return getFloat(key).orElse(fallback);
	}

	public Optional<Double> getDouble(String key) {
		return number(key).map(Number::doubleValue);
	}

	public double getDoubleOr(String key, double fallback) {
		return getDouble(key).orElse(fallback);
	}

	public Optional<Boolean> getBoolean(String key) {
		return number(key).map(value -> value.byteValue() != 0);
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return getBoolean(key).orElse(fallback);
	}

	public Optional<String> getString(String key) {
		Tag tag = tags.get(key);
		return tag == null ? Optional.empty() : tag.asString();
	}

	public String getStringOr(String key, String fallback) {
		return getString(key).orElse(fallback);
	}

	public Optional<CompoundTag> getCompound(String key) {
		return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
	}

	public CompoundTag getCompoundOrEmpty(String key) {
		return getCompound(key).orElseGet(CompoundTag::new);
	}

	public Optional<ListTag> getList(String key) {
		return tags.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
	}

	public ListTag getListOrEmpty(String key) {
		return getList(key).orElseGet(ListTag::new);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/**
	 * Entries print in the map's hash order with bare keys; Minecraft sorts the keys and quotes
	 * any key that needs it.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{");
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			if (builder.length() > 1) {
				builder.append(',');
			}
			builder.append(entry.getKey()).append(':').append(entry.getValue());
		}
		return builder.append('}').toString();
	}
}
