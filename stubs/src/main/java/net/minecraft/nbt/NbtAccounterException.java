// Stand-in for Minecraft's NbtAccounterException (host; not rebuilt): NBT quota or depth exceeded.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
	public NbtAccounterException(String message) {
		super(message);
	}
}
