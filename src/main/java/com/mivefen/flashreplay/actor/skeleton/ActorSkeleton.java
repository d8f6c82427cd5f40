package com.mivefen.flashreplay.actor.skeleton;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered set of bones an archetype's rig can pose, indexed by bone id.
 * <p>
 * The {@link #GENERIC_FALLBACK} exists for rigs FlashReplay cannot identify; its single root bone
 * keeps the skeleton non-empty without asserting anything about the model's shape.
 */
public final class ActorSkeleton {
    private final List<Bone> bones;
    private final Map<String, Bone> byId;

    public ActorSkeleton(List<Bone> bones) {
        // List.copyOf makes the bone list immutable and throws on a null list or a null element.
        this.bones = List.copyOf(bones);
        Map<String, Bone> index = new LinkedHashMap<>();
        for (Bone bone : this.bones) {
            // With duplicate ids, the later bone wins the lookup but keeps the first one's
            // position in boneIds, and bones() still holds both.
            index.put(bone.id(), bone);
        }
        this.byId = Collections.unmodifiableMap(index);
    }

    public List<Bone> bones() {
        return bones;
    }

    /**
     * Returns null for an id this skeleton does not define.
     */
    public Bone bone(String id) {
        return byId.get(id);
    }

    public List<String> boneIds() {
        return List.copyOf(byId.keySet());
    }

    public boolean contains(String id) {
        return byId.containsKey(id);
    }

    /**
     * Every humanoid bone is a root (null parent). Pivots are in rig-local pixels: arms sit 5 to
     * each side and legs 12 down.
     */
    public static final ActorSkeleton HUMANOID = new ActorSkeleton(List.of(
            Bone.of("head", null, 0.0F, 0.0F, 0.0F),
            Bone.of("hat", null, 0.0F, 0.0F, 0.0F),
            Bone.of("body", null, 0.0F, 0.0F, 0.0F),
            Bone.of("right_arm", null, -5.0F, 2.0F, 0.0F),
            Bone.of("left_arm", null, 5.0F, 2.0F, 0.0F),
            Bone.of("right_leg", null, -1.9F, 12.0F, 0.0F),
            Bone.of("left_leg", null, 1.9F, 12.0F, 0.0F)));

    /**
     * Only the legs are parented, to body; head and body are both roots.
     */
    public static final ActorSkeleton QUADRUPED = new ActorSkeleton(List.of(
            Bone.of("head", null, 0.0F, 6.0F, -8.0F),
            Bone.of("body", null, 0.0F, 5.0F, 2.0F),
            Bone.of("right_hind_leg", "body", -3.0F, 12.0F, 7.0F),
            Bone.of("left_hind_leg", "body", 3.0F, 12.0F, 7.0F),
            Bone.of("right_front_leg", "body", -3.0F, 12.0F, -5.0F),
            Bone.of("left_front_leg", "body", 3.0F, 12.0F, -5.0F)));

    public static final ActorSkeleton GENERIC_FALLBACK = new ActorSkeleton(List.of(
            Bone.of("root", null, 0.0F, 0.0F, 0.0F)));

    /**
     * Biped with an explicit {@code pelvis} root bone: head and shoulders hang off {@code body},
     * which hangs off {@code pelvis}; each arm chains shoulder → arm → forearm → hand and each leg
     * chains leg → lower leg from the pelvis.
     */
    public static final ActorSkeleton BIPED = new ActorSkeleton(List.of(
            Bone.of("head", "body", 0.0F, 0.0F, 0.0F),
            Bone.of("body", "pelvis", 0.0F, 0.0F, 0.0F),
            Bone.of("pelvis", null, 0.0F, 6.0F, 0.0F),
            Bone.of("right_shoulder", "body", -5.0F, 2.0F, 0.0F),
            Bone.of("left_shoulder", "body", 5.0F, 2.0F, 0.0F),
            Bone.of("right_arm", "right_shoulder", -5.0F, 2.0F, 0.0F),
            Bone.of("left_arm", "left_shoulder", 5.0F, 2.0F, 0.0F),
            Bone.of("right_forearm", "right_arm", -5.0F, 5.0F, 0.0F),
            Bone.of("left_forearm", "left_arm", 5.0F, 5.0F, 0.0F),
            Bone.of("right_hand", "right_forearm", -5.0F, 9.0F, 0.0F),
            Bone.of("left_hand", "left_forearm", 5.0F, 9.0F, 0.0F),
            Bone.of("right_leg", "pelvis", -1.9F, 12.0F, 0.0F),
            Bone.of("left_leg", "pelvis", 1.9F, 12.0F, 0.0F),
            Bone.of("right_lower_leg", "right_leg", -1.9F, 18.0F, 0.0F),
            Bone.of("left_lower_leg", "left_leg", 1.9F, 18.0F, 0.0F)));
}
