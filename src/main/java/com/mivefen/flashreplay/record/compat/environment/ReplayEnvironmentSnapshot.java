/*
 * Immutable value holding the environment facts that the drift report compares.
 */
package com.mivefen.flashreplay.record.compat.environment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Point-in-time view of replay-relevant environment facts, for either recorded metadata or the
 * live session.
 */
public record ReplayEnvironmentSnapshot(
        Map<String, String> modVersions,
        List<String> resourcePacks,
        Set<String> registryNamespaces,
        int dataVersion,
        int protocolVersion
) {
    /**
     * Null collections become empty, and non-null ones are copied into unmodifiable views that
     * keep insertion order. The snapshot therefore cannot be changed through the caller's
     * collections or through its own accessors.
     */
    public ReplayEnvironmentSnapshot {
        modVersions = modVersions == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(modVersions));
        resourcePacks = resourcePacks == null ? List.of() : List.copyOf(resourcePacks);
        registryNamespaces = registryNamespaces == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(registryNamespaces));
    }

    /**
     * Static factory with the same effect as the canonical constructor.
     */
    public static ReplayEnvironmentSnapshot of(
            Map<String, String> modVersions,
            List<String> resourcePacks,
            Set<String> registryNamespaces,
            int dataVersion,
            int protocolVersion
    ) {
        return new ReplayEnvironmentSnapshot(modVersions, resourcePacks, registryNamespaces, dataVersion, protocolVersion);
    }
}
