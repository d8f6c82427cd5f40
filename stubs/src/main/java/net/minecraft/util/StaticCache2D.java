// Stand-in for Minecraft's StaticCache2D (host; not rebuilt): a fixed square grid of values around a centre.
package net.minecraft.util;

public final class StaticCache2D<T> {
	private final int minX;
	private final int minZ;
	private final int sizeX;
	private final int sizeZ;
	private final Object[] cache;

	private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
		this.minX = minX;
		this.minZ = minZ;
		this.sizeX = sizeX;
		this.sizeZ = sizeZ;
		this.cache = new Object[sizeX * sizeZ];
		for (int x = minX; x < minX + sizeX; x++) {
			for (int z = minZ; z < minZ + sizeZ; z++) {
				cache[(z - minZ) * sizeX + x - minX] = initializer.get(x, z);
			}
		}
	}

	public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
		return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, 2 * range + 1, initializer);
	}

	@SuppressWarnings("unchecked")
	public T get(int x, int z) {
		if (x < minX || x >= minX + sizeX || z < minZ || z >= minZ + sizeZ) {
			throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
		}
		return (T) cache[(z - minZ) * sizeX + x - minX];
	}

	@FunctionalInterface
	public interface Initializer<T> {
		T get(int x, int z);
	}
}
