package com.mivefen.flashreplay.actor.skeleton;

import com.mivefen.flashreplay.actor.BodyPartPose;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a pose stored for one archetype onto a different rig's bones, keeping the drives where the
 * two skeletons share bone ids and dropping the rest.
 */
public final class ActorSkeletonRetarget {
    private ActorSkeletonRetarget() {
    }

    /**
     * Copies the entries of {@code pose} whose bone id {@code to} defines, preserving each surviving
     * pose unchanged; all other entries are dropped. When {@code from == to} this is a full copy of
     * {@code pose}. The result is always a new map.
     */
    public static Map<String, BodyPartPose> retarget(ActorSkeleton from, ActorSkeleton to,
                                                     Map<String, BodyPartPose> pose) {
        // This is an identity check. When both are the same object, every entry is kept, even ids
        // the skeleton does not define; any other pair is filtered by to.
        if (from == to) {
            return new LinkedHashMap<>(pose);
        }
        Map<String, BodyPartPose> out = new LinkedHashMap<>();
        for (Map.Entry<String, BodyPartPose> entry : pose.entrySet()) {
            // from is not consulted here; surviving entries keep the pose map's iteration order.
            if (to.contains(entry.getKey())) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }
}
