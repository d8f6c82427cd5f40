/*
 * Compares two environment snapshots field by field and records each difference as an Entry
 * holding its kind, subject, recorded value and current value. The overall state is then set from
 * the most severe entry. Mods, resource packs, registry namespaces and the two version numbers are
 * checked in that order, which is also the order of the entries.
 */
package com.mivefen.flashreplay.record.compat.environment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Structured comparison of recorded replay environment vs the current session.
 */
public record ReplayEnvironmentDriftReport(
        List<Entry> entries,
        ReplayCompatibilityState state
) {
    /**
     * Stores an unmodifiable copy, so later changes to the caller's list do not reach the report;
     * List.copyOf also rejects null elements.
     */
    public ReplayEnvironmentDriftReport {
        entries = List.copyOf(entries);
    }

    public record Entry(
            ReplayEnvironmentDriftKind kind,
            String subject,
            String recordedValue,
            String currentValue
    ) {
    }

    public boolean isBlocked() {
        return state == ReplayCompatibilityState.BLOCKED;
    }

    /**
     * Checks only the entries; for reports made by compare, an empty list goes with state OK, and
     * any entry gives at least WARNINGS.
     */
    public boolean isClean() {
        return entries.isEmpty();
    }

    /** Whether a recorded mod or registry namespace is missing from the current session. */
    public boolean hasMissingRuntimeDependency() {
        return entries.stream().anyMatch(entry ->
                entry.kind() == ReplayEnvironmentDriftKind.MOD_REMOVED
                        || entry.kind() == ReplayEnvironmentDriftKind.REGISTRY_NAMESPACE_MISSING);
    }

    public static ReplayEnvironmentDriftReport compare(
            ReplayEnvironmentSnapshot recorded,
            ReplayEnvironmentSnapshot current
    ) {
        Objects.requireNonNull(recorded, "recorded");
        Objects.requireNonNull(current, "current");
        List<Entry> entries = new ArrayList<>();

        // Recorded mods absent from the current session are reported as removed, and present ones
        // with different version strings as changed; a mod whose current version is null is
        // treated as removed.
        for (Map.Entry<String, String> mod : recorded.modVersions().entrySet()) {
            String currentVersion = current.modVersions().get(mod.getKey());
            if (currentVersion == null) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.MOD_REMOVED,
                        mod.getKey(),
                        mod.getValue(),
                        null));
            } else if (!Objects.equals(mod.getValue(), currentVersion)) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.MOD_VERSION_CHANGED,
                        mod.getKey(),
                        mod.getValue(),
                        currentVersion));
            }
        }
        // Mods present only in the current session are reported as added.
        for (Map.Entry<String, String> mod : current.modVersions().entrySet()) {
            if (!recorded.modVersions().containsKey(mod.getKey())) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.MOD_ADDED,
                        mod.getKey(),
                        null,
                        mod.getValue()));
            }
        }

        // Copying into insertion-ordered sets drops duplicate pack ids, so the removed and added
        // checks compare membership only.
        Set<String> recordedPacks = new LinkedHashSet<>(recorded.resourcePacks());
        Set<String> currentPacks = new LinkedHashSet<>(current.resourcePacks());
        for (String pack : recordedPacks) {
            if (!currentPacks.contains(pack)) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.RESOURCE_PACK_REMOVED,
                        pack,
                        pack,
                        null));
            }
        }
        for (String pack : currentPacks) {
            if (!recordedPacks.contains(pack)) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.RESOURCE_PACK_ADDED,
                        pack,
                        null,
                        pack));
            }
        }
        // Reordering is reported only when both sides hold the same packs but the original lists
        // differ, for example recorded [a, b] against current [b, a]. A difference only in
        // duplicates, such as [a, a, b] against [a, b], also lands here. No reorder entry is added
        // when any pack was added or removed.
        if (recordedPacks.equals(currentPacks)
                && !recorded.resourcePacks().equals(current.resourcePacks())) {
            entries.add(new Entry(
                    ReplayEnvironmentDriftKind.RESOURCE_PACK_REORDERED,
                    "resource packs",
                    String.join(", ", recorded.resourcePacks()),
                    String.join(", ", current.resourcePacks())));
        }

        // Only namespaces missing from the current session are reported; extra current namespaces
        // are not.
        for (String namespace : recorded.registryNamespaces()) {
            if (!current.registryNamespaces().contains(namespace)) {
                entries.add(new Entry(
                        ReplayEnvironmentDriftKind.REGISTRY_NAMESPACE_MISSING,
                        namespace,
                        namespace,
                        null));
            }
        }

        if (recorded.dataVersion() != current.dataVersion()) {
            entries.add(new Entry(
                    ReplayEnvironmentDriftKind.DATA_VERSION_CHANGED,
                    "dataVersion",
                    Integer.toString(recorded.dataVersion()),
                    Integer.toString(current.dataVersion())));
        }
        if (recorded.protocolVersion() != current.protocolVersion()) {
            entries.add(new Entry(
                    ReplayEnvironmentDriftKind.PROTOCOL_VERSION_CHANGED,
                    "protocolVersion",
                    Integer.toString(recorded.protocolVersion()),
                    Integer.toString(current.protocolVersion())));
        }

        // Takes the highest severity, or null when there are no entries, which fromWorst maps to
        // OK. For example, MOD_ADDED (INFO) plus DATA_VERSION_CHANGED (WARNING) gives WARNING and
        // so state WARNINGS.
        ReplayEnvironmentDriftKind.Severity worst = entries.stream()
                .map(entry -> entry.kind().severity())
                .max(Comparator.naturalOrder())
                .orElse(null);
        return new ReplayEnvironmentDriftReport(entries, ReplayCompatibilityState.fromWorst(worst));
    }
}
