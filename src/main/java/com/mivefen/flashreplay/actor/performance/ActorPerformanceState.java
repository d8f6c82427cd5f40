package com.mivefen.flashreplay.actor.performance;

import java.util.Set;

/**
 * Lifecycle of an actor-performance capture take.
 *
 * <p>{@code IDLE -> ARMED -> RECORDING -> REVIEW -> SAVED | DISCARDED}. REVIEW
 * may also go back to RECORDING; ARMED and the terminal states may return to
 * IDLE.
 */
public enum ActorPerformanceState {
    IDLE, ARMED, RECORDING, REVIEW, SAVED, DISCARDED;

    /**
     * Precomputed target sets for the two states that have more than one exit.
     */
    private static final Set<ActorPerformanceState> FROM_ARMED = Set.of(RECORDING, IDLE);
    private static final Set<ActorPerformanceState> FROM_REVIEW = Set.of(SAVED, DISCARDED, RECORDING);

    public boolean isTerminal() {
        return this == SAVED || this == DISCARDED;
    }

    /** True only while recording. */
    public boolean isCapturing() {
        return this == RECORDING;
    }

    public boolean canTransitionTo(ActorPerformanceState next) {
        // A null target is simply illegal, so transitionTo reports it as IllegalStateException
        // rather than NPE.
        if (next == null) {
            return false;
        }
        // IDLE is decided before the switch. Only ARMED, SAVED and DISCARDED may return to it;
        // RECORDING and REVIEW may not.
        if (next == IDLE) {
            return isTerminal() || this == ARMED;
        }
        return switch (this) {
            case IDLE -> next == ARMED;
            case ARMED -> FROM_ARMED.contains(next);
            case RECORDING -> next == REVIEW;
            case REVIEW -> FROM_REVIEW.contains(next);
            // Terminal states have no exit except the IDLE case handled above.
            case SAVED, DISCARDED -> false;
        };
    }

    /**
     * This returns the new state and changes nothing itself, so callers must use the returned
     * value.
     */
    public ActorPerformanceState transitionTo(ActorPerformanceState next) {
        if (!canTransitionTo(next)) {
            throw new IllegalStateException("illegal actor-performance transition " + this + " -> " + next);
        }
        return next;
    }
}
