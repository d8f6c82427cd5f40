/*
 * Lists each kind of environment difference with a fixed severity, which drives the report's
 * overall state.
 */
package com.mivefen.flashreplay.record.compat.environment;

/**
 * Kinds of difference between the recorded replay environment and the live one.
 */
public enum ReplayEnvironmentDriftKind {
    MOD_REMOVED(Severity.BLOCKING),
    MOD_VERSION_CHANGED(Severity.WARNING),
    MOD_ADDED(Severity.INFO),
    RESOURCE_PACK_REMOVED(Severity.WARNING),
    RESOURCE_PACK_ADDED(Severity.INFO),
    RESOURCE_PACK_REORDERED(Severity.INFO),
    REGISTRY_NAMESPACE_MISSING(Severity.BLOCKING),
    DATA_VERSION_CHANGED(Severity.WARNING),
    PROTOCOL_VERSION_CHANGED(Severity.WARNING);

    private final Severity severity;

    ReplayEnvironmentDriftKind(Severity severity) {
        this.severity = severity;
    }

    public Severity severity() {
        return severity;
    }

    /**
     * Declaration order is the severity order: the report takes the maximum by natural enum order,
     * so BLOCKING outranks WARNING, which outranks INFO.
     */
    public enum Severity {
        INFO,
        WARNING,
        BLOCKING
    }
}
