/*
 * Counts failures per payload id and reports whether the current occurrence is still within a
 * per-id logging allowance, so repeated failures of one id keep being counted without being logged
 * every time.
 */
package com.mivefen.flashreplay.playback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReplayCustomPayloadFailureStats {
    private final int perIdLogCap;
    private final Map<String, AtomicInteger> failuresById = new ConcurrentHashMap<>();

    public ReplayCustomPayloadFailureStats(int perIdLogCap) {
        // A cap of zero or less is raised to 1, so the first occurrence of each id is always
        // reported as loggable.
        this.perIdLogCap = Math.max(1, perIdLogCap);
    }

    public boolean recordAndShouldLog(String payloadId) {
        int count = failuresById.computeIfAbsent(payloadId, id -> new AtomicInteger()).incrementAndGet();
        return count <= perIdLogCap;
    }

    public int failuresFor(String payloadId) {
        AtomicInteger counter = failuresById.get(payloadId);
        return counter == null ? 0 : counter.get();
    }

    public int distinctFailingPayloads() {
        return failuresById.size();
    }

    public int totalFailures() {
        int total = 0;
        for (AtomicInteger counter : failuresById.values()) {
            total += counter.get();
        }
        return total;
    }

    public void reset() {
        failuresById.clear();
    }
}
