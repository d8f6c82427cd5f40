/*
 * Moves AutoCloseable items from producer threads to one virtual worker thread through a bounded
 * queue; the worker writes each item with the given ItemWriter and then closes it. submit blocks
 * in short offer attempts until space frees, finish stops intake and waits until the worker has
 * written everything already queued, and close stops intake, closes queued items unwritten and
 * waits. The first worker failure is stored and rethrown to the next submit or finish caller.
 * Whichever side ends up holding an item (rejecting submit, worker or drain) closes it.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FailurePropagation;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AsyncItemWriter<T extends AutoCloseable> implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/async-item-writer");
    /**
     * Bounds both each offer in submit and each poll in run, so producers and the worker re-check
     * the finishing flag and stored error at least this often instead of blocking indefinitely.
     */
    private static final long OFFER_TIMEOUT_MILLIS = 10;

    private final ArrayBlockingQueue<T> queue;
    /**
     * Set by finish, close, checkError and a failed write; once true, submit rejects new items and
     * the worker exits on its first empty poll.
     */
    private final AtomicBoolean finishing = new AtomicBoolean(false);
    private final AtomicReference<Throwable> error = new AtomicReference<>(null);
    /**
     * Counted down once, when run exits, so a zero count means the worker is gone and nothing more
     * will be taken from the queue.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private final ItemWriter<T> itemWriter;
    private final Thread thread;

    AsyncItemWriter(String threadName, int capacity, ItemWriter<T> itemWriter) {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.itemWriter = itemWriter;
        this.thread = FlashReplayThreads.startVirtual(threadName, this::run);
    }

    /**
     * The caller hands over the item: on every rejection path (stored error, finishing, interrupt)
     * it is closed here before the exception is thrown.
     */
    void submit(T item) {
        checkError(item);
        if (finishing.get() || finished.getCount() == 0) {
            closeQuietly(item);
            throw new IllegalStateException("Cannot submit after finish()");
        }
        // Retries in OFFER_TIMEOUT_MILLIS slices so a full queue cannot hide a worker failure or a
        // finish that arrives while waiting.
        while (true) {
            checkError(item);
            if (finishing.get() || finished.getCount() == 0) {
                closeQuietly(item);
                throw new IllegalStateException("Cannot submit after finish()");
            }
            try {
                if (queue.offer(item, OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    // finishing may have been set after the check above; the worker may already
                    // have exited, so take the item back if it has not claimed it.
                    if (finishing.get() && queue.remove(item)) {
                        closeQuietly(item);
                        throw new IllegalStateException("Cannot submit after finish()");
                    }
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                closeQuietly(item);
                throw new IllegalStateException("Interrupted while queueing async writer item", e);
            }
        }
    }

    /**
     * The error is checked before and after waiting: the second check surfaces a write failure
     * that happened while the worker drained the remaining items.
     */
    void finish() {
        checkError(null);
        finishing.set(true);
        awaitFinished(true);
        checkError(null);
    }

    @Override
    public void close() {
        // Queued items are drained and closed before waiting, so the worker is not made to write
        // them; unlike finish, a stored error is not rethrown and an interrupt only re-sets the
        // thread's flag.
        finishing.set(true);
        drainAndCloseQueuedItems();
        awaitFinished(false);
    }

    private void run() {
        try {
            // The loop ends only on a timed-out empty poll while finishing is set, so items queued
            // before finish are still written.
            while (true) {
                T item;
                try {
                    item = queue.poll(OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    error.compareAndSet(null, e);
                    return;
                }

                if (item != null) {
                    try {
                        itemWriter.write(item);
                    } catch (Throwable t) {
                        // Only the first failure is kept; setting finishing makes later submit
                        // calls reject instead of filling a queue nobody reads.
                        error.compareAndSet(null, t);
                        finishing.set(true);
                        return;
                    } finally {
                        closeQuietly(item);
                    }
                } else if (finishing.get()) {
                    return;
                }
            }
        } finally {
            // Closes items left behind by a failed write, an interrupt or a submit that raced the
            // exit, before finish and close callers are released.
            drainAndCloseQueuedItems();
            finished.countDown();
        }
    }

    private void awaitFinished(boolean throwOnInterrupt) {
        try {
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // finish passes true and reports the interrupt, close passes false and returns without
            // rethrowing.
            if (throwOnInterrupt) {
                throw new IllegalStateException("Interrupted while waiting for async writer to finish", e);
            }
        }
    }

    /**
     * The passed item is closed before rethrowing, since the caller will not get another chance to
     * hand it over.
     */
    private void checkError(T itemToClose) {
        Throwable t = error.get();
        if (t == null) {
            return;
        }
        finishing.set(true);
        if (itemToClose != null) {
            closeQuietly(itemToClose);
        }
        throw FailurePropagation.asRuntime(t);
    }

    private void drainAndCloseQueuedItems() {
        List<T> queued = new ArrayList<>();
        queue.drainTo(queued);
        for (T item : queued) {
            closeQuietly(item);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.error("Error while closing async writer item", e);
        }
    }

    @FunctionalInterface
    interface ItemWriter<T> {
        void write(T item) throws Exception;
    }
}
