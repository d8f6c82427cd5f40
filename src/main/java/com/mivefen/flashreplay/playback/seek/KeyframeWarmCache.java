/*
 * Decides when to take periodic keyframe snapshots during playback, stores them in a KeyframeRing,
 * and exposes seek planning and diagnostics over that ring. Every captureIfDue overload funnels
 * into the ten-argument version, adapting plain byte suppliers into RestorablePayloadSupplier
 * lambdas that pair the bytes with a restorable flag. That final method checks eligibility,
 * identity keys, cadence and supplier presence in that order, and it calls the supplier only when
 * all four pass. Each outcome is recorded in last-attempt fields that diagnostics later report.
 * plan delegates to FastSeekController.preflightRestore over the ring. invalidateAll and
 * invalidateFrom trim both the ring and the cadence state, so capture can resume at the right
 * tick.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the passive warm-cache cadence decision used by FastSeekController.
 *
 * <p>Captures happen only when the caller supplies an explicit eligibility decision, a known
 * source/chunk identity, and a payload supplier, and only once the capture interval is due.</p>
 */
public final class KeyframeWarmCache {
    /**
     * Spacing between successful captures; with the no-argument constructor the first capture
     * becomes due at tick 100.
     */
    public static final int DEFAULT_CAPTURE_INTERVAL_TICKS = 100;
    /**
     * Maximum number of keyframes the default ring is built with.
     */
    public static final int DEFAULT_CAPACITY = 64;
    /**
     * Default payload byte budget handed to KeyframeRing; 268435456 bytes is 256 MiB.
     */
    public static final long DEFAULT_PAYLOAD_BUDGET_BYTES = 268435456L;

    /**
     * Single ring shared by capture, planning and diagnostics; ring() also hands it out directly.
     */
    private final KeyframeRing ring;
    private final int captureIntervalTicks;
    /**
     * Earliest tick at which a capture may proceed. It starts at the interval, so tick 0 is never
     * captured, and it moves forward after a capture or a failed capture. invalidateFrom can only
     * lower it.
     */
    private int nextCaptureTick;
    /**
     * -1 means no decision is recorded; it is reset to -1 by invalidation.
     */
    private int lastCaptureAttemptTick = -1;
    private CaptureStatus lastCaptureStatus;
    /**
     * Like the last-attempt fields, but never overwritten by SKIPPED_NOT_DUE, so diagnostics can
     * still show the last real outcome between due ticks.
     */
    private int lastMeaningfulCaptureTick = -1;
    private CaptureStatus lastMeaningfulCaptureStatus;
    /**
     * Non-null only when the most recent decision was SKIPPED_UNTRUSTED_SOURCE and the caller
     * passed rejections; every other decision resets both fields to null.
     */
    private FastSeekTrustRejection lastSourceTrustRejection;
    private FastSeekTrustRejection lastChunkTrustRejection;

    public KeyframeWarmCache() {
        this(new KeyframeRing(DEFAULT_CAPACITY, DEFAULT_PAYLOAD_BUDGET_BYTES),
                DEFAULT_CAPTURE_INTERVAL_TICKS);
    }

    public KeyframeWarmCache(KeyframeRing ring, int captureIntervalTicks) {
        if (ring == null) throw new IllegalArgumentException("Keyframe warm cache ring must not be null");
        // A zero or negative interval would leave nextCaptureTick unmoved or moving backwards
        // after each capture, so it is refused up front.
        if (captureIntervalTicks <= 0) {
            throw new IllegalArgumentException("Keyframe warm cache interval must be positive");
        }
        this.ring = ring;
        this.captureIntervalTicks = captureIntervalTicks;
        // With interval 100, ticks 0 to 99 report SKIPPED_NOT_DUE and tick 100 is the first that
        // can capture.
        this.nextCaptureTick = captureIntervalTicks;
    }

    /**
     * Simplest entry point: no blobs and restorable fixed to false, so keyframes captured through
     * it are never stored as restorable.
     */
    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      PayloadSupplier payloadSupplier) {
        return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey, eligible, payloadSupplier, null, false);
    }

    /**
     * Wraps plain payload bytes with the caller's explicit restorable flag.
     */
    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      PayloadSupplier payloadSupplier,
                                      @Nullable Map<String, byte[]> blobs,
                                      boolean restorable) {
        // A null supplier is passed on as null rather than wrapped, so the core method returns
        // REJECTED once the earlier checks pass.
        if (payloadSupplier == null) {
            return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey, eligible,
                    (RestorablePayloadSupplier) null, blobs);
        }
        // The wrapper is lazy: the caller's supplier runs only when the core method reaches the
        // capture step.
        return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey, eligible, () -> {
            byte[] payload = payloadSupplier.capturePayload();
            return new CapturedPayload(payload, restorable);
        }, blobs);
    }

    /**
     * The supplier is called only after the warm cache knows the caller supplied an explicit
     * eligible capture request, valid source/chunk identity, and that the interval is due.
     */
    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      RestorablePayloadSupplier payloadSupplier,
                                      @Nullable Map<String, byte[]> blobs) {
        // No trust rejections are available here, so an untrusted-source skip from this path
        // clears any previously stored ones.
        return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey,
                eligible, payloadSupplier, blobs, null, null);
    }

    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      PayloadSupplier payloadSupplier,
                                      @Nullable Map<String, byte[]> blobs,
                                      boolean restorable,
                                      @Nullable FastSeekTrustRejection sourceTrustRejection,
                                      @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // Same lazy adaptation as the eight-argument overload, but the caller's trust rejections
        // are kept for an untrusted-source skip.
        RestorablePayloadSupplier restorablePayloadSupplier = payloadSupplier == null ? null
                : () -> new CapturedPayload(payloadSupplier.capturePayload(), restorable);
        return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey, eligible,
                restorablePayloadSupplier, blobs, sourceTrustRejection, chunkTrustRejection);
    }

    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      RestorablePayloadSupplier payloadSupplier,
                                      @Nullable Map<String, byte[]> blobs,
                                      @Nullable FastSeekTrustRejection sourceTrustRejection,
                                      @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // Blob fingerprints are absent on this path, so the stored Keyframe receives null for
        // them.
        return captureIfDue(tick, actionCursorOffset, sourceKey, chunkKey, eligible,
                payloadSupplier, blobs, null, sourceTrustRejection, chunkTrustRejection);
    }

    /**
     * Core decision. Check order matters: ineligibility wins even on a tick that is not due, and
     * missing keys win over cadence. The supplier is invoked only after every check passes.
     */
    public CaptureStatus captureIfDue(int tick,
                                      long actionCursorOffset,
                                      @Nullable FastSeekSourceKey sourceKey,
                                      @Nullable FastSeekChunkKey chunkKey,
                                      boolean eligible,
                                      RestorablePayloadSupplier payloadSupplier,
                                      @Nullable Map<String, byte[]> blobs,
                                      @Nullable Map<String, byte[]> blobFingerprints,
                                      @Nullable FastSeekTrustRejection sourceTrustRejection,
                                      @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // Recorded as a meaningful decision but leaves nextCaptureTick alone, so capture happens
        // at the first eligible due tick after playback becomes eligible again.
        if (!eligible) {
            return rememberCaptureDecision(tick, CaptureStatus.SKIPPED_INELIGIBLE);
        }
        // Either key missing is enough. The caller's rejection reasons are stored for diagnostics,
        // and cadence is not advanced.
        if (sourceKey == null || chunkKey == null) {
            return rememberCaptureDecision(tick, CaptureStatus.SKIPPED_UNTRUSTED_SOURCE,
                    sourceTrustRejection, chunkTrustRejection);
        }
        // Example: nextCaptureTick 200 and tick 150 gives SKIPPED_NOT_DUE, which updates only the
        // last-attempt fields.
        if (tick < nextCaptureTick) {
            return rememberCaptureDecision(tick, CaptureStatus.SKIPPED_NOT_DUE);
        }
        // Cadence is not advanced here, so the very next due call tries again.
        if (payloadSupplier == null) {
            return rememberCaptureDecision(tick, CaptureStatus.REJECTED);
        }
        try {
            // The only place a supplier is invoked; its exceptions land in the catch below.
            CapturedPayload capturedPayload = payloadSupplier.capturePayload();
            // Uses the package-private accessor, so the array held by CapturedPayload is passed on
            // without the clone that payload() makes.
            byte[] encodedPayload = capturedPayload.payloadForWarmCacheStorage();
            // Both conditions must hold. A caller claiming restorable bytes that fail the
            // minimum-payload check under the current codec format is stored as non-restorable,
            // and a caller saying false is never upgraded.
            boolean restorable = capturedPayload.restorable()
                    && KeyframePayloadReadiness.hasMinimumRestorePayload(
                    KeyframePayloadCodec.FORMAT_VERSION, encodedPayload);
            // The keyframe is stamped with the capture tick and the current codec format version
            // alongside both identity keys.
            ring.put(new Keyframe(tick, actionCursorOffset, KeyframePayloadCodec.FORMAT_VERSION,
                    encodedPayload, blobs, sourceKey, chunkKey, restorable, blobFingerprints));
        } catch (Exception ignored) {
            nextCaptureTick = tick + captureIntervalTicks;
            return rememberCaptureDecision(tick, CaptureStatus.REJECTED);
        }
        // The next due tick is measured from the actual tick, not the previous due tick. A capture
        // at tick 130 with interval 100 makes 230 due, so late captures shift the schedule.
        nextCaptureTick = tick + captureIntervalTicks;
        return rememberCaptureDecision(tick, CaptureStatus.CAPTURED);
    }

    /**
     * Plans without any source or chunk key, cursor bounds or delta validator.
     */
    public FastSeekPlan plan(int segmentStartTick, int targetTick, boolean keyframeRestoreEnabled) {
        return plan(segmentStartTick, targetTick, keyframeRestoreEnabled, null, null, null);
    }

    public FastSeekPlan plan(int segmentStartTick,
                             int targetTick,
                             boolean keyframeRestoreEnabled,
                             @Nullable FastSeekSourceKey currentSourceKey,
                             @Nullable FastSeekChunkKey currentChunkKey,
                             @Nullable FastSeekController.CursorBounds cursorBounds) {
        return plan(segmentStartTick, targetTick, keyframeRestoreEnabled,
                currentSourceKey, currentChunkKey, cursorBounds, null);
    }

    public FastSeekPlan plan(int segmentStartTick,
                             int targetTick,
                             boolean keyframeRestoreEnabled,
                             @Nullable FastSeekSourceKey currentSourceKey,
                             @Nullable FastSeekChunkKey currentChunkKey,
                             @Nullable FastSeekController.CursorBounds cursorBounds,
                             @Nullable FastSeekController.KeyframeDeltaValidator deltaValidator) {
        // All planning goes through FastSeekController.preflightRestore with this cache's ring;
        // nothing here changes cadence or capture state.
        return FastSeekController.preflightRestore(ring, segmentStartTick, targetTick,
                keyframeRestoreEnabled, currentSourceKey, currentChunkKey,
                cursorBounds, deltaValidator);
    }

    /**
     * Diagnostics without keys or bounds; trust rejections come from the last recorded capture
     * decision.
     */
    public Diagnostics diagnostics(int segmentStartTick, int targetTick, boolean keyframeRestoreEnabled) {
        return diagnostics(segmentStartTick, targetTick, keyframeRestoreEnabled, null, null, null);
    }

    /**
     * Diagnostics for trusted source/chunk restore-readiness. This recalculates the read-only
     * restore plan to show whether a restore candidate would be usable; it does not restore or
     * mutate the ring.
     */
    public Diagnostics diagnosticsWithRestoreReadiness(int segmentStartTick,
                                                       int targetTick,
                                                       @Nullable FastSeekSourceKey currentSourceKey,
                                                       @Nullable FastSeekChunkKey currentChunkKey,
                                                       @Nullable FastSeekController.CursorBounds cursorBounds) {
        return diagnosticsWithRestoreReadiness(segmentStartTick, targetTick,
                currentSourceKey, currentChunkKey, cursorBounds, null);
    }

    public Diagnostics diagnosticsWithRestoreReadiness(int segmentStartTick,
                                                       int targetTick,
                                                       @Nullable FastSeekSourceKey currentSourceKey,
                                                       @Nullable FastSeekChunkKey currentChunkKey,
                                                       @Nullable FastSeekController.CursorBounds cursorBounds,
                                                       @Nullable FastSeekController.KeyframeDeltaValidator deltaValidator) {
        // Passes null rejections, which become the reported rejections instead of the stored ones.
        return diagnosticsWithRestoreReadiness(segmentStartTick, targetTick, currentSourceKey,
                currentChunkKey, cursorBounds, deltaValidator, null, null);
    }

    /**
     * The normal plan uses linear planning without keys; restore-readiness is recalculated with
     * both source and chunk identity and keyframe restore enabled.
     */
    public Diagnostics diagnosticsWithRestoreReadiness(int segmentStartTick,
                                                       int targetTick,
                                                       @Nullable FastSeekSourceKey currentSourceKey,
                                                       @Nullable FastSeekChunkKey currentChunkKey,
                                                       @Nullable FastSeekController.CursorBounds cursorBounds,
                                                       @Nullable FastSeekController.KeyframeDeltaValidator deltaValidator,
                                                       @Nullable FastSeekTrustRejection sourceTrustRejection,
                                                       @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // The main plan uses restore disabled and no keys, giving the linear baseline. The
        // readiness plan uses restore enabled with the keys, so restoreSavedTicks compares those
        // two.
        return diagnostics(segmentStartTick, targetTick, false, null, null, null,
                plan(segmentStartTick, targetTick, true, currentSourceKey, currentChunkKey,
                        cursorBounds, deltaValidator),
                sourceTrustRejection, chunkTrustRejection);
    }

    public Diagnostics diagnostics(int segmentStartTick,
                                   int targetTick,
                                   boolean keyframeRestoreEnabled,
                                   @Nullable FastSeekSourceKey currentSourceKey,
                                   @Nullable FastSeekChunkKey currentChunkKey,
                                   @Nullable FastSeekController.CursorBounds cursorBounds) {
        return diagnostics(segmentStartTick, targetTick, keyframeRestoreEnabled,
                currentSourceKey, currentChunkKey, cursorBounds, null);
    }

    /**
     * Supplies the rejections stored by the last capture decision when the caller gives none
     * explicitly.
     */
    private Diagnostics diagnostics(int segmentStartTick,
                                    int targetTick,
                                    boolean keyframeRestoreEnabled,
                                    @Nullable FastSeekSourceKey currentSourceKey,
                                    @Nullable FastSeekChunkKey currentChunkKey,
                                    @Nullable FastSeekController.CursorBounds cursorBounds,
                                    @Nullable FastSeekPlan restoreReadinessPlan) {
        return diagnostics(segmentStartTick, targetTick, keyframeRestoreEnabled, currentSourceKey,
                currentChunkKey, cursorBounds, restoreReadinessPlan, lastSourceTrustRejection, lastChunkTrustRejection);
    }

    private Diagnostics diagnostics(int segmentStartTick,
                                    int targetTick,
                                    boolean keyframeRestoreEnabled,
                                    @Nullable FastSeekSourceKey currentSourceKey,
                                    @Nullable FastSeekChunkKey currentChunkKey,
                                    @Nullable FastSeekController.CursorBounds cursorBounds,
                                    @Nullable FastSeekPlan restoreReadinessPlan,
                                    @Nullable FastSeekTrustRejection sourceTrustRejection,
                                    @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // latestTick is reported as -1 when the ring holds nothing.
        Keyframe latest = ring.latest();
        // The plan field is recomputed through the six-argument plan, so no delta validator
        // applies to it. restoreResult always starts null and is attached later with
        // withRestoreResult.
        return new Diagnostics(
                ring.size(),
                ring.capacity(),
                latest == null ? -1 : latest.tick(),
                ring.estimatedFootprintBytes(),
                lastCaptureAttemptTick,
                lastCaptureStatus,
                lastMeaningfulCaptureTick,
                lastMeaningfulCaptureStatus,
                plan(segmentStartTick, targetTick, keyframeRestoreEnabled,
                        currentSourceKey, currentChunkKey, cursorBounds),
                restoreReadinessPlan,
                sourceTrustRejection,
                chunkTrustRejection,
                null
        );
    }

    /**
     * Returns the cache to its constructed state: empty ring, first capture due at
     * captureIntervalTicks, no recorded decisions or rejections.
     */
    public void invalidateAll() {
        ring.invalidateAll();
        nextCaptureTick = captureIntervalTicks;
        lastCaptureAttemptTick = -1;
        lastCaptureStatus = null;
        lastMeaningfulCaptureTick = -1;
        lastMeaningfulCaptureStatus = null;
        lastSourceTrustRejection = null;
        lastChunkTrustRejection = null;
    }

    /**
     * Example: nextCaptureTick 300 and invalidateFrom(250) lowers it to 250, so a replay back over
     * 250 can capture there. A due tick already below the cut is left unchanged, and stored trust
     * rejections are kept.
     */
    public void invalidateFrom(int tick) {
        ring.invalidateFrom(tick);
        if (nextCaptureTick > tick) {
            nextCaptureTick = tick;
        }
        // Only decisions at or after the cut tick are forgotten; earlier ones still describe
        // retained history.
        if (lastCaptureAttemptTick >= tick) {
            lastCaptureAttemptTick = -1;
            lastCaptureStatus = null;
        }
        if (lastMeaningfulCaptureTick >= tick) {
            lastMeaningfulCaptureTick = -1;
            lastMeaningfulCaptureStatus = null;
        }
    }

    /**
     * Direct access to the ring; changes made through it do not touch nextCaptureTick or the
     * recorded decisions.
     */
    public KeyframeRing ring() {
        return ring;
    }

    public int captureIntervalTicks() {
        return captureIntervalTicks;
    }

    /**
     * Same comparison as the cadence check in captureIfDue, but without recording anything.
     */
    public boolean isCaptureDue(int tick) {
        return tick >= nextCaptureTick;
    }

    /**
     * CAPTURED and REJECTED advance the cadence except when REJECTED comes from a null supplier;
     * the SKIPPED values never advance it.
     */
    public enum CaptureStatus {
        CAPTURED,
        SKIPPED_NOT_DUE,
        SKIPPED_INELIGIBLE,
        SKIPPED_UNTRUSTED_SOURCE,
        REJECTED
    }

    /** Opaque bytes plus an explicit local decision about whether they are restore-capable. */
    public record CapturedPayload(byte[] payload, boolean restorable) {
        /**
         * Only null is refused; an empty array is accepted here and is judged later by the
         * readiness check.
         */
        public CapturedPayload {
            if (payload == null) {
                throw new IllegalArgumentException("Captured keyframe payload must not be null");
            }
        }

        /**
         * Returns a fresh copy on each call, so callers cannot alter bytes held in the record
         * through this accessor.
         */
        public byte[] payload() {
            return payload.clone();
        }

        /**
         * Package-private and uncopied, used by captureIfDue to hand the bytes to Keyframe.
         */
        byte[] payloadForWarmCacheStorage() {
            return payload;
        }
    }

    private CaptureStatus rememberCaptureDecision(int tick, CaptureStatus status) {
        return rememberCaptureDecision(tick, status, null, null);
    }

    /** Records the latest decision; SKIPPED_NOT_DUE does not replace the last meaningful one. */
    private CaptureStatus rememberCaptureDecision(int tick,
                                                  CaptureStatus status,
                                                  @Nullable FastSeekTrustRejection sourceTrustRejection,
                                                  @Nullable FastSeekTrustRejection chunkTrustRejection) {
        // Every decision overwrites the rejection fields, so passing nulls clears rejections
        // stored earlier.
        lastCaptureAttemptTick = tick;
        lastCaptureStatus = status;
        lastSourceTrustRejection = sourceTrustRejection;
        lastChunkTrustRejection = chunkTrustRejection;
        // Skips the meaningful fields only for not-due calls, which happen on most ticks between
        // captures.
        if (status != CaptureStatus.SKIPPED_NOT_DUE) {
            lastMeaningfulCaptureTick = tick;
            lastMeaningfulCaptureStatus = status;
        }
        return status;
    }

    /**
     * Snapshot of cache state for display; tick fields use -1 when nothing is known.
     */
    public record Diagnostics(
            int retainedKeyframes,
            int capacity,
            int latestTick,
            long estimatedFootprintBytes,
            int lastCaptureAttemptTick,
            @Nullable CaptureStatus lastCaptureStatus,
            int lastMeaningfulCaptureTick,
            @Nullable CaptureStatus lastMeaningfulCaptureStatus,
            FastSeekPlan plan,
            @Nullable FastSeekPlan restoreReadinessPlan,
            @Nullable FastSeekTrustRejection sourceTrustRejection,
            @Nullable FastSeekTrustRejection chunkTrustRejection,
            @Nullable FastSeekRestoreResult restoreResult
    ) {
        public Diagnostics(
                int retainedKeyframes,
                int capacity,
                int latestTick,
                long estimatedFootprintBytes,
                int lastCaptureAttemptTick,
                @Nullable CaptureStatus lastCaptureStatus,
                FastSeekPlan plan
        ) {
            // Shorter constructors copy the last attempt into the meaningful fields and leave
            // readiness, rejections and restore result null.
            this(retainedKeyframes, capacity, latestTick, estimatedFootprintBytes,
                    lastCaptureAttemptTick, lastCaptureStatus,
                    lastCaptureAttemptTick, lastCaptureStatus, plan, null, null, null, null);
        }

        public Diagnostics(
                int retainedKeyframes,
                int capacity,
                int latestTick,
                long estimatedFootprintBytes,
                int lastCaptureAttemptTick,
                @Nullable CaptureStatus lastCaptureStatus,
                FastSeekPlan plan,
                @Nullable FastSeekPlan restoreReadinessPlan
        ) {
            this(retainedKeyframes, capacity, latestTick, estimatedFootprintBytes,
                    lastCaptureAttemptTick, lastCaptureStatus,
                    lastCaptureAttemptTick, lastCaptureStatus, plan, restoreReadinessPlan, null, null, null);
        }

        public Diagnostics(
                int retainedKeyframes,
                int capacity,
                int latestTick,
                long estimatedFootprintBytes,
                int lastCaptureAttemptTick,
                @Nullable CaptureStatus lastCaptureStatus,
                int lastMeaningfulCaptureTick,
                @Nullable CaptureStatus lastMeaningfulCaptureStatus,
                FastSeekPlan plan
        ) {
            this(retainedKeyframes, capacity, latestTick, estimatedFootprintBytes,
                    lastCaptureAttemptTick, lastCaptureStatus,
                    lastMeaningfulCaptureTick, lastMeaningfulCaptureStatus, plan, null, null, null, null);
        }

        /**
         * Keeps separate meaningful fields and trust rejections but still has no readiness plan or
         * restore result.
         */
        public Diagnostics(
                int retainedKeyframes,
                int capacity,
                int latestTick,
                long estimatedFootprintBytes,
                int lastCaptureAttemptTick,
                @Nullable CaptureStatus lastCaptureStatus,
                int lastMeaningfulCaptureTick,
                @Nullable CaptureStatus lastMeaningfulCaptureStatus,
                FastSeekPlan plan,
                @Nullable FastSeekTrustRejection sourceTrustRejection,
                @Nullable FastSeekTrustRejection chunkTrustRejection
        ) {
            this(retainedKeyframes, capacity, latestTick, estimatedFootprintBytes,
                    lastCaptureAttemptTick, lastCaptureStatus,
                    lastMeaningfulCaptureTick, lastMeaningfulCaptureStatus, plan, null,
                    sourceTrustRejection, chunkTrustRejection, null);
        }

        /**
         * Records are immutable, so attaching a restore result builds a copy with every other
         * field unchanged.
         */
        public Diagnostics withRestoreResult(@Nullable FastSeekRestoreResult restoreResult) {
            return new Diagnostics(
                    retainedKeyframes,
                    capacity,
                    latestTick,
                    estimatedFootprintBytes,
                    lastCaptureAttemptTick,
                    lastCaptureStatus,
                    lastMeaningfulCaptureTick,
                    lastMeaningfulCaptureStatus,
                    plan,
                    restoreReadinessPlan,
                    sourceTrustRejection,
                    chunkTrustRejection,
                    restoreResult
            );
        }

        /** Target tick represented by the supplied base tick plus requested catch-up ticks. */
        public int targetTick() {
            // Example: baseTick 40 with catchupTicks 60 gives target 100.
            return plan.baseTick() + plan.catchupTicks();
        }

        /**
         * Keyframe candidate tick from the restore-readiness plan, or -1 when there is none.
         */
        public int restoreCandidateTick() {
            // Without a readiness plan there is no candidate to report.
            if (restoreReadinessPlan == null) return -1;
            if (restoreReadinessPlan.keyframeCandidate() != null) {
                return restoreReadinessPlan.keyframeCandidate().tick();
            }
            // Falls back to the plan's base tick when no explicit candidate exists but the plan
            // already starts from a keyframe.
            return restoreReadinessPlan.baseKind() == FastSeekPlan.BaseKind.KEYFRAME
                    ? restoreReadinessPlan.baseTick()
                    : -1;
        }

        /** Estimated catch-up ticks from the warm-cache candidate to the same target tick. */
        public int restoreCandidateCatchupTicks() {
            int candidateTick = restoreCandidateTick();
            if (candidateTick < 0) return -1;
            // Example: target 100 and candidate 80 gives 20. A candidate after the target is
            // clamped to 0.
            return Math.max(0, targetTick() - candidateTick);
        }

        /** Estimated ticks the restore-readiness candidate could save versus the current plan. */
        public int restoreSavedTicks() {
            int candidateCatchupTicks = restoreCandidateCatchupTicks();
            if (candidateCatchupTicks < 0) return 0;
            // Example: current plan catch-up 60 and candidate catch-up 20 saves 40. With no
            // candidate, or a candidate that is no better, the result is 0.
            return Math.max(0, plan.catchupTicks() - candidateCatchupTicks);
        }

        @Nullable
        public CaptureStatus lastCaptureStatus() {
            return lastCaptureStatus;
        }

        @Nullable
        public CaptureStatus lastMeaningfulCaptureStatus() {
            return lastMeaningfulCaptureStatus;
        }

        @Nullable
        public FastSeekPlan restoreReadinessPlan() {
            return restoreReadinessPlan;
        }

        @Nullable
        public FastSeekTrustRejection sourceTrustRejection() {
            return sourceTrustRejection;
        }

        @Nullable
        public FastSeekTrustRejection chunkTrustRejection() {
            return chunkTrustRejection;
        }

        @Nullable
        public FastSeekRestoreResult restoreResult() {
            return restoreResult;
        }
    }

    @FunctionalInterface
    public interface PayloadSupplier {
        /**
         * May throw; captureIfDue turns any exception into REJECTED and still advances the
         * cadence.
         */
        byte[] capturePayload() throws Exception;
    }

    /**
     * Payload supplier for callers with explicit restore-capability information.
     */
    @FunctionalInterface
    public interface RestorablePayloadSupplier {
        /**
         * The returned CapturedPayload must not be null; a null return raises an exception inside
         * captureIfDue's try block, which is reported as REJECTED.
         */
        CapturedPayload capturePayload() throws Exception;
    }
}
