package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.cinematic.camera.CameraPoseAdapters;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraPathSampler;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSample;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext;
import com.mivefen.flashreplay.cinematic.camera.sampling.ConstantSpeedCameraPathSampler;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;

import java.util.Objects;
import java.util.TreeMap;

/**
 * Bakes a {@link CameraPathSampler} into constant-speed timeline keyframes.
 */
public final class CameraConstantSpeedBake {

    private CameraConstantSpeedBake() {
    }

    /**
     * Bake {@code keyframeCount} camera keyframes spaced by constant path fraction.
     *
     * @param source        source camera sampler
     * @param startTick     inclusive source start tick
     * @param endTick       inclusive source end tick (must be &gt; startTick)
     * @param keyframeCount emitted keyframes (&ge;2)
     * @param arcSamples    arc-length table resolution
     * @param context       sampling context
     * @param interpolationType interpolation written into baked camera keyframes
     * @param trackName     generated track name
     * @return baked camera track plan
     */
    public static GeneratedCameraTrack bake(CameraPathSampler source,
            float startTick,
            float endTick,
            int keyframeCount,
            int arcSamples,
            CameraSamplingContext context,
            InterpolationType interpolationType,
            String trackName) {
        // trackName is not checked here and is passed through to the track as given.
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(interpolationType, "interpolationType");
        if (keyframeCount < 2) {
            throw new IllegalArgumentException("keyframeCount must be at least 2");
        }
        // Refuse a range too narrow to keep every baked keyframe on a distinct whole tick
        // rather than silently emitting duplicates.
        if (endTick - startTick < keyframeCount - 1) {
            throw new IllegalArgumentException("tick range must span at least keyframeCount-1 ticks "
                    + "to keep the baked keyframes on distinct ticks");
        }

        // The sampler is built once over the full range, so every keyframe reads the same
        // arc-length table at arcSamples resolution.
        ConstantSpeedCameraPathSampler constantSpeed = new ConstantSpeedCameraPathSampler(
                source, startTick, endTick, arcSamples, context);

        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        for (int i = 0; i < keyframeCount; i++) {
            // Fractions are spaced evenly from 0 to 1 inclusive. Five keyframes give 0, 0.25, 0.5,
            // 0.75 and 1, so the first lands exactly on startTick and the last on endTick.
            float fraction = (float) i / (keyframeCount - 1);
            float outTick = startTick + (endTick - startTick) * fraction;
            CameraSample sample = constantSpeed.sample(outTick, context);
            // Rounding is monotonic, so with the guarded spacing of at least one tick each key
            // stays distinct; a shared key would overwrite the earlier keyframe. FOV is dropped
            // from the pose.
            keyframes.put(Math.round(outTick),
                    CameraPoseAdapters.toCameraKeyframe(sample.pose().withFov(null), interpolationType));
        }
        return new GeneratedCameraTrack(CameraKeyframeType.INSTANCE, trackName, 0, keyframes);
    }
}
