/*
 * Checks CinematicMetricsCalculator.compute on a camera that moves 20 blocks along x in ticks 0 to
 * 20 and then holds still until tick 40. It is sampled at five points across that span.
 */
package com.mivefen.flashreplay.cinematic.camera.sampling;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.sampling.CinematicMetricsCalculator.CameraMotionMetrics;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CinematicMetricsCalculatorTest {
    @Test
    void metricsOfAKnownPath() {
        // 20 blocks along X over ticks 0..20, then holding still until tick 40.
        EditorScene scene = new EditorScene("Scene");
        KeyframeTrack track = new KeyframeTrack(CameraKeyframeType.INSTANCE);
        track.keyframesByTick.put(0, new CameraKeyframe(new Vector3d(0, 70, 0), 0, 0, 0, InterpolationType.LINEAR));
        track.keyframesByTick.put(20, new CameraKeyframe(new Vector3d(20, 70, 0), 0, 0, 0, InterpolationType.LINEAR));
        scene.keyframeTracks.add(track);
        CameraSamplingContext context = new CameraSamplingContext(
                new CameraPose(new Vector3d(), 0, 0, 0, null), 1.62, CameraEntityResolver.unresolved());

        // The five samples spread over 40 ticks fall 10 ticks apart, at 0, 10, 20, 30 and 40. The
        // expected values follow from that path: distance 20, average speed 20 / 40 = 0.5 block
        // per tick, and peak speed 1 during the move. The speed reads 1 at samples up to tick 20,
        // where the move ends, and 0 during the hold.
        CameraMotionMetrics metrics = CinematicMetricsCalculator.compute(new KeyframeCameraPathSampler(scene), 0, 40, 5, context);

        assertEquals(40.0, metrics.durationTicks(), 1.0E-9);
        assertEquals(20.0, metrics.totalDistance(), 1.0E-6);
        assertEquals(0.5, metrics.averageSpeedPerTick(), 1.0E-6);
        assertEquals(1.0, metrics.peakSpeedPerTick(), 1.0E-6);
        assertArrayEquals(new float[] {0, 10, 20, 30, 40}, metrics.sampleTicks());
        assertArrayEquals(new double[] {1, 1, 1, 0, 0}, metrics.speedPerTick(), 1.0E-6);
    }
}
