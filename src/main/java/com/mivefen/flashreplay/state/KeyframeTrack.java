package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.interpolation.SidedInterpolationType;

import imgui.lordbanana.type.ImString;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * One row of keyframes of one type, keyed by tick.
 */
public class KeyframeTrack {

    public KeyframeType<?> keyframeType;
    public TreeMap<Integer, Keyframe> keyframesByTick = new TreeMap<>();
    public boolean enabled = true;
    @Nullable
    public String customName;
    /** 0 means the type's own colour. */
    public int customColour;

    // Timeline UI state, never saved.
    public transient float animatedOffsetInUi;
    @Nullable
    public transient ImString nameEditField;
    public transient boolean forceFocusTrack;

    public KeyframeTrack(KeyframeType<?> keyframeType) {
        this.keyframeType = keyframeType;
    }

    /**
     * Used by Gson, so the field defaults above hold for keys a saved track lacks.
     */
    private KeyframeTrack() {
    }

    /**
     * The change this track applies at a (fractional) tick, or null when it has none there:
     * before its first keyframe, and after its last one unless that keyframe is wide enough to
     * still cover the tick. Between two keyframes the left keyframe's interpolation type decides
     * the blend. With a mapping, progress is measured in real time, except on speed tracks, whose
     * keyframes are what the mapping is built from.
     */
    @Nullable
    public KeyframeChange createKeyframeChange(float tick, @Nullable RealTimeMapping realTimeMapping) {
        if (keyframesByTick.isEmpty()) {
            return null;
        }
        Map.Entry<Integer, Keyframe> start = keyframesByTick.floorEntry((int) Math.floor(tick));
        if (start == null) {
            return null;
        }
        int startTick = start.getKey();
        Keyframe startKeyframe = start.getValue();
        Map.Entry<Integer, Keyframe> end = keyframesByTick.higherEntry(startTick);
        if (end == null) {
            if (tick == startTick || tick - startTick < startKeyframe.getCustomWidthInTicks(startTick, realTimeMapping)) {
                return startKeyframe.createChangeAt(startTick, tick, realTimeMapping);
            }
            return null;
        }

        InterpolationType type = startKeyframe.interpolationType();
        if (type == InterpolationType.HOLD) {
            return startKeyframe.createChangeAt(startTick, tick, realTimeMapping);
        }

        RealTimeMapping timing = usesRealTime() ? realTimeMapping : null;
        int endTick = end.getKey();
        Keyframe endKeyframe = end.getValue();
        float startTime = time(startTick, timing);
        float endTime = time(endTick, timing);
        float now = time(tick, timing);
        float progress = endTime > startTime ? (now - startTime) / (endTime - startTime) : 0;
        progress = Math.max(0, Math.min(1, progress));
        float eased = SidedInterpolationType.interpolate(type.leftSide, endKeyframe.interpolationType().rightSide, progress);

        if (type == InterpolationType.SMOOTH) {
            Map.Entry<Integer, Keyframe> before = keyframesByTick.lowerEntry(startTick);
            Map.Entry<Integer, Keyframe> after = keyframesByTick.higherEntry(endTick);
            // A missing neighbour repeats the segment's end, one segment length further out.
            Keyframe beforeKeyframe = before == null ? startKeyframe : before.getValue();
            Keyframe afterKeyframe = after == null ? endKeyframe : after.getValue();
            float beforeTime = before == null ? startTime - (endTime - startTime) : time(before.getKey(), timing);
            float afterTime = after == null ? endTime + (endTime - startTime) : time(after.getKey(), timing);
            return beforeKeyframe.createSmoothInterpolatedChange(startKeyframe, endKeyframe, afterKeyframe,
                    beforeTime, startTime, endTime, afterTime, eased);
        }
        if (type == InterpolationType.HERMITE) {
            // The segment and one neighbour on each side shape the tangents.
            TreeMap<Float, Keyframe> nearby = new TreeMap<>();
            Map.Entry<Integer, Keyframe> before = keyframesByTick.lowerEntry(startTick);
            Map.Entry<Integer, Keyframe> after = keyframesByTick.higherEntry(endTick);
            if (before != null) nearby.put(time(before.getKey(), timing), before.getValue());
            nearby.put(startTime, startKeyframe);
            nearby.put(endTime, endKeyframe);
            if (after != null) nearby.put(time(after.getKey(), timing), after.getValue());
            return startKeyframe.createHermiteInterpolatedChange(nearby, now);
        }
        return KeyframeChange.interpolateSafe(startKeyframe.createChange(), endKeyframe.createChange(), eased);
    }

    private boolean usesRealTime() {
        Class<? extends KeyframeChange> changeType = keyframeType.keyframeChangeType();
        return changeType == null || !KeyframeChangeTickrate.class.isAssignableFrom(changeType);
    }

    private static float time(float tick, @Nullable RealTimeMapping realTimeMapping) {
        return realTimeMapping == null ? tick : realTimeMapping.getRealTime(tick);
    }
}
