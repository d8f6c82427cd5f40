// Stand-in for Minecraft's FloatTag (host; not rebuilt): an NBT float value (type TAG_FLOAT).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
	public static FloatTag valueOf(float value) {
		return new FloatTag(value);
	}

	@Override
	public byte getId() {
		return TAG_FLOAT;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeFloat(value);
	}

	@Override
	public FloatTag copy() {
		return this;
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "f";
	}
}
