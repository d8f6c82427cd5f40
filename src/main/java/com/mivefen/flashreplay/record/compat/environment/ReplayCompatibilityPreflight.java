/*
 * Checks a replay against the running client. A recorded snapshot is compared with the current one
 * to produce a drift report, and a gate action, a seek-cache flag and a badge key are then derived
 * from the report's state. forReplay first builds both snapshots, the recorded one from stored
 * metadata and the current one from the live runtime.
 */
package com.mivefen.flashreplay.record.compat.environment;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * Shared replay compatibility preflight: compares recorded metadata vs the live client.
 */
public final class ReplayCompatibilityPreflight {
    private ReplayCompatibilityPreflight() {
    }

    /**
     * Bundles the report with the three values derived from its state, so callers need only one
     * call.
     */
    public record Result(
            ReplayEnvironmentDriftReport report,
            ReplayCompatibilityGate.GateAction action,
            boolean invalidateSeekCaches,
            String badgeKey
    ) {
    }

    public static Result evaluate(
            ReplayEnvironmentSnapshot recorded,
            ReplayEnvironmentSnapshot current,
            ReplayCompatibilityGate.Operation operation
    ) {
        ReplayEnvironmentDriftReport report = ReplayEnvironmentDriftReport.compare(recorded, current);
        return new Result(
                report,
                ReplayCompatibilityGate.evaluate(report.state(), operation),
                ReplayCompatibilityGate.shouldInvalidateSeekCaches(report.state()),
                ReplayCompatibilityGate.badgeKey(report.state()));
    }

    public static Result forReplay(
            JsonObject recordedEnvironment,
            Map<String, ? extends Set<String>> recordedNamespaces,
            int recordedDataVersion,
            int recordedProtocolVersion,
            ReplayCompatibilityGate.Operation operation
    ) {
        ReplayEnvironmentSnapshot recorded = ReplayEnvironmentSnapshots.fromRecordedMetadata(
                recordedEnvironment, recordedNamespaces, recordedDataVersion, recordedProtocolVersion);
        ReplayEnvironmentSnapshot current = ReplayEnvironmentSnapshots.fromCurrentRuntime();
        return evaluate(recorded, current, operation);
    }

}
