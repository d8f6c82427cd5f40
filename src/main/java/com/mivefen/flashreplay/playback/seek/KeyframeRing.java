/*
 * Stores keyframes in a power-of-two slot array indexed by a write counter that only ever grows,
 * so each put lands at writeIdx & mask and overwrites the entry written capacity puts earlier.
 * Each slot also records the counter value it was written at, or -1 when empty. Eviction, snapshot
 * and age ordering rely on that record. put, the invalidate methods and eviction all keep
 * validCount and usedPayloadBytes in step with the non-null slots. Invalidation clears slots
 * without rewinding writeIdx, so readers scan the last capacity counter values and skip nulls.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Fixed-capacity ring of live keyframes with an optional payload byte budget.
 * Reads take no lock and may observe slightly stale slots.
 */
public final class KeyframeRing {
    /**
     * Must stay a power of two, because the constructor rejects anything else.
     */
    public static final int DEFAULT_CAPACITY = 128; // power of two
    private final int capacity;
    /**
     * For example, a capacity of 128 gives mask 127, and write index 130 maps to slot 130 & 127 =
     * 2.
     */
    private final int mask;
    private final Keyframe[] slots;
    /**
     * Holds the writeIdx value each slot was filled at, with -1 meaning empty. Ordering by this
     * value gives write age regardless of slot position.
     */
    private final long[] slotWriteOrder;
    /**
     * The two shorter constructors pass Long.MAX_VALUE, so the used byte total cannot exceed it
     * and eviction never runs.
     */
    private final long payloadBudgetBytes;
    private volatile long usedPayloadBytes = 0L;
    private volatile long writeIdx = 0L;
    private volatile int validCount = 0;

    public KeyframeRing() { this(DEFAULT_CAPACITY); }

    public KeyframeRing(int capacity) {
        this(capacity, Long.MAX_VALUE);
    }

    public KeyframeRing(int capacity, long payloadBudgetBytes) {
        // n & (n - 1) is zero only for powers of two: 8 & 7 = 0 is accepted, while 12 & 11 = 8 is
        // rejected.
        if (capacity <= 0 || (capacity & (capacity - 1)) != 0) {
            throw new IllegalArgumentException("KeyframeRing capacity must be a positive power of two; got " + capacity);
        }
        if (payloadBudgetBytes < 0) {
            throw new IllegalArgumentException("KeyframeRing byte budget must be non-negative; got "
                    + payloadBudgetBytes);
        }
        this.capacity = capacity;
        this.mask = capacity - 1;
        this.slots = new Keyframe[capacity];
        this.slotWriteOrder = new long[capacity];
        // Without the -1 fill, unused slots would read as write 0 and be picked as the oldest
        // entry or included by snapshot.
        Arrays.fill(slotWriteOrder, -1L);
        this.payloadBudgetBytes = payloadBudgetBytes;
    }

    /**
     * Writes the next slot, replacing whatever it held, then evicts the oldest
     * entries until the payload budget is met before publishing the write.
     */
    public void put(Keyframe kf) {
        if (kf == null) throw new IllegalArgumentException("KeyframeRing.put: keyframe must not be null");
        long idx = writeIdx;
        int slot = (int) (idx & mask);
        Keyframe previous = slots[slot];
        // A non-null previous slot means the ring has wrapped, so the displaced keyframe's bytes
        // come off the total before the new ones are added.
        if (previous != null) {
            usedPayloadBytes -= previous.estimatedFootprintBytes();
        }
        slots[slot] = kf;
        slotWriteOrder[slot] = idx;
        usedPayloadBytes += kf.estimatedFootprintBytes();
        // The count only grows when an empty slot is filled; overwriting keeps it unchanged.
        if (previous == null && validCount < capacity) {
            validCount++;
        }
        // Eviction runs before writeIdx advances. Readers bounded by writeIdx therefore never see
        // the new entry while the budget is still exceeded. With budget 100, an older 60-byte
        // entry and a new 70-byte entry total 130, so the 60-byte entry is evicted. A single entry
        // over budget is evicted too.
        evictOldestUntilWithinBudget();
        writeIdx = idx + 1;
    }

    /**
     * O(capacity) scan from the newest write, without locking; returns the
     * newest retained keyframe whose tick is at or before targetTick.
     */
    public @Nullable Keyframe nearestAtOrBefore(int targetTick) {
        // Reading writeIdx once fixes the scan window even if put runs concurrently.
        long endExclusive = writeIdx;
        if (endExclusive == 0) {
            return null;
        }
        // For example, with writeIdx 300 and capacity 128, indices 299 down to 172 are scanned;
        // older indices share slots with these.
        long start = Math.max(0L, endExclusive - capacity);
        for (long i = endExclusive - 1; i >= start; i--) {
            Keyframe kf = slots[(int) (i & mask)];
            // Returns the most recently written match. This is the highest qualifying tick only
            // when keyframes are put in rising tick order.
            if (kf != null && kf.tick() <= targetTick) {
                return kf;
            }
        }
        return null;
    }

    public @Nullable Keyframe latest() {
        long endExclusive = writeIdx;
        if (endExclusive == 0) return null;
        long start = Math.max(0L, endExclusive - capacity);
        for (long i = endExclusive - 1; i >= start; i--) {
            Keyframe kf = slots[(int) (i & mask)];
            if (kf != null) return kf;
        }
        return null;
    }

    /**
     * writeIdx is left unchanged, so later puts continue at the next slot and readers skip the
     * cleared ones.
     */
    public void invalidateAll() {
        Arrays.fill(slots, null);
        Arrays.fill(slotWriteOrder, -1L);
        validCount = 0;
        usedPayloadBytes = 0L;
    }

    /**
     * Drops every keyframe whose tick is at or after the given tick and
     * recomputes the retained count and payload bytes.
     */
    public void invalidateFrom(int tick) {
        int retained = 0;
        long payloadBytes = 0L;
        for (int i = 0; i < slots.length; i++) {
            Keyframe keyframe = slots[i];
            if (keyframe == null) continue;
            // For example, invalidateFrom(500) drops keyframes at ticks 500 and 620 but keeps one
            // at 480.
            if (keyframe.tick() >= tick) {
                slots[i] = null;
                slotWriteOrder[i] = -1L;
            } else {
                retained++;
                payloadBytes += keyframe.estimatedFootprintBytes();
            }
        }
        validCount = retained;
        usedPayloadBytes = payloadBytes;
    }

    public int capacity() { return capacity; }
    public int size() { return validCount; }
    /** Approximate ring-owned object/reference overhead plus retained keyframe payloads. */
    public long estimatedFootprintBytes() {
        // Fixed per-ring estimate plus one per slot; capacity 128 gives 48 + 2048 = 2096 bytes
        // before payloads.
        long ringOverhead = 48L + 16L * (long) capacity;
        return ringOverhead + usedPayloadBytes;
    }

    public List<Keyframe> snapshot() {
        // Slots whose write order is at or past this value belong to a put that has not yet
        // advanced writeIdx, so they are excluded.
        long publishedThrough = writeIdx;
        List<RetainedKeyframe> retained = new ArrayList<>(validCount);

        for (int i = 0; i < slots.length; i++) {
            Keyframe keyframe = slots[i];
            long writeOrder = slotWriteOrder[i];
            if (keyframe != null && writeOrder >= 0L && writeOrder < publishedThrough) {
                retained.add(new RetainedKeyframe(writeOrder, keyframe));
            }
        }

        // Sorting by write order returns the list oldest first, independent of slot position after
        // wrapping.
        retained.sort(Comparator.comparingLong(RetainedKeyframe::writeOrder));
        return retained.stream()
                .map(RetainedKeyframe::keyframe)
                .toList();
    }

    private void evictOldestUntilWithinBudget() {
        while (validCount > 0 && usedPayloadBytes > payloadBudgetBytes) {
            int slot = oldestRetainedSlot();
            // If no retained slot is found while validCount is still positive, both counters are
            // reset instead of looping forever.
            if (slot < 0) {
                validCount = 0;
                usedPayloadBytes = 0L;
                return;
            }
            Keyframe evicted = slots[slot];
            usedPayloadBytes -= evicted.estimatedFootprintBytes();
            slots[slot] = null;
            slotWriteOrder[slot] = -1L;
            validCount--;
        }
    }

    /**
     * Linear scan per evicted entry, so one put that evicts k entries costs about k × capacity
     * slot checks.
     */
    private int oldestRetainedSlot() {
        int oldestSlot = -1;
        long oldestWriteOrder = Long.MAX_VALUE;
        for (int i = 0; i < slots.length; i++) {
            Keyframe candidate = slots[i];
            long writeOrder = slotWriteOrder[i];
            if (candidate != null && writeOrder >= 0L && writeOrder < oldestWriteOrder) {
                oldestSlot = i;
                oldestWriteOrder = writeOrder;
            }
        }
        return oldestSlot;
    }

    private record RetainedKeyframe(long writeOrder, Keyframe keyframe) {}
}
