package com.mivefen.flashreplay.cinematic.camera.sampling;

/**
 * A camera path that can be read at any (fractional) tick.
 */
@FunctionalInterface
public interface CameraPathSampler {

    CameraSample sample(float tick, CameraSamplingContext context);
}
