/*
 * Applies one tick of keyframe changes to a handler. Enabled tracks whose type supports that
 * handler are grouped by the concrete KeyframeChange class they produce. Each group gathers the
 * changes resolved at the tick; when the handler asks for it, a group also remembers the track
 * whose last keyframe is latest at or before the tick. Groups are then dispatched in the order
 * their change type was first met. Resolved changes win, and the fallback is rebuilt and applied
 * only for groups that resolved nothing. The per-thread bucket map is cleared before and after
 * each call, so no state carries over between calls.
 */
package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

final class EditorStateKeyframeApplier {

    private EditorStateKeyframeApplier() {
    }

    /**
     * Per-change-type dispatch buckets, kept in a ThreadLocal so the map is
     * reused across calls. The {@link LinkedHashMap} dispatches change types
     * in the order they were first seen.
     */
    private static final ThreadLocal<Map<Class<? extends KeyframeChange>, Bucket>> BUCKETS =
            ThreadLocal.withInitial(LinkedHashMap::new);

    static void applyKeyframes(List<KeyframeTrack> tracks,
                               @Nullable RealTimeMapping realTimeMapping,
                               KeyframeHandler keyframeHandler,
                               float tick) {
        // Without this flag, tracks that produce no change at the tick are simply ignored.
        boolean wantFallback = keyframeHandler.alwaysApplyLastKeyframe();
        Map<Class<? extends KeyframeChange>, Bucket> buckets = BUCKETS.get();
        buckets.clear();
        try {
            for (KeyframeTrack track : tracks) {
                Class<? extends KeyframeChange> changeType = eligibleChangeType(track, keyframeHandler);
                if (changeType == null) continue;

                boolean duplicatesAllowed = track.keyframeType.allowApplyingDuplicateKeyframeChanges();
                Bucket bucket = buckets.computeIfAbsent(changeType, t -> new Bucket());
                // After one track of a change type resolves, later tracks of that type are skipped
                // unless their own keyframe type allows duplicates, so by default the first
                // resolved track in list order wins.
                if (bucket.hasResolved() && !duplicatesAllowed) continue;

                // A null result means the track has nothing to apply at this tick, which is what
                // makes it a fallback candidate.
                KeyframeChange change = track.createKeyframeChange(tick, realTimeMapping);
                if (change != null) {
                    // The check uses exact class equality, so even a subclass of the expected
                    // change type throws IllegalStateException.
                    requireMatchingChangeType(change, changeType, track);
                    bucket.addResolved(change);
                } else if (wantFallback) {
                    considerFallback(bucket, track, tick);
                }
            }
            for (Map.Entry<Class<? extends KeyframeChange>, Bucket> entry : buckets.entrySet()) {
                // LinkedHashMap iteration preserves first-seen order, so handler calls follow the
                // order of track types in the list.
                entry.getValue().dispatch(entry.getKey(), realTimeMapping, keyframeHandler);
            }
        } finally {
            // Clearing in finally also runs after an exception, so the thread-local map does not
            // keep tracks or changes alive.
            buckets.clear();
        }
    }

    @Nullable
    private static Class<? extends KeyframeChange> eligibleChangeType(KeyframeTrack track,
                                                                      KeyframeHandler keyframeHandler) {
        if (!track.enabled) return null;
        Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
        if (changeType == null) return null;
        if (!track.keyframeType.supportsHandler(keyframeHandler)) return null;
        return changeType;
    }

    private static void considerFallback(Bucket bucket, KeyframeTrack track, float tick) {
        if (track.keyframeType.neverApplyLastKeyframe()) return;
        if (track.keyframesByTick.isEmpty()) return;
        // keyframesByTick is ordered by tick, so lastKey is the track's final keyframe tick.
        int lastKey = track.keyframesByTick.lastKey();
        // Only a last keyframe at or before the current tick can serve as fallback.
        if (lastKey > tick) return;
        bucket.offerFallback(track, lastKey);
    }

    private static void requireMatchingChangeType(KeyframeChange change,
                                                  Class<? extends KeyframeChange> expected,
                                                  KeyframeTrack track) {
        if (change.getClass() != expected) {
            throw new IllegalStateException("Expected " + expected + ", got " + change.getClass()
                    + ". Caused by: " + track.keyframeType.id());
        }
    }

    /**
     * Per-type bucket. Holds the resolved changes for one change type and a
     * fallback candidate: the track with the latest last keyframe. Resolved
     * changes take precedence; the fallback is only applied when nothing
     * resolved.
     */
    private static final class Bucket {
        /**
         * Capacity 1 suits the usual case of a single resolved change per type.
         */
        private final List<KeyframeChange> resolved = new ArrayList<>(1);
        @Nullable private KeyframeTrack fallbackTrack;
        /**
         * Holds a meaningful value only while fallbackTrack is non-null.
         */
        private int fallbackLastKey;

        boolean hasResolved() {
            return !resolved.isEmpty();
        }

        void addResolved(KeyframeChange change) {
            // A resolved change discards any fallback candidate. Even if one is offered later,
            // dispatch still prefers the resolved list.
            fallbackTrack = null;
            resolved.add(change);
        }

        void offerFallback(KeyframeTrack track, int lastKey) {
            // The comparison is strict, so ties keep the earlier track: last keys 40 then 40 keep
            // the first track, while 40 then 60 switch to the second.
            if (fallbackTrack == null || lastKey > fallbackLastKey) {
                fallbackTrack = track;
                fallbackLastKey = lastKey;
            }
        }

        void dispatch(Class<? extends KeyframeChange> changeType,
                      @Nullable RealTimeMapping realTimeMapping,
                      KeyframeHandler keyframeHandler) {
            if (!resolved.isEmpty()) {
                for (KeyframeChange change : resolved) {
                    change.apply(keyframeHandler);
                }
                return;
            }
            if (fallbackTrack == null) return;
            // Rebuilding the change at the last keyframe's own tick yields that keyframe's state;
            // a null result applies nothing for this type.
            KeyframeChange change = fallbackTrack.createKeyframeChange(fallbackLastKey, realTimeMapping);
            if (change == null) return;
            requireMatchingChangeType(change, changeType, fallbackTrack);
            change.apply(keyframeHandler);
        }
    }
}
