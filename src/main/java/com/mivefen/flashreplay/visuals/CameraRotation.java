/*
 * Alters the camera view quaternion while an editor state exists and the camera isn't being moved:
 * an optional fixed roll, then a noise-driven shake. The shake advances only while exporting or
 * while playback runs unpaused; a tick stepper reports forward steps or rewinds, which grow or
 * reset the yaw and pitch phases that sample 2D noise. The phase state is static and shared by
 * every call.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import org.joml.Quaternionf;

public class CameraRotation {

    private static final float NOISE_LANE = -10000f;

    private static final float TWO_PI = (float) (Math.PI * 2.0);

    private static final float DEGREES_PER_TURN = 360f;

    private static final float NOMINAL_TICK_RATE = 20f;

    private static final FastNoiseLite NOISE = new FastNoiseLite();

    private static final ReplayTickStepper tickStepper = new ReplayTickStepper();

    private static final CameraShakePhase yawPhase = new CameraShakePhase();

    private static final CameraShakePhase pitchPhase = new CameraShakePhase();

    public static Quaternionf modifyViewQuaternion(Quaternionf q) {
        EditorState state = EditorStateManager.getCurrent();

        if (state == null) return q;

        if (ReplayUI.isMovingCamera()) return q;

        ReplayVisuals visuals = state.replayVisuals;
        // Works on a copy, leaving the caller's quaternion unmodified.
        Quaternionf out = new Quaternionf(q);

        if (visuals.overrideRoll) {
            out.rotateZ((float) Math.toRadians(visuals.overrideRollAmount));
        }

        if (shakeIsActive(visuals)) {
            advanceShake(visuals);
            applyShake(out, visuals);
        }

        return out;
    }

    private static boolean shakeIsActive(ReplayVisuals visuals) {
        if (!visuals.overrideCameraShake) return false;

        ReplayServer server = FlashReplay.getReplayServer();
        if (server == null) return false;

        return FlashReplay.isExporting() || !server.replayPaused;
    }

    private static void advanceShake(ReplayVisuals visuals) {
        ReplayServer server = FlashReplay.getReplayServer();
        float tick = currentShakeTick(server);
        // Scales each tick step by 20 over the desired tick rate: at 40 the factor is 0.5, so
        // twice as many ticks give the same phase growth.
        float speedFactor = NOMINAL_TICK_RATE / server.getDesiredTickRate(false);

        // A backward jump resets both phases to zero, a forward move integrates the step, and any
        // other result leaves the phases unchanged.
        switch (tickStepper.step(tick)) {
            case REWIND -> {
                yawPhase.rewindToOrigin();
                pitchPhase.rewindToOrigin();
            }
            case FORWARD -> {
                float tickStep = tickStepper.lastStep();
                yawPhase.integrateStep(tickStep, speedFactor, visuals.cameraShakeXFrequency);
                pitchPhase.integrateStep(tickStep, speedFactor, visuals.cameraShakeYFrequency);
            }
            default -> {
            }
        }
    }

    private static float currentShakeTick(ReplayServer server) {
        if (FlashReplay.isExporting()) {
            return (float) FlashReplay.EXPORT_JOB.getCurrentTickDouble();
        }
        return (float) server.getPartialReplayTick();
    }

    private static void applyShake(Quaternionf out, ReplayVisuals visuals) {
        // Yaw samples noise along x and pitch along y, each with the other coordinate pinned to
        // NOISE_LANE, so the two follow different paths through the noise field.
        float yaw = noiseRadians(NOISE.GetNoise(yawPhase.value(), NOISE_LANE), visuals.cameraShakeXAmplitude);
        float pitch = noiseRadians(NOISE.GetNoise(NOISE_LANE, pitchPhase.value()), visuals.cameraShakeYAmplitude);

        out.rotateYXZ(yaw, pitch, 0f);
    }

    private static float noiseRadians(float noise, float amplitudeDegrees) {
        // Scales the amplitude in degrees by the noise sample and converts to radians: noise 0.5
        // with amplitude 4 gives 0.5 × 2π × 4 / 360 ≈ 0.035 rad.
        return noise * TWO_PI * amplitudeDegrees / DEGREES_PER_TURN;
    }
}
