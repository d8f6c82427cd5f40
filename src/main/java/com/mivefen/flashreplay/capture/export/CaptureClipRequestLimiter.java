/*
 * Throttles user-initiated capture clip saves. Requests are keyed by clip type and duration.
 * tryAcquire admits a key when it is not already pending, the global pending count is under the
 * cap, and its last acceptance is older than the cooldown; release must be called when the save
 * ends to free the slot. All methods are synchronized, so one instance can serve several threads.
 */
package com.mivefen.flashreplay.capture.export;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class CaptureClipRequestLimiter {
    private final int maxPendingRequests;
    private final long duplicateCooldownMillis;
    private final Map<Request, Integer> pendingRequests = new HashMap<>();
    /**
     * Acceptance times survive release and are cleared only by reset, so the cooldown counts from
     * when a save was accepted, not from when it finished.
     */
    private final Map<Request, Long> lastAcceptedAtMillis = new HashMap<>();
    private int pendingTotal;

    public CaptureClipRequestLimiter(int maxPendingRequests, Duration duplicateCooldown) {
        if (maxPendingRequests <= 0) {
            throw new IllegalArgumentException("maxPendingRequests must be positive");
        }
        this.maxPendingRequests = maxPendingRequests;
        Objects.requireNonNull(duplicateCooldown, "duplicateCooldown");
        if (duplicateCooldown.isNegative()) {
            throw new IllegalArgumentException("duplicateCooldown must not be negative");
        }
        this.duplicateCooldownMillis = duplicateCooldown.toMillis();
    }

    public synchronized Decision tryAcquire(Request request, long nowMillis) {
        Objects.requireNonNull(request, "request");
        // Checks run in order: a key still pending reports DUPLICATE_PENDING even if the cap or
        // cooldown would also refuse it.
        if (pendingRequests.containsKey(request)) {
            return Decision.DUPLICATE_PENDING;
        }
        if (pendingTotal >= maxPendingRequests) {
            return Decision.TOO_MANY_PENDING;
        }

        Long lastAccepted = lastAcceptedAtMillis.get(request);
        // Example: with a 2000 ms cooldown and acceptance at 10000, a retry at 11500 gets COOLDOWN
        // (1500 < 2000) and one at 12000 is accepted.
        if (lastAccepted != null && nowMillis - lastAccepted < duplicateCooldownMillis) {
            return Decision.COOLDOWN;
        }

        pendingRequests.put(request, 1);
        pendingTotal++;
        lastAcceptedAtMillis.put(request, nowMillis);
        return Decision.ACCEPTED;
    }

    public synchronized void release(Request request) {
        Objects.requireNonNull(request, "request");
        // Releasing a key that is not pending changes nothing; the floor at 0 keeps the total from
        // going negative.
        Integer count = pendingRequests.remove(request);
        if (count != null) {
            pendingTotal = Math.max(0, pendingTotal - count);
        }
    }

    public synchronized void reset() {
        pendingRequests.clear();
        lastAcceptedAtMillis.clear();
        pendingTotal = 0;
    }

    public enum Decision {
        ACCEPTED,
        DUPLICATE_PENDING,
        TOO_MANY_PENDING,
        COOLDOWN
    }

    public record Request(CaptureClipRecord.ClipType type, int durationSeconds) {
        public Request {
            Objects.requireNonNull(type, "type");
            if (durationSeconds <= 0) {
                throw new IllegalArgumentException("durationSeconds must be positive");
            }
        }
    }
}
