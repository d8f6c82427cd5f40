package com.mivefen.flashreplay.playback;

/**
 * Rotation fixes applied to client entities after a replay tick.
 */
public final class ReplayPlaybackMutationPolicy {
    private ReplayPlaybackMutationPolicy() {
    }

    @FunctionalInterface
    public interface PreviousRotationSink {
        void set(float previousXRot, float previousYRot);
    }

    /**
     * Recorded rotations can jump across the -180/180 seam (or by whole turns after a seek), which
     * would make interpolation spin the long way round. The previous rotation is moved to the turn
     * closest to the current one; the sink is called only when something changed.
     */
    public static void normalizePreviousRotationAfterReplayTick(
            boolean inReplay,
            float xRotO,
            float xRot,
            float yRotO,
            float yRot,
            PreviousRotationSink sink
    ) {
        if (!inReplay) {
            return;
        }
        float previousX = nearestTurn(xRotO, xRot);
        float previousY = nearestTurn(yRotO, yRot);
        if (Float.compare(previousX, xRotO) != 0 || Float.compare(previousY, yRotO) != 0) {
            sink.set(previousX, previousY);
        }
    }

    private static float nearestTurn(float previous, float current) {
        float delta = current - previous;
        if (delta >= -180.0f && delta < 180.0f) {
            return previous;
        }
        return current - wrapDegrees(delta);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }
}
