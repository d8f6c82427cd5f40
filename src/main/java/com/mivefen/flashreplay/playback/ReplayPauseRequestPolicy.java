/*
 * Pure helpers for pausing replay playback, with no state of their own.
 */
package com.mivefen.flashreplay.playback;

final class ReplayPauseRequestPolicy {
    private ReplayPauseRequestPolicy() {}

    /**
     * An interrupted catch-up stops where playback currently is rather than continuing on to the
     * requested tick.
     */
    static int resolveTargetTick(int currentTick, int targetTick, boolean interruptedCatchUp) {
        return interruptedCatchUp ? currentTick : targetTick;
    }

    /**
     * Auto-pauses only when replay is running, the game itself is paused behind the pause screen,
     * and no replay UI is open.
     */
    static boolean shouldAutoPauseForClientPause(
            boolean replayPaused,
            boolean minecraftPaused,
            boolean pauseScreenOpen,
            boolean replayUiActive
    ) {
        return !replayPaused && minecraftPaused && pauseScreenOpen && !replayUiActive;
    }
}
