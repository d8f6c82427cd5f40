package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;

/**
 * Single choke-point connecting the CPM animation clock policy to the active
 * replay server.
 *
 * <p>Live play is unchanged: every method here returns the pass-through value
 * ({@link CpmAnimationClockPolicy#DO_NOT_OVERRIDE} / {@code false}) whenever no
 * replay server is active.</p>
 */
public final class CpmAnimationSyncBridge {

    private CpmAnimationSyncBridge() {
        // static entries only
    }

    /**
     * The camera tick-counter value to pin CPM to while a replay is in progress,
     * or {@link CpmAnimationClockPolicy#DO_NOT_OVERRIDE} when not replaying
     * (live play passes through untouched).
     *
     * @return the pinned value, or the live pass-through sentinel
     */
    public static long tickCounterOverride() {
        // The server is looked up on every call and not cached, so each call sees the current
        // server.
        ReplayServer server = activeReplayServer();
        if (server == null) {
            return CpmAnimationClockPolicy.DO_NOT_OVERRIDE;
        }
        // A non-null server is what counts as replaying here, hence the literal true.
        return CpmAnimationClockPolicy.pinnedTickCounter(true, server.getReplayTick());
    }

    /**
     * Whether {@code value} signals "substitute the pinned replay tick".
     *
     * @param value the value returned by {@link #tickCounterOverride()}
     * @return true to substitute, false to pass through the live value
     */
    public static boolean hasTickOverride(long value) {
        return CpmAnimationClockPolicy.shouldOverrideTickCounter(value);
    }

    /**
     * Whether the avatar update should freeze this frame (replay paused).
     *
     * @return true when a replay is active and paused
     */
    public static boolean shouldFreezeUpdate() {
        // Same rule as tickCounterOverride: no server means live play, which never freezes.
        ReplayServer server = activeReplayServer();
        if (server == null) {
            return false;
        }
        // The paused flag is read straight off the server on each call.
        return CpmAnimationClockPolicy.shouldFreezePartialUpdate(
                true, server.replayPaused);
    }

    /**
     * The active replay server, or {@code null} in live play. Wrapped so a
     * failure here can never disturb live play — the guard returns null and
     * every override stays at the sentinel.
     */
    private static ReplayServer activeReplayServer() {
        // This catches Throwable, not only Exception, so linkage errors from the lookup also fall
        // back to live-play behaviour.
        try {
            return FlashReplay.getReplayServer();
        } catch (Throwable ex) {
            // Never let the sync-bridge break the live path.
            return null;
        }
    }
}
