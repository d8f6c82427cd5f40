// Stand-in for Minecraft's LongTag (host; not rebuilt): an NBT long value (type TAG_LONG).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	public static LongTag valueOf(long value) {
		return new LongTag(value);
	}

	@Override
	public byte getId() {
		return TAG_LONG;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeLong(value);
	}

	@Override
	public LongTag copy() {
		return this;
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "L";
	}
}
