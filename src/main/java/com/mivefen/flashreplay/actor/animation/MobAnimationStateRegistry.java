/*
 * Serves built-in mob animation states, keyed by entity type id. Only one immutable instance
 * exists: the private constructor is called just for DEFAULTS. That table defines five states, all
 * for the zombie, built through small factory helpers that fill in fixed defaults. Lookups trim
 * the entity id and fall back to the zombie list when no states match. find then scans the chosen
 * list for a state id.
 */
package com.mivefen.flashreplay.actor.animation;

import com.mivefen.flashreplay.actor.BodyPartPose;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3d;

public final class MobAnimationStateRegistry {
    /**
     * Both the only key in the default table and the fallback entity for every lookup.
     */
    private static final String ZOMBIE = "minecraft:zombie";
    /**
     * Rotations are JOML angles in radians. Idle, walk, run, attack and sit last 20, 10, 8, 12 and
     * 20 ticks, each with keyframes at both ends. In walk and run the last pose equals the first,
     * so the cycle closes, and arms and legs swing in opposite phase. Motion moves only along z:
     * walk advances 0.6 over 10 ticks (0.06 per tick) and run 0.9 over 8 ticks (0.1125 per tick).
     * Attack lunges 0.12 at tick 6 and returns to 0. Idle and sit stay put.
     */
    private static final MobAnimationStateRegistry DEFAULTS = new MobAnimationStateRegistry(Map.of(
            ZOMBIE, List.of(
                    state("idle", "Idle", 20,
                            List.of(
                                    sample(0, Map.of(
                                            "head", part(0f, 0f, 0f),
                                            "left_arm", part(0.18f, 0f, 0f),
                                            "right_arm", part(0.18f, 0f, 0f))),
                                    sample(20, Map.of(
                                            "head", part(0.03f, 0f, 0f),
                                            "left_arm", part(0.12f, 0f, 0f),
                                            "right_arm", part(0.12f, 0f, 0f)))),
                            List.of(motion(0, 0, 0, 0), motion(20, 0, 0, 0))),
                    state("walk", "Walk", 10,
                            List.of(
                                    sample(0, Map.of(
                                            "left_arm", part(0.72f, 0f, 0f),
                                            "right_arm", part(-0.72f, 0f, 0f),
                                            "left_leg", part(-0.55f, 0f, 0f),
                                            "right_leg", part(0.55f, 0f, 0f))),
                                    sample(5, Map.of(
                                            "left_arm", part(-0.72f, 0f, 0f),
                                            "right_arm", part(0.72f, 0f, 0f),
                                            "left_leg", part(0.55f, 0f, 0f),
                                            "right_leg", part(-0.55f, 0f, 0f))),
                                    sample(10, Map.of(
                                            "left_arm", part(0.72f, 0f, 0f),
                                            "right_arm", part(-0.72f, 0f, 0f),
                                            "left_leg", part(-0.55f, 0f, 0f),
                                            "right_leg", part(0.55f, 0f, 0f)))),
                            List.of(motion(0, 0, 0, 0), motion(5, 0, 0, 0.3), motion(10, 0, 0, 0.6))),
                    state("run", "Run", 8,
                            List.of(
                                    sample(0, Map.of(
                                            "left_arm", part(0.95f, 0f, 0f),
                                            "right_arm", part(-0.95f, 0f, 0f),
                                            "left_leg", part(-0.82f, 0f, 0f),
                                            "right_leg", part(0.82f, 0f, 0f))),
                                    sample(4, Map.of(
                                            "left_arm", part(-0.95f, 0f, 0f),
                                            "right_arm", part(0.95f, 0f, 0f),
                                            "left_leg", part(0.82f, 0f, 0f),
                                            "right_leg", part(-0.82f, 0f, 0f))),
                                    sample(8, Map.of(
                                            "left_arm", part(0.95f, 0f, 0f),
                                            "right_arm", part(-0.95f, 0f, 0f),
                                            "left_leg", part(-0.82f, 0f, 0f),
                                            "right_leg", part(0.82f, 0f, 0f)))),
                            List.of(motion(0, 0, 0, 0), motion(4, 0, 0, 0.45), motion(8, 0, 0, 0.9))),
                    state("attack", "Attack", 12,
                            List.of(
                                    sample(0, Map.of("left_arm", part(-0.25f, 0f, 0f), "right_arm", part(-0.25f, 0f, 0f))),
                                    sample(6, Map.of("left_arm", part(-1.15f, 0f, -0.18f), "right_arm", part(-1.15f, 0f, 0.18f))),
                                    sample(12, Map.of("left_arm", part(-0.25f, 0f, 0f), "right_arm", part(-0.25f, 0f, 0f)))),
                            List.of(motion(0, 0, 0, 0), motion(6, 0, 0, 0.12), motion(12, 0, 0, 0))),
                    state("sit", "Sit", 20,
                            List.of(
                                    sample(0, Map.of(
                                            "left_leg", part(-1.15f, 0f, 0f),
                                            "right_leg", part(-1.15f, 0f, 0f),
                                            "left_arm", part(0.35f, 0f, 0f),
                                            "right_arm", part(0.35f, 0f, 0f))),
                                    sample(20, Map.of(
                                            "left_leg", part(-1.15f, 0f, 0f),
                                            "right_leg", part(-1.15f, 0f, 0f),
                                            "left_arm", part(0.35f, 0f, 0f),
                                            "right_arm", part(0.35f, 0f, 0f)))),
                            List.of(motion(0, 0, 0, 0), motion(20, 0, 0, 0))))));

    private final Map<String, List<MobAnimationState>> statesByEntity;

    private MobAnimationStateRegistry(Map<String, List<MobAnimationState>> statesByEntity) {
        // Copies into an immutable map, so the registry cannot change after construction.
        this.statesByEntity = Map.copyOf(statesByEntity);
    }

    public static MobAnimationStateRegistry defaults() {
        return DEFAULTS;
    }

    /**
     * An unknown, null or blank id, or one registered with an empty list, gets the zombie states.
     * For example, "minecraft:skeleton" returns the five zombie states. The key is trimmed but
     * otherwise compared exactly.
     */
    public List<MobAnimationState> statesFor(String entityTypeId) {
        List<MobAnimationState> exact = statesByEntity.getOrDefault(clean(entityTypeId), List.of());
        if (!exact.isEmpty()) {
            return exact;
        }
        // The result is empty only if the table has no zombie entry.
        return statesByEntity.getOrDefault(ZOMBIE, List.of());
    }

    /**
     * Returns the first state in list order whose id equals the trimmed stateId, compared
     * case-sensitively. Since statesFor falls back, "walk" is found for any entity type.
     */
    public Optional<MobAnimationState> find(String entityTypeId, String stateId) {
        String id = clean(stateId);
        List<MobAnimationState> states = statesFor(entityTypeId);
        for (int i = 0; i < states.size(); i++) {
            MobAnimationState state = states.get(i);
            if (state.id().equals(id)) {
                return Optional.of(state);
            }
        }
        return Optional.empty();
    }

    /**
     * Every built-in state is tagged with the zombie id, whatever list it is filed under.
     */
    private static MobAnimationState state(String id, String displayName, int durationTicks,
                                           List<MobAnimationPoseSample> poseSamples,
                                           List<MobAnimationMotionSample> motionSamples) {
        return new MobAnimationState(ZOMBIE, id, displayName, durationTicks, poseSamples, motionSamples);
    }

    private static MobAnimationPoseSample sample(int tickOffset, Map<String, BodyPartPose> parts) {
        return new MobAnimationPoseSample(tickOffset, parts);
    }

    /**
     * Only rotation varies: offset is 0, scale is 1 on each axis, the part is visible, there is no
     * quaternion and the mode is additive.
     */
    private static BodyPartPose part(float rotX, float rotY, float rotZ) {
        return new BodyPartPose(rotX, rotY, rotZ, 0f, 0f, 0f, true);
    }

    /**
     * Only the position offset varies: all angles are zero, the mob is on the ground and neither
     * sneaking nor sprinting.
     */
    private static MobAnimationMotionSample motion(int tickOffset, double x, double y, double z) {
        return new MobAnimationMotionSample(tickOffset, new Vector3d(x, y, z), 0f, 0f, 0f, false, false, true);
    }

    /**
     * Same null-to-empty and trim rule as the records, so lookup keys match ids normalized there.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
