/*
 * Keeps two independent tables, both guarded by the instance monitor: pins, each holding a reason
 * and a set of chunk names, and per-reference cache-miss counters. pin returns a handle whose
 * close removes only that pin. A chunk stays in pinnedChunkNames while any open pin names it. The
 * counters form a retry budget: recordCacheMiss increments a counter, canRetryCacheMiss compares
 * it with a limit and clearCacheMiss resets it to zero.
 */
package com.mivefen.flashreplay.capture.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks chunks that should not be deleted by rolling-buffer cleanup.
 */
public final class ChunkPinStore {
    private final Map<UUID, PinRecord> pinsById = new LinkedHashMap<>();
    private final Map<String, Integer> cacheMissesByRef = new LinkedHashMap<>();

    public synchronized Pin pin(String reason, Collection<String> chunkNames) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("Pin reason is required");
        }

        // Null and blank names are dropped and duplicates collapse. If nothing remains, the call
        // throws rather than creating an empty pin.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String chunkName : chunkNames) {
            if (chunkName != null && !chunkName.isBlank()) {
                names.add(chunkName);
            }
        }
        if (names.isEmpty()) {
            throw new IllegalArgumentException("At least one chunk must be pinned");
        }

        // A random id keeps two pins with the same reason and names separate, so closing one
        // leaves the other in force.
        UUID pinId = UUID.randomUUID();
        pinsById.put(pinId, new PinRecord(reason, Set.copyOf(names)));
        return new Pin(pinId, this);
    }

    public synchronized Set<String> pinnedChunkNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (PinRecord pin : pinsById.values()) {
            names.addAll(pin.chunkNames());
        }
        // Returns a snapshot, so later pins or releases do not change a set already handed out.
        return Set.copyOf(names);
    }

    public synchronized List<String> reasonsFor(String chunkName) {
        List<String> reasons = new ArrayList<>();
        for (PinRecord pin : pinsById.values()) {
            if (pin.chunkNames().contains(chunkName)) {
                reasons.add(pin.reason());
            }
        }
        // Each pin naming the chunk contributes its reason once, so the same reason can appear
        // several times. The list is sorted alphabetically, not in pin order.
        return reasons.stream().sorted(Comparator.naturalOrder()).toList();
    }

    /**
     * Records a cache miss for the given reference and returns the updated miss count.
     */
    public synchronized int recordCacheMiss(String cacheRef) {
        validateCacheRef(cacheRef);
        int misses = cacheMissesByRef.getOrDefault(cacheRef, 0) + 1;
        cacheMissesByRef.put(cacheRef, misses);
        return misses;
    }

    public synchronized int cacheMissesFor(String cacheRef) {
        validateCacheRef(cacheRef);
        return cacheMissesByRef.getOrDefault(cacheRef, 0);
    }

    public synchronized boolean canRetryCacheMiss(String cacheRef, int maxAttempts) {
        validateCacheRef(cacheRef);
        if (maxAttempts < 0) {
            throw new IllegalArgumentException("Max attempts must be non-negative");
        }
        // Example: with maxAttempts 3, retries are allowed at 0, 1 or 2 recorded misses and
        // refused at 3. With maxAttempts 0, a retry is never allowed.
        return cacheMissesByRef.getOrDefault(cacheRef, 0) < maxAttempts;
    }

    public synchronized void clearCacheMiss(String cacheRef) {
        validateCacheRef(cacheRef);
        cacheMissesByRef.remove(cacheRef);
    }

    private synchronized void release(UUID pinId) {
        pinsById.remove(pinId);
    }

    private static void validateCacheRef(String cacheRef) {
        if (cacheRef == null || cacheRef.isBlank()) {
            throw new IllegalArgumentException("Cache reference is required");
        }
    }

    private record PinRecord(String reason, Set<String> chunkNames) {
    }

    public static final class Pin implements AutoCloseable {
        private final UUID pinId;
        private final ChunkPinStore owner;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private Pin(UUID pinId, ChunkPinStore owner) {
            this.pinId = pinId;
            this.owner = owner;
        }

        @Override
        public void close() {
            // compareAndSet makes a second close a no-op, so each handle releases its pin at most
            // once, even across threads.
            if (closed.compareAndSet(false, true)) {
                owner.release(pinId);
            }
        }
    }
}
