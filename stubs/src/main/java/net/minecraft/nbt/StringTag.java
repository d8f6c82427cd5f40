// Stand-in for Minecraft's StringTag (host; not rebuilt): an NBT string (type 8, modified UTF-8 payload).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
	public static final StringTag EMPTY = new StringTag("");

	public static StringTag valueOf(String value) {
		return value.isEmpty() ? EMPTY : new StringTag(value);
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(value);
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public Optional<String> asString() {
		return Optional.of(value);
	}

	/**
	 * Always wraps the text in double quotes, while Minecraft's StringTag uses single quotes when
	 * the first quote mark in the text is a double quote.
	 */
	@Override
	public String toString() {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
