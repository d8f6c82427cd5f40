// Stand-in for the FastNoiseLite library (outside code): smooth 2D gradient noise in about [-1, 1], the one call CameraRotation makes.
package com.mivefen.flashreplay.visuals;

public class FastNoiseLite {
    private static final float DEFAULT_FREQUENCY = 0.01f;
    private static final int DEFAULT_SEED = 1337;

    private final int seed;
    private final float frequency;

    public FastNoiseLite() {
        this(DEFAULT_SEED);
    }

    public FastNoiseLite(int seed) {
        this.seed = seed;
        this.frequency = DEFAULT_FREQUENCY;
    }

    /** Gradient noise at (x, y) scaled by the frequency: continuous, smooth, 0 at lattice points. */
    public float GetNoise(float x, float y) {
        float fx = x * frequency;
        float fy = y * frequency;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float dx = fx - x0;
        float dy = fy - y0;

        float n00 = gradientDot(x0, y0, dx, dy);
        float n10 = gradientDot(x0 + 1, y0, dx - 1, dy);
        float n01 = gradientDot(x0, y0 + 1, dx, dy - 1);
        float n11 = gradientDot(x0 + 1, y0 + 1, dx - 1, dy - 1);

        float u = fade(dx);
        float v = fade(dy);
        float nx0 = n00 + u * (n10 - n00);
        float nx1 = n01 + u * (n11 - n01);
        // The largest value a unit gradient can reach here is sqrt(2)/2; scale it to 1.
        return (nx0 + v * (nx1 - nx0)) * 1.4142135f;
    }

    /** Quintic ease curve: zero first and second derivatives at 0 and 1, so the noise is smooth across cells. */
    private static float fade(float t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Dot product of the lattice point's pseudo-random unit gradient with the offset to it. */
    private float gradientDot(int ix, int iy, float dx, float dy) {
        int h = ix * 0x27d4eb2d ^ iy * 0x165667b1 ^ seed * 0x3c6ef372;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        double angle = (h & 0xffff) * (Math.PI * 2 / 65536.0);
        return (float) (Math.cos(angle) * dx + Math.sin(angle) * dy);
    }
}
