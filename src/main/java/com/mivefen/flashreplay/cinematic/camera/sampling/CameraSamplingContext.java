package com.mivefen.flashreplay.cinematic.camera.sampling;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.state.RealTimeMapping;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * What sampling needs beyond the keyframes: the pose used where no camera resolves, the camera
 * entity's eye height (orbit keyframes place the eye, not the feet), the entity resolver for
 * tracking keyframes, and the real-time mapping keyframe progress is measured in (null: ticks).
 */
public record CameraSamplingContext(
        CameraPose fallbackPose,
        double eyeHeight,
        CameraEntityResolver entityResolver,
        @Nullable RealTimeMapping realTimeMapping
) {

    public CameraSamplingContext {
        Objects.requireNonNull(fallbackPose, "fallbackPose");
        Objects.requireNonNull(entityResolver, "entityResolver");
    }

    public CameraSamplingContext(CameraPose fallbackPose, double eyeHeight, CameraEntityResolver entityResolver) {
        this(fallbackPose, eyeHeight, entityResolver, null);
    }
}
