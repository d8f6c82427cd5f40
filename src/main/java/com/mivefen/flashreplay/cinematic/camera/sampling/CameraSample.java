package com.mivefen.flashreplay.cinematic.camera.sampling;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;

import java.util.Objects;

/**
 * The camera at one tick. When no camera keyframe gives a pose there, cameraResolved is false and
 * the pose is the context's fallback pose.
 */
public record CameraSample(CameraPose pose, boolean cameraResolved) {

    public CameraSample {
        Objects.requireNonNull(pose, "pose");
    }
}
