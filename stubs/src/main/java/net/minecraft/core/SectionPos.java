// Stand-in for Minecraft's SectionPos (host; not rebuilt): a 16x16x16 section position, packed as 22/20/22 bits (x, y, z).
package net.minecraft.core;

public class SectionPos extends Vec3i {
	private SectionPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static SectionPos of(int x, int y, int z) {
		return new SectionPos(x, y, z);
	}

	public static SectionPos of(BlockPos pos) {
		return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
	}

	public static SectionPos of(long packed) {
		return new SectionPos(x(packed), y(packed), z(packed));
	}

	public static int blockToSectionCoord(int block) {
		return block >> 4;
	}

	public static int blockToSectionCoord(double block) {
		return (int) Math.floor(block) >> 4;
	}

	public static int sectionRelative(int block) {
		return block & 15;
	}

	public static int sectionToBlockCoord(int section) {
		return section << 4;
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & 4194303L) << 42 | ((long) y & 1048575L) | ((long) z & 4194303L) << 20;
	}

	public static int x(long packed) {
		return (int) (packed >> 42);
	}

	public static int y(long packed) {
		return (int) (packed << 44 >> 44);
	}

	public static int z(long packed) {
		return (int) (packed << 22 >> 42);
	}

	public int x() {
		return getX();
	}

	public int y() {
		return getY();
	}

	public int z() {
		return getZ();
	}

	public int minBlockX() {
		return sectionToBlockCoord(getX());
	}

	public int minBlockY() {
		return sectionToBlockCoord(getY());
	}

	public int minBlockZ() {
		return sectionToBlockCoord(getZ());
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}
}
