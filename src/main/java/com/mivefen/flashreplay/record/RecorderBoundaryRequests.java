/*
 * Collects callers waiting for a sealed chunk boundary and settles them as one batch. request()
 * registers a future under the lock. completeAll and failAll take the pending batch under the
 * lock, then settle the taken futures outside it. drainPending lets a caller take the batch now
 * and settle it later through the list-taking overloads.
 */
package com.mivefen.flashreplay.record;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

final class RecorderBoundaryRequests {
    private final List<CompletableFuture<Recorder.SealedChunkBoundary>> pending = new ArrayList<>();

    synchronized CompletableFuture<Recorder.SealedChunkBoundary> request() {
        CompletableFuture<Recorder.SealedChunkBoundary> future = new CompletableFuture<>();
        pending.add(future);
        return future;
    }

    synchronized boolean hasPendingBoundary() {
        return !pending.isEmpty();
    }

    void completeAll(Recorder.SealedChunkBoundary boundary) {
        completeAll(drain(), boundary);
    }

    void failAll(Throwable throwable) {
        failAll(drain(), throwable);
    }

    synchronized List<CompletableFuture<Recorder.SealedChunkBoundary>> drainPending() {
        return drain();
    }

    void completeAll(List<CompletableFuture<Recorder.SealedChunkBoundary>> futures,
                     Recorder.SealedChunkBoundary boundary) {
        for (CompletableFuture<Recorder.SealedChunkBoundary> future : futures) {
            future.complete(boundary);
        }
    }

    void failAll(List<CompletableFuture<Recorder.SealedChunkBoundary>> futures, Throwable throwable) {
        for (CompletableFuture<Recorder.SealedChunkBoundary> future : futures) {
            future.completeExceptionally(throwable);
        }
    }

    /**
     * Copies and clears in one locked step, so a future added concurrently by request() lands in
     * this batch or the next and is never dropped; with nothing pending the copy is empty.
     */
    private synchronized List<CompletableFuture<Recorder.SealedChunkBoundary>> drain() {
        List<CompletableFuture<Recorder.SealedChunkBoundary>> toComplete = List.copyOf(pending);
        pending.clear();
        return toComplete;
    }
}
