package com.mivefen.flashreplay.exporting.png;

/**
 * Pure policy for the parallel PNG writer.
 *
 * <p>The PNG writer pool is bounded to {@code availableCores - 1} (at least one). Admission is
 * bounded — a full queue blocks the producer (back-pressure) instead of growing without limit,
 * and a recorded worker error aborts further submissions so the export fails cleanly.
 */
public final class ParallelPngWriterPolicy {
    private ParallelPngWriterPolicy() {
    }

    /** Decision returned for each submitted frame. */
    public enum Admission { ACCEPT, BLOCK, ABORT }

    /**
     * Number of PNG writer workers to launch.
     *
     * @param requestedWorkers host's requested count; {@code <= 0} selects the conservative default of 1
     * @param availableCores   number of available cores on the host
     * @return the writer count, always {@code >= 1} and at most {@code max(1, availableCores - 1)}
     */
    public static int workerCount(int requestedWorkers, int availableCores) {
        // One core is left free when possible. For example, 8 cores and 16 requested give 7, and 1
        // core gives 1.
        int ceiling = Math.max(1, availableCores - 1);
        // Returns 1 even on many cores, so extra parallelism must be asked for.
        if (requestedWorkers <= 0) {
            return 1;
        }
        return Math.min(requestedWorkers, ceiling);
    }

    /**
     * Bounded admission for a queue of capacity {@code capacity} at depth {@code queueDepth}.
     *
     * @param queueDepth     current number of queued frames
     * @param capacity       hard queue capacity (back-pressure threshold)
     * @param priorErrorSeen whether a worker error has already been recorded
     * @return {@link Admission#ACCEPT} below capacity, {@link Admission#BLOCK} at capacity, and
     *         {@link Admission#ABORT} once an error was recorded (so the export fails cleanly)
     */
    public static Admission admit(int queueDepth, int capacity, boolean priorErrorSeen) {
        // Checked first, so an error aborts even when the queue has room.
        if (priorErrorSeen) {
            return Admission.ABORT;
        }
        // A depth above capacity also yields BLOCK.
        return queueDepth < capacity ? Admission.ACCEPT : Admission.BLOCK;
    }
}
