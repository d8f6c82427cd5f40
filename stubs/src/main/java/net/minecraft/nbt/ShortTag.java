// Stand-in for Minecraft's ShortTag (host; not rebuilt): an NBT short value (type TAG_SHORT).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
	public static ShortTag valueOf(short value) {
		return new ShortTag(value);
	}

	@Override
	public byte getId() {
		return TAG_SHORT;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeShort(value);
	}

	@Override
	public ShortTag copy() {
		return this;
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "s";
	}
}
