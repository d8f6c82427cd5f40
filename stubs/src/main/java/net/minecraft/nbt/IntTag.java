// Stand-in for Minecraft's IntTag (host; not rebuilt): an NBT int value (type TAG_INT).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
	public static IntTag valueOf(int value) {
		return new IntTag(value);
	}

	@Override
	public byte getId() {
		return TAG_INT;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(value);
	}

	@Override
	public IntTag copy() {
		return this;
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "";
	}
}
