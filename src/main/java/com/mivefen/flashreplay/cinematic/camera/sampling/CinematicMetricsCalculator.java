package com.mivefen.flashreplay.cinematic.camera.sampling;

import java.util.Objects;

/**
 * Measures how a camera path moves over a tick range: distance travelled, average and peak speed,
 * and a speed series for plotting.
 */
public final class CinematicMetricsCalculator {
    private CinematicMetricsCalculator() {
    }

    /**
     * speedPerTick[i] is the speed over the step ending at sampleTicks[i]; the first entry repeats
     * the first step's speed. Steps with an unresolved end add no distance.
     */
    public record CameraMotionMetrics(
            double durationTicks,
            double totalDistance,
            double averageSpeedPerTick,
            double peakSpeedPerTick,
            float[] sampleTicks,
            double[] speedPerTick
    ) {
    }

    /**
     * Samples the path at sampleCount evenly spaced ticks, both ends included (at least 2).
     */
    public static CameraMotionMetrics compute(CameraPathSampler sampler, float startTick, float endTick, int sampleCount,
            CameraSamplingContext context) {
        Objects.requireNonNull(sampler, "sampler");
        Objects.requireNonNull(context, "context");
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must not be before startTick");
        }
        int count = Math.max(2, sampleCount);
        float[] ticks = new float[count];
        double[] speeds = new double[count];
        double totalDistance = 0.0;
        double peak = 0.0;
        CameraSample previous = null;
        for (int i = 0; i < count; i++) {
            ticks[i] = startTick + (endTick - startTick) * i / (count - 1);
            CameraSample sample = sampler.sample(ticks[i], context);
            if (previous != null) {
                double step = 0.0;
                if (previous.cameraResolved() && sample.cameraResolved()) {
                    step = previous.pose().position().distance(sample.pose().position());
                }
                double dt = ticks[i] - ticks[i - 1];
                speeds[i] = dt > 0.0 ? step / dt : 0.0;
                totalDistance += step;
                peak = Math.max(peak, speeds[i]);
            }
            previous = sample;
        }
        speeds[0] = speeds[1];
        double duration = endTick - startTick;
        double average = duration > 0.0 ? totalDistance / duration : 0.0;
        return new CameraMotionMetrics(duration, totalDistance, average, peak, ticks, speeds);
    }
}
