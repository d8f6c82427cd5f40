/*
 * Builds an unmodifiable dashboard view of capture sessions from supervisor snapshots. The factory
 * maps each snapshot to a SessionRow, which collapses the session state into a StatusBucket,
 * formats a progress label and decides which Actions are enabled. Lookups by id scan the rows in
 * order and return the first match: row throws for an unknown id, while rowOrNull returns null.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.capture.CaptureSessionHealth;
import com.mivefen.flashreplay.capture.CaptureSessionId;
import com.mivefen.flashreplay.capture.CaptureSessionSource;
import com.mivefen.flashreplay.capture.CaptureSessionState;
import com.mivefen.flashreplay.capture.CaptureSessionSupervisor;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

final class CaptureSessionsDashboardModel {

    private static final String EMPTY_LABEL = "No capture sessions";

    private final List<SessionRow> rows;

    private CaptureSessionsDashboardModel(List<SessionRow> rows) {
        // List.copyOf yields an unmodifiable list that also rejects null elements, so rows() can
        // hand out the field without further copying.
        this.rows = List.copyOf(rows);
    }

    static CaptureSessionsDashboardModel from(List<CaptureSessionSupervisor.SessionSnapshot> snapshots) {
        // A null or empty snapshot list both give an empty model, so empty() is true and the view
        // can show emptyLabel instead of rows.
        if (snapshots == null || snapshots.isEmpty()) {
            return new CaptureSessionsDashboardModel(List.of());
        }
        return new CaptureSessionsDashboardModel(snapshots.stream().map(SessionRow::from).toList());
    }

    boolean empty() {
        return rows.isEmpty();
    }

    String emptyLabel() {
        return EMPTY_LABEL;
    }

    List<SessionRow> rows() {
        return rows;
    }

    /**
     * Throws IllegalArgumentException when no row has this id; use rowOrNull where absence is
     * expected.
     */
    SessionRow row(CaptureSessionId id) {
        return rows.stream()
            .filter(row -> row.id().equals(id))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown capture session row " + id.value()));
    }

    @Nullable
    SessionRow rowOrNull(@Nullable CaptureSessionId id) {
        if (id == null) {
            return null;
        }

        return rows.stream()
            .filter(row -> row.id().equals(id))
            .findFirst()
            .orElse(null);
    }

    enum StatusBucket {
        ACTIVE,
        SAVING,
        FAILED,
        COMPLETED
    }

    record SessionRow(
        CaptureSessionId id,
        String sourceLabel,
        String sourceKindLabel,
        String profileLabel,
        StatusBucket bucket,
        CaptureSessionHealth health,
        String progressLabel,
        @Nullable String outputRef,
        Actions actions
    ) {

        /**
         * A null element in the snapshot list fails here with a NullPointerException whose message
         * is "snapshot".
         */
        private static SessionRow from(CaptureSessionSupervisor.SessionSnapshot snapshot) {
            Objects.requireNonNull(snapshot, "snapshot");

            return new SessionRow(
                snapshot.id(),
                snapshot.source().label(),
                kindLabel(snapshot.source()),
                snapshot.profile().id(),
                bucket(snapshot.state()),
                snapshot.health(),
                progress(snapshot.recordedTicks(), snapshot.recordedBytes()),
                snapshot.outputRef(),
                Actions.from(snapshot)
            );
        }

        private static String kindLabel(CaptureSessionSource source) {
            return source.kind().name();
        }

        /**
         * For example, 120 ticks and 4096 bytes give "120t / 4096B".
         */
        private static String progress(int recordedTicks, long recordedBytes) {
            return recordedTicks + "t / " + recordedBytes + "B";
        }

        /**
         * IDLE and PAUSED count as ACTIVE together with RECORDING. With no default branch, this
         * switch expression must name every CaptureSessionState constant or it will not compile.
         */
        private static StatusBucket bucket(CaptureSessionState state) {
            return switch (state) {
                case IDLE, RECORDING, PAUSED -> StatusBucket.ACTIVE;
                case FINISHING -> StatusBucket.SAVING;
                case FAILED -> StatusBucket.FAILED;
                case COMPLETED -> StatusBucket.COMPLETED;
            };
        }
    }

    record Actions(
        boolean pauseEnabled,
        boolean resumeEnabled,
        boolean finishEnabled,
        boolean recoverEnabled,
        boolean openEnabled
    ) {

        /**
         * Pause needs RECORDING, resume needs PAUSED, finish accepts either, and recover needs
         * FAILED. Open needs COMPLETED plus a non-blank outputRef, so a COMPLETED session whose
         * outputRef is "" has all five flags false.
         */
        private static Actions from(CaptureSessionSupervisor.SessionSnapshot snapshot) {
            CaptureSessionState state = snapshot.state();
            return new Actions(
                state == CaptureSessionState.RECORDING,
                state == CaptureSessionState.PAUSED,
                state == CaptureSessionState.RECORDING || state == CaptureSessionState.PAUSED,
                state == CaptureSessionState.FAILED,
                state == CaptureSessionState.COMPLETED
                    && snapshot.outputRef() != null
                    && !snapshot.outputRef().isBlank()
            );
        }
    }
}
