package com.mivefen.flashreplay.cinematic.vfx;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.state.RealTimeMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Samples the <b>linked</b> animation targets (entities / actors / bones)
 * at the given Server Ticks, evaluating actors through their keyframe tracks,
 * and produces a {@link VfxTargetTrackData}.
 *
 * <p>An entity target's live transform is supplied by an injectable
 * {@link EntityTransformResolver}, so this class takes no direct dependency on
 * the world.
 */
public final class VfxTargetSampler {

    /**
     * Resolves a live entity transform at a (fractional) Server Tick. Returns
     * {@code null} when the entity is not present/resolvable that tick — the
     * sampler then simply omits that tick (it does not fabricate a position).
     */
    @FunctionalInterface
    public interface EntityTransformResolver {
        /**
         * The sampler passes float ticks here, widened to double.
         */
        @Nullable EntityTransform resolve(UUID entityId, double serverTick);

        /** A resolver that can never resolve anything (entity targets sample nothing). */
        static EntityTransformResolver unresolved() {
            // Every call returns null, so an entity target sampled with this resolver yields no
            // samples and gets no track.
            return (id, tick) -> null;
        }
    }

    /** A resolved live entity transform at one tick. */
    public record EntityTransform(double x, double y, double z,
                                  float bodyYaw, float pitch, float roll, float headYaw) {}

    private final EditorScene scene;
    private final EntityTransformResolver entityResolver;

    /** Entity targets resolve nothing with this constructor (actor/bone targets still sample). */
    public VfxTargetSampler(EditorScene scene) {
        this(scene, EntityTransformResolver.unresolved());
    }

    public VfxTargetSampler(EditorScene scene, EntityTransformResolver entityResolver) {
        this.scene = Objects.requireNonNull(scene, "scene");
        this.entityResolver = Objects.requireNonNull(entityResolver, "entityResolver");
    }

    /**
     * Samples every requested linked target across every requested tick.
     *
     * <p>Each target that yields at least one sample becomes one
     * {@link VfxTrackSet} track, in first-seen order; targets mapping to an
     * already present track id collapse to the first one. A target that cannot
     * be sampled at all (an actor not in the scene, or an entity that never
     * resolves) is omitted, never faked.
     *
     * @param targets    the linked targets to sample (never {@code CAMERA})
     * @param serverTicks Server Ticks to sample, in the given order
     * @throws NullPointerException     on null inputs
     * @throws IllegalArgumentException on a {@code CAMERA} target
     */
    public VfxTargetTrackData sample(List<VfxTrackTarget> targets, List<Float> serverTicks,
                                     @Nullable RealTimeMapping realTimeMapping) {
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(serverTicks, "serverTicks");
        // VfxTrackSet is immutable, so each add rebinds trackSet. byTrack is a LinkedHashMap so
        // its keys follow the same first-seen order as the tracks.
        VfxTrackSet trackSet = VfxTrackSet.empty();
        Map<String, List<VfxTargetSample>> byTrack = new LinkedHashMap<>();
        for (VfxTrackTarget target : targets) {
            Objects.requireNonNull(target, "target");
            if (target.kind() == VfxTrackTarget.Kind.CAMERA) {
                throw new IllegalArgumentException(
                    "CAMERA targets are emitted by the camera path, not the sampler");
            }
            List<VfxTargetSample> samples = sampleTarget(target, serverTicks, realTimeMapping);
            // Sampling runs before the duplicate check. A target that yields nothing therefore
            // never claims its track id.
            if (samples.isEmpty()) continue; // unresolvable → no fake track
            String trackId = trackId(target);
            // This check is required because VfxTrackSet.add throws on an id that is already
            // present.
            if (trackSet.contains(trackId)) continue; // duplicate linked target collapses
            trackSet = trackSet.add(new VfxTrack(trackId, target));
            byTrack.put(trackId, samples);
        }
        return new VfxTargetTrackData(trackSet, byTrack);
    }

    private List<VfxTargetSample> sampleTarget(VfxTrackTarget target, List<Float> serverTicks,
                                               @Nullable RealTimeMapping realTimeMapping) {
        return switch (target.kind()) {
            case ENTITY -> sampleEntity(target.stableId(), serverTicks);
            case ACTOR, BONE -> sampleActor(target, serverTicks, realTimeMapping);
            // This arm only exists for switch exhaustiveness. sample() throws on CAMERA before it
            // gets here.
            case CAMERA -> List.of(); // unreachable — guarded earlier
        };
    }

    // ---- entity -------------------------------------------------------

    private List<VfxTargetSample> sampleEntity(String stableId, List<Float> serverTicks) {
        // A stable id that is not a UUID gives no samples instead of an exception.
        UUID id = parseUuid(stableId);
        if (id == null) return List.of();
        List<VfxTargetSample> out = new ArrayList<>();
        for (float tick : serverTicks) {
            EntityTransform t = entityResolver.resolve(id, tick);
            if (t == null) continue; // not resolvable that tick → omit, never fabricate
            VfxTargetSample s = VfxTargetSample.of(tick, t.x(), t.y(), t.z(),
                t.bodyYaw(), t.pitch(), t.roll(), t.headYaw(), List.of());
            // Non-finite samples are dropped, so a batch can have fewer entries than serverTicks.
            if (s.isFinite()) out.add(s);
        }
        return out;
    }

    // ---- actor / bone -------------------------------------------------

    private List<VfxTargetSample> sampleActor(VfxTrackTarget target, List<Float> serverTicks,
                                              @Nullable RealTimeMapping realTimeMapping) {
        Actor actor = findActor(target.stableId());
        if (actor == null) return List.of(); // actor not in the scene → no fake track
        // Both tracks are looked up once and reused for every tick. Either one may be null.
        KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
        KeyframeTrack poseTrack = actor.tracks.getPoseTrack(scene);

        List<VfxTargetSample> out = new ArrayList<>();
        for (float tick : serverTicks) {
            KeyframeChangeActorMotion motion = motionAt(motionTrack, tick, realTimeMapping);
            // Only the motion change supplies a position, so pose data alone never produces a
            // sample.
            if (motion == null) continue; // no motion grounding that tick → omit
            // This may be empty: no pose track, a non-pose change, or a BONE name with no matching
            // part all still emit the sample with no bones.
            List<VfxBoneSample> bones = boneSamples(poseTrack, tick, realTimeMapping, target);
            // The position is passed through unchanged. The four angles are narrowed to float.
            VfxTargetSample s = VfxTargetSample.of(tick,
                motion.position().x, motion.position().y, motion.position().z,
                (float) motion.yaw(), (float) motion.pitch(), (float) motion.roll(),
                (float) motion.headYaw(), bones);
            if (s.isFinite()) out.add(s);
        }
        return out;
    }

    /**
     * The actor's motion at {@code tick}, evaluated from the motion track's
     * {@link KeyframeChange}. {@code null} when the motion track is missing or
     * empty, or the change is not a motion change.
     */
    private static @Nullable KeyframeChangeActorMotion motionAt(@Nullable KeyframeTrack motionTrack, float tick,
                                                                @Nullable RealTimeMapping realTimeMapping) {
        // An empty track returns before createKeyframeChange is called on it.
        if (motionTrack == null || motionTrack.keyframesByTick.isEmpty()) return null;
        KeyframeChange change = motionTrack.createKeyframeChange(tick, realTimeMapping);
        // Any other change type counts as no motion, and the caller omits that tick.
        return change instanceof KeyframeChangeActorMotion m ? m : null;
    }

    /**
     * The actor's bone samples at {@code tick}, built from the per-part
     * {@link BodyPartPose} values of the pose track's {@link KeyframeChange}.
     * A {@code BONE} target filters to its single named part; an
     * {@code ACTOR} target carries every finite posed part.
     */
    private static List<VfxBoneSample> boneSamples(@Nullable KeyframeTrack poseTrack, float tick,
                                                   @Nullable RealTimeMapping realTimeMapping,
                                                   VfxTrackTarget target) {
        if (poseTrack == null || poseTrack.keyframesByTick.isEmpty()) return List.of();
        KeyframeChange change = poseTrack.createKeyframeChange(tick, realTimeMapping);
        if (!(change instanceof KeyframeChangeActorPose pose)) return List.of();
        List<VfxBoneSample> out = new ArrayList<>();
        for (Map.Entry<String, BodyPartPose> entry : pose.parts().entrySet()) {
            // A BONE target keeps only the part whose key equals boneName exactly
            // (case-sensitive), so it carries at most one bone.
            if (target.kind() == VfxTrackTarget.Kind.BONE
                    && !entry.getKey().equals(target.boneName())) continue;
            BodyPartPose part = entry.getValue();
            // This pre-check skips a non-finite part before its quaternion is resolved. The built
            // sample is checked again below.
            if (!part.isFinite()) continue;
            Quaternionf q = part.resolvedQuaternion();
            VfxBoneSample s = VfxBoneSample.of(entry.getKey(), q,
                part.posX(), part.posY(), part.posZ(),
                part.scaleX(), part.scaleY(), part.scaleZ());
            if (s.isFinite()) out.add(s);
        }
        // Sorting makes the order independent of the parts map. String.compareTo orders by UTF-16
        // code unit, so "Head" sorts before "arm".
        out.sort((a, b) -> a.boneName().compareTo(b.boneName())); // ordered by bone name
        return out;
    }

    /**
     * This is a linear scan over scene.actors(). The first actor whose actorId matches wins.
     */
    private @Nullable Actor findActor(String stableId) {
        UUID id = parseUuid(stableId);
        if (id == null) return null;
        for (Actor actor : scene.actors()) {
            if (id.equals(actor.actorId)) return actor;
        }
        return null;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed input. That case maps to null,
     * so callers treat it as unresolvable.
     */
    private static @Nullable UUID parseUuid(String stableId) {
        try {
            return UUID.fromString(stableId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Stable track id for a linked target — its kind plus its host stable id (+ bone). */
    public static String trackId(VfxTrackTarget target) {
        // The kind prefix keeps an entity and an actor with the same stable id on separate tracks.
        // For example, stableId "X" with bone "head" gives "bone:X/head".
        return switch (target.kind()) {
            case ENTITY -> "entity:" + target.stableId();
            case ACTOR -> "actor:" + target.stableId();
            case BONE -> "bone:" + target.stableId() + "/" + target.boneName();
            // Every camera target maps to the single id "camera".
            case CAMERA -> "camera";
        };
    }
}
