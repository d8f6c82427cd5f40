/*
 * Writes frames on a fixed set of platform worker threads fed from a bounded queue, recording each
 * written name by sequence number. A producer calls submit for each frame; it waits while the
 * queue is full and rethrows the first worker error. The producer then calls finish, which stops
 * intake, waits until every worker has emptied the queue and exited, and returns the names in
 * ascending sequence order. A shared finishing flag and first-error slot coordinate producer and
 * workers. Payloads are closed whether they are written, rejected or left queued.
 */
package com.mivefen.flashreplay.exporting.png;

import com.mivefen.flashreplay.FailurePropagation;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParallelFrameWriter<T extends AutoCloseable> implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/parallel-frame-writer");
    /**
     * Caps each wait in offer and poll, so the producer and the workers re-check the finishing
     * flag and the error slot at least this often.
     */
    private static final long POLL_TIMEOUT_MILLIS = 10L;

    @FunctionalInterface
    public interface FrameWriter<T> {
        String write(int sequenceNumber, T frame) throws Exception;
    }

    private record Frame<T>(int sequenceNumber, T payload) {
    }

    private final ArrayBlockingQueue<Frame<T>> queue;
    private final FrameWriter<T> frameWriter;
    private final AtomicBoolean finishing = new AtomicBoolean(false);
    private final AtomicReference<Throwable> error = new AtomicReference<>(null);
    /**
     * Sorted by sequence number, so values() come out in sequence order whichever worker finished
     * first; a repeated sequence number overwrites the earlier name.
     */
    private final Map<Integer, String> writtenFrameNames = new ConcurrentSkipListMap<>();
    private final List<Thread> workers;
    private final int capacity;
    /**
     * Counted down once by each worker when its loop exits for any reason, including an error.
     */
    private final CountDownLatch workersFinished;

    public ParallelFrameWriter(String threadPrefix, int requestedWorkers, int availableCores, int queueCapacity, FrameWriter<T> frameWriter) {
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity must be positive");
        }
        this.frameWriter = frameWriter;
        this.capacity = queueCapacity;
        this.queue = new ArrayBlockingQueue<>(queueCapacity);
        int workerCount = ParallelPngWriterPolicy.workerCount(requestedWorkers, availableCores);
        this.workersFinished = new CountDownLatch(workerCount);
        this.workers = new ArrayList<>(workerCount);
        for (int i = 0; i < workerCount; i++) {
            Thread worker = FlashReplayThreads.newPlatform(threadPrefix + "-" + (i + 1), this::run);
            workers.add(worker);
        }
        for (Thread worker : workers) {
            worker.start();
        }
    }

    public int workerCount() {
        return workers.size();
    }

    public void submit(int sequenceNumber, T frame) {
        // A pending worker error is thrown before the finishing check, and the frame is closed
        // because the caller has handed over its ownership.
        checkError(frame);
        if (finishing.get()) {
            closeQuietly(frame);
            throw new IllegalStateException("Cannot submit after finish()");
        }
        Frame<T> queued = new Frame<>(sequenceNumber, frame);
        while (true) {
            // Bounded admission: block when full, abort on a prior worker error.
            ParallelPngWriterPolicy.Admission admission =
                    ParallelPngWriterPolicy.admit(queue.size(), capacity, error.get() != null);
            // ABORT means an error was recorded, so checkError throws here; ACCEPT and BLOCK both
            // go on to the timed offer, which simply waits while the queue is full.
            if (admission == ParallelPngWriterPolicy.Admission.ABORT) {
                checkError(frame);
            }
            if (finishing.get()) {
                closeQuietly(frame);
                throw new IllegalStateException("Cannot submit after finish()");
            }
            try {
                // A timed offer instead of put lets the loop notice a worker error or finish()
                // arriving while the queue stays full.
                if (queue.offer(queued, POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    // finishing may have been set after the check above; workers may already have
                    // exited, so take the frame back if no worker has claimed it.
                    if (finishing.get() && queue.remove(queued)) {
                        closeQuietly(frame);
                        throw new IllegalStateException("Cannot submit after finish()");
                    }
                    return;
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before the frame is closed and the failure is
                // reported as an unchecked exception.
                Thread.currentThread().interrupt();
                closeQuietly(frame);
                throw new IllegalStateException("Interrupted while queueing frame", exception);
            }
        }
    }

    public List<String> finish() {
        // The first check throws before finishing is set if a worker already failed; the second
        // reports errors raised while the remaining queued frames were being written.
        checkError(null);
        finishing.set(true);
        awaitWorkers(true);
        checkError(null);
        return List.copyOf(writtenFrameNames.values());
    }

    /**
     * A snapshot that may be taken while writing is still running; it holds only the frames
     * completed so far.
     */
    public List<String> writtenFrameNames() {
        return List.copyOf(writtenFrameNames.values());
    }

    @Override
    public void close() {
        // Setting the flag and draining first means workers finish only the frame they already
        // hold, then exit on their next empty poll.
        finishing.set(true);
        drainAndCloseQueuedFrames();
        awaitWorkers(false);
    }

    private void run() {
        try {
            while (true) {
                Frame<T> frame;
                try {
                    frame = queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    error.compareAndSet(null, exception);
                    return;
                }
                if (frame == null) {
                    // A worker exits only once finishing is set and the queue is empty; an empty
                    // poll without finishing just loops.
                    if (finishing.get() && queue.isEmpty()) {
                        return;
                    }
                    continue;
                }
                try {
                    String name = frameWriter.write(frame.sequenceNumber(), frame.payload());
                    writtenFrameNames.put(frame.sequenceNumber(), name);
                } catch (Throwable throwable) {
                    // Only the first error is kept, and setting finishing makes further submits
                    // fail; other workers keep writing already queued frames and exit once the
                    // queue is empty.
                    error.compareAndSet(null, throwable);
                    finishing.set(true);
                    return;
                } finally {
                    // The payload is closed whether the write succeeded or threw.
                    closeQuietly(frame.payload());
                }
            }
        } finally {
            workersFinished.countDown();
        }
    }

    private void awaitWorkers(boolean throwOnInterrupt) {
        try {
            workersFinished.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            if (throwOnInterrupt) {
                throw new IllegalStateException("Interrupted while waiting for frame writers to finish", exception);
            }
        }
        // Runs after the workers exit, or right after an interrupt when throwOnInterrupt is false,
        // in which case workers may still be running.
        drainAndCloseQueuedFrames();
    }

    private void checkError(T frameToClose) {
        Throwable throwable = error.get();
        if (throwable == null) {
            return;
        }
        finishing.set(true);
        if (frameToClose != null) {
            closeQuietly(frameToClose);
        }
        // The error is never cleared, so every later submit or finish throws it again.
        throw FailurePropagation.asRuntime(throwable);
    }

    private void drainAndCloseQueuedFrames() {
        List<Frame<T>> queued = new ArrayList<>();
        queue.drainTo(queued);
        for (Frame<T> frame : queued) {
            closeQuietly(frame.payload());
        }
    }

    /**
     * Close failures are logged and swallowed, so they neither hide the exception being thrown nor
     * stop the caller.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception exception) {
            LOGGER.error("Error while closing frame payload", exception);
        }
    }
}
