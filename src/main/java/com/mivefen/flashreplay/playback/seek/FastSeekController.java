/*
 * Ties one replay's fast seek parts together: a warm keyframe cache filled through captureIfDue, a
 * side file beside the archive that loadSidecar reads into the cache and saveSidecar writes back,
 * and planning that picks either a warm keyframe or the segment snapshot as the seek base. The
 * source trust decision is fixed at construction; without a trusted source key the side file is
 * neither read nor written. The static preflightRestore asks KeyframeSeekBaseSelector for a base,
 * then runs identity, payload, cursor and delta checks and records the first failure in the plan.
 * The last restore result is kept for diagnostics.
 */
package com.mivefen.flashreplay.playback.seek;

import com.mivefen.flashreplay.FlashReplay;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Fast seek for one opened replay: owns the warm keyframe cache, loads and saves its side file, and
 * decides (preflight) whether a seek may restore a warm keyframe instead of replaying the chunk's
 * snapshot from the segment start.
 */
public final class FastSeekController {
    /**
     * Owned for the controller's lifetime; loadSidecar adds to its ring and saveSidecar writes a
     * snapshot of that ring.
     */
    private final KeyframeWarmCache warmCache;
    /**
     * Null when built without an archive path, which makes loadSidecar return 0 and saveSidecar do
     * nothing.
     */
    @Nullable
    private final Path sidecarPath;
    private final FastSeekSourceKey.TrustDecision sourceTrust;
    /**
     * Passed into plan(); in preflightRestore a false value rejects any selected keyframe before
     * every other check.
     */
    private boolean keyframeRestoreEnabled = true;
    /**
     * Never null: it starts as notAttempted and recordRestoreResult maps null back to
     * notAttempted.
     */
    private FastSeekRestoreResult lastRestoreResult = FastSeekRestoreResult.notAttempted();

    public FastSeekController(@Nullable Path replayArchivePath, FastSeekSourceKey.TrustDecision sourceTrust) {
        this.warmCache = new KeyframeWarmCache();
        this.sourceTrust = sourceTrust;
        this.sidecarPath = replayArchivePath == null ? null : FastSeekSidecarStore.sidecarPath(replayArchivePath);
    }

    /**
     * The offsets of the current chunk's action stream a keyframe cursor may point into
     * (inclusive).
     */
    public record CursorBounds(long minOffset, long maxOffset) {
        /**
         * Both ends are inclusive: with bounds 100..200, offsets 100 and 200 pass and 201 fails.
         */
        public boolean contains(long offset) {
            return offset >= minOffset && offset <= maxOffset;
        }
    }

    /**
     * Checks that the actions between a keyframe's cursor and the seek target can be replayed on
     * top of the restored keyframe. Returns null when no reader is available.
     */
    @FunctionalInterface
    public interface KeyframeDeltaValidator {
        /**
         * A null answer becomes KEYFRAME_READER_UNAVAILABLE; a non-replayable answer becomes
         * KEYFRAME_ACTION_DELTA_UNSAFE.
         */
        @Nullable
        KeyframeDeltaPreflight validate(Keyframe keyframe, int catchupTicks);
    }

    public static FastSeekPlan preflightRestore(
            KeyframeRing ring,
            int segmentStartTick,
            int targetTick,
            boolean keyframeRestoreEnabled,
            @Nullable FastSeekSourceKey currentSourceKey,
            @Nullable FastSeekChunkKey currentChunkKey,
            @Nullable CursorBounds cursorBounds) {
        // Without a validator, a keyframe passing the other checks is accepted without examining
        // its catch-up actions.
        return preflightRestore(ring, segmentStartTick, targetTick, keyframeRestoreEnabled,
                currentSourceKey, currentChunkKey, cursorBounds, null);
    }

    public static FastSeekPlan preflightRestore(
            KeyframeRing ring,
            int segmentStartTick,
            int targetTick,
            boolean keyframeRestoreEnabled,
            @Nullable FastSeekSourceKey currentSourceKey,
            @Nullable FastSeekChunkKey currentChunkKey,
            @Nullable CursorBounds cursorBounds,
            @Nullable KeyframeDeltaValidator deltaValidator) {
        // Any decision other than KEYFRAME becomes a segment-snapshot plan with
        // KEYFRAME_CACHE_MISS and no candidate.
        KeyframeSeekBaseSelector.Decision decision = KeyframeSeekBaseSelector.select(ring, segmentStartTick, targetTick);
        if (decision.kind() != KeyframeSeekBaseSelector.BaseKind.KEYFRAME) {
            return segment(segmentStartTick, targetTick, FastSeekPlan.FallbackReason.KEYFRAME_CACHE_MISS, null);
        }
        Keyframe keyframe = decision.keyframe();
        FastSeekPlan.FallbackReason reason = rejectKeyframe(keyframe, decision.catchupTicks(), keyframeRestoreEnabled,
                currentSourceKey, currentChunkKey, cursorBounds, deltaValidator);
        // A rejected keyframe is still attached to the fallback plan, so the plan names the
        // candidate that was turned down.
        if (reason != FastSeekPlan.FallbackReason.NONE) {
            return segment(segmentStartTick, targetTick, reason, keyframe);
        }
        // Base tick and catch-up ticks come from the selector's decision, not from
        // segmentStartTick.
        return new FastSeekPlan(FastSeekPlan.BaseKind.KEYFRAME, decision.baseTick(), decision.catchupTicks(),
                FastSeekPlan.FallbackReason.NONE, keyframe);
    }

    /**
     * Returns the first failing check in this order: restore switch, restorability, source
     * identity, chunk identity, payload, cursor bounds, action delta; NONE means all passed.
     */
    private static FastSeekPlan.FallbackReason rejectKeyframe(
            Keyframe keyframe,
            int catchupTicks,
            boolean keyframeRestoreEnabled,
            @Nullable FastSeekSourceKey currentSourceKey,
            @Nullable FastSeekChunkKey currentChunkKey,
            @Nullable CursorBounds cursorBounds,
            @Nullable KeyframeDeltaValidator deltaValidator) {
        if (!keyframeRestoreEnabled) return FastSeekPlan.FallbackReason.KEYFRAME_RESTORE_DISABLED;
        if (!keyframe.restorable()) return FastSeekPlan.FallbackReason.KEYFRAME_NOT_RESTORABLE;
        if (currentSourceKey == null) return FastSeekPlan.FallbackReason.SOURCE_FINGERPRINT_MISSING;
        FastSeekSourceKey keyframeSource = keyframe.sourceKey();
        if (keyframeSource == null) return FastSeekPlan.FallbackReason.KEYFRAME_SOURCE_UNTRUSTED;
        if (!keyframeSource.equals(currentSourceKey)) {
            // The same replay identifier with a different content fingerprint gives
            // SOURCE_FINGERPRINT_MISMATCH; any other difference, such as another identifier, gives
            // KEYFRAME_SOURCE_MISMATCH.
            return keyframeSource.replayIdentifier().equals(currentSourceKey.replayIdentifier())
                    && !keyframeSource.contentFingerprint().equals(currentSourceKey.contentFingerprint())
                    ? FastSeekPlan.FallbackReason.SOURCE_FINGERPRINT_MISMATCH
                    : FastSeekPlan.FallbackReason.KEYFRAME_SOURCE_MISMATCH;
        }
        if (currentChunkKey == null) return FastSeekPlan.FallbackReason.CHUNK_IDENTITY_MISSING;
        FastSeekChunkKey keyframeChunk = keyframe.chunkKey();
        if (keyframeChunk == null) return FastSeekPlan.FallbackReason.KEYFRAME_CHUNK_UNTRUSTED;
        if (!keyframeChunk.equals(currentChunkKey)) {
            // A matching name with a differing tick, size or hash gives CHUNK_IDENTITY_MISMATCH; a
            // different name gives KEYFRAME_CHUNK_MISMATCH.
            return keyframeChunk.chunkName().equals(currentChunkKey.chunkName())
                    ? FastSeekPlan.FallbackReason.CHUNK_IDENTITY_MISMATCH
                    : FastSeekPlan.FallbackReason.KEYFRAME_CHUNK_MISMATCH;
        }
        if (!KeyframePayloadReadiness.hasMinimumRestorePayload(keyframe)) {
            return FastSeekPlan.FallbackReason.KEYFRAME_PAYLOAD_INCOMPLETE;
        }
        // Missing bounds reject the keyframe, because its cursor cannot then be checked against
        // the current chunk's action stream.
        if (cursorBounds == null) return FastSeekPlan.FallbackReason.ACTION_CURSOR_INVALID;
        if (!cursorBounds.contains(keyframe.actionCursorOffset())) {
            return FastSeekPlan.FallbackReason.KEYFRAME_CURSOR_OUT_OF_BOUNDS;
        }
        // The delta check runs only when a validator is given, and it receives the selector's
        // catch-up tick count.
        if (deltaValidator != null) {
            KeyframeDeltaPreflight preflight = deltaValidator.validate(keyframe, catchupTicks);
            if (preflight == null) return FastSeekPlan.FallbackReason.KEYFRAME_READER_UNAVAILABLE;
            if (!preflight.replayable()) return FastSeekPlan.FallbackReason.KEYFRAME_ACTION_DELTA_UNSAFE;
        }
        return FastSeekPlan.FallbackReason.NONE;
    }

    private static FastSeekPlan segment(int segmentStartTick, int targetTick, FastSeekPlan.FallbackReason reason,
                                        @Nullable Keyframe candidate) {
        // Catch-up is clamped at zero: start 200 with target 150 gives 0 ticks, start 200 with
        // target 260 gives 60.
        return new FastSeekPlan(FastSeekPlan.BaseKind.SEGMENT_SNAPSHOT, segmentStartTick,
                Math.max(0, targetTick - segmentStartTick), reason, candidate);
    }

    @Nullable
    public FastSeekSourceKey sourceKey() {
        // Null when the source was rejected at construction; the reason stays available from
        // sourceTrustRejection.
        return sourceTrust.key().orElse(null);
    }

    public FastSeekTrustRejection sourceTrustRejection() {
        return sourceTrust.rejection();
    }

    public KeyframeWarmCache warmCache() {
        return warmCache;
    }

    public boolean isKeyframeRestoreEnabled() {
        return keyframeRestoreEnabled;
    }

    public void setKeyframeRestoreEnabled(boolean keyframeRestoreEnabled) {
        this.keyframeRestoreEnabled = keyframeRestoreEnabled;
    }

    /** Loads the keyframes persisted beside the archive for this exact source; a bad file is ignored. */
    public int loadSidecar() {
        FastSeekSourceKey sourceKey = sourceKey();
        // No path or no trusted source key means nothing is read and 0 is returned.
        if (sidecarPath == null || sourceKey == null) return 0;
        try {
            // The store receives the source key plus the cache's default capacity and payload
            // budget; each returned keyframe is then put into the ring in order.
            List<Keyframe> keyframes = FastSeekSidecarStore.load(sidecarPath, sourceKey,
                    KeyframeWarmCache.DEFAULT_CAPACITY, KeyframeWarmCache.DEFAULT_PAYLOAD_BUDGET_BYTES);
            for (Keyframe keyframe : keyframes) {
                warmCache.ring().put(keyframe);
            }
            // The count is of keyframes the store returned, not the ring's size, which also
            // includes anything already captured.
            return keyframes.size();
        } catch (IOException | RuntimeException exception) {
            FlashReplay.LOGGER.warn("[Flash Replay] Ignoring unreadable fast seek sidecar {}", sidecarPath, exception);
            return 0;
        }
    }

    /** Persists the restorable warm keyframes beside the archive. */
    public void saveSidecar() {
        FastSeekSourceKey sourceKey = sourceKey();
        // With no path, no trusted source or an empty ring, save is never called, so an existing
        // side file stays untouched.
        if (sidecarPath == null || sourceKey == null || warmCache.ring().size() == 0) return;
        try {
            // A snapshot of the ring is written, not the live ring; failures are only logged,
            // never propagated.
            FastSeekSidecarStore.save(sidecarPath, sourceKey, warmCache.ring().snapshot());
        } catch (IOException | RuntimeException exception) {
            FlashReplay.LOGGER.warn("[Flash Replay] Failed to save fast seek sidecar {}", sidecarPath, exception);
        }
    }

    public KeyframeWarmCache.CaptureStatus captureIfDue(int tick, long actionCursorOffset,
                                                         @Nullable FastSeekChunkKey.TrustDecision chunkTrust,
                                                         boolean eligible,
                                                         KeyframeWarmCache.RestorablePayloadSupplier payloadSupplier,
                                                         @Nullable Map<String, byte[]> blobs,
                                                         @Nullable Map<String, byte[]> blobFingerprints) {
        // A missing chunk decision yields a null key and is reported as MISSING_CHUNK_METADATA;
        // both rejection reasons are passed alongside the keys.
        FastSeekChunkKey chunkKey = chunkTrust == null ? null : chunkTrust.key().orElse(null);
        return warmCache.captureIfDue(tick, actionCursorOffset, sourceKey(), chunkKey, eligible, payloadSupplier,
                blobs, blobFingerprints, sourceTrust.rejection(),
                chunkTrust == null ? FastSeekTrustRejection.MISSING_CHUNK_METADATA : chunkTrust.rejection());
    }

    public FastSeekPlan plan(int segmentStartTick, int targetTick, @Nullable FastSeekChunkKey chunkKey,
                             @Nullable CursorBounds cursorBounds, @Nullable KeyframeDeltaValidator deltaValidator) {
        // Uses the controller's current restore switch and trusted source key; the chunk key and
        // bounds come from the caller.
        return warmCache.plan(segmentStartTick, targetTick, keyframeRestoreEnabled, sourceKey(), chunkKey,
                cursorBounds, deltaValidator);
    }

    public KeyframeWarmCache.Diagnostics diagnostics(int segmentStartTick, int targetTick,
                                                     @Nullable FastSeekChunkKey.TrustDecision chunkTrust,
                                                     @Nullable CursorBounds cursorBounds) {
        FastSeekChunkKey chunkKey = chunkTrust == null ? null : chunkTrust.key().orElse(null);
        // Unlike captureIfDue, a missing chunk decision passes a null rejection here and no delta
        // validator is given; the stored last restore result is attached to the returned
        // diagnostics.
        return warmCache.diagnosticsWithRestoreReadiness(segmentStartTick, targetTick, sourceKey(), chunkKey,
                        cursorBounds, null, sourceTrust.rejection(),
                        chunkTrust == null ? null : chunkTrust.rejection())
                .withRestoreResult(lastRestoreResult);
    }

    public void recordRestoreResult(FastSeekRestoreResult result) {
        this.lastRestoreResult = result == null ? FastSeekRestoreResult.notAttempted() : result;
    }

    public FastSeekRestoreResult lastRestoreResult() {
        return lastRestoreResult;
    }

    /** Compares the state reached by a warm restore with the state reached cold at the same tick. */
    public static FastSeekParityReport compareParity(@Nullable FastSeekStateFingerprint warm,
                                                     @Nullable FastSeekStateFingerprint cold) {
        // The report's compare receives the cold fingerprint first and the warm one second.
        return FastSeekParityReport.compare(cold, warm);
    }
}
