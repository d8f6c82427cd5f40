/*
 * Decides whether a VFX target can be found in one scene. Camera targets always resolve. Entity
 * targets stay unresolved but are flagged as deferred to export. Actor and bone targets resolve
 * only when their stable id parses as a UUID that matches a scene actor. Bone names come from the
 * actor's pose keyframes, so an actor with no pose keys resolves with an empty bone list, and no
 * bone target on it resolves.
 */
package com.mivefen.flashreplay.cinematic.vfx;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves VFX targets against a scene's actors.
 */
public final class VfxTargetResolver {

    private final EditorScene scene;

    public VfxTargetResolver(EditorScene scene) {
        this.scene = Objects.requireNonNull(scene, "scene");
    }

    public Resolution resolve(VfxTrackTarget target) {
        Objects.requireNonNull(target, "target");
        return switch (target.kind()) {
            case CAMERA -> Resolution.camera();
            case ENTITY -> Resolution.unresolvedEntity();
            case ACTOR -> resolveActor(target.stableId());
            case BONE -> resolveBone(target.stableId(), target.boneName());
        };
    }

    public boolean isResolvable(VfxTrackTarget target) {
        return resolve(target).resolved();
    }

    public List<String> boneNamesForActor(String actorStableId) {
        Actor actor = findActor(actorStableId);
        return actor == null ? List.of() : poseBoneNames(actor);
    }

    private Resolution resolveActor(String stableId) {
        Actor actor = findActor(stableId);
        if (actor == null) {
            return Resolution.missing();
        }
        return Resolution.actor(actor, poseBoneNames(actor));
    }

    /**
     * A bone resolves only if some pose keyframe names it, and the resolution then lists just that
     * bone.
     */
    private Resolution resolveBone(String stableId, String boneName) {
        Actor actor = findActor(stableId);
        if (actor == null) {
            return Resolution.missing();
        }
        List<String> bones = poseBoneNames(actor);
        if (!bones.contains(boneName)) {
            return Resolution.missing();
        }
        return Resolution.actor(actor, List.of(boneName));
    }

    /**
     * Gathers the part names of every actor-pose keyframe into a TreeSet, which gives a sorted
     * list without duplicates. For example, keys naming head and arm, then arm again, give [arm,
     * head]. Null keyframes and changes of other types are skipped.
     */
    private List<String> poseBoneNames(Actor actor) {
        KeyframeTrack poseTrack = actor.tracks.getPoseTrack(scene);
        if (poseTrack == null || poseTrack.keyframesByTick.isEmpty()) {
            return List.of();
        }

        TreeSet<String> names = new TreeSet<>();
        for (Keyframe keyframe : poseTrack.keyframesByTick.values()) {
            KeyframeChange change = keyframe == null ? null : keyframe.createChange();
            if (change instanceof KeyframeChangeActorPose pose) {
                for (Map.Entry<String, BodyPartPose> entry : pose.parts().entrySet()) {
                    names.add(entry.getKey());
                }
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Linear scan of scene.actors(). A stable id that isn't a UUID never matches, and null entries
     * are skipped.
     */
    private @Nullable Actor findActor(String stableId) {
        UUID actorId = parseUuid(stableId);
        if (actorId == null) {
            return null;
        }
        for (Actor actor : scene.actors()) {
            if (actor != null && actorId.equals(actor.actorId)) {
                return actor;
            }
        }
        return null;
    }

    private static @Nullable UUID parseUuid(String stableId) {
        if (stableId == null) {
            return null;
        }
        try {
            return UUID.fromString(stableId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * resolved and deferredToExport are independent flags. A missing target has both false, while
     * an entity has only deferredToExport set.
     */
    public record Resolution(
            boolean resolved,
            boolean deferredToExport,
            @Nullable Actor actor,
            List<String> boneNames) {

        public Resolution {
            // Copied into an immutable list, so later changes to the caller's list don't reach the
            // resolution. A null list is rejected.
            boneNames = List.copyOf(Objects.requireNonNull(boneNames, "boneNames"));
        }

        static Resolution camera() {
            return new Resolution(true, false, null, List.of());
        }

        static Resolution missing() {
            return new Resolution(false, false, null, List.of());
        }

        static Resolution unresolvedEntity() {
            return new Resolution(false, true, null, List.of());
        }

        static Resolution actor(Actor actor, List<String> boneNames) {
            return new Resolution(true, false, Objects.requireNonNull(actor, "actor"), boneNames);
        }

        public @Nullable Actor actor() {
            return actor;
        }
    }
}
