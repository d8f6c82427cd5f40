/*
 * Camera shake keyframe holding a frequency and an amplitude for each of two axes, passed to the
 * handler unchanged. Interpolation blends all four values independently.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.Interpolation;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.Objects;

/**
 * Camera shake keyframe carrying the frequencies and amplitudes of the two shaking axes.
 */
public record KeyframeChangeCameraShake(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY) implements KeyframeChange {

    @Override
    public void apply(KeyframeHandler keyframeHandler) {
        Objects.requireNonNull(keyframeHandler, "keyframeHandler").applyCameraShake(frequencyX, amplitudeX, frequencyY, amplitudeY);
    }

    @Override
    public KeyframeChangeCameraShake interpolate(KeyframeChange other, double t) {
        return interpolateTo((KeyframeChangeCameraShake) other, t);
    }

    public KeyframeChangeCameraShake interpolateTo(KeyframeChangeCameraShake other, double amount) {
        Objects.requireNonNull(other, "other");
        // Packing both sides into parallel arrays in the same order lets one loop blend every
        // field; blended must be unpacked in that same order when the new record is built.
        float[] from = {frequencyX, amplitudeX, frequencyY, amplitudeY};
        float[] to = {other.frequencyX, other.amplitudeX, other.frequencyY, other.amplitudeY};
        float[] blended = new float[from.length];
        for (int i = 0; i < blended.length; i++) {
            // Interpolation.linear returns a double, which is narrowed back to float.
            blended[i] = (float) Interpolation.linear(from[i], to[i], amount);
        }
        return new KeyframeChangeCameraShake(blended[0], blended[1], blended[2], blended[3]);
    }
}
