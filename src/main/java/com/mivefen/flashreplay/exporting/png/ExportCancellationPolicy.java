package com.mivefen.flashreplay.exporting.png;

/**
 * Deterministic cancellation/finalization decision for frame-sequence exports.
 */
public final class ExportCancellationPolicy {
    public enum Action { CONTINUE, DRAIN_THEN_FINALIZE, FINALIZE_NOW }

    private ExportCancellationPolicy() {}

    /**
     * @param cancelRequested  whether the user requested cancellation
     * @param inflightFrames   frames already submitted to the PNG queue but not yet written
     */
    public static Action evaluate(boolean cancelRequested, int inflightFrames) {
        // Without a cancel request the in-flight count is ignored. A zero or negative count
        // finalizes at once.
        if (!cancelRequested) return Action.CONTINUE;
        // Submitted frames must be drained before metadata is finalized; nothing in flight means
        // metadata can be finalized immediately.
        return inflightFrames > 0 ? Action.DRAIN_THEN_FINALIZE : Action.FINALIZE_NOW;
    }
}
