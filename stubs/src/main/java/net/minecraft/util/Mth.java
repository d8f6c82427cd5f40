// Stand-in for Minecraft's Mth (host; not rebuilt): the game's maths helpers.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = (float) (Math.PI / 2);
	public static final float TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
	public static final float EPSILON = 1.0E-5F;

	private Mth() {
	}

	/**
	 * Exact Math.sin and Math.cos here; Minecraft's sin and cos read a 65536-entry lookup table,
	 * so their results differ slightly.
	 */
	public static float sin(double value) {
		return (float) Math.sin(value);
	}

	public static float cos(double value) {
		return (float) Math.cos(value);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	public static int floor(float value) {
		return (int) Math.floor(value);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static long lfloor(double value) {
		return (long) Math.floor(value);
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float abs(float value) {
		return Math.abs(value);
	}

	public static int abs(int value) {
		return Math.abs(value);
	}

	public static float frac(float value) {
		return value - floor(value);
	}

	public static double frac(double value) {
		return value - lfloor(value);
	}

	public static int positiveModulo(int value, int modulo) {
		return Math.floorMod(value, modulo);
	}

	public static float positiveModulo(float value, float modulo) {
		return (value % modulo + modulo) % modulo;
	}

	public static double positiveModulo(double value, double modulo) {
		return (value % modulo + modulo) % modulo;
	}

	public static int wrapDegrees(int degrees) {
		int wrapped = degrees % 360;
		if (wrapped >= 180) {
			wrapped -= 360;
		}
		if (wrapped < -180) {
			wrapped += 360;
		}
		return wrapped;
	}

	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	public static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) {
			wrapped -= 360.0;
		}
		if (wrapped < -180.0) {
			wrapped += 360.0;
		}
		return wrapped;
	}

	public static float degreesDifference(float from, float to) {
		return wrapDegrees(to - from);
	}

	public static float rotLerp(float delta, float from, float to) {
		return from + delta * wrapDegrees(to - from);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static int lerpInt(float delta, int start, int end) {
		return start + floor(delta * (end - start));
	}

	public static double inverseLerp(double value, double start, double end) {
		return (value - start) / (end - start);
	}

	public static float inverseLerp(float value, float start, float end) {
		return (value - start) / (end - start);
	}

	/**
	 * Plain Math.atan2 in this stub; Minecraft's atan2 is its own table-based approximation.
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static boolean equal(float a, float b) {
		return Math.abs(b - a) < EPSILON;
	}

	public static boolean equal(double a, double b) {
		return Math.abs(b - a) < EPSILON;
	}

	public static int square(int value) {
		return value * value;
	}

	public static float square(float value) {
		return value * value;
	}

	public static double square(double value) {
		return value * value;
	}

	public static double lengthSquared(double x, double y, double z) {
		return x * x + y * y + z * z;
	}

	public static double length(double x, double y, double z) {
		return Math.sqrt(lengthSquared(x, y, z));
	}

	public static int ceillog2(int value) {
		value = value <= 0 ? 1 : value;
		return 32 - Integer.numberOfLeadingZeros(value - 1);
	}

	/**
	 * Gives 1 for 0 here, while Minecraft's bit-smearing version gives 0 for 0; for 5 both give 8.
	 */
	public static int smallestEncompassingPowerOfTwo(int value) {
		return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
	}
}
