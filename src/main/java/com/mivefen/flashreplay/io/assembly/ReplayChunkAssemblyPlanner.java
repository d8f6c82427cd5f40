/*
 * Plans how member chunks merge into one assembled cache and which cached refs to warm up. plan
 * walks the source chunks in order and gives each distinct content hash one assembled id, counted
 * from 0 in order of first appearance. It also records each source ref's target id and tracks
 * which ids land at each position, so positions holding differing content come back as conflicts.
 * planWarmup is independent and keeps no state: it splits referenced refs into a capped load batch
 * and a list of missing refs, each with a retry verdict.
 */
package com.mivefen.flashreplay.io.assembly;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Deterministic dedup and reference planner for per-member chunks. Identical content owns one assembled cache id; later occurrences dereference to it.
 */
public final class ReplayChunkAssemblyPlanner {
    public record ChunkKey(String dimension, int chunkX, int chunkZ) {
        public ChunkKey {
            if (dimension == null || dimension.isBlank()) {
                throw new IllegalArgumentException("dimension must not be blank");
            }
        }
    }

    /**
     * Used as a map key in remap and in the warmup sets; record equality compares both the source
     * id and the cache id.
     */
    public record SourceCacheRef(String sourceId, int cacheId) {
        public SourceCacheRef {
            if (sourceId == null || sourceId.isBlank()) {
                throw new IllegalArgumentException("source id must not be blank");
            }
            if (cacheId < 0) {
                throw new IllegalArgumentException("cache id must be non-negative");
            }
        }
    }

    public record SourceChunk(String sourceId, int cacheId, ChunkKey chunk, String contentHash) {
        public SourceChunk {
            if (sourceId == null || sourceId.isBlank()) {
                throw new IllegalArgumentException("source id must not be blank");
            }
            if (cacheId < 0) {
                throw new IllegalArgumentException("cache id must be non-negative");
            }
            Objects.requireNonNull(chunk, "chunk");
            if (contentHash == null || contentHash.isBlank()) {
                throw new IllegalArgumentException("content hash must not be blank");
            }
        }
    }

    /**
     * sources is copied immutably; placement entries built inside plan carry an empty list, and
     * only the per-hash outputs list their sources.
     */
    public record OutputChunk(int assembledCacheId, ChunkKey chunk, String contentHash, List<SourceCacheRef> sources) {
        public OutputChunk {
            Objects.requireNonNull(chunk, "chunk");
            if (assembledCacheId < 0) {
                throw new IllegalArgumentException("assembled cache id must be non-negative");
            }
            if (contentHash == null || contentHash.isBlank()) {
                throw new IllegalArgumentException("content hash must not be blank");
            }
            sources = List.copyOf(sources);
        }
    }

    public record Conflict(ChunkKey chunk, List<Integer> assembledCacheIds) {
        public Conflict {
            Objects.requireNonNull(chunk, "chunk");
            assembledCacheIds = List.copyOf(assembledCacheIds);
        }
    }

    /**
     * Map.copyOf drops the insertion order of remap and rejects null keys or values.
     */
    public record Plan(List<OutputChunk> outputs, Map<SourceCacheRef, Integer> remap, List<Conflict> conflicts) {
        public Plan {
            outputs = List.copyOf(outputs);
            remap = Map.copyOf(remap);
            conflicts = List.copyOf(conflicts);
        }
    }

    public record MissingWarmupRef(SourceCacheRef source, int previousMisses, boolean retryable, String message) {
        public MissingWarmupRef {
            Objects.requireNonNull(source, "source");
            if (previousMisses < 0) {
                throw new IllegalArgumentException("previous misses must be non-negative");
            }
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("message must not be blank");
            }
        }
    }

    public record WarmupPlan(List<SourceCacheRef> toLoad, List<MissingWarmupRef> missing, boolean readOnly) {
        public WarmupPlan {
            toLoad = List.copyOf(toLoad);
            missing = List.copyOf(missing);
        }
    }

    private ReplayChunkAssemblyPlanner() {
    }

    public static Plan plan(List<SourceChunk> chunks) {
        Map<String, MutableOutput> outputsByHash = new LinkedHashMap<>();
        Map<SourceCacheRef, Integer> remap = new LinkedHashMap<>();
        Map<ChunkKey, Set<Integer>> idsByChunk = new LinkedHashMap<>();
        // Holds one entry per pair of position and assembled id; it feeds findConflicts only and
        // is not among the returned outputs.
        List<OutputChunk> placements = new ArrayList<>();
        for (SourceChunk chunk : chunks) {
            SourceCacheRef source = new SourceCacheRef(chunk.sourceId(), chunk.cacheId());
            // Dedup uses the hash alone, across positions. The lambda reads the map size before
            // insertion, so hashes h1, h2, h1 get ids 0, 1, 0, and each output keeps the position
            // of the first chunk with its hash.
            MutableOutput output = outputsByHash.computeIfAbsent(chunk.contentHash(),
                    hash -> new MutableOutput(outputsByHash.size(), chunk.chunk(), hash));
            output.add(source);
            // One entry per distinct content at each position, filed under the actual position.
            if (idsByChunk.computeIfAbsent(chunk.chunk(), key -> new LinkedHashSet<>()).add(output.assembledCacheId)) {
                placements.add(new OutputChunk(output.assembledCacheId, chunk.chunk(), chunk.contentHash(), List.of()));
            }
            // A source ref seen twice keeps the id from its last chunk.
            remap.put(source, output.assembledCacheId);
        }
        List<OutputChunk> outputs = new ArrayList<>();
        for (MutableOutput output : outputsByHash.values()) {
            outputs.add(output.toOutput());
        }
        return new Plan(outputs, remap, findConflicts(placements));
    }

    /**
     * Pure, read-only warmup planner. It reports loadable refs and missing refs with retry guidance without mutating source files or runtime state.
     */
    public static WarmupPlan planWarmup(
            Collection<SourceCacheRef> referenced,
            Set<SourceCacheRef> available,
            Map<SourceCacheRef, Integer> previousMisses,
            int maxBatchSize,
            int maxMissRetries
    ) {
        if (referenced == null) {
            throw new IllegalArgumentException("referenced refs must be present");
        }
        if (available == null) {
            throw new IllegalArgumentException("available refs must be present");
        }
        if (previousMisses == null) {
            throw new IllegalArgumentException("previous misses must be present");
        }
        if (maxBatchSize < 0) {
            throw new IllegalArgumentException("max batch size must be non-negative");
        }
        if (maxMissRetries < 0) {
            throw new IllegalArgumentException("max miss retries must be non-negative");
        }
        List<SourceCacheRef> toLoad = new ArrayList<>();
        List<MissingWarmupRef> missing = new ArrayList<>();
        // Removes repeated refs while keeping first-seen order, so each ref is judged once.
        LinkedHashSet<SourceCacheRef> uniqueRefs = new LinkedHashSet<>(referenced);
        for (SourceCacheRef ref : uniqueRefs) {
            if (available.contains(ref)) {
                // Available refs beyond maxBatchSize end up in neither list; a batch size of 0
                // loads nothing.
                if (toLoad.size() < maxBatchSize) {
                    toLoad.add(ref);
                }
                continue;
            }
            // A negative stored count is clamped to 0.
            int missCount = Math.max(0, previousMisses.getOrDefault(ref, 0));
            // With maxMissRetries 0 no miss is retryable; with 3, counts 0 to 2 are retryable and
            // 3 is not.
            boolean retryable = missCount < maxMissRetries;
            missing.add(new MissingWarmupRef(ref, missCount, retryable,
                    warmupMissMessage(ref, missCount, retryable, maxMissRetries)));
        }
        // readOnly is always true; nothing in this method writes to its inputs.
        return new WarmupPlan(toLoad, missing, true);
    }

    private static String warmupMissMessage(SourceCacheRef ref, int missCount, boolean retryable, int maxMissRetries) {
        String refLabel = ref.sourceId() + "#" + ref.cacheId();
        if (retryable) {
            // The message shows the upcoming attempt: missCount 1 with a maximum of 3 reads retry
            // 2/3.
            return "Referenced replay chunk cache id " + refLabel + " is missing; retry " + (missCount + 1)
                    + "/" + maxMissRetries;
        }
        return "Referenced replay chunk cache id " + refLabel + " is still missing after " + missCount + " attempts";
    }

    /**
     * Each entry is one distinct content at its own position, so several ids under one chunk key
     * mean differing content at that position.
     */
    private static List<Conflict> findConflicts(List<OutputChunk> outputs) {
        Map<ChunkKey, List<Integer>> idsByChunk = new LinkedHashMap<>();
        for (OutputChunk output : outputs) {
            idsByChunk.computeIfAbsent(output.chunk(), key -> new ArrayList<>())
                    .add(output.assembledCacheId());
        }
        List<Conflict> conflicts = new ArrayList<>();
        for (var entry : idsByChunk.entrySet()) {
            // For example, position (0, 0) holding hash h1 from one source and h2 from another
            // gives ids [0, 1] and one conflict; identical content at a position makes a single
            // entry and no conflict.
            if (entry.getValue().size() > 1) {
                conflicts.add(new Conflict(entry.getKey(), entry.getValue()));
            }
        }
        return conflicts;
    }

    /**
     * Gathers the refs that share one content hash until plan turns it into an OutputChunk.
     */
    private static final class MutableOutput {
        private final int assembledCacheId;
        private final ChunkKey chunk;
        private final String contentHash;
        private final List<SourceCacheRef> sources = new ArrayList<>();

        private MutableOutput(int assembledCacheId, ChunkKey chunk, String contentHash) {
            this.assembledCacheId = assembledCacheId;
            this.chunk = chunk;
            this.contentHash = contentHash;
        }

        private void add(SourceCacheRef source) {
            // A linear check keeps each ref once, in first-seen order.
            if (!sources.contains(source)) {
                sources.add(source);
            }
        }

        private OutputChunk toOutput() {
            return new OutputChunk(assembledCacheId, chunk, contentHash, sources);
        }
    }
}
