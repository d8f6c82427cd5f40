package com.mivefen.flashreplay.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the incremental/yielding terrain snapshot. Given the snapshotable
 * chunk list, it hands out batches of chunks per call so the caller can
 * interleave encoding with their own tick budget.
 *
 * <p>This class is deliberately not tied to any task scheduler — it's
 * {@link #start(java.util.List)} → {@link #nextBatch()} → {@link #isDone()}.
 * Whoever owns the recording session decides where to call it.
 */
public final class IncrementalChunkSnapshot {

    /** How many chunks to encode per {@link #nextBatch()} call by default. */
    public static final int DEFAULT_BATCH_SIZE = 64;
    /** Minimum batch size — don't let callers set zero or negative. */
    public static final int MIN_BATCH_SIZE = 1;

    /**
     * start copies the caller's list into this one, so later changes to that list do not alter the
     * batches.
     */
    private final List<Object> remaining = new ArrayList<>();
    private int batchSize = DEFAULT_BATCH_SIZE;
    private int totalChunks = 0;
    private int processedChunks = 0;
    private boolean active = false;

    /** Start incremental processing. Safe to call once per snapshot cycle. */
    public void start(List<?> chunks, int batchSize) {
        remaining.clear();
        remaining.addAll(chunks);
        // A requested batch size of 0 or less becomes 1.
        this.batchSize = Math.max(MIN_BATCH_SIZE, batchSize);
        this.totalChunks = chunks.size();
        this.processedChunks = 0;
        // An empty input is inactive at once. isDone stays false for it because totalChunks is 0.
        this.active = !remaining.isEmpty();
    }

    /** Convenience: start with the default batch size. */
    public void start(List<?> chunks) {
        start(chunks, DEFAULT_BATCH_SIZE);
    }

    public boolean isActive() { return active; }
    /**
     * False for an empty snapshot and after cancel. That is why nextBatch's empty return is the
     * dependable end signal.
     */
    public boolean isDone() { return totalChunks > 0 && processedChunks == totalChunks; }

    /**
     * Return the next batch of chunks and advance. Returns an empty list when
     * the snapshot is exhausted — callers should treat an empty return as the
     * "done" signal rather than {@link #isDone()} in hot paths.
     */
    public List<Object> nextBatch() {
        if (!active || remaining.isEmpty()) {
            active = false;
            return Collections.emptyList();
        }
        int n = Math.min(batchSize, remaining.size());
        // subList is a view, so the batch is copied before clearing the view removes those chunks
        // from remaining. For example, 150 chunks at batch size 64 give batches of 64, 64 and 22,
        // then empty.
        List<Object> batch = new ArrayList<>(remaining.subList(0, n));
        remaining.subList(0, n).clear();
        processedChunks += n;
        if (remaining.isEmpty()) active = false;
        return batch;
    }

    /** Snapshot progress as a simple record for HUD / log reporting. */
    public Progress progress() {
        // With no chunks the ratio reads 1.0, while Progress.done() stays false.
        return new Progress(processedChunks, totalChunks,
                totalChunks == 0 ? 1.0 : (double) processedChunks / (double) totalChunks);
    }

    public void cancel() {
        remaining.clear();
        active = false;
        totalChunks = 0;
        processedChunks = 0;
    }

    public record Progress(int processed, int total, double ratio) {
        public boolean done() { return total > 0 && processed == total; }
    }

    /** Peek the first pending chunk without consuming it. */
    @Nullable
    public Object peek() {
        return remaining.isEmpty() ? null : remaining.get(0);
    }
}
