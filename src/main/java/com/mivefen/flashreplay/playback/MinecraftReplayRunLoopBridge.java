/*
 * Small pure decisions for the client run loop. They cover draining a queue of export jobs one at
 * a time, running an export only while the replay UI is closed, capping local-player ticks per
 * frame, and when the local player's timer may follow the replay tick rate. Callbacks let the
 * caller own the queue.
 */
package com.mivefen.flashreplay.playback;

import java.util.function.Supplier;

public final class MinecraftReplayRunLoopBridge {
    private static final int MAX_LOCAL_PLAYER_TICKS_PER_FRAME = 10;

    private MinecraftReplayRunLoopBridge() {
    }

    public static <T> T dequeueExportIfIdle(
            boolean drainingQueue,
            boolean exportJobActive,
            Supplier<T> dequeueFirst,
            Runnable stopDraining
    ) {
        // Nothing is dequeued while draining is off or a job is still running, so at most one
        // export job runs at a time.
        if (!drainingQueue || exportJobActive) {
            return null;
        }

        T next = dequeueFirst.get();
        // An empty queue ends draining and returns null.
        if (next == null) {
            stopDraining.run();
        }
        return next;
    }

    public static boolean shouldRunExportJob(boolean exportJobActive, boolean replayUiActive) {
        return exportJobActive && !replayUiActive;
    }

    public static int clampLocalPlayerTicks(int localPlayerTicks) {
        // Caps the count at 10 per frame. Values below 10, including negatives, pass through
        // unchanged.
        return Math.min(MAX_LOCAL_PLAYER_TICKS_PER_FRAME, localPlayerTicks);
    }

    public static boolean canOverrideLocalPlayerTimer(
            boolean exporting,
            boolean levelPresent,
            boolean playerPresent,
            boolean playerPassenger,
            boolean playerRemoved
    ) {
        return !exporting
                && levelPresent
                && playerPresent
                && !playerPassenger
                && !playerRemoved;
    }

    public static boolean shouldOverrideLocalPlayerTimer(
            boolean exporting,
            boolean levelPresent,
            boolean playerPresent,
            boolean playerPassenger,
            boolean playerRemoved,
            float tickTargetMillis
    ) {
        return canOverrideLocalPlayerTimer(exporting, levelPresent, playerPresent, playerPassenger, playerRemoved)
                && Math.round(tickTargetMillis) != 50;
    }

    public static boolean shouldUseLocalPlayerPartialTick(
            boolean cameraIsLocalPlayer,
            boolean overridingLocalPlayerTimer
    ) {
        return cameraIsLocalPlayer && overridingLocalPlayerTimer;
    }
}
