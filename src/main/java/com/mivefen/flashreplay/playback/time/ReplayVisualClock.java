/*
 * Picks the millisecond source for visual effects: the replay-visual supplier while replay
 * playback is active, otherwise the live one. movingBorderStartMillis also lets a pending start
 * value take precedence during replay. Only the chosen supplier is invoked.
 */
package com.mivefen.flashreplay.playback.time;

import java.util.Objects;
import java.util.function.LongSupplier;

public final class ReplayVisualClock {
    /**
     * Sentinel for "no pending start". Any other value, including other negatives, counts as
     * pending.
     */
    public static final long NO_PENDING_BORDER_START = -1L;

    private ReplayVisualClock() {
    }

    public static long millisForVisualPlayback(boolean replayPlaybackActive, LongSupplier replayVisualMillis, LongSupplier liveMillis) {
        Objects.requireNonNull(replayVisualMillis, "replayVisualMillis");
        Objects.requireNonNull(liveMillis, "liveMillis");
        return replayPlaybackActive ? replayVisualMillis.getAsLong() : liveMillis.getAsLong();
    }

    public static MovingBorderStartMillis movingBorderStartMillis(
            boolean replayPlaybackActive,
            long pendingStartMillis,
            LongSupplier replayVisualMillis,
            LongSupplier liveMillis
    ) {
        Objects.requireNonNull(replayVisualMillis, "replayVisualMillis");
        Objects.requireNonNull(liveMillis, "liveMillis");

        if (!replayPlaybackActive) {
            return new MovingBorderStartMillis(liveMillis.getAsLong(), false);
        }
        // Example: pending 1200 during replay gives (1200, true) and calls neither supplier.
        // Outside replay a pending value is ignored and reported unconsumed.
        if (pendingStartMillis != NO_PENDING_BORDER_START) {
            return new MovingBorderStartMillis(pendingStartMillis, true);
        }
        return new MovingBorderStartMillis(replayVisualMillis.getAsLong(), false);
    }

    public record MovingBorderStartMillis(long millis, boolean pendingStartConsumed) {
    }
}
