package com.mivefen.flashreplay.cinematic.camera.sampling;

import java.util.Objects;

/**
 * Re-times a camera path so the camera covers equal distances in equal ticks over a range. The
 * source is sampled at arcSamples + 1 evenly spaced ticks to build a table of travelled distance;
 * a tick's share of the range becomes the same share of the distance, and the source tick where
 * the camera has travelled that far is looked up in the table. Ticks outside the range clamp to
 * its ends; a path that does not move keeps its own timing.
 */
public final class ConstantSpeedCameraPathSampler implements CameraPathSampler {
    private final CameraPathSampler source;
    private final float startTick;
    private final float endTick;
    private final float[] tableTicks;
    private final double[] tableDistances;

    public ConstantSpeedCameraPathSampler(CameraPathSampler source, float startTick, float endTick, int arcSamples,
            CameraSamplingContext context) {
        this.source = Objects.requireNonNull(source, "source");
        Objects.requireNonNull(context, "context");
        if (!(endTick > startTick)) {
            throw new IllegalArgumentException("endTick must be after startTick");
        }
        if (arcSamples < 1) {
            throw new IllegalArgumentException("arcSamples must be at least 1");
        }
        this.startTick = startTick;
        this.endTick = endTick;
        this.tableTicks = new float[arcSamples + 1];
        this.tableDistances = new double[arcSamples + 1];
        CameraSample previous = null;
        double travelled = 0.0;
        for (int i = 0; i <= arcSamples; i++) {
            float tick = startTick + (endTick - startTick) * i / arcSamples;
            CameraSample sample = source.sample(tick, context);
            // Distance only counts between two resolved samples, so a gap in the path does not
            // add a jump to the fallback pose.
            if (previous != null && previous.cameraResolved() && sample.cameraResolved()) {
                travelled += previous.pose().position().distance(sample.pose().position());
            }
            tableTicks[i] = tick;
            tableDistances[i] = travelled;
            previous = sample;
        }
    }

    @Override
    public CameraSample sample(float tick, CameraSamplingContext context) {
        return source.sample(sourceTick(tick), context);
    }

    private float sourceTick(float tick) {
        float fraction = Math.max(0.0F, Math.min(1.0F, (tick - startTick) / (endTick - startTick)));
        double total = tableDistances[tableDistances.length - 1];
        if (total <= 0.0) {
            return startTick + (endTick - startTick) * fraction;
        }
        double wanted = total * fraction;
        // The first table entry that has travelled at least the wanted distance ends the segment.
        int high = 1;
        while (high < tableDistances.length - 1 && tableDistances[high] < wanted) {
            high++;
        }
        int low = high - 1;
        double segment = tableDistances[high] - tableDistances[low];
        double within = segment <= 0.0 ? 0.0 : (wanted - tableDistances[low]) / segment;
        return (float) (tableTicks[low] + (tableTicks[high] - tableTicks[low]) * within);
    }
}
