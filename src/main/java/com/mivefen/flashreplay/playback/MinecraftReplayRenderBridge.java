/*
 * Maps per-frame replay and recorder state to a RenderPlan of flags for the render hook to act on,
 * and offers a one-shot consumer for a pending forced keyframe application. Outside a replay, only
 * stopAudio is set.
 */
package com.mivefen.flashreplay.playback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MinecraftReplayRenderBridge {

    private MinecraftReplayRenderBridge() {
    }

    public record RenderPlan(
            boolean stopAudio,
            boolean trackPartialPosition,
            boolean applyAccurateEntityPositions,
            boolean pauseAudio,
            boolean applyKeyframes,
            boolean wrapAudioHandling,
            boolean cancelRendering
    ) {
    }

    public static RenderPlan plan(
            boolean replayActive,
            boolean recorderActive,
            boolean playerPresent,
            boolean paused,
            boolean forceApplyKeyframes,
            boolean doClientRendering
    ) {
        if (!replayActive) {
            return new RenderPlan(true, false, false, false, false, false, false);
        }
        // While paused, keyframes are applied only for a forced request.
        boolean shouldApplyKeyframes = !paused || forceApplyKeyframes;

        // wrapAudioHandling reduces to !paused, because shouldApplyKeyframes is always true when
        // unpaused.
        return new RenderPlan(
                false,
                recorderActive && playerPresent,
                true,
                paused,
                shouldApplyKeyframes,
                shouldApplyKeyframes && !paused,
                !doClientRendering
        );
    }

    public static boolean consumeForceApplyKeyframes(
            boolean replayActive,
            AtomicBoolean applyKeyframes
    ) {
        // The short-circuit leaves the flag set while no replay is active. compareAndSet clears it
        // atomically, so each set is reported as true only once.
        return replayActive && applyKeyframes.compareAndSet(true, false);
    }
}
