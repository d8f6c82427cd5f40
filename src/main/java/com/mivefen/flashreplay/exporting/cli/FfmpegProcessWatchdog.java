package com.mivefen.flashreplay.exporting.cli;

import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Watchdog thread that force-kills an ffmpeg process when the producer fails
 * to report progress via {@link #frameAccepted()} within
 * {@code perFrameTimeoutNanos}.
 *
 * <p>Threading model: a single daemon thread polls a {@link LongSupplier}
 * clock every {@code pollIntervalNanos} nanoseconds (at most 50 ms).  The
 * producer reseeds the deadline by calling {@link #frameAccepted()} after
 * each successful write; {@link #disarm()} flips the watchdog to
 * {@link #DISARMED} so a process that is finishing is not killed.  The clock
 * is injectable through the package-private constructor.
 */
public final class FfmpegProcessWatchdog implements AutoCloseable {
    /** Sentinel for "disarmed": the watchdog ignores the deadline. */
    static final long DISARMED = Long.MIN_VALUE;

    private final long perFrameTimeoutNanos;
    private final LongSupplier clock;
    private final Consumer<String> onStall;
    private final Runnable killAction;

    /**
     * Starts disarmed, so a started monitor never fires before the first frameAccepted().
     */
    private final AtomicLong lastProgressNanos = new AtomicLong(DISARMED);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean tripped = new AtomicBoolean(false);
    private final long pollIntervalNanos;

    private volatile Thread monitor;

    public FfmpegProcessWatchdog(long perFrameTimeoutNanos, Runnable killAction, Consumer<String> onStall) {
        this(perFrameTimeoutNanos, System::nanoTime, killAction, onStall);
    }

    FfmpegProcessWatchdog(
            long perFrameTimeoutNanos, LongSupplier clock, Runnable killAction, Consumer<String> onStall) {
        if (perFrameTimeoutNanos <= 0L) {
            throw new IllegalArgumentException("perFrameTimeoutNanos must be > 0: " + perFrameTimeoutNanos);
        }
        this.perFrameTimeoutNanos = perFrameTimeoutNanos;
        this.clock = clock;
        this.killAction = killAction;
        this.onStall = onStall;
        // The poll interval is the timeout capped at 50 ms: a 60 s timeout polls every 50 ms, and
        // a 10 ms timeout polls every 10 ms.
        this.pollIntervalNanos = Math.max(
                1L,
                Math.min(perFrameTimeoutNanos, java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(50L)));
    }

    static boolean isExpired(long now, long lastProgress, long timeoutNanos) {
        if (lastProgress == DISARMED) {
            return false;
        }
        // Subtracting before comparing keeps this correct across nanoTime wraparound. It uses >=,
        // so timeout 100 with last 0 expires at now 100.
        return now - lastProgress >= timeoutNanos;
    }

    public synchronized void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        Thread t = FlashReplayThreads.newPlatform(
                "Flash Replay FFmpeg Watchdog", this::monitorLoop);
        // Daemon, so a monitor that is never closed does not keep the JVM alive.
        t.setDaemon(true);
        this.monitor = t;
        t.start();
    }

    /** Reseats the deadline (typically after a successful frame write). */
    public void frameAccepted() {
        // Also re-arms after disarm(); a frame accepted after disarming starts a new deadline.
        lastProgressNanos.set(clock.getAsLong());
    }

    /**
     * Disarms the watchdog.  After this call, no kill fires until the next
     * {@link #frameAccepted}.  Idempotent.
     */
    public void disarm() {
        lastProgressNanos.set(DISARMED);
    }

    /** {@code true} iff the watchdog fired and destroyed the process. */
    public boolean tripped() {
        return tripped.get();
    }

    private void monitorLoop() {
        try {
            while (running.get()) {
                long last = lastProgressNanos.get();
                if (isExpired(clock.getAsLong(), last, perFrameTimeoutNanos)) {
                    // Fires at most once. The loop then returns, so the monitor never watches
                    // again and later frameAccepted() calls have no effect.
                    if (tripped.compareAndSet(false, true)) {
                        onStall.accept(
                                "ffmpeg made no progress for "
                                        + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(perFrameTimeoutNanos)
                                        + "ms; force-killing the process");
                        killAction.run();
                    }
                    return;
                }
                // Park may return early or spuriously; the loop simply rechecks running and the
                // deadline.
                LockSupportSleep.parkNanos(pollIntervalNanos);
            }
        } catch (RuntimeException e) {
            // Surface a stray clock or callback failure as a stall
            // notification instead of letting the monitor thread die silently.
            onStall.accept("watchdog monitor aborted: " + e);
        }
    }

    @Override
    public void close() {
        // Neither waits for the monitor nor resets tripped; a kill that already fired stays
        // visible through tripped().
        running.set(false);
        Thread t = this.monitor;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Tiny sleep shim over {@link LockSupport#parkNanos}, which returns
     * promptly when interrupted, so {@link #close()} wakes the thread.
     */
    private static final class LockSupportSleep {
        static void parkNanos(long nanos) {
            LockSupport.parkNanos(nanos);
        }
    }
}
