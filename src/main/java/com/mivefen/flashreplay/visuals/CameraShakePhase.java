/*
 * Accumulates a shake phase from tick steps; step 1, speed factor 1 and frequency 0.5 add 1 per
 * step.
 */
package com.mivefen.flashreplay.visuals;

final class CameraShakePhase {

    static final float PHASE_GAIN = 2f;

    private float phase;

    float value() {
        return phase;
    }

    void rewindToOrigin() {
        phase = 0f;
    }

    void integrateStep(float tickStep, float speedFactor, float frequency) {
        phase += tickStep * speedFactor * frequency * PHASE_GAIN;
    }
}
