package com.mivefen.flashreplay.actor.preset;

import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.Bone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure-data tree view of a skeleton's parent-child structure, so an outliner
 * UI can render a collapsible tree without duplicating the topology logic.
 *
 * <p>The model takes the {@link ActorSkeleton} as the structural truth and
 * lets per-instance {@code parentOverrides} layer topology on top.  Reparent
 * overrides that would create a cycle are silently ignored (the model falls
 * back to the structural parent) so the UI never has to re-validate cycles
 * itself.
 */
public final class ActorPoseOutlinerModel {

    /**
     * Caps every parent-chain walk so a malformed chain cannot loop forever.
     */
    private static final int MAX_DEPTH = 256;

    /**
     * One row in the outliner tree.  Ordering of {@code childIds} is
     * deterministic (declaration order from {@link ActorSkeleton#bones()}).
     */
    public record BoneNode(
            String id,
            String displayNameKey,
            boolean editable,
            List<String> childIds
    ) {
        public BoneNode {
            // Copies the mutable list built in from(), so nodes never expose builder state.
            childIds = List.copyOf(childIds);
        }
    }

    private final String modelId;
    private final List<String> roots;
    private final Map<String, BoneNode> nodeById;
    private final Map<String, String> parentById;

    private ActorPoseOutlinerModel(String modelId, List<String> roots, Map<String, BoneNode> nodeById,
                                    Map<String, String> parentById) {
        this.modelId = modelId;
        this.roots = Collections.unmodifiableList(roots);
        this.nodeById = Collections.unmodifiableMap(nodeById);
        this.parentById = Collections.unmodifiableMap(parentById);
    }

    /** Build a model from {@code skeleton} with no per-instance reparent overrides. */
    public static ActorPoseOutlinerModel from(ActorSkeleton skeleton, String modelId) {
        return from(skeleton, modelId, Map.of());
    }

    /**
     * Build a model from {@code skeleton} layered with the supplied per-instance
     * {@code parentOverrides} (boneId -> newParentId).  Self-parenting and
     * cycle-creating overrides are silently ignored — the structural parent
     * wins.  The model build pre-flattens every effective parent into a single
     * map.
     */
    public static ActorPoseOutlinerModel from(ActorSkeleton skeleton, String modelId,
                                               Map<String, String> parentOverrides) {
        if (skeleton == null) {
            // A null skeleton gives an empty model rather than an exception.
            return new ActorPoseOutlinerModel(modelId == null ? "" : modelId, List.of(), Map.of(), Map.of());
        }
        Map<String, String> overrides = parentOverrides == null ? Map.of() : parentOverrides;
        // Pre-flatten: resolve effective parent for each bone.
        Map<String, String> parentById = new LinkedHashMap<>();
        for (Bone bone : skeleton.bones()) {
            // Each bone is resolved on its own against the raw override map, not against other
            // bones' already-resolved parents.
            String effective = resolveParent(skeleton, overrides, bone.id());
            parentById.put(bone.id(), effective);
        }
        // Build children lists.
        Map<String, List<String>> childrenById = new LinkedHashMap<>();
        for (Bone bone : skeleton.bones()) {
            childrenById.put(bone.id(), new ArrayList<>());
        }
        List<String> roots = new ArrayList<>();
        for (Bone bone : skeleton.bones()) {
            String parent = parentById.get(bone.id());
            // A null effective parent makes the bone a root.
            if (parent == null) {
                roots.add(bone.id());
            } else {
                // Children are appended in skeleton.bones() order, which gives childIds their
                // deterministic ordering.
                childrenById.get(parent).add(bone.id());
            }
        }
        Map<String, BoneNode> nodeById = new LinkedHashMap<>();
        for (Bone bone : skeleton.bones()) {
            nodeById.put(bone.id(), new BoneNode(
                    bone.id(),
                    bone.displayNameKey(),
                    bone.allowTranslate() || bone.allowScale(),
                    childrenById.get(bone.id())
            ));
        }
        return new ActorPoseOutlinerModel(modelId == null ? "" : modelId, roots, nodeById, parentById);
    }

    public String modelId() {
        return modelId;
    }

    /** Top-level bones (effective parent is null after override resolution). */
    public List<String> roots() {
        return roots;
    }

    public Map<String, BoneNode> nodeById() {
        return nodeById;
    }

    public boolean contains(String boneId) {
        return nodeById.containsKey(boneId);
    }

    public List<String> children(String boneId) {
        BoneNode node = nodeById.get(boneId);
        return node == null ? List.of() : node.childIds();
    }

    /** Post-override parent of {@code boneId}, or {@code null} for roots / unknown. */
    public String parent(String boneId) {
        return parentById.get(boneId);
    }

    /**
     * Returns the chain depth of {@code boneId}: 0 for roots, 1 for their
     * children, etc.  Returns {@code -1} for unknown ids and {@link #MAX_DEPTH}+1
     * if the chain exceeds the safety cap.
     */
    public int depth(String boneId) {
        if (!nodeById.containsKey(boneId)) return -1;
        int depth = 0;
        String current = parentById.get(boneId);
        int guard = 0;
        // Example: for root -> a -> b, depth(b) is 2 and depth(root) is 0.
        while (current != null) {
            depth++;
            // When the cap trips, depth has just reached MAX_DEPTH + 1 = 257, which is the
            // documented overflow result.
            if (++guard > MAX_DEPTH) break;
            current = parentById.get(current);
        }
        return depth;
    }

    /** True iff {@code potentialAncestorId} appears in the effective parent chain of {@code boneId}. */
    public boolean isAncestorOf(String potentialAncestorId, String boneId) {
        if (potentialAncestorId == null || boneId == null) return false;
        if (!nodeById.containsKey(boneId) || !nodeById.containsKey(potentialAncestorId)) return false;
        String current = parentById.get(boneId);
        int guard = 0;
        while (current != null) {
            if (current.equals(potentialAncestorId)) return true;
            // A chain longer than the cap reports "not an ancestor".
            if (++guard > MAX_DEPTH) return false;
            current = parentById.get(current);
        }
        return false;
    }

    private static String resolveParent(ActorSkeleton skeleton, Map<String, String> overrides, String boneId) {
        String override = overrides.get(boneId);
        Bone bone = skeleton.bone(boneId);
        String structural = bone == null ? null : bone.parentId();
        // Order of rejection: a blank override counts as none, then self-parenting, then an
        // unknown target, then a cycle. Each case falls back to the structural parent.
        if (override == null || override.isBlank()) return structural;
        if (override.equals(boneId)) return structural;
        if (!skeleton.contains(override)) return structural;
        if (overrideCreatesCycle(skeleton, overrides, boneId, override)) return structural;
        return override;
    }

    /** True if reparenting {@code child} under {@code start} (chased through overrides + structural) loops back. */
    private static boolean overrideCreatesCycle(ActorSkeleton skeleton, Map<String, String> overrides,
                                                 String child, String start) {
        Set<String> visited = new HashSet<>();
        // Seeding with the child means reaching it again on the chase is a cycle. Example:
        // override a -> b where b's structural parent is a. The chase goes b, then a, a is already
        // visited, so a keeps its structural parent.
        visited.add(child);
        String node = start;
        int guard = 0;
        while (node != null) {
            // Hitting the cap is treated as a cycle, so the override is rejected.
            if (++guard > MAX_DEPTH) return true;
            if (!visited.add(node)) return true;
            String override = overrides.get(node);
            // Other bones' overrides are followed under the same validity rules as resolveParent,
            // except no nested cycle check.
            if (override != null && !override.isBlank() && skeleton.contains(override) && !override.equals(node)) {
                node = override;
                continue;
            }
            Bone bone = skeleton.bone(node);
            node = bone == null ? null : bone.parentId();
        }
        return false;
    }
}
