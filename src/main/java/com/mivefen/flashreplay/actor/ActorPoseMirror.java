package com.mivefen.flashreplay.actor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Quaternionf;

/**
 * Mirror math for poses (left<->right swap with X flip). Convention: bone ids are
 * "left_<rest>" / "right_<rest>"; anything else is a midline bone.
 *
 * <p>Rotations are mirrored by the conjugation q' = (x, -y, -z, w).
 */
public final class ActorPoseMirror {
    private ActorPoseMirror() {
    }

    /**
     * This is a plain prefix swap: "right_arm" becomes "left_arm", and "rightarm" stays as it is.
     * Applying it twice returns the input.
     */
    public static String mirrorBoneId(String boneId) {
        if (boneId.startsWith("right_")) {
            return "left_" + boneId.substring("right_".length());
        }
        if (boneId.startsWith("left_")) {
            return "right_" + boneId.substring("left_".length());
        }
        return boneId;
    }

    /** True when the skeleton has at least one genuine left/right pair to swap. */
    public static boolean canFlip(Set<String> skeletonBoneIds) {
        for (String bone : skeletonBoneIds) {
            String partner = mirrorBoneId(bone);
            // A lone "left_x" without a "right_x" in the set does not count as a pair.
            if (!partner.equals(bone) && skeletonBoneIds.contains(partner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negate tX and mirror the rotation. The rotation is resolved to a quaternion and written back
     * explicitly; the Euler angles are reset to zero.
     */
    public static BodyPartPose mirrorPose(BodyPartPose pose) {
        Quaternionf q = pose.resolvedQuaternion();
        // Only y and z are negated. This keeps a rotation about X and turns a rotation of θ about
        // Y or Z into -θ, which matches the X-position flip.
        Quaternionf mirrored = new Quaternionf(q.x, -q.y, -q.z, q.w);
        // Only the position on X is negated, and scale is kept. The Euler angles are zeroed
        // because the quaternion alone now carries the orientation.
        return new BodyPartPose(0.0f, 0.0f, 0.0f, -pose.posX(), pose.posY(),
                pose.posZ(), pose.scaleX(), pose.scaleY(), pose.scaleZ(), pose.visible(),
                Optional.of(mirrored), pose.mode());
    }

    /**
     * Mirror a whole pose map: poses move to their partner's slot only when the partner bone exists
     * in the skeleton; unpaired/midline bones mirror in place.
     */
    public static Map<String, BodyPartPose> mirror(Map<String, BodyPartPose> parts,
                                                   Set<String> skeletonBoneIds) {
        // A LinkedHashMap keeps the input order in the result.
        Map<String, BodyPartPose> out = new LinkedHashMap<>();
        for (Map.Entry<String, BodyPartPose> entry : parts.entrySet()) {
            String bone = entry.getKey();
            String partner = mirrorBoneId(bone);
            // A pose moves only when its partner exists in the skeleton. If two entries land on
            // the same key, the later one in iteration order wins.
            String target = !partner.equals(bone) && skeletonBoneIds.contains(partner) ? partner : bone;
            out.put(target, mirrorPose(entry.getValue()));
        }
        return out;
    }

    /**
     * Mirror a parent-override map through the left/right swap, applied to both child and parent.
     */
    public static Map<String, String> mirrorParents(Map<String, String> parentOverrides,
                                                    Set<String> skeletonBoneIds) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            // Key and value are both swapped, so "left_hand" -> "left_arm" becomes "right_hand" ->
            // "right_arm".
            out.put(swapToPartner(entry.getKey(), skeletonBoneIds),
                    swapToPartner(entry.getValue(), skeletonBoneIds));
        }
        return out;
    }

    private static String swapToPartner(String bone, Set<String> skeletonBoneIds) {
        String partner = mirrorBoneId(bone);
        return !partner.equals(bone) && skeletonBoneIds.contains(partner) ? partner : bone;
    }
}
