package com.mivefen.flashreplay.cinematic.camera.duel;

import org.joml.Vector3d;

/**
 * Frame-rate independent temporal filter for the duel camera.
 * Wraps a replay-clocked "smoothing time constant" (in seconds) so two baked
 * frames separated by `N` ticks settle to the same factor regardless of the
 * sampling rate the bake uses.
 *
 * The factor is `alpha = 1 - exp(-dtSeconds / smoothTimeSeconds)` — a
 * first-order IIR.
 *
 * Note: `smoothTimeSeconds <= 0` or `dtSeconds <= 0` short-circuits to
 * `alpha = 1.0` (i.e. raw snapshot, no smoothing) so callers can pass `0`
 * to disable the filter without branching on a separate flag.
 */
public final class DuelCameraSmoothing {

    private DuelCameraSmoothing() {
    }

    /**
     * Single-axis step. Moves `current` toward `target` by the
     * frame-rate independent factor associated with `smoothTimeSeconds`
     * over `dtSeconds`.
     *
     * @param current previous sample
     * @param target target sample
     * @param smoothTimeSeconds first-order time constant in seconds
     * @param dtSeconds seconds since the last sample
     * @return the new sample
     */
    public static double step(double current, double target, double smoothTimeSeconds, double dtSeconds) {
        // A non-positive time constant or step returns the target exactly, so the exponent is
        // never computed with a zero or negative divisor.
        if (smoothTimeSeconds <= 0.0 || dtSeconds <= 0.0) return target;
        // Frame-rate independent: with a 0.5 s constant, two 0.1 s steps leave (1 - 0.181)^2 ≈
        // 0.670 of the gap, the same as one 0.2 s step (e^-0.4).
        final double alpha = 1.0 - Math.exp(-dtSeconds / smoothTimeSeconds);
        return current + (target - current) * alpha;
    }

    /**
     * Vector3d form. Returns a new vec — never mutates `current`, never
     * mutates `target`. The returned vector is independent of both inputs.
     */
    public static Vector3d step(Vector3d current, Vector3d target, double smoothTimeSeconds, double dtSeconds) {
        // All three axes use the same factor, so the vector moves along a straight line toward the
        // target.
        return new Vector3d(
                step(current.x, target.x, smoothTimeSeconds, dtSeconds),
                step(current.y, target.y, smoothTimeSeconds, dtSeconds),
                step(current.z, target.z, smoothTimeSeconds, dtSeconds));
    }

    /**
     * The smoothing factor for the given time constant and step. Returns
     * `1.0` when the time constant or the step is non-positive.
     */
    public static double alpha(double smoothTimeSeconds, double dtSeconds) {
        // Repeats the formula in the scalar step; both must stay in sync.
        if (smoothTimeSeconds <= 0.0 || dtSeconds <= 0.0) return 1.0;
        return 1.0 - Math.exp(-dtSeconds / smoothTimeSeconds);
    }
}
