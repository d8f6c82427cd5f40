// Stand-in for Minecraft's DoubleTag (host; not rebuilt): an NBT double value (type TAG_DOUBLE).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
	public static DoubleTag valueOf(double value) {
		return new DoubleTag(value);
	}

	@Override
	public byte getId() {
		return TAG_DOUBLE;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeDouble(value);
	}

	@Override
	public DoubleTag copy() {
		return this;
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "d";
	}
}
