// Stand-in for Minecraft's LongArrayTag (host; not rebuilt): an NBT long array (type id, int length, elements).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
	private long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public long[] getAsArray() {
		return data;
	}

	public int size() {
		return data.length;
	}

	@Override
	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (long value : data) {
			output.writeLong(value);
		}
	}

	@Override
	public LongArrayTag copy() {
		return new LongArrayTag(data.clone());
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof LongArrayTag tag && Arrays.equals(data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	/**
	 * Elements print as bare numbers, as "[L;1,2]"; Minecraft's text form puts an L after each
	 * one, as "[L;1L,2L]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[L;");
		for (int i = 0; i < data.length; i++) {
			builder.append(i == 0 ? "" : ",").append(data[i]);
		}
		return builder.append(']').toString();
	}
}
