package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Triggers {@link ActorActionKeyframe}s authored on an action track as the replay
 * cursor passes them, directly on the entity.
 *
 * <p>Swings and sneak toggles are applied here; ATTACK also swings the main hand and is
 * then passed to the optional {@link ActionSink}. Every other action is handed to the
 * sink only (for example {@link ActorActionRuntimeSink} handles jumps).
 *
 * <p><strong>Dedup:</strong> {@link #appliedTicks} records the ticks already fired so
 * overlapping windows don't fire an action twice. {@link #onSeek} clears the ticks after
 * the seek target so those actions can fire again.
 */
public final class ActionTrackApplier {
    /**
     * apply only adds to this set. Only onSeek trims it and only reset empties it.
     */
    private final TreeSet<Integer> appliedTicks = new TreeSet<>();
    /** Last tick seen by {@link #apply}; {@link Integer#MIN_VALUE} until the first call. Reset on {@link #reset()}. */
    private int lastObservedTick = Integer.MIN_VALUE;

    /**
     * Applies any action keyframes in {@code (min(prevTick, currentTick), currentTick]} on
     * {@code actionTrack}, on {@code entity}. Safe to call every frame;
     * a no-op when no action track is bound or nothing is new in the window.
     *
     * @param entity          the entity to act on, or {@code null} to no-op
     * @param actionTrack     the action keyframe track, or {@code null}
     * @param prevTick        clock before this advance
     * @param currentTick     clock after this advance
     */
    public void apply(@Nullable Entity entity, @Nullable KeyframeTrack actionTrack, int prevTick, int currentTick) {
        apply(entity, actionTrack, prevTick, currentTick, null);
    }

    public void apply(
        @Nullable Entity entity,
        @Nullable KeyframeTrack actionTrack,
        int prevTick,
        int currentTick,
        @Nullable ActionSink sink
    ) {
        // Recorded before the null checks, so the tick is tracked even when no entity or track is
        // bound.
        lastObservedTick = currentTick;
        if (entity == null || actionTrack == null) return;

        // When playback runs backward, from equals currentTick and the window (currentTick,
        // currentTick] is empty, so nothing fires.
        int from = Math.min(prevTick, currentTick);
        // The lower bound is exclusive and the upper inclusive, so a keyframe exactly at prevTick
        // is left out of this window.
        NavigableMap<Integer, Keyframe> window = actionTrack.keyframesByTick.subMap(from, false, currentTick, true);
        if (window.isEmpty()) return;

        for (Map.Entry<Integer, Keyframe> entry : window.entrySet()) {
            final int tick = entry.getKey();
            if (appliedTicks.contains(tick)) continue; // overlap dedup
            // Keyframes of other types are skipped and never recorded in appliedTicks.
            if (!(entry.getValue() instanceof ActorActionKeyframe action)) continue;
            fire(entity, action, sink);
            // A tick is marked only after fire returns. If fire throws, the tick stays unmarked
            // and can fire again.
            appliedTicks.add(tick);
        }
    }

    private static void fire(Entity entity, ActorActionKeyframe keyframe, @Nullable ActionSink sink) {
        ActorAction action = keyframe.action;
        switch (action) {
            case SWING_MAIN -> swing(entity, InteractionHand.MAIN_HAND);
            case SWING_OFF  -> swing(entity, InteractionHand.OFF_HAND);
            case ATTACK     -> {
                swing(entity, InteractionHand.MAIN_HAND);          // safe visual sweep
                // ATTACK reaches the sink after the swing, and ActorActionRuntimeSink ignores it.
                if (sink != null) sink.accept(entity, keyframe);
            }
            case SNEAK_START -> entity.setShiftKeyDown(true);
            case SNEAK_STOP  -> entity.setShiftKeyDown(false);
            default -> {
                if (sink != null) sink.accept(entity, keyframe);
            }
        }
    }

    private static void swing(Entity entity, InteractionHand hand) {
        // Only living entities can swing; others ignore it.
        if (entity instanceof LivingEntity living) living.swing(hand);
    }

    public void onSeek(int targetTick) {
        // Action ticks after the new playhead can fire again.
        appliedTicks.tailSet(targetTick + 1).clear();
        lastObservedTick = targetTick;
    }

    public void reset() {
        appliedTicks.clear();
        lastObservedTick = Integer.MIN_VALUE;
    }

    public int lastObservedTick() {
        return lastObservedTick;
    }

    @FunctionalInterface
    public interface ActionSink {
        void accept(Entity entity, ActorActionKeyframe keyframe);
    }
}
