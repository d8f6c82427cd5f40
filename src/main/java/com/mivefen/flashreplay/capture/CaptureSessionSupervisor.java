/*
 * Keeps a registry of capture sessions as immutable snapshots keyed by id and replaces an entry on
 * each change. Lifecycle calls go through transition, which asks CaptureSessionState to validate
 * the step, while observeProgress folds writer metrics into the snapshot, classifies health and
 * applies the limit policy's decision by rotating the segment, moving to FINISHING or failing the
 * session. Every method reads the current entry through snapshot, so an unknown id fails the same
 * way everywhere.
 */
package com.mivefen.flashreplay.capture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Supervisor of capture sessions. It owns the session registry, validates every state
 * transition and applies progress reported by the writer: ids are stable across rotation,
 * health is classified from observed write metrics, and resource-limit decisions carry through
 * to the resulting state.
 *
 * <p>Pure model: no Minecraft or I/O access — the id source is injected and wall-clock values
 * stay out, so behavior is deterministic in tests.</p>
 */
public final class CaptureSessionSupervisor {
    /**
     * Injected so tests can supply fixed ids and exercise the duplicate-id check.
     */
    private final Supplier<UUID> idSource;
    /**
     * Insertion order is kept: replacing an existing key with put leaves its position unchanged,
     * so sessions() lists entries in creation order.
     */
    private final Map<CaptureSessionId, SessionSnapshot> sessions = new LinkedHashMap<>();

    public CaptureSessionSupervisor() {
        this(UUID::randomUUID);
    }

    public CaptureSessionSupervisor(Supplier<UUID> idSource) {
        this.idSource = Objects.requireNonNull(idSource, "idSource");
    }

    /** Registers a new session in {@link CaptureSessionState#IDLE}. */
    public SessionSnapshot create(CaptureSessionSource source, CaptureProfile profile,
            CaptureLimitPolicy limitPolicy) {
        // A null from the supplier fails here before any entry is made.
        CaptureSessionId id = new CaptureSessionId(Objects.requireNonNull(this.idSource.get(), "session id"));
        // A repeated id is rejected rather than overwriting the existing session.
        if (this.sessions.containsKey(id)) {
            throw new IllegalStateException("duplicate capture session id " + id.value());
        }
        // Every new session starts IDLE and HEALTHY, with zero ticks and bytes, segment 0, no
        // output reference and an empty error.
        SessionSnapshot snapshot = new SessionSnapshot(id, Objects.requireNonNull(source, "source"),
                Objects.requireNonNull(profile, "profile"), Objects.requireNonNull(limitPolicy, "limitPolicy"),
                CaptureSessionState.IDLE, CaptureSessionHealth.HEALTHY, 0, 0L, 0, null, "");
        this.sessions.put(id, snapshot);
        return snapshot;
    }

    public SessionSnapshot start(CaptureSessionId id) {
        return this.transition(id, CaptureSessionState.RECORDING, null, "");
    }

    public SessionSnapshot pause(CaptureSessionId id) {
        return this.transition(id, CaptureSessionState.PAUSED, null, "");
    }

    public SessionSnapshot resume(CaptureSessionId id) {
        return this.transition(id, CaptureSessionState.RECORDING, null, "");
    }

    public SessionSnapshot beginFinish(CaptureSessionId id) {
        return this.transition(id, CaptureSessionState.FINISHING, null, "");
    }

    /** Completes the session with a reference to its output. */
    public SessionSnapshot complete(CaptureSessionId id, String outputRef) {
        // Checked before the state, so a blank reference fails even for an id that would otherwise
        // be unknown.
        if (outputRef == null || outputRef.isBlank()) {
            throw new IllegalArgumentException("outputRef must not be blank");
        }
        return this.transition(id, CaptureSessionState.COMPLETED, outputRef, "");
    }

    public SessionSnapshot fail(CaptureSessionId id, String reason) {
        SessionSnapshot current = this.snapshot(id);
        // transitionTo throws for COMPLETED or FAILED sessions, so only a non-terminal session can
        // be failed; a null or blank reason is replaced by a default text.
        SessionSnapshot failed = current
                .withState(current.state().transitionTo(CaptureSessionState.FAILED))
                .withHealth(CaptureSessionHealth.CRITICAL)
                .withLastError(reason == null || reason.isBlank() ? "capture session failed" : reason);
        this.sessions.put(id, failed);
        return failed;
    }

    /**
     * Moves a FAILED session to COMPLETED by walking FAILED, IDLE, RECORDING, FINISHING and
     * COMPLETED through transitionTo so each step is a legal one; recorded metrics and segment
     * index are kept.
     */
    public SessionSnapshot recoverFailed(CaptureSessionId id, String outputRef) {
        if (outputRef == null || outputRef.isBlank()) {
            throw new IllegalArgumentException("outputRef must not be blank");
        }
        SessionSnapshot current = this.snapshot(id);
        if (current.state() != CaptureSessionState.FAILED) {
            throw new IllegalStateException("cannot recover a " + current.state() + " session");
        }
        SessionSnapshot recovered = current
                .withState(current.state().transitionTo(CaptureSessionState.IDLE))
                .withHealth(CaptureSessionHealth.HEALTHY)
                .withLastError("");
        recovered = recovered.withState(recovered.state().transitionTo(CaptureSessionState.RECORDING));
        recovered = recovered.withState(recovered.state().transitionTo(CaptureSessionState.FINISHING));
        recovered = recovered.withState(recovered.state().transitionTo(CaptureSessionState.COMPLETED))
                .withOutputRef(outputRef);
        this.sessions.put(id, recovered);
        return recovered;
    }

    /**
     * After removal, any call with this id fails in snapshot as unknown.
     */
    public void discardFailed(CaptureSessionId id) {
        SessionSnapshot current = this.snapshot(id);
        if (current.state() != CaptureSessionState.FAILED) {
            throw new IllegalStateException("cannot discard a " + current.state() + " session");
        }
        this.sessions.remove(id);
    }

    /**
     * Applies writer progress and returns the rotation/stop decision for the session.
     * A write error is fatal: it fails the session regardless of limits.
     */
    public CaptureLimitPolicy.Decision observeProgress(CaptureSessionId id, int recordedTicks,
            long recordedBytes, long droppedFrames, double queueFillRatio, boolean writeError) {
        // Negative counters are rejected before the state check; queueFillRatio is not
        // range-checked.
        if (recordedTicks < 0 || recordedBytes < 0 || droppedFrames < 0) {
            throw new IllegalArgumentException("capture metrics must be non-negative");
        }
        SessionSnapshot current = this.snapshot(id);
        // Only RECORDING or PAUSED sessions accept progress, so a FINISHING session must not be
        // fed further metrics.
        if (!current.state().isActive()) {
            throw new IllegalStateException("cannot observe progress for " + current.state() + " session");
        }
        CaptureSessionHealth health = CaptureSessionHealth.classify(droppedFrames, queueFillRatio, writeError);
        // The state is set directly, and FAILED is a legal step from both active states; classify
        // has already made the health CRITICAL.
        if (writeError) {
            SessionSnapshot failed = current
                    .withMetrics(recordedTicks, recordedBytes)
                    .withHealth(health)
                    .withState(CaptureSessionState.FAILED)
                    .withLastError("capture writer reported a durable write error");
            this.sessions.put(id, failed);
            return CaptureLimitPolicy.Decision.STOP;
        }
        CaptureLimitPolicy.Decision decision = current.limitPolicy().evaluate(recordedTicks, recordedBytes);
        SessionSnapshot updated = current
                .withMetrics(recordedTicks, recordedBytes)
                .withHealth(health);
        // STOP moves RECORDING or PAUSED to FINISHING, both permitted transitions, so a later
        // beginFinish on this id would throw.
        if (decision == CaptureLimitPolicy.Decision.STOP) {
            updated = updated.withState(CaptureSessionState.FINISHING);
        } else if (decision == CaptureLimitPolicy.Decision.ROTATE) {
            // With maxTicks 6000, reporting 6000 ticks yields ROTATE: segment 0 becomes 1 and
            // ticks and bytes reset to 0, so the writer must report totals for the new segment
            // from then on; the state stays unchanged.
            updated = updated.withSegment(updated.segmentIndex() + 1).withMetrics(0, 0L);
        }
        this.sessions.put(id, updated);
        return decision;
    }

    public SessionSnapshot snapshot(CaptureSessionId id) {
        // A null id throws NullPointerException and an unknown id IllegalArgumentException.
        SessionSnapshot snapshot = this.sessions.get(Objects.requireNonNull(id, "id"));
        if (snapshot == null) {
            throw new IllegalArgumentException("unknown capture session id " + id.value());
        }
        return snapshot;
    }

    public List<SessionSnapshot> sessions() {
        return List.copyOf(this.sessions.values());
    }

    /**
     * Includes FINISHING sessions beside RECORDING and PAUSED ones, unlike
     * CaptureSessionState.isActive.
     */
    public List<SessionSnapshot> activeSessions() {
        return this.sessions.values().stream()
                .filter(s -> s.state().isActive() || s.state() == CaptureSessionState.FINISHING)
                .toList();
    }

    private SessionSnapshot transition(CaptureSessionId id, CaptureSessionState next,
            @Nullable String outputRef, String lastError) {
        SessionSnapshot current = this.snapshot(id);
        // Throws IllegalStateException for an illegal step before the map is touched, so a
        // rejected call leaves the stored snapshot unchanged.
        CaptureSessionState target = current.state().transitionTo(next);
        // Every caller passes an empty error, so a successful transition clears any previous
        // lastError.
        SessionSnapshot updated = current.withState(target).withLastError(lastError);
        // A null reference keeps the stored output reference instead of clearing it.
        if (outputRef != null) {
            updated = updated.withOutputRef(outputRef);
        }
        this.sessions.put(id, updated);
        return updated;
    }

    /** Immutable view of one capture session. */
    public record SessionSnapshot(
            CaptureSessionId id,
            CaptureSessionSource source,
            CaptureProfile profile,
            CaptureLimitPolicy limitPolicy,
            CaptureSessionState state,
            CaptureSessionHealth health,
            int recordedTicks,
            long recordedBytes,
            int segmentIndex,
            @Nullable String outputRef,
            String lastError) {

        public SessionSnapshot {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(limitPolicy, "limitPolicy");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(health, "health");
            // Every with method rebuilds through this constructor, so a negative counter or a null
            // required field fails there too.
            if (recordedTicks < 0 || recordedBytes < 0 || segmentIndex < 0) {
                throw new IllegalArgumentException("capture session counters must be non-negative");
            }
            // A null error is stored as an empty string, while outputRef alone may stay null.
            lastError = lastError == null ? "" : lastError;
        }

        private SessionSnapshot withState(CaptureSessionState s) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    s, this.health, this.recordedTicks, this.recordedBytes, this.segmentIndex,
                    this.outputRef, this.lastError);
        }

        private SessionSnapshot withHealth(CaptureSessionHealth h) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    this.state, h, this.recordedTicks, this.recordedBytes, this.segmentIndex,
                    this.outputRef, this.lastError);
        }

        private SessionSnapshot withMetrics(int ticks, long bytes) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    this.state, this.health, ticks, bytes, this.segmentIndex, this.outputRef, this.lastError);
        }

        private SessionSnapshot withSegment(int segment) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    this.state, this.health, this.recordedTicks, this.recordedBytes, segment,
                    this.outputRef, this.lastError);
        }

        private SessionSnapshot withOutputRef(String ref) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    this.state, this.health, this.recordedTicks, this.recordedBytes, this.segmentIndex,
                    ref, this.lastError);
        }

        private SessionSnapshot withLastError(String error) {
            return new SessionSnapshot(this.id, this.source, this.profile, this.limitPolicy,
                    this.state, this.health, this.recordedTicks, this.recordedBytes, this.segmentIndex,
                    this.outputRef, error);
        }
    }
}
