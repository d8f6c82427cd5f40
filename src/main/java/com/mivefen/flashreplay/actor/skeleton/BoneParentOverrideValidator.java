package com.mivefen.flashreplay.actor.skeleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Validates a parent-override map against the bones of a skeleton. The depth cap below rejects
 * impossibly deep parent chains.
 */
public final class BoneParentOverrideValidator {
    static final int MAX_DEPTH = 64;

    private BoneParentOverrideValidator() {
    }

    /**
     * Returns a copy of {@code overrides} when every child and parent is a non-blank bone of
     * {@code skeleton}, no bone is its own parent and no cycle arises; otherwise the empty map, so
     * a tampered, truncated, or hand-edited blob can never produce a malformed structure.
     */
    public static Map<String, String> validate(ActorSkeleton skeleton, Map<String, String> overrides) {
        // All or nothing: one bad entry discards the entire map, not just that entry.
        if (skeleton == null || overrides == null || overrides.isEmpty()) {
            return Map.of();
        }
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            String child = entry.getKey();
            String parent = entry.getValue();
            if (child == null || child.isBlank() || !skeleton.contains(child)) {
                return Map.of();
            }
            if (parent == null || parent.isBlank() || !skeleton.contains(parent)) {
                return Map.of();
            }
            if (child.equals(parent)) {
                return Map.of();
            }
        }
        // This runs only after every id is known to the skeleton; a base parentId the skeleton
        // lacks ends the walk as if it were a root.
        for (String child : overrides.keySet()) {
            if (createsCycle(skeleton, overrides, child)) {
                return Map.of();
            }
        }
        return Map.copyOf(overrides);
    }

    /**
     * {@code true} when walking effective parent links from {@code child} revisits a bone or runs
     * deeper than {@link #MAX_DEPTH}.
     */
    private static boolean createsCycle(ActorSkeleton skeleton, Map<String, String> overrides, String child) {
        Set<String> visited = new HashSet<>();
        visited.add(child);
        // The walk starts at the override parent, with child already marked visited. Example on
        // BIPED: {body→head} fails, since head's base parent is body.
        String node = overrides.get(child);
        int depth = 0;
        while (node != null) {
            if (++depth > MAX_DEPTH || !visited.add(node)) {
                return true;
            }
            node = effectiveParent(skeleton, overrides, node);
        }
        return false;
    }

    private static String effectiveParent(ActorSkeleton skeleton, Map<String, String> overrides, String id) {
        if (overrides.containsKey(id)) {
            return overrides.get(id);
        }
        Bone bone = skeleton.bone(id);
        return bone == null ? null : bone.parentId();
    }
}
