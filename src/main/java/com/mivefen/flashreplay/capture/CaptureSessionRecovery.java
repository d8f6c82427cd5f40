package com.mivefen.flashreplay.capture;

/**
 * Decides what to do with a session after startup: nothing after a clean shutdown, otherwise
 * intact recorded data is finalized as a partial session and anything else is discarded.
 */
public final class CaptureSessionRecovery {

    public enum RecoveryAction { NONE, FINALIZE_PARTIAL, DISCARD }

    private CaptureSessionRecovery() {}

    public static RecoveryAction evaluate(boolean cleanShutdownSeen, boolean hasRecordedData,
            boolean dataIntegrityOk) {
        // A clean shutdown wins, and the other two flags are then ignored.
        if (cleanShutdownSeen) {
            return RecoveryAction.NONE;
        }
        // With no data there is nothing to finalize, so the integrity flag does not matter here.
        if (!hasRecordedData) {
            return RecoveryAction.DISCARD;
        }
        return dataIntegrityOk ? RecoveryAction.FINALIZE_PARTIAL : RecoveryAction.DISCARD;
    }
}
