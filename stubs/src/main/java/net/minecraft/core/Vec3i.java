// Stand-in for Minecraft's Vec3i (host; not rebuilt): an integer 3D vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	public static final Vec3i ZERO = new Vec3i(0, 0, 0);
	private int x;
	private int y;
	private int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	protected Vec3i setX(int x) {
		this.x = x;
		return this;
	}

	protected Vec3i setY(int y) {
		this.y = y;
		return this;
	}

	protected Vec3i setZ(int z) {
		this.z = z;
		return this;
	}

	public double distSqr(Vec3i other) {
		double dx = x - other.x;
		double dy = y - other.y;
		double dz = z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public int distManhattan(Vec3i other) {
		return Math.abs(other.x - x) + Math.abs(other.y - y) + Math.abs(other.z - z);
	}

	public String toShortString() {
		return x + ", " + y + ", " + z;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof Vec3i vec && x == vec.x && y == vec.y && z == vec.z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public int compareTo(Vec3i other) {
		if (y != other.y) {
			return y - other.y;
		}
		return z == other.z ? x - other.x : z - other.z;
	}

	@Override
	public String toString() {
		// Prints "[x, y, z]". Minecraft's Vec3i prints the class name with named fields, as in
		// "BlockPos{x=1, y=2, z=3}".
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
