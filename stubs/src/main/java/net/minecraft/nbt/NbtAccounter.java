// Stand-in for Minecraft's NbtAccounter (host; not rebuilt): byte quota and depth limit while reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
	private static final int MAX_STACK_DEPTH = 512;
	private final long quota;
	private long usage;
	private final int maxDepth;
	private int depth;

	public NbtAccounter(long quota, int maxDepth) {
		this.quota = quota;
		this.maxDepth = maxDepth;
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota, MAX_STACK_DEPTH);
	}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter(Long.MAX_VALUE, MAX_STACK_DEPTH);
	}

	public void accountBytes(long bytes) {
		if (usage + bytes > quota) {
			throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + " + bytes + " bytes where max allowed: " + quota);
		}
		usage += bytes;
	}

	public void pushDepth() {
		if (depth >= maxDepth) {
			throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
		}
		depth++;
	}

	/**
	 * Depth is lowered with no check, so it can go negative; Minecraft throws an
	 * NbtAccounterException when popping at depth zero.
	 */
	public void popDepth() {
		depth--;
	}

	public long getUsage() {
		return usage;
	}
}
