/*
 * Lets a thread wait up to 100 microseconds for a jump to be scheduled, and wakes it early when
 * signalJumpScheduled releases a permit.
 */
package com.mivefen.flashreplay.playback;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ReplayServerJumpWaiter {
    private static final long JUMP_WAIT_MICROS = 100L;

    private final Semaphore wakeSignal = new Semaphore(0);
    // Keeps at most one outstanding permit on the semaphore.
    private final AtomicBoolean wakeSignalAvailable = new AtomicBoolean(false);

    void waitForJumpTaskWindow() {
        try {
            // A taken permit resets the flag so the next signal can release again. A timeout
            // leaves the flag as it is.
            if (wakeSignal.tryAcquire(JUMP_WAIT_MICROS, TimeUnit.MICROSECONDS)) {
                this.wakeSignalAvailable.set(false);
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt status so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    void signalJumpScheduled() {
        // Signals repeated before the next wait release only one permit.
        if (this.wakeSignalAvailable.compareAndSet(false, true)) {
            this.wakeSignal.release();
        }
    }
}
