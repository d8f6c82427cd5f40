/*
 * Keeps, for each actor, the entity id its pose was last published to in PoseTrackApplier, so
 * stale pose data gets cleared when the actor moves to another entity, goes inactive or has
 * nothing left to publish. Publishing clears the old entity whenever the binding changes. It
 * unbinds and clears when both the pose and the parent overrides are empty, and otherwise forces a
 * snap on a new binding. noteExternalPublication only rebinds, for poses published elsewhere.
 */
package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ActorPosePublicationState {
    private final Map<UUID, Integer> entityIdByActorId = new HashMap<>();

    void publish(UUID actorId, int entityId, Map<String, BodyPartPose> pose) {
        this.publish(actorId, entityId, pose, Map.of(), false);
    }

    void publish(UUID actorId, int entityId, Map<String, BodyPartPose> pose, boolean snap) {
        this.publish(actorId, entityId, pose, Map.of(), snap);
    }

    void publish(UUID actorId, int entityId, Map<String, BodyPartPose> pose,
                 Map<String, String> parentOverrides, boolean snap) {
        Integer previousEntityId = entityIdByActorId.get(actorId);
        // A first publication counts as a binding change too, so the first pose snaps instead of
        // blending.
        boolean bindingChanged = previousEntityId == null || previousEntityId.intValue() != entityId;
        if (previousEntityId != null && previousEntityId.intValue() != entityId) {
            PoseTrackApplier.clear(previousEntityId);
        }
        boolean hasPose = pose != null && !pose.isEmpty();
        boolean hasReparent = parentOverrides != null && !parentOverrides.isEmpty();
        // An empty pose with no reparenting means there is nothing to show, so the entity is
        // cleared and the actor unbound rather than kept with empty data.
        if (!hasPose && !hasReparent) {
            PoseTrackApplier.clear(entityId);
            entityIdByActorId.remove(actorId);
            return;
        }
        // Parent overrides alone still publish, with an empty pose map alongside them.
        PoseTrackApplier.publish(entityId, hasPose ? pose : Map.of(), snap || bindingChanged);
        PoseTrackApplier.publishParentOverrides(entityId, parentOverrides);
        entityIdByActorId.put(actorId, entityId);
    }

    void clear(UUID actorId) {
        Integer entityId = entityIdByActorId.remove(actorId);
        if (entityId != null) {
            PoseTrackApplier.clear(entityId);
        }
    }

    /**
     * Records that another path (animation playback) just published {@code entityId}'s pose
     * data for this actor, so a later clear targets the right entity.
     */
    void noteExternalPublication(UUID actorId, int entityId) {
        Integer previousEntityId = entityIdByActorId.get(actorId);
        if (previousEntityId != null && previousEntityId.intValue() != entityId) {
            PoseTrackApplier.clear(previousEntityId);
        }
        entityIdByActorId.put(actorId, entityId);
    }

    void retainOnly(Set<UUID> activeActorIds) {
        // Iterates over a copy because clear removes entries from the map being walked.
        for (UUID actorId : new HashSet<>(entityIdByActorId.keySet())) {
            if (!activeActorIds.contains(actorId)) {
                this.clear(actorId);
            }
        }
    }

    void clearAll() {
        entityIdByActorId.clear();
        PoseTrackApplier.clearAll();
    }
}
