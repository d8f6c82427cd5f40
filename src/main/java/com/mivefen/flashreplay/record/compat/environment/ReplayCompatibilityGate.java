package com.mivefen.flashreplay.record.compat.environment;

/**
 * Severity-based gate for replay operations.
 */
public final class ReplayCompatibilityGate {
    private ReplayCompatibilityGate() {
    }

    public enum Operation {
        /** Opening in replay mode / loading the archive. */
        OPEN,
        /** Exporting chunks to a dimension or converted world. */
        EXPORT,
        /** Seeking. */
        FAST_SEEK
    }

    public enum GateAction {
        /** Continue silently. */
        ALLOW,
        /** Continue but surface a warning. */
        WARN,
        /** Require explicit confirmation before proceeding. */
        CONFIRM
    }

    /**
     * The result depends only on state. operation does not change it.
     */
    public static GateAction evaluate(ReplayCompatibilityState state, Operation operation) {
        return switch (state) {
            case OK -> GateAction.ALLOW;
            case WARNINGS -> GateAction.WARN;
            case BLOCKED -> GateAction.CONFIRM;
        };
    }

    /**
     * Whether cached seek data must be discarded; true for any state other than {@code OK}.
     */
    public static boolean shouldInvalidateSeekCaches(ReplayCompatibilityState state) {
        // Also true for WARNINGS, so INFO-only drift such as an added mod still clears the caches.
        return state != ReplayCompatibilityState.OK;
    }

    /** Translation key for the compatibility status badge. */
    public static String badgeKey(ReplayCompatibilityState state) {
        return switch (state) {
            case OK -> "compat.ok";
            case WARNINGS -> "compat.warnings";
            case BLOCKED -> "compat.blocked";
        };
    }
}
