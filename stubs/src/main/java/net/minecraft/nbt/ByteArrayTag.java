// Stand-in for Minecraft's ByteArrayTag (host; not rebuilt): an NBT byte array (type id, int length, elements).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
	private byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public byte[] getAsArray() {
		return data;
	}

	public int size() {
		return data.length;
	}

	@Override
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (byte value : data) {
			output.writeByte(value);
		}
	}

	@Override
	public ByteArrayTag copy() {
		return new ByteArrayTag(data.clone());
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	/**
	 * Elements print as bare numbers, as "[B;1,2]"; Minecraft's text form puts a B after each one,
	 * as "[B;1B,2B]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[B;");
		for (int i = 0; i < data.length; i++) {
			builder.append(i == 0 ? "" : ",").append(data[i]);
		}
		return builder.append(']').toString();
	}
}
