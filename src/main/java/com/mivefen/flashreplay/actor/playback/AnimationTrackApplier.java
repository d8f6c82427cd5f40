/*
 * Finds the Animation keyframe in force at a tick, turns the time since that keyframe started into
 * a position inside the named animation state's cycle, and builds a body-part pose by
 * interpolating the state's pose samples. The pose is then published through PoseTrackApplier
 * under the entity's id. Nothing is stored between calls, so each tick is sampled on its own.
 */
package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.animation.MobAnimationPoseSample;
import com.mivefen.flashreplay.actor.animation.MobAnimationState;
import com.mivefen.flashreplay.actor.animation.MobAnimationStateRegistry;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the runtime effect of an Animation track, separated from the
 * keyframe state object that only stores authored animation data.
 */
public final class AnimationTrackApplier {
    private AnimationTrackApplier() {}

    /**
     * Same as the four-argument overload with snap set to false.
     */
    public static boolean applyAt(@Nullable Entity entity, @Nullable KeyframeTrack animationTrack,
                                  int tick) {
        return applyAt(entity, animationTrack, tick, false);
    }

    /**
     * Returns true only when a pose was published; a null entity or track, or a tick before the
     * first keyframe, gives false.
     */
    public static boolean applyAt(@Nullable Entity entity, @Nullable KeyframeTrack animationTrack,
                                  int tick, boolean snap) {
        if (entity == null || animationTrack == null) {
            return false;
        }
        NavigableMap<Integer, Keyframe> byTick = animationTrack.keyframesByTick;
        // A keyframe holds until the next one, so the latest keyframe at or before the tick
        // decides.
        Map.Entry<Integer, Keyframe> holding = byTick.floorEntry(tick);
        if (holding == null || !(holding.getValue() instanceof ActorAnimationKeyframe animation)) {
            return false;
        }
        Map<String, BodyPartPose> pose =
                sample(animation, holding.getKey(), tick);
        if (pose == null) {
            return false;
        }
        PoseTrackApplier.publish(entity.getId(), pose, snap);
        return true;
    }

    @Nullable
    static Map<String, BodyPartPose> sample(ActorAnimationKeyframe animation,
                                            int keyframeStartTick, int tick) {
        if (animation.stateId == null || animation.stateId.isEmpty()) {
            return null;
        }
        Optional<MobAnimationState> maybeState = MobAnimationStateRegistry.defaults()
                .find(animation.entityTypeId, animation.stateId);
        if (maybeState.isEmpty()) {
            return null;
        }
        MobAnimationState state = maybeState.get();
        List<MobAnimationPoseSample> samples = state.poseSamples();
        if (samples.isEmpty()) {
            return null;
        }
        // Clamping both values to at least 1 keeps floorMod from dividing by zero. Example:
        // duration 20, repeats 3, keyframe at tick 100, playhead at 145: loopPeriod 60, elapsed
        // 45, inLoopTick 45, cycleTick 5.
        int durationTicks = Math.max(1, state.durationTicks());
        int repeats = Math.max(1, animation.repeats);
        int loopPeriod = durationTicks * repeats;
        int elapsed = tick - keyframeStartTick;
        // A tick before the keyframe's start samples the first frame of the cycle.
        if (elapsed < 0) {
            elapsed = 0;
        }
        int inLoopTick = Math.floorMod(elapsed, loopPeriod);
        float cycleTick = Math.floorMod(inLoopTick, durationTicks);
        return samplePose(samples, cycleTick);
    }

    private static Map<String, BodyPartPose> samplePose(List<MobAnimationPoseSample> samples,
                                                        float cycleTick) {
        // The scan expects samples in ascending tickOffset order. Example: offsets 0, 10 and 20
        // with cycleTick 5 give before 0, after 10 and t 0.5. Past the last offset, both stay on
        // the last sample.
        MobAnimationPoseSample before = samples.get(0);
        MobAnimationPoseSample after = samples.get(samples.size() - 1);
        for (int i = 0; i < samples.size(); i++) {
            MobAnimationPoseSample s = samples.get(i);
            if (s.tickOffset() <= cycleTick) {
                before = s;
            }
            if (s.tickOffset() >= cycleTick) {
                after = s;
                break;
            }
        }
        // A zero or backwards span holds the earlier pose rather than dividing by zero.
        if (before == after || after.tickOffset() <= before.tickOffset()) {
            return new LinkedHashMap<>(before.parts());
        }
        float span = after.tickOffset() - before.tickOffset();
        float t = (cycleTick - before.tickOffset()) / span;
        return blend(before.parts(), after.parts(), t);
    }

    private static Map<String, BodyPartPose> blend(Map<String, BodyPartPose> a,
                                                   Map<String, BodyPartPose> b, float t) {
        // Parts in both poses are lerped, and parts in only one pose are kept as they are. Parts
        // from a come first, then the extras from b.
        LinkedHashMap<String, BodyPartPose> out = new LinkedHashMap<>();
        for (var entry : a.entrySet()) {
            BodyPartPose other = b.get(entry.getKey());
            out.put(entry.getKey(), other == null ? entry.getValue() : BodyPartPose.lerp(entry.getValue(), other, t));
        }
        for (var entry : b.entrySet()) {
            out.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return out;
    }
}
