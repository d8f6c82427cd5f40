package com.mivefen.flashreplay.capture;

import java.util.Set;

/**
 * Lifecycle of a capture session. Pure model: it only validates transitions — the session
 * supervisor drives the mutable side.
 */
public enum CaptureSessionState {
    /** Created but not recording yet. */
    IDLE,

    /** The session is recording. */
    RECORDING,

    /** Recording is suspended; {@link #RECORDING} and {@link #FINISHING} are both reachable. */
    PAUSED,

    /** No more recording; the session can only complete or fail. */
    FINISHING,

    /** The session finished with an output reference. */
    COMPLETED,

    /** The session failed; it keeps its error until recovered or discarded. */
    FAILED;

    /**
     * IDLE cannot go straight to PAUSED or FINISHING. FAILED is reachable from every non-terminal
     * state.
     */
    private static final Set<CaptureSessionState> FROM_IDLE = Set.of(RECORDING, FAILED);
    private static final Set<CaptureSessionState> FROM_RECORDING = Set.of(PAUSED, FINISHING, FAILED);
    private static final Set<CaptureSessionState> FROM_PAUSED = Set.of(RECORDING, FINISHING, FAILED);
    private static final Set<CaptureSessionState> FROM_FINISHING = Set.of(COMPLETED, FAILED);

    /** Whether this state ends the session lifecycle. */
    public boolean isTerminal() {
        // FINISHING is neither terminal nor active.
        return this == COMPLETED || this == FAILED;
    }

    /** Whether the session is currently recording or paused. */
    public boolean isActive() {
        return this == RECORDING || this == PAUSED;
    }

    public boolean canTransitionTo(CaptureSessionState next) {
        // Because null is rejected here, transitionTo reports a null target as
        // IllegalStateException, not NullPointerException.
        if (next == null) {
            return false;
        }
        // IDLE to IDLE is rejected, because IDLE is not terminal.
        if (next == IDLE) {
            return this.isTerminal(); // only a terminal session may be reset to idle
        }
        return switch (this) {
            case IDLE -> FROM_IDLE.contains(next);
            case RECORDING -> FROM_RECORDING.contains(next);
            case PAUSED -> FROM_PAUSED.contains(next);
            case FINISHING -> FROM_FINISHING.contains(next);
            // terminal states only lead back to IDLE, handled above.
            case COMPLETED, FAILED -> false;
        };
    }

    /** @throws IllegalStateException if the transition is not allowed */
    public CaptureSessionState transitionTo(CaptureSessionState next) {
        if (!this.canTransitionTo(next)) {
            throw new IllegalStateException("illegal capture-session transition " + this + " -> " + next);
        }
        // Nothing is mutated; the caller must store the returned state.
        return next;
    }
}
