package com.mivefen.flashreplay.actor.skeleton;

/**
 * A bone's identity, the pivot it rotates about in rig-local pixels, and its parent so re-parenting
 * can be validated structurally. {@link #of} computes the display name key from {@code id} so it
 * can never drift from the id.
 */
public record Bone(String id, String displayNameKey, String parentId,
                   float pivotX, float pivotY, float pivotZ,
                   boolean allowTranslate, boolean allowScale) {
    /**
     * allowTranslate and allowScale are always true from this factory. Example: id "left_arm" gets
     * the key "flashreplay.actor.pose.part.left_arm".
     */
    public static Bone of(String id, String parentId,
                           float pivotX, float pivotY, float pivotZ) {
        return new Bone(id,
                "flashreplay.actor.pose.part." + id,
                parentId,
                pivotX, pivotY, pivotZ,
                true, true);
    }
}
