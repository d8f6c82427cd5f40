package com.mivefen.flashreplay.actor.performance;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable capture draft: an actor, the take window and its clip, under the
 * {@link ActorPerformanceState} model. State changes go through
 * {@link #withState}, which enforces the allowed transitions.
 */
public record ActorPerformanceTakeDraft(
        ActorPerformanceState state,
        UUID actorId,
        int startTick,
        int endTick,
        ActorPerformanceClip clip) {

    public ActorPerformanceTakeDraft {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(clip, "clip");
        // Equal ticks are allowed and give a zero-length take window.
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be >= startTick");
        }
    }

    public boolean isReviewPending() {
        return state == ActorPerformanceState.REVIEW;
    }
    public boolean isDiscarded() {
        return state == ActorPerformanceState.DISCARDED;
    }

    /** Copy with the state changed through the transition invariant. */
    public ActorPerformanceTakeDraft withState(ActorPerformanceState next) {
        // An illegal transition throws and leaves this draft unchanged. No state may transition to
        // itself.
        return new ActorPerformanceTakeDraft(state.transitionTo(next), actorId, startTick, endTick, clip);
    }
}
