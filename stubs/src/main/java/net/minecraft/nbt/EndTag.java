// Stand-in for Minecraft's EndTag (host; not rebuilt): the NBT end marker (type 0, no payload).
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
	public static final EndTag INSTANCE = new EndTag();

	private EndTag() {
	}

	@Override
	public byte getId() {
		return TAG_END;
	}

	@Override
	public void write(DataOutput output) {
	}

	@Override
	public EndTag copy() {
		return this;
	}

	@Override
	public String toString() {
		return "END";
	}
}
