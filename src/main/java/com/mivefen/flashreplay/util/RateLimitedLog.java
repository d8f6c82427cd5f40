/*
 * Per-key throttle for repeated log messages, kept in a static map shared by all callers. The
 * first three events for a key are always allowed; after that, at most one per 60-second window
 * passes, and the rest are counted as suppressed. drainSuppressed reads and clears that count, and
 * logSummary reports only keys that went past the immediate allowance.
 */
package com.mivefen.flashreplay.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public final class RateLimitedLog {
    private static final int IMMEDIATE_COUNT = 3;
    private static final long WINDOW_SECONDS = 60L;
    private static final long WINDOW_NS = TimeUnit.SECONDS.toNanos(WINDOW_SECONDS);

    private static final ConcurrentHashMap<String, State> STATES = new ConcurrentHashMap<>();

    private static final class State {
        final AtomicLong total = new AtomicLong(0);
        final AtomicLong pendingSuppressed = new AtomicLong(0);
        volatile long lastLogNs = Long.MIN_VALUE;
    }

    private RateLimitedLog() {
    }

    public static boolean shouldLog(String key) {
        State s = STATES.computeIfAbsent(key, k -> new State());
        long n = s.total.incrementAndGet();
        // Each of the first IMMEDIATE_COUNT events is logged and restarts the window.
        if (n <= IMMEDIATE_COUNT) {
            s.lastLogNs = System.nanoTime();
            return true;
        }
        long now = System.nanoTime();
        long last = s.lastLogNs;
        // Example: the fourth event 10 seconds after the third is suppressed, while one 61 seconds
        // after it is logged and restarts the window.
        if (now - last >= WINDOW_NS) {
            s.lastLogNs = now;
            return true;
        }
        s.pendingSuppressed.incrementAndGet();
        return false;
    }

    public static long drainSuppressed(String key) {
        State s = STATES.get(key);
        return (s != null) ? s.pendingSuppressed.getAndSet(0) : 0L;
    }

    public static void reset() {
        STATES.clear();
    }

    public static void logSummary(Logger logger, String componentName) {
        if (STATES.isEmpty()) return;
        STATES.forEach((key, s) -> {
            long total = s.total.get();
            // Keys that never left the immediate allowance had nothing suppressed, so they are
            // skipped.
            if (total <= IMMEDIATE_COUNT) return;
            long suppressed = s.pendingSuppressed.get();
            logger.info("[{}] rate-limited-log summary: key={} total_events={} suppressed_since_last_log={}",
                    componentName, key, total, suppressed);
        });
    }
}
