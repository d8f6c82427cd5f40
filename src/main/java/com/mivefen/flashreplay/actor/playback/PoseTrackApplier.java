package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Samples a body pose track and publishes the result for model renderers.
 */
public final class PoseTrackApplier
{
    /** The previous and current resolved poses published for one entity. */
    private record Published(Map<String, BodyPartPose> previous, Map<String, BodyPartPose> current) { }

    /**
     * Resolved poses by Minecraft entity id: the previously published sample and the current
     * one. Render frames blend from {@code previous} toward {@code current} by partial tick;
     * when both are the same map the current pose is used as is.
     */
    private static final Map<Integer, Published> POSE_BY_ENTITY_ID = new ConcurrentHashMap<>();

    /**
     * Reparent overrides by Minecraft entity id: body part name to target parent name.
     */
    private static final Map<Integer, Map<String, String>> REPARENT_BY_ENTITY_ID = new ConcurrentHashMap<>();

    /** Scratch buffer reused when interpolating between two resolved poses. */
    private static final ThreadLocal<LinkedHashMap<String, BodyPartPose>> BLEND_SCRATCH =
        ThreadLocal.withInitial(LinkedHashMap::new);

    private PoseTrackApplier()
    {
    }

    /**
     * Samples {@code poseTrack} at {@code tick}, publishes for {@code entity} (unless null)
     * and returns the pose. A null track yields an empty map, and publishing it clears the
     * entity's published pose.
     */
    public static Map<String, BodyPartPose> applyAt(@Nullable Entity entity, @Nullable KeyframeTrack poseTrack, int tick)
    {
        Map<String, BodyPartPose> resolved = resolveAt(poseTrack, tick);
        if (entity != null)
        {
            publish(entity.getId(), resolved);
        }
        return resolved;
    }

    /** Samples a pose track at a tick without publishing it. Empty when null or when no pose change results. */
    public static Map<String, BodyPartPose> resolveAt(@Nullable KeyframeTrack poseTrack, int tick)
    {
        if (poseTrack == null)
        {
            return Collections.emptyMap();
        }
        KeyframeChange change = poseTrack.createKeyframeChange(tick, null);
        if (change instanceof KeyframeChangeActorPose pose)
        {
            Map<String, BodyPartPose> parts = pose.parts();
            return parts == null ? Collections.emptyMap() : parts;
        }
        return Collections.emptyMap();
    }

    /** Samples a pose track's reparent overrides at a tick. Empty when null, without a pose change, or unoverridden. */
    public static Map<String, String> resolveParentOverridesAt(@Nullable KeyframeTrack poseTrack, int tick)
    {
        if (poseTrack == null)
        {
            return Collections.emptyMap();
        }
        KeyframeChange change = poseTrack.createKeyframeChange(tick, null);
        if (change instanceof KeyframeChangeActorPose pose)
        {
            Map<String, String> overrides = pose.parentOverrides();
            return overrides == null ? Collections.emptyMap() : overrides;
        }
        return Collections.emptyMap();
    }

    /** Publishes a resolved pose (may be empty) for a Minecraft entity id. */
    public static void publish(int entityId, Map<String, BodyPartPose> resolved)
    {
        publish(entityId, resolved, false);
    }

    /**
     * Publishes a resolved pose for a Minecraft entity id. With {@code snap} the old
     * {@code previous} is dropped so the pose renders hard-cut instead of blending.
     * A null or empty pose removes the entity's entry.
     */
    public static void publish(int entityId, Map<String, BodyPartPose> resolved, boolean snap)
    {
        // Removing the entry also drops the blend source, so the next non-empty publish starts
        // unblended.
        if (resolved == null || resolved.isEmpty())
        {
            POSE_BY_ENTITY_ID.remove(entityId);
            return;
        }
        Published existing = POSE_BY_ENTITY_ID.get(entityId);
        // A first publish, a publish after a clear, or a snap stores the same map as both previous
        // and current. poseFor then matches them by identity and returns the current pose without
        // blending.
        Map<String, BodyPartPose> previous = existing != null && !snap ? existing.current() : resolved;
        POSE_BY_ENTITY_ID.put(entityId, new Published(previous, resolved));
    }

    /** Publishes a resolved reparent set for a Minecraft entity id (null or empty clears). */
    public static void publishParentOverrides(int entityId, @Nullable Map<String, String> overrides)
    {
        if (overrides == null || overrides.isEmpty())
        {
            REPARENT_BY_ENTITY_ID.remove(entityId);
        }
        else
        {
            // Stored as an immutable copy, so later changes to the caller's map are not seen.
            // Map.copyOf rejects null keys or values with a NullPointerException.
            REPARENT_BY_ENTITY_ID.put(entityId, Map.copyOf(overrides));
        }
    }

    /** The published reparent overrides for an entity id, or empty. */
    public static Map<String, String> parentOverridesFor(int entityId)
    {
        Map<String, String> overrides = REPARENT_BY_ENTITY_ID.get(entityId);
        return overrides == null ? Collections.emptyMap() : overrides;
    }

    /** The current published pose for an entity id, or null when none is published. */
    public static @Nullable Map<String, BodyPartPose> poseFor(int entityId)
    {
        Published published = POSE_BY_ENTITY_ID.get(entityId);
        return published == null ? null : published.current();
    }

    /**
     * The published pose for an entity id blended by the render frame's {@code partialTick}:
     * at 0 this is the previous sample, at 1 the current one.
     */
    public static @Nullable Map<String, BodyPartPose> poseFor(int entityId, float partialTick)
    {
        Published published = POSE_BY_ENTITY_ID.get(entityId);
        if (published == null)
        {
            return null;
        }
        // This is an identity check, not equals: only the same-map case set up by publish skips
        // the blend. Equal but distinct maps still interpolate.
        if (partialTick >= 1.0f || published.previous() == published.current())
        {
            return published.current();
        }
        if (partialTick <= 0.0f)
        {
            return published.previous();
        }
        return interpolate(published.previous(), published.current(), partialTick);
    }

    /** Blends two resolved poses into a reused scratch map; parts absent from one side pass through. */
    private static Map<String, BodyPartPose> interpolate(Map<String, BodyPartPose> previous,
        Map<String, BodyPartPose> current, float partialTick)
    {
        // The map is per thread and cleared on every call. A returned blend is overwritten by the
        // next blended poseFor on the same thread, so callers must not keep it past the frame.
        LinkedHashMap<String, BodyPartPose> blended = BLEND_SCRATCH.get();
        blended.clear();
        for (Map.Entry<String, BodyPartPose> entry : previous.entrySet())
        {
            // A part only in previous keeps its previous value at every partial tick.
            BodyPartPose next = current.get(entry.getKey());
            blended.put(entry.getKey(),
                next == null ? entry.getValue() : BodyPartPose.lerp(entry.getValue(), next, partialTick));
        }
        // Parts only present in the current pose pass through unblended.
        for (Map.Entry<String, BodyPartPose> entry : current.entrySet())
        {
            // putIfAbsent leaves the blended entries from the first loop untouched.
            blended.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return blended;
    }

    /** True while any pose is published. */
    public static boolean hasAnyPose()
    {
        // Reparent overrides are not counted; only published poses are.
        return !POSE_BY_ENTITY_ID.isEmpty();
    }

    /**
     * Removes both the pose and the reparent overrides for this entity id.
     */
    public static void clear(int entityId)
    {
        POSE_BY_ENTITY_ID.remove(entityId);
        REPARENT_BY_ENTITY_ID.remove(entityId);
    }

    /** Clears all published poses and reparent overrides. */
    public static void clearAll()
    {
        POSE_BY_ENTITY_ID.clear();
        REPARENT_BY_ENTITY_ID.clear();
    }
}
