/*
 * Caches replay health classifications per source, runs them on an executor, and hands out a
 * lookup built only from results that have finished. Each currentResolver call with a project
 * schedules one classification for each new source key, snapshots the finished states, and drops
 * cache entries whose keys no longer appear in the project. A key holds the id, path, fingerprint,
 * tick count and versions, so a change to any of them yields a new key and a fresh classification.
 * Failed or rejected work completes with null, which the resolver reports as unknown, and it is
 * not retried while the key stays the same.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthState;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

final class CinematicSourceHealthCache {
    /**
     * Single-threaded executor built on a virtual-thread factory, so classifications run one at a
     * time in the order they were submitted.
     */
    private static final ExecutorService SOURCE_HEALTH_EXECUTOR = Executors.newSingleThreadExecutor(
            FlashReplayThreads.virtualThreadFactory("Flash Replay Source Health"));

    private final SourceHealthClassifier classifier;
    private final Executor executor;
    /**
     * A present key means the work has been queued or has finished; the value is the future
     * holding its result.
     */
    private final ConcurrentMap<SourceKey, CompletableFuture<ReplayHealthState>> healthBySource = new ConcurrentHashMap<>();

    /**
     * Classifier and executor are injectable; with Runnable::run as the executor, classification
     * finishes inside computeIfAbsent, so the first resolver already holds its state.
     */
    CinematicSourceHealthCache(SourceHealthClassifier classifier, Executor executor) {
        this.classifier = classifier;
        this.executor = executor;
    }

    static CinematicSourceHealthCache createDefault() {
        return new CinematicSourceHealthCache(CinematicSourceHealthCache::classifyReplaySource, SOURCE_HEALTH_EXECUTOR);
    }

    /**
     * The returned resolver reflects only results finished at the time of this call; later
     * completions appear in the next call's resolver.
     */
    Function<SourceReplayRef, ReplayHealthState> currentResolver(CinematicProject project) {
        Map<UUID, ReplayHealthState> snapshot = new HashMap<>();
        Set<SourceKey> activeKeys = new HashSet<>();

        for (SourceReplayRef source : project.sources) {
            SourceKey key = SourceKey.from(source);
            // Sources with no id or a blank path are never classified, and the resolver returns
            // null for them.
            if (key == null) {
                continue;
            }

            activeKeys.add(key);
            // computeIfAbsent schedules each key at most once, even when the project lists
            // duplicate sources.
            CompletableFuture<ReplayHealthState> future = healthBySource.computeIfAbsent(key, this::scheduleClassification);
            if (future.isDone()) {
                // getNow(null) never blocks here because the future is done; a null result from
                // failed work is left out of the snapshot.
                ReplayHealthState state = future.getNow(null);
                if (state != null) {
                    snapshot.put(key.sourceId(), state);
                }
            }
        }

        // Pruned entries are classified again if their key comes back later; work already running
        // is not cancelled.
        healthBySource.keySet().removeIf(key -> !activeKeys.contains(key));

        // Lookup goes by sourceId alone, so when two sources share an id the one processed later
        // overwrites the earlier entry in the snapshot.
        return source -> source.sourceId == null ? null : snapshot.get(source.sourceId);
    }

    /**
     * Both failure paths, an exception inside the classifier and a rejected submission, complete
     * the future with null.
     */
    private CompletableFuture<ReplayHealthState> scheduleClassification(SourceKey key) {
        CompletableFuture<ReplayHealthState> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    future.complete(classifier.classify(key.toSourceRef()));
                } catch (Throwable t) {
                    FlashReplay.LOGGER.warn("Failed to classify cinematic source replay health for {}", key.lastKnownPath(), t);
                    future.complete(null);
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when the executor refuses the task, for example after shutdown; the null
            // result stays cached for this key.
            future.complete(null);
        }
        return future;
    }

    @Nullable
    private static ReplayHealthState classifyReplaySource(SourceReplayRef source) {
        // SourceKey.from already filters blank paths, but this check keeps the classifier usable
        // on any ref it is handed.
        if (source.lastKnownPath == null || source.lastKnownPath.isBlank()) {
            return null;
        }
        return ReplayHealthClassifier.classify(Path.of(source.lastKnownPath)).state();
    }

    @FunctionalInterface
    interface SourceHealthClassifier {
        @Nullable
        ReplayHealthState classify(SourceReplayRef source);
    }

    /**
     * Record equality over all seven fields defines cache identity.
     */
    private record SourceKey(
            UUID sourceId,
            UUID replayUuid,
            String lastKnownPath,
            String contentFingerprint,
            int totalTicks,
            int dataVersion,
            int protocolVersion) {
        @Nullable
        private static SourceKey from(SourceReplayRef source) {
            if (source.sourceId == null || source.lastKnownPath == null || source.lastKnownPath.isBlank()) {
                return null;
            }
            return new SourceKey(
                    source.sourceId,
                    source.replayUuid,
                    source.lastKnownPath,
                    source.contentFingerprint,
                    source.totalTicks,
                    source.dataVersion,
                    source.protocolVersion);
        }

        /**
         * The worker gets a new ref built from the key's values rather than the project's object,
         * so later edits to the project's source do not reach a running classification.
         */
        private SourceReplayRef toSourceRef() {
            SourceReplayRef source = new SourceReplayRef();
            source.sourceId = sourceId;
            source.replayUuid = replayUuid;
            source.lastKnownPath = lastKnownPath;
            source.contentFingerprint = contentFingerprint;
            source.totalTicks = totalTicks;
            source.dataVersion = dataVersion;
            source.protocolVersion = protocolVersion;
            return source;
        }
    }
}
