// Stand-in for Minecraft's NbtOps (host; not rebuilt): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	protected NbtOps() {
	}

	@Override
	public Tag empty() {
		return EndTag.INSTANCE;
	}

	@Override
	public Tag createNumeric(Number value) {
		return DoubleTag.valueOf(value.doubleValue());
	}

	@Override
	public Tag createByte(byte value) {
		return ByteTag.valueOf(value);
	}

	@Override
	public Tag createShort(short value) {
		return ShortTag.valueOf(value);
	}

	@Override
	public Tag createInt(int value) {
		return IntTag.valueOf(value);
	}

	@Override
	public Tag createLong(long value) {
		return LongTag.valueOf(value);
	}

	@Override
	public Tag createFloat(float value) {
		return FloatTag.valueOf(value);
	}

	@Override
	public Tag createDouble(double value) {
		return DoubleTag.valueOf(value);
	}

	@Override
	public Tag createString(String value) {
		return StringTag.valueOf(value);
	}

	@Override
	public Tag createBoolean(boolean value) {
		return ByteTag.valueOf(value);
	}

	@Override
	public Tag createList(Stream<Tag> input) {
		ListTag list = new ListTag();
		input.forEach(list::add);
		return list;
	}

	@Override
	public Tag createMap(Stream<Pair<Tag, Tag>> map) {
		CompoundTag compound = new CompoundTag();
		map.forEach(pair -> compound.put(pair.getFirst().asString().orElseThrow(() -> new IllegalArgumentException("Not a string key: " + pair.getFirst())), pair.getSecond()));
		return compound;
	}

	@Override
	public DataResult<Number> getNumberValue(Tag input) {
		return input instanceof NumericTag numeric ? DataResult.success(numeric.box()) : DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<String> getStringValue(Tag input) {
		return input instanceof StringTag(String value) ? DataResult.success(value) : DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(Tag input) {
		return input instanceof NumericTag numeric ? DataResult.success(numeric.byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + input);
	}

	@Override
	public DataResult<Stream<Tag>> getStream(Tag input) {
		if (input instanceof ListTag list) {
			return DataResult.success(list.stream());
		}
		if (input instanceof ByteArrayTag array) {
			byte[] data = array.getAsArray();
			return DataResult.success(Stream.iterate(0, i -> i + 1).limit(data.length).map(i -> ByteTag.valueOf(data[i])));
		}
		if (input instanceof IntArrayTag array) {
			return DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(IntTag::valueOf));
		}
		if (input instanceof LongArrayTag array) {
			return DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(LongTag::valueOf));
		}
		return DataResult.error(() -> "Not a list: " + input);
	}

	@Override
	public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
		if (input instanceof CompoundTag compound) {
			return DataResult.success(compound.entrySet().stream().map(entry -> Pair.of((Tag) StringTag.valueOf(entry.getKey()), entry.getValue())));
		}
		return DataResult.error(() -> "Not a map: " + input);
	}

	@Override
	public Tag remove(Tag input, String key) {
		if (input instanceof CompoundTag compound) {
			CompoundTag copy = compound.copy();
			copy.remove(key);
			return copy;
		}
		return input;
	}

	@Override
	public String toString() {
		return "NBT";
	}
}
