/*
 * Records what happened when a fast-seek plan was applied. The factory methods choose the status
 * and copy the base tick, catch-up ticks and fallback reason from the plan; a null plan yields -1,
 * 0 and NONE. failureType labels the failure, which lets the two parity fallbacks share
 * FALLBACK_AFTER_FAILURE with exception-based failures yet stay distinguishable.
 */
package com.mivefen.flashreplay.playback.seek;

import org.jetbrains.annotations.Nullable;

/**
 * Result of applying a selected fast-seek restore plan.
 */
public record FastSeekRestoreResult(
    Status status,
    int baseTick,
    int catchupTicks,
    FastSeekPlan.FallbackReason planFallbackReason,
    String failureType,
    @Nullable FastSeekParityReport parityReport) {

  public enum Status {
    NOT_ATTEMPTED,
    SKIPPED_NO_KEYFRAME_PLAN,
    RESTORED,
    FALLBACK_AFTER_FAILURE
  }

  /**
   * Normalises its inputs: a null status is rejected, a null reason becomes NONE, and a null
   * failureType becomes an empty string, so readers never need null checks on these two.
   */
  public FastSeekRestoreResult {
    if (status == null) {
      throw new IllegalArgumentException("Fast seek restore status must not be null");
    }
    if (planFallbackReason == null) {
      planFallbackReason = FastSeekPlan.FallbackReason.NONE;
    }
    failureType = failureType == null ? "" : failureType;
  }

  public FastSeekRestoreResult(
      Status status,
      int baseTick,
      int catchupTicks,
      FastSeekPlan.FallbackReason planFallbackReason,
      String failureType) {
    this(status, baseTick, catchupTicks, planFallbackReason, failureType, null);
  }

  public static FastSeekRestoreResult notAttempted() {
    // A base tick of -1 is the same marker fromPlan uses when no plan exists.
    return new FastSeekRestoreResult(Status.NOT_ATTEMPTED, -1, 0,
        FastSeekPlan.FallbackReason.NONE, "");
  }

  /**
   * A null plan is allowed here and gives -1, 0 and NONE.
   */
  public static FastSeekRestoreResult skipped(@Nullable FastSeekPlan plan) {
    return fromPlan(Status.SKIPPED_NO_KEYFRAME_PLAN, plan, null);
  }

  public static FastSeekRestoreResult restored(FastSeekPlan plan) {
    return restored(plan, null);
  }

  public static FastSeekRestoreResult restored(
      FastSeekPlan plan,
      @Nullable FastSeekParityReport parityReport) {
    return fromPlan(Status.RESTORED, plan, null, parityReport);
  }

  public static FastSeekRestoreResult fallbackAfterFailure(
      FastSeekPlan plan,
      Throwable failure) {
    // Only the exception's simple class name is kept, for example "IllegalStateException"; the
    // message and stack are dropped.
    return fromPlan(Status.FALLBACK_AFTER_FAILURE, plan, failure);
  }

  public static FastSeekRestoreResult fallbackAfterParityMismatch(
      FastSeekPlan plan,
      @Nullable FastSeekParityReport parityReport) {
    // Only the "ParityMismatch" label separates this from an exception-driven fallback with the
    // same status.
    return new FastSeekRestoreResult(Status.FALLBACK_AFTER_FAILURE,
        plan == null ? -1 : plan.baseTick(),
        plan == null ? 0 : plan.catchupTicks(),
        plan == null ? FastSeekPlan.FallbackReason.NONE : plan.fallbackReason(),
        "ParityMismatch",
        parityReport);
  }

  public static FastSeekRestoreResult fallbackAfterParityIncomplete(
      FastSeekPlan plan,
      @Nullable FastSeekParityReport parityReport) {
    // Here the label is "ParityIncomplete", which covers a comparison where a fingerprint was
    // missing rather than one that disagreed.
    return new FastSeekRestoreResult(Status.FALLBACK_AFTER_FAILURE,
        plan == null ? -1 : plan.baseTick(),
        plan == null ? 0 : plan.catchupTicks(),
        plan == null ? FastSeekPlan.FallbackReason.NONE : plan.fallbackReason(),
        "ParityIncomplete",
        parityReport);
  }

  private static FastSeekRestoreResult fromPlan(
      Status status,
      @Nullable FastSeekPlan plan,
      @Nullable Throwable failure) {
    return fromPlan(status, plan, failure, null);
  }

  private static FastSeekRestoreResult fromPlan(
      Status status,
      @Nullable FastSeekPlan plan,
      @Nullable Throwable failure,
      @Nullable FastSeekParityReport parityReport) {
    // The plan and the failure are each null-guarded separately, so a failure with no plan still
    // records its class name.
    return new FastSeekRestoreResult(
        status,
        plan == null ? -1 : plan.baseTick(),
        plan == null ? 0 : plan.catchupTicks(),
        plan == null ? FastSeekPlan.FallbackReason.NONE : plan.fallbackReason(),
        failure == null ? "" : failure.getClass().getSimpleName(),
        parityReport);
  }

  @Nullable
  public FastSeekParityReport parityReport() {
    return parityReport;
  }
}
