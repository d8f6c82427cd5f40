package com.mivefen.flashreplay.exporting;

/**
 * Tracks whether an export was cancelled and whether its temp output should still be moved
 * into the output. {@code markCancelled} takes the queue-drain guard as a callback.
 */
final class ExportCancellation {
    /**
     * Volatile so a cancel from one thread is seen by others without locking.
     */
    private volatile boolean cancelled = false;

    boolean isCancelled() {
        return cancelled;
    }

    void markCancelled(Runnable stopQueueDrain) {
        // Set before the callback, so anything the callback triggers already reads cancelled.
        cancelled = true;
        stopQueueDrain.run();
    }

    boolean shouldMoveToOutput(ExportTempOutput.Plan tempOutput) {
        return tempOutput.shouldMoveToOutput(cancelled);
    }
}
