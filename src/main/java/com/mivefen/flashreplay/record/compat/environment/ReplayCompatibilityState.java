package com.mivefen.flashreplay.record.compat.environment;

/**
 * Result of environment drift evaluation.
 */
public enum ReplayCompatibilityState {
    /** No mismatch. */
    OK,
    /** Continue by default but surface a warning. */
    WARNINGS,
    /** Proceed only after explicit confirmation. */
    BLOCKED;

    /**
     * null means the report has no entries. A lone INFO entry still gives WARNINGS, so OK means no
     * drift at all.
     */
    public static ReplayCompatibilityState fromWorst(ReplayEnvironmentDriftKind.Severity worst) {
        if (worst == null) {
            return OK;
        }
        return switch (worst) {
            case INFO, WARNING -> WARNINGS;
            case BLOCKING -> BLOCKED;
        };
    }
}
