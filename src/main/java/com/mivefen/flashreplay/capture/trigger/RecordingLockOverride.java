/*
 * Requires a second finish request within windowMs while locked: the first locked request only
 * arms and returns ARMED, while an unlocked request finishes at once and disarms.
 */
package com.mivefen.flashreplay.capture.trigger;

public final class RecordingLockOverride {
    public enum Decision {
        FINISH,
        ARMED
    }

    private final long windowMs;
    private long armedAtMs = Long.MIN_VALUE;

    public RecordingLockOverride(long windowMs) {
        this.windowMs = Math.max(1L, windowMs);
    }

    public Decision requestFinish(boolean locked, long nowMs) {
        if (!locked) {
            this.armedAtMs = Long.MIN_VALUE;
            return Decision.FINISH;
        }

        // A request past the window re-arms instead of finishing: with window 500 and armed at
        // 1000, a request at 1500 finishes and one at 1501 arms again.
        if (this.armedAtMs != Long.MIN_VALUE && nowMs - this.armedAtMs <= this.windowMs) {
            this.armedAtMs = Long.MIN_VALUE;
            return Decision.FINISH;
        }

        this.armedAtMs = nowMs;
        return Decision.ARMED;
    }

    public boolean armed() {
        return this.armedAtMs != Long.MIN_VALUE;
    }

    public void reset() {
        this.armedAtMs = Long.MIN_VALUE;
    }
}
