/*
 * Decides which capture chunks can be deleted so the rolling buffer stays within a tick window and
 * a byte budget. plan sorts chunks by start tick and derives a duration floor and a protected
 * floor. It first prunes sealed chunks that end below both floors, then prunes more, oldest first,
 * while the bytes still exceed the budget. Pinned, unsealed and current chunks are never chosen,
 * because canPrune gates both passes, and blockedByPins reports those that hold retention back.
 */
package com.mivefen.flashreplay.capture.chunk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class RollingRetentionManager {
    private RollingRetentionManager() {
    }

    public static RetentionPlan plan(
            List<CaptureChunkRef> chunks,
            RetentionPolicy policy,
            Set<String> pinnedChunks,
            @Nullable String currentChunkName
    ) {
        // Start-tick order makes both pruning passes oldest-first; the input list itself is left
        // untouched.
        List<CaptureChunkRef> ordered = chunks.stream()
                .sorted(Comparator.comparingInt(CaptureChunkRef::startTick))
                .toList();
        if (ordered.isEmpty()) {
            // With no chunks the plan is empty and every tick and byte total is zero.
            return new RetentionPlan(List.of(), 0, 0, 0L, List.of());
        }

        Set<String> pinned = pinnedChunks == null ? Set.of() : Set.copyOf(pinnedChunks);
        int retainedEndTick = ordered.stream().mapToInt(CaptureChunkRef::endTick).max().orElse(0);
        // Example: chunks ending at tick 300 with retainedTicks 150 give a floor of 150; a
        // negative retainedTicks counts as 0, so the floor equals the newest end tick.
        int durationFloor = Math.max(0, retainedEndTick - Math.max(0, policy.retainedTicks()));
        int protectedFloor = protectedFloor(ordered, pinned, currentChunkName);
        // Nothing at or after the first protected chunk's start is pruned by duration. Example:
        // sealed chunks 0-100 and 100-200 plus current chunk 200-300, with floor 150: the first
        // ends at 100 and is pruned, the second ends at 200 and stays.
        int pruneBeforeTick = Math.min(durationFloor, protectedFloor);

        List<CaptureChunkRef> prunable = new ArrayList<>();
        Set<String> prunedNames = new HashSet<>();
        for (CaptureChunkRef chunk : ordered) {
            if (chunk.endTick() <= pruneBeforeTick && canPrune(chunk, pinned, currentChunkName)) {
                prunable.add(chunk);
                prunedNames.add(chunk.chunkName());
            }
        }

        long retainedBytes = retainedBytes(ordered, prunedNames);
        // A maxBytes at or below zero turns the byte budget off, so the loop below exits on its
        // first check.
        long maxBytes = policy.maxBytes() <= 0L ? Long.MAX_VALUE : policy.maxBytes();
        // Byte pass: walks oldest first, skips chunks already pruned, starting at or after the
        // protected floor, or not prunable, and subtracts each pruned size until the bytes fit; it
        // can end still over budget.
        for (CaptureChunkRef chunk : ordered) {
            if (retainedBytes <= maxBytes) {
                break;
            }
            if (prunedNames.contains(chunk.chunkName())
                    || chunk.startTick() >= protectedFloor
                    || !canPrune(chunk, pinned, currentChunkName)) {
                continue;
            }
            prunable.add(chunk);
            prunedNames.add(chunk.chunkName());
            retainedBytes -= chunk.byteSize();
        }

        // If every chunk was pruned, the retained range collapses to the newest end tick.
        int retainedStartTick = ordered.stream()
                .filter(chunk -> !prunedNames.contains(chunk.chunkName()))
                .mapToInt(CaptureChunkRef::startTick)
                .min()
                .orElse(retainedEndTick);
        return new RetentionPlan(
                List.copyOf(prunable),
                retainedStartTick,
                retainedEndTick,
                retainedBytes,
                blockedByPins(ordered, pinned, currentChunkName, retainedBytes, maxBytes, durationFloor)
        );
    }

    /**
     * Earliest start tick among chunks that must stay: unsealed, pinned, or the current chunk.
     * With none of those it falls back to the end tick of the chunk that starts last.
     */
    private static int protectedFloor(List<CaptureChunkRef> chunks, Set<String> pinned, @Nullable String currentChunkName) {
        int floor = Integer.MAX_VALUE;
        for (CaptureChunkRef chunk : chunks) {
            if (chunk.sealed() && !pinned.contains(chunk.chunkName()) && !chunk.chunkName().equals(currentChunkName)) {
                continue;
            }
            floor = Math.min(floor, chunk.startTick());
        }
        return floor == Integer.MAX_VALUE ? chunks.getLast().endTick() : floor;
    }

    private static boolean canPrune(CaptureChunkRef chunk, Set<String> pinned, @Nullable String currentChunkName) {
        return chunk.sealed() && !pinned.contains(chunk.chunkName()) && !chunk.chunkName().equals(currentChunkName);
    }

    private static long retainedBytes(List<CaptureChunkRef> chunks, Set<String> prunedNames) {
        long bytes = 0L;
        for (CaptureChunkRef chunk : chunks) {
            if (!prunedNames.contains(chunk.chunkName())) {
                bytes += chunk.byteSize();
            }
        }
        return bytes;
    }

    /**
     * Lists pinned or current chunks whose end lies at or below the duration floor; while bytes
     * remain over budget, it lists every pinned or current chunk regardless of age.
     */
    private static List<String> blockedByPins(
            List<CaptureChunkRef> chunks,
            Set<String> pinned,
            @Nullable String currentChunkName,
            long retainedBytes,
            long maxBytes,
            int durationFloor
    ) {
        List<String> blockers = new ArrayList<>();
        for (CaptureChunkRef chunk : chunks) {
            if (!(pinned.contains(chunk.chunkName()) || chunk.chunkName().equals(currentChunkName))) {
                continue;
            }
            if (chunk.endTick() <= durationFloor || retainedBytes > maxBytes) {
                blockers.add(chunk.chunkName());
            }
        }
        return List.copyOf(blockers);
    }

    /**
     * retainedTicks is the window length subtracted from the newest end tick; maxBytes at or below
     * zero means no byte limit.
     */
    public record RetentionPolicy(int retainedTicks, long maxBytes) {
    }

    public record RetentionPlan(
            List<CaptureChunkRef> prunableChunks,
            int retainedStartTick,
            int retainedEndTick,
            long retainedBytes,
            List<String> blockedByPins
    ) {
        /**
         * The copies make the plan's lists unmodifiable snapshots.
         */
        public RetentionPlan {
            prunableChunks = List.copyOf(prunableChunks);
            blockedByPins = List.copyOf(blockedByPins);
        }
    }
}
