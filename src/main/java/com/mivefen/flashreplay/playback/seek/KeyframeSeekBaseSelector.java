/*
 * Picks the base a seek replays from: a ring keyframe strictly after the segment start and at or
 * before the target, else the segment start snapshot.
 */
package com.mivefen.flashreplay.playback.seek;

public final class KeyframeSeekBaseSelector {
    private KeyframeSeekBaseSelector() {}

    public enum BaseKind { SEGMENT_SNAPSHOT, KEYFRAME }

    public record Decision(BaseKind kind, int baseTick, int catchupTicks, Keyframe keyframe) {}

    public static Decision select(KeyframeRing ring, int segmentStartTick, int targetTick) {
        Keyframe keyframe = ring.nearestAtOrBefore(targetTick);
        // For example, with segment start 100 and target 250, a keyframe at 180 gives base 180
        // with 70 catch-up ticks, while a keyframe at 100 falls back to base 100 with 150.
        if (keyframe != null && keyframe.tick() > segmentStartTick && keyframe.tick() <= targetTick) {
            return new Decision(BaseKind.KEYFRAME, keyframe.tick(), targetTick - keyframe.tick(), keyframe);
        }
        return new Decision(BaseKind.SEGMENT_SNAPSHOT, segmentStartTick, targetTick - segmentStartTick, null);
    }
}
