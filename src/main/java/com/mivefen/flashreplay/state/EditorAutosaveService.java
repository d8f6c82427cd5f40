package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-writer background service that writes editor autosave snapshots
 * off the caller's thread.
 *
 * <p><strong>Threading model.</strong> There is exactly one worker thread per
 * {@code EditorAutosaveService} and exactly one consumer of the pending slot.
 * Callers hand over an already serialised snapshot via
 * {@link #enqueue(UUID, String, long)}, which does not block. The worker
 * polls that single-slot queue, writes the snapshot via
 * {@link EditorAutosaveStore}, and goes back to sleep.
 *
 * <p><strong>Bounded memory.</strong> The queue has a single slot, not a
 * growing deque. {@link #enqueue} atomically swaps in the newest snapshot; an
 * older pending one is dropped and counted in {@link #droppedCoalescedCount()},
 * so an outdated snapshot is never written after a newer one.
 *
 * <p><strong>Shutdown.</strong> {@link #shutdown(long)} sets a stop flag, the
 * worker drains any pending snapshot after observing the flag, then releases
 * the latch.
 */
public final class EditorAutosaveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EditorAutosaveService.class);

    private final EditorAutosaveStore store;
    private final AtomicReference<PendingSnapshot> pending = new AtomicReference<>(null);
    /**
     * Wakeup channel poked for each new enqueue and once on shutdown to
     * promptly unblock the worker. With a {@link SynchronousQueue} the
     * producer hands over a token or, if the worker is not currently polling,
     * simply moves on; the worker's periodic poll timeout guarantees it
     * eventually sees the state.
     */
    private final SynchronousQueue<Object> wakeup = new SynchronousQueue<>();
    private static final Object WAKE = new Object();
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    private final AtomicLong lastWriteMillis = new AtomicLong(0L);
    private final AtomicLong droppedCoalesced = new AtomicLong(0L);
    private final CountDownLatch stopLatch = new CountDownLatch(1);
    private final Thread worker;

    public EditorAutosaveService(EditorAutosaveStore store) {
        this.store = Objects.requireNonNull(store, "store");
        this.worker = FlashReplayThreads.startVirtual("Flash Replay Editor Autosave", this::runLoop);
    }

    /**
     * Submits a serialised snapshot for the background writer. Non-blocking;
     * ignored once shutdown has begun. If a previous snapshot was still
     * pending, it is overwritten and the dropped-coalesced counter is bumped.
     */
    public void enqueue(UUID replayUuid, String json, long timestampMillis) {
        Objects.requireNonNull(replayUuid, "replayUuid");
        Objects.requireNonNull(json, "json");
        if (this.stopping.get()) {
            return;
        }
        // The swap is atomic. A non-null previous value was never written and is now lost.
        PendingSnapshot previous = this.pending.getAndSet(new PendingSnapshot(replayUuid, json, timestampMillis));
        if (previous != null) {
            this.droppedCoalesced.incrementAndGet();
        }
        // Non-blocking wake. If no consumer is currently polling the SynchronousQueue,
        // the offer fails and the worker will pick the change up on its next poll.
        this.wakeup.offer(WAKE);
    }

    private void runLoop() {
        try {
            while (true) {
                try {
                    // Block up to 50 ms waiting for a wake token so the worker
                    // doesn't spin while idle but still notices the stop flag.
                    this.wakeup.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupt) {
                    // Clears the interrupt flag so the next poll does not throw straight away.
                    // Interrupts never end the loop.
                    Thread.interrupted();
                }
                drainOnce();
                // Stops only once stopping is set and nothing is pending, so a queued snapshot is
                // written before exit.
                if (this.stopping.get() && this.pending.get() == null) {
                    break;
                }
            }
        } finally {
            // Final drain in case enqueue raced the stop-loop exit condition.
            drainOnce();
            // The latch is released only after the final drain, so shutdown waits for the last
            // write.
            this.stopLatch.countDown();
        }
    }

    private void drainOnce() {
        // Taking and clearing in one step gives this thread sole ownership of the snapshot.
        PendingSnapshot snapshot = this.pending.getAndSet(null);
        if (snapshot == null) {
            return;
        }
        try {
            this.store.writeSnapshot(snapshot.replayUuid(), snapshot.json(), snapshot.timestampMillis());
            // Updated only on success; 0 means no write has succeeded yet.
            this.lastWriteMillis.set(System.currentTimeMillis());
        } catch (IOException | RuntimeException exception) {
            // Keep the loop alive; a failed write is only logged.
            LOGGER.warn("Editor autosave write failed for replay {}", snapshot.replayUuid(), exception);
        }
    }

    /** How many pending snapshots were dropped because a newer one was
     * enqueued before they could be written. */
    public long droppedCoalescedCount() {
        return this.droppedCoalesced.get();
    }

    public long lastWriteMillis() {
        return this.lastWriteMillis.get();
    }

    /**
     * Signals the worker to flush and stop, then waits up to
     * {@code timeoutMillis} ms for the worker to confirm. Safe to call when
     * the worker has already been shut down.
     */
    public void shutdown(long timeoutMillis) {
        // Only the first caller sets the flag and wakes the worker. Later callers just wait on the
        // same latch.
        if (!this.stopping.compareAndSet(false, true)) {
            awaitStop(timeoutMillis);
            return;
        }
        this.wakeup.offer(WAKE);
        awaitStop(timeoutMillis);
    }

    private void awaitStop(long timeoutMillis) {
        try {
            // On timeout this only warns; the worker keeps running.
            if (!this.stopLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                LOGGER.warn("Editor autosave worker did not stop within {} ms", timeoutMillis);
            }
        } catch (InterruptedException interrupt) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private record PendingSnapshot(UUID replayUuid, String json, long timestampMillis) {
    }
}
