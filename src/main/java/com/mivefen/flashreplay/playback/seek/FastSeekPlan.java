/*
 * Holds one fast-seek decision: whether to restore from the segment snapshot or from a keyframe,
 * the base tick, the ticks to replay after it, why a keyframe was not used, and an optional
 * keyframe candidate. choose builds the plan by delegating to FastSeekController.
 */
package com.mivefen.flashreplay.playback.seek;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable fast-seek handoff decision for a segment restore request.
 */
public record FastSeekPlan(
    BaseKind baseKind,
    int baseTick,
    int catchupTicks,
    FallbackReason fallbackReason,
    @Nullable Keyframe keyframeCandidate) {

  public enum BaseKind {
    SEGMENT_SNAPSHOT,
    KEYFRAME
  }

  public enum FallbackReason {
    NONE,
    KEYFRAME_CACHE_MISS,
    KEYFRAME_RESTORE_DISABLED,
    KEYFRAME_NOT_RESTORABLE,
    SOURCE_FINGERPRINT_MISSING,
    SOURCE_FINGERPRINT_MISMATCH,
    CHUNK_IDENTITY_MISSING,
    CHUNK_IDENTITY_MISMATCH,
    ACTION_CURSOR_INVALID,
    KEYFRAME_SOURCE_UNTRUSTED,
    KEYFRAME_SOURCE_MISMATCH,
    KEYFRAME_CHUNK_UNTRUSTED,
    KEYFRAME_CHUNK_MISMATCH,
    KEYFRAME_PAYLOAD_INCOMPLETE,
    KEYFRAME_READER_UNAVAILABLE,
    KEYFRAME_CURSOR_OUT_OF_BOUNDS,
    KEYFRAME_ACTION_DELTA_UNSAFE
  }

  public static FastSeekPlan choose(
      KeyframeRing ring,
      int segmentStartTick,
      int targetTick,
      boolean keyframeRestoreEnabled) {
    // The three trailing arguments are passed as null, so the plan is built from only the ring,
    // the ticks and the enable flag.
    return FastSeekController.preflightRestore(ring, segmentStartTick,
        targetTick, keyframeRestoreEnabled, null, null, null);
  }

  @Nullable
  public Keyframe keyframeCandidate() {
    return keyframeCandidate;
  }
}
