/*
 * Runs audio index builds on a background executor and publishes the latest result as an immutable
 * Snapshot that callers read back. request starts a build unless the same identity is already
 * loading or ready: it sets the snapshot to LOADING, cancels the previous task and submits a new
 * one. buildAndPublish then replaces the snapshot with READY or FAILED. A generation counter is
 * bumped under the instance lock by each new request and by close, so a finished build publishes
 * only if nothing newer happened since it was submitted.
 */
package com.mivefen.flashreplay.sound.index;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ReplayAudioIndexService implements AutoCloseable {
    public enum Status {
        IDLE,
        LOADING,
        READY,
        FAILED
    }

    public record Snapshot(
            Status status,
            String requestIdentity,
            ReplayAudioIndex index,
            List<String> warnings
    ) {
        /**
         * A null identity, index or warnings list is replaced with an empty string, an empty
         * zero-tick index or an empty list, so readers never see null fields.
         */
        public Snapshot {
            status = Objects.requireNonNull(status, "status");
            requestIdentity = requestIdentity == null ? "" : requestIdentity;
            index = index == null ? ReplayAudioIndex.empty(0) : index;
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        static Snapshot idle() {
            return new Snapshot(Status.IDLE, "", ReplayAudioIndex.empty(0), List.of());
        }
    }

    @FunctionalInterface
    public interface Builder {
        ReplayAudioIndex build(ReplayAudioIndexRequest request) throws Exception;
    }

    private final Builder builder;
    private final ExecutorService executor;
    /**
     * Incremented for each accepted request and on close. A build publishes only while this still
     * equals the value it captured.
     */
    private final AtomicLong generation = new AtomicLong();
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(Snapshot.idle());
    /**
     * The most recently submitted build. It is cancelled when superseded or closed, and awaitIdle
     * waits on it.
     */
    private volatile Future<?> latestTask;
    private volatile boolean closed;

    public ReplayAudioIndexService(Builder builder) {
        // The default executor has one platform thread, so builds run one at a time in submit
        // order.
        this(builder, Executors.newSingleThreadExecutor(
                Thread.ofPlatform().name("flashreplay-audio-index-", 0L).factory()
        ));
    }

    ReplayAudioIndexService(Builder builder, ExecutorService executor) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public Snapshot request(ReplayAudioIndexRequest request) {
        Objects.requireNonNull(request, "request");
        // After close, the current snapshot is returned unchanged and nothing is submitted.
        if (closed) {
            return snapshot.get();
        }
        Snapshot current = snapshot.get();
        // A repeat of an identity that is loading or ready returns the current snapshot. The same
        // identity in FAILED or IDLE starts a new build.
        if (request.requestIdentity().equals(current.requestIdentity())
                && (current.status() == Status.LOADING || current.status() == Status.READY)) {
            return current;
        }
        long requestedGeneration;
        // The generation bump and the LOADING snapshot happen under the same lock that
        // buildAndPublish uses, so an older build cannot publish between these two steps.
        synchronized (this) {
            requestedGeneration = generation.incrementAndGet();
            snapshot.set(new Snapshot(Status.LOADING, request.requestIdentity(), ReplayAudioIndex.empty(request.totalTicks()), List.of()));
        }
        Future<?> supersededTask = latestTask;
        if (supersededTask != null) {
            // cancel(true) interrupts a running build. Even if that build finishes anyway, its
            // stale generation stops it from publishing.
            supersededTask.cancel(true);
        }
        latestTask = executor.submit(() -> buildAndPublish(request, requestedGeneration));
        return snapshot.get();
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    private void buildAndPublish(ReplayAudioIndexRequest request, long requestedGeneration) {
        try {
            ReplayAudioIndex built = Objects.requireNonNull(builder.build(request), "builder result");
            synchronized (this) {
                // Only the build for the latest generation, before close, may set READY.
                if (!closed && generation.get() == requestedGeneration) {
                    snapshot.set(new Snapshot(Status.READY, request.requestIdentity(), built, built.warnings()));
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable failure) {
            synchronized (this) {
                if (!closed && generation.get() == requestedGeneration) {
                    // The warning is the exception message, or the simple class name when the
                    // message is null or blank. For example, a bare IllegalStateException gives
                    // "IllegalStateException".
                    String warning = failure.getMessage();
                    if (warning == null || warning.isBlank()) {
                        warning = failure.getClass().getSimpleName();
                    }
                    snapshot.set(new Snapshot(
                            Status.FAILED,
                            request.requestIdentity(),
                            ReplayAudioIndex.empty(request.totalTicks()),
                            List.of(warning)
                    ));
                }
            }
        }
    }

    boolean awaitIdle(long timeout, TimeUnit unit) throws Exception {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        // Loops because a new request can replace latestTask during the wait; it returns true only
        // once the task it waited on is still the latest. A cancelled task makes get throw
        // CancellationException, which propagates to the caller.
        while (true) {
            Future<?> observed = latestTask;
            if (observed == null) {
                return true;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                return false;
            }
            try {
                observed.get(remaining, TimeUnit.NANOSECONDS);
            } catch (TimeoutException timeoutException) {
                return false;
            }
            if (observed == latestTask) {
                return true;
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            // Bumping the generation stops any build still running from publishing after close.
            generation.incrementAndGet();
        }
        Future<?> task = latestTask;
        if (task != null) {
            task.cancel(true);
        }
        executor.shutdownNow();
        try {
            // Waits up to five seconds for the worker to stop. An interrupt during the wait ends
            // it early and restores the flag.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
