// Stand-in for Minecraft's RandomSource (host; not rebuilt): a seedable random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() {
		// Seeds from System.nanoTime in this stub; Minecraft's create() uses its own unique-seed
		// generator instead.
		return create(System.nanoTime());
	}

	static RandomSource create(long seed) {
		Random random = new Random(seed);
		return new RandomSource() {
			@Override
			public void setSeed(long newSeed) {
				random.setSeed(newSeed);
			}

			@Override
			public int nextInt() {
				return random.nextInt();
			}

			@Override
			public int nextInt(int bound) {
				return random.nextInt(bound);
			}

			@Override
			public long nextLong() {
				return random.nextLong();
			}

			@Override
			public boolean nextBoolean() {
				return random.nextBoolean();
			}

			@Override
			public float nextFloat() {
				return random.nextFloat();
			}

			@Override
			public double nextDouble() {
				return random.nextDouble();
			}

			@Override
			public double nextGaussian() {
				return random.nextGaussian();
			}

			@Override
			public RandomSource fork() {
				return create(random.nextLong());
			}
		};
	}

	void setSeed(long seed);

	int nextInt();

	int nextInt(int bound);

	long nextLong();

	boolean nextBoolean();

	float nextFloat();

	double nextDouble();

	double nextGaussian();

	RandomSource fork();

	default int nextIntBetweenInclusive(int min, int max) {
		return nextInt(max - min + 1) + min;
	}
}
