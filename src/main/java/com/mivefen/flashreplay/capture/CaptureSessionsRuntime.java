/*
 * Keeps a capture-session supervisor in step with a single local recorder that is read through a
 * supplier and driven through pause, resume and finish callbacks. Each call to snapshots()
 * reconciles first. A recorder seen for the first time gets a new started session, its pause flag
 * and progress are copied into that session, and its disappearance finishes and completes the
 * session. The pause, resume, finish and recover commands change the supervisor first and run the
 * recorder callbacks only for the session tied to the current recorder. All public methods
 * synchronize on the instance, which guards the shared liveSessionId.
 */
package com.mivefen.flashreplay.capture;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/// Recorded client/runtime bridge for replay-compatible capture sessions.
///
/// Pause, resume, and finish delegate to the existing recorder controls. The runtime
/// serialises observation/mutation so screen callbacks cannot race with reconciliation.
public final class CaptureSessionsRuntime {
    /**
     * Validated reading of the recorder's state. There is no upper bound on queueFillRatio, so
     * values above 1.0 are accepted.
     */
    public record RecorderView(
            boolean paused,
            int writtenTicks,
            long writtenBytes,
            String label,
            long droppedTasks,
            double queueFillRatio) {
        /**
         * Rejects negative counters and a NaN, infinite or negative ratio. A null or blank label
         * is replaced before the fields are stored.
         */
        public RecorderView {
            if (writtenTicks < 0 || writtenBytes < 0L || droppedTasks < 0L) {
                throw new IllegalArgumentException("recorder metrics must be non-negative");
            }
            if (!Double.isFinite(queueFillRatio) || queueFillRatio < 0.0) {
                throw new IllegalArgumentException("queueFillRatio must be a finite, non-negative ratio");
            }
            label = label == null || label.isBlank()
                    ? "Local recorder"
                    : label;
        }

        /**
         * Builds a view with no dropped tasks and a fill ratio of 0.0.
         */
        public RecorderView(boolean paused, int writtenTicks, long writtenBytes, String label) {
            this(paused, writtenTicks, writtenBytes, label, 0L, 0.0);
        }
    }

    private final CaptureSessionSupervisor supervisor;
    private final Supplier<@Nullable RecorderView> recorderView;
    private final CaptureProfile profile;
    private final CaptureLimitPolicy limitPolicy;
    private final Runnable pauseRecorder;
    private final Runnable resumeRecorder;
    private final Runnable finishRecorder;
    private final Consumer<String> openOutput;
    /**
     * Session that mirrors the running recorder, or null when none is tied to it. When it matches
     * a command's id, that command also drives the recorder callbacks.
     */
    @Nullable private CaptureSessionId liveSessionId;

    public CaptureSessionsRuntime(
            CaptureSessionSupervisor supervisor,
            Supplier<@Nullable RecorderView> recorderView,
            CaptureProfile profile,
            CaptureLimitPolicy limitPolicy,
            Runnable pauseRecorder,
            Runnable resumeRecorder,
            Runnable finishRecorder,
            Consumer<String> openOutput) {
        this.supervisor = Objects.requireNonNull(supervisor, "supervisor");
        this.recorderView = Objects.requireNonNull(recorderView, "recorderView");
        this.profile = Objects.requireNonNull(profile, "profile");
        this.limitPolicy = Objects.requireNonNull(limitPolicy, "limitPolicy");
        this.pauseRecorder = Objects.requireNonNull(pauseRecorder, "pauseRecorder");
        this.resumeRecorder = Objects.requireNonNull(resumeRecorder, "resumeRecorder");
        this.finishRecorder = Objects.requireNonNull(finishRecorder, "finishRecorder");
        this.openOutput = Objects.requireNonNull(openOutput, "openOutput");
    }

    /// Returns the current supervisor sessions after reconciling any already-running recorder.
    public synchronized List<CaptureSessionSupervisor.SessionSnapshot> snapshots() {
        // Reconciling before reading keeps the returned list in step with the recorder as it is at
        // this moment.
        reconcile(recorderView.get());
        return supervisor.sessions();
    }

    private void reconcile(@Nullable RecorderView currentRecorder) {
        if (currentRecorder == null) {
            finalizeLiveSessionIfActive();
            return;
        }

        CaptureSessionId sessionId = liveSessionId;
        // The session is labelled from the recorder as first seen. Later label changes are not
        // carried over.
        if (sessionId == null) {
            var created = supervisor.create(
                    CaptureSessionSource.localClient(currentRecorder.label()),
                    profile,
                    limitPolicy);
            sessionId = created.id();
            liveSessionId = sessionId;
            supervisor.start(sessionId);
        }

        var snapshot = supervisor.snapshot(sessionId);
        // The id stays stored, so a session that ended through the supervisor while the recorder
        // keeps running is not recreated on the next poll.
        if (!snapshot.state().isActive()) {
            return;
        }
        // Mirror the recorder's pause state into the supervisor without invoking the recorder controls.
        if (currentRecorder.paused() && snapshot.state() == CaptureSessionState.RECORDING) {
            supervisor.pause(sessionId);
        } else if (!currentRecorder.paused() && snapshot.state() == CaptureSessionState.PAUSED) {
            supervisor.resume(sessionId);
        }
        // Re-read because the pause or resume above may have changed the state. A paused session
        // receives no progress.
        snapshot = supervisor.snapshot(sessionId);
        if (snapshot.state() == CaptureSessionState.RECORDING) {
            supervisor.observeProgress(
                    sessionId,
                    currentRecorder.writtenTicks(),
                    currentRecorder.writtenBytes(),
                    currentRecorder.droppedTasks(),
                    currentRecorder.queueFillRatio(),
                    false);
        }
    }

    /**
     * Clearing the id first means the next poll that still sees a recorder creates a fresh
     * session.
     */
    private void finalizeLiveSessionIfActive() {
        CaptureSessionId sessionId = liveSessionId;
        if (sessionId == null) {
            return;
        }
        // The recorder is gone. A failed session stays failed instead of being upgraded to completed.
        liveSessionId = null;
        var snapshot = supervisor.snapshot(sessionId);
        if (snapshot.state().isActive()) {
            supervisor.beginFinish(sessionId);
        }
        // The state is read again because beginFinish may have moved the session. A session that
        // is failed or already done never reaches FINISHING here.
        if (supervisor.snapshot(sessionId).state() == CaptureSessionState.FINISHING) {
            supervisor.complete(sessionId, completionRef(snapshot));
        }
    }

    /**
     * The ref depends only on the id, so an id whose value prints as 7 gives
     * captures/7.flashreplay.
     */
    private static String completionRef(CaptureSessionSupervisor.SessionSnapshot snapshot) {
        // Session-derived output ref.
        return "captures/" + snapshot.id().value() + ".flashreplay";
    }

    /**
     * A no-op unless the session is RECORDING. The supervisor is updated before the recorder, so
     * the next reconcile finds both paused and changes nothing.
     */
    public synchronized void pause(CaptureSessionId id) {
        if (supervisor.snapshot(id).state() != CaptureSessionState.RECORDING) {
            return;
        }
        supervisor.pause(id);
        if (id.equals(liveSessionId)) {
            pauseRecorder.run();
        }
    }

    /**
     * A no-op unless the session is PAUSED. Otherwise it mirrors pause.
     */
    public synchronized void resume(CaptureSessionId id) {
        if (supervisor.snapshot(id).state() != CaptureSessionState.PAUSED) {
            return;
        }
        supervisor.resume(id);
        if (id.equals(liveSessionId)) {
            resumeRecorder.run();
        }
    }

    public synchronized void finish(CaptureSessionId id) {
        var snapshot = supervisor.snapshot(id);
        if (!snapshot.state().isActive()) {
            return;
        }
        // The id is cleared before finishRecorder runs, so a later poll that finds no recorder has
        // nothing left to finalize.
        supervisor.beginFinish(id);
        if (id.equals(liveSessionId)) {
            liveSessionId = null;
            finishRecorder.run();
        }
        supervisor.complete(id, completionRef(snapshot));
    }

    /// Resolves a failed session: it is either finalized as partial output or discarded, as the
    /// recovery model decides.
    public synchronized void recover(CaptureSessionId id) {
        var snapshot = supervisor.snapshot(id);
        if (snapshot.state() != CaptureSessionState.FAILED) {
            return;
        }
        // True when the failed session recorded at least one tick or one byte.
        boolean hasRecordedTruth = snapshot.recordedTicks() > 0 || snapshot.recordedBytes() > 0L;
        var action = CaptureSessionRecovery.evaluate(false, hasRecordedTruth, true);
        if (action == CaptureSessionRecovery.RecoveryAction.FINALIZE_PARTIAL) {
            supervisor.recoverFailed(id, completionRef(snapshot));
        } else {
            supervisor.discardFailed(id);
        }
        // If the recorder is still reported after this, the next snapshots() call starts a new
        // session for it.
        if (id.equals(liveSessionId)) {
            liveSessionId = null;
        }
    }

    /// Opens the given output ref; null or blank refs are ignored.
    public synchronized void open(@Nullable String outputRef) {
        if (outputRef == null || outputRef.isBlank()) {
            return;
        }
        openOutput.accept(outputRef);
    }

    /**
     * Package-private access to the same supervisor instance the runtime mutates.
     */
    CaptureSessionSupervisor supervisor() {
        return supervisor;
    }
}
