package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the {@link RealTimeMapping} derived from {@link EditorState}: lazily
 * computed into a breakpoint (piecewise-linear speed) mapping from tickrate
 * keyframe tracks, and recomputed whenever the state's mod count changes.
 *
 * <p>Thread-safe via {@link EditorState}'s scene stamped lock:
 * {@link #updateIfNeeded} checks staleness under the read lock and switches
 * to the write lock to compute + publish the mapping.
 */
final class EditorStateRealTimeCache {

    // Tickrate keyframes store ticks/sec, so a 20 tps keyframe is speed
    // factor 1.0, and e.g. a 5 tps slowdown keyframe is 0.25.

    /**
     * Standard Minecraft game tick rate.
     */
    private static final float TICKS_PER_SECOND = 20.0F;

    /**
     * The normal, base speed of a Minecraft client - a keyframe held at
     * {@link #TICKS_PER_SECOND} ticks/sec plays back at
     * {@link #NORMAL_SPEED} relative to real time (50ms/tick). Also the
     * fallback whenever no tickrate keyframe or explicit value applies.
     */
    private static final float NORMAL_SPEED = 1.0F;

    /**
     * Sentinel for "no keyframe tick located yet" while collecting the span
     * covered by the tickrate tracks.
     */
    private static final int NO_TICK = -1;

    /**
     * Both fields are volatile because get() reads the mapping without taking the scene lock.
     * updateIfNeeded writes them under the write lock, while invalidate() writes without any lock.
     */
    private transient volatile int lastRealTimeMappingModCount;
    private transient volatile RealTimeMapping realTimeMapping = null;

    EditorStateRealTimeCache(int initialModCount) {
        // A null mapping already forces the first updateIfNeeded to compute, whatever this
        // starting count is.
        this.lastRealTimeMappingModCount = initialModCount;
    }

    /**
     * Returns the currently cached mapping <b>without</b> recomputing it.
     * Callers that want lazy recomputation should call {@link #updateIfNeeded}
     * first; it's cheap unless the keyframe data has actually changed.
     */
    @Nullable
    RealTimeMapping get() {
        return realTimeMapping;
    }

    void invalidate() {
        // Setting null makes the next updateIfNeeded rebuild even if the mod count has not moved.
        this.realTimeMapping = null;
    }

    /**
     * Recomputes the real-time mapping if the keyframe data has changed since
     * it was last computed, or if no mapping has been computed yet. If
     * {@code useRealtimeInterpolation} is disabled in config, any cached
     * mapping is cleared instead.
     *
     * <p>Checks staleness under the read lock first and only switches to the
     * write lock for the actual rebuild.
     */
    void updateIfNeeded(EditorState state) {
        StampedLock sceneLock = state.sceneLockInternal();
        // A read stamp is not upgraded here, so the read lock is dropped before the write lock is
        // taken. Another thread can act in that gap, which is why each branch re-checks after
        // switching.
        long stamp = sceneLock.readLock();
        try {
            FlashReplayConfigV1 config = FlashReplay.getConfig();
            var currentModCount = state.modCount;
            if (!config.keyframes.useRealtimeInterpolation) {
                if (realTimeMapping != null) {
                    sceneLock.unlock(stamp);
                    stamp = sceneLock.writeLock();
                    // Re-checked because another thread may have cleared it between unlock and
                    // writeLock.
                    if (realTimeMapping != null) {
                        realTimeMapping = null;
                        lastRealTimeMappingModCount = state.modCount;
                    }
                }
                // The finally block releases whichever stamp is current; StampedLock.unlock
                // accepts both read and write stamps.
                return;
            }

            if (realTimeMapping == null
                    || lastRealTimeMappingModCount != currentModCount) {
                sceneLock.unlock(stamp);
                stamp = sceneLock.writeLock();
                // Re-check, another thread may have updated while the lock was switched
                var reCheckModCount = state.modCount;
                if (realTimeMapping == null
                        || lastRealTimeMappingModCount != reCheckModCount) {
                    // Stores the count read under the write lock, not the one read before the
                    // switch, so a change during the switch is not skipped.
                    lastRealTimeMappingModCount = reCheckModCount;

                    // With no current scene the mapping stays null, so every later call retries
                    // until a scene exists.
                    EditorScene possiblyNullScene = state.currentSceneOrNullInternal();
                    realTimeMapping = possiblyNullScene == null
                            ? null
                            : computeRealtimeMappings(possiblyNullScene);
                }
            }
        } finally {
            sceneLock.unlock(stamp);
        }
    }

    /**
     * Rebuilds a fresh RealTimeMapping from scratch from every active
     * tickrate track in {@code replayScene}.
     *
     * <p>The full active span is swept one tick at a time, then a final
     * breakpoint is emitted just past the span.
     */
    static RealTimeMapping computeRealtimeMappings(EditorScene replayScene) {
        RealTimeMapping mapping = new RealTimeMapping();

        // Collect the tickrate tracks and the overall tick span they cover.
        TickrateSpan span = collectTickrateTracks(replayScene);
        // An empty mapping is returned rather than null, so getRealTime maps ticks 1-to-1.
        if (span.isEmpty()) return mapping; // No active tickrate keyframes

        BreakpointSink sink = new BreakpointSink(mapping);
        // The sweep must run before the tail: its breakpoints are at most at span.end, and the
        // tail at end + 1 must come strictly after them.
        sweepSpeedBreakpoints(span, sink);
        emitTailBreakpoint(span, sink);
        return mapping;
    }

    /**
     * Walks the active tickrate tracks tick-by-tick over {@code span}, emitting
     * a new speed breakpoint each time the effective tickrate changes.
     */
    private static void sweepSpeedBreakpoints(TickrateSpan span, BreakpointSink sink) {
        for (int tick = span.start(); tick <= span.end(); tick++) {
            // The mapping passed in holds only the breakpoints emitted for earlier ticks.
            KeyframeChangeTickrate change = span.firstTickrateChangeAt(tick, sink.mapping());
            if (change != null) {
                sink.advanceTo(tick, change);
            }
        }
    }

    /**
     * Emits the single breakpoint just past the last keyframe, so the speed
     * factor holds its final value from that point onwards. Uses a tickrate
     * change at that tick if any track yields one, otherwise the last
     * applicable keyframe, and falls back to {@link #NORMAL_SPEED}.
     */
    private static void emitTailBreakpoint(TickrateSpan span, BreakpointSink sink) {
        // end + 1 is past every tick the sweep can emit at, meeting addMapping's strictly
        // increasing rule.
        int tailTick = span.end() + 1;
        KeyframeChangeTickrate holdChange = span.firstTickrateChangeAt(tailTick, sink.mapping());
        if (holdChange != null) {
            sink.emitIfChanged(tailTick, holdChange);
            return;
        }

        if (span.tryApplyLastKeyframe(sink, tailTick)) {
            return;
        }

        // Holds normal speed after the span when neither a change at the tail tick nor an
        // applicable last keyframe gives a tickrate.
        sink.emitSpeed(tailTick, NORMAL_SPEED);
    }

    /**
     * Collects all enabled, non-empty tracks whose keyframe type produces
     * {@link KeyframeChangeTickrate}s (classified via the keyframe type's
     * change class without constructing a change), along with the overall
     * start/end tick span they cover.
     */
    private static TickrateSpan collectTickrateTracks(EditorScene replayScene) {
        List<KeyframeTrack> tracks = new ArrayList<>();
        int start = NO_TICK;
        int end = NO_TICK;
        int lastApplicableKeyframe = NO_TICK;

        for (KeyframeTrack track : replayScene.keyframeTracks) {
            // Only include the active tickrate tracks
            if (!isActiveTickrateTrack(track)) continue;

            tracks.add(track);
            // firstKey/lastKey need a non-empty map; isActiveTickrateTrack has already rejected
            // empty tracks.
            int trackStart = track.keyframesByTick.firstKey();
            int trackEnd = track.keyframesByTick.lastKey();
            start = start == NO_TICK ? trackStart : Math.min(start, trackStart);
            end = end == NO_TICK ? trackEnd : Math.max(end, trackEnd);
            // Keep track of the latest end tick among tracks that apply their last keyframe
            if (!track.keyframeType.neverApplyLastKeyframe()) {
                // Stays NO_TICK if every active track has neverApplyLastKeyframe set.
                lastApplicableKeyframe = lastApplicableKeyframe == NO_TICK ? trackEnd : Math.max(lastApplicableKeyframe, trackEnd);
            }
        }

        return new TickrateSpan(tracks, start, end, lastApplicableKeyframe);
    }

    /**
     * Whether a track is an active source of tickrate speed factors. A keyframe
     * type is treated as a tickrate track iff its change class is assignable to
     * {@link KeyframeChangeTickrate}.
     */
    private static boolean isActiveTickrateTrack(KeyframeTrack track) {
        if (!track.enabled || track.keyframesByTick.isEmpty()) return false;
        Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
        // A null change class means the type is not treated as a tickrate source.
        return changeType != null && KeyframeChangeTickrate.class.isAssignableFrom(changeType);
    }

    /**
     * Converts a tickrate keyframe into its speed factor relative to real time.
     */
    private static float toSpeedFactor(KeyframeChangeTickrate change) {
        // 5 tps gives 5 / 20 = 0.25 and 40 tps gives 2.0. A tickrate of 0 or below yields a speed
        // that addMapping rejects with IllegalArgumentException.
        return change.tickrate() / TICKS_PER_SECOND;
    }

    /**
     * Holds the active tickrate tracks and the tick span they cover, and
     * resolves the first tickrate change at a given tick across all
     * collected tracks.
     */
    private record TickrateSpan(List<KeyframeTrack> tracks, int start, int end, int lastApplicableKeyframe) {

        boolean isEmpty() {
            // NO_TICK is -1, so any negative start or end also counts as empty.
            return tracks.isEmpty() || start < 0 || end < 0;
        }

        /**
         * Returns the first {@link KeyframeChangeTickrate} in a keyframe in any
         * track at {@code tick}, or {@code null} if none of the tracks has a
         * tickrate keyframe there.
         */
        @Nullable
        KeyframeChangeTickrate firstTickrateChangeAt(int tick, RealTimeMapping mapping) {
            for (KeyframeTrack track : tracks) {
                KeyframeChange change = track.createKeyframeChange(tick, mapping);
                // Tracks are tried in collection order. When several have a tickrate change at the
                // same tick, the earliest-listed one wins.
                if (change instanceof KeyframeChangeTickrate tickrateChange) return tickrateChange;
            }
            return null;
        }

        /**
         * Tries to apply the {@link #lastApplicableKeyframe} at {@code tailTick}.
         */
        boolean tryApplyLastKeyframe(BreakpointSink sink, int tailTick) {
            for (KeyframeTrack track : tracks) {
                if (track.keyframeType.neverApplyLastKeyframe()) continue;
                // Only a track whose last keyframe sits at the latest applicable end tick is used.
                if (track.keyframesByTick.lastKey() != lastApplicableKeyframe) continue;
                KeyframeChange change = track.createKeyframeChange(lastApplicableKeyframe, sink.mapping());
                if (change instanceof KeyframeChangeTickrate tickrateChange) {
                    sink.emitIfChanged(tailTick, tickrateChange);
                    return true;
                }
                // The first matching track decides. If its change is not a tickrate change, the
                // search ends with false.
                return false;
            }
            return false;
        }
    }

    /**
     * Builds breakpoints incrementally, tracking the currently effective speed
     * so that redundant breakpoints with an unchanged speed are avoided.
     */
    private static final class BreakpointSink {
        private final RealTimeMapping mapping;
        /**
         * NaN compares unequal to every float, so the first speed is always emitted.
         */
        private float runningSpeed = Float.NaN;

        BreakpointSink(RealTimeMapping mapping) {
            this.mapping = mapping;
        }

        RealTimeMapping mapping() {
            return mapping;
        }

        /**
         * Emits a breakpoint at {@code tick} only if {@code change}'s speed
         * factor differs from the last one emitted, and records it as the new
         * running speed.
         */
        void advanceTo(int tick, KeyframeChangeTickrate change) {
            float speed = toSpeedFactor(change);
            // Exact float comparison: only an identical speed suppresses the breakpoint.
            if (speed == runningSpeed) return;
            runningSpeed = speed;
            mapping.addMapping(tick, speed);
        }

        /**
         * Emits a breakpoint at {@code tick} with {@code change}'s speed factor
         * if it differs from the running speed.
         */
        void emitIfChanged(int tick, KeyframeChangeTickrate change) {
            emitSpeed(tick, toSpeedFactor(change));
        }

        /**
         * Emits a raw {@code speed} breakpoint at {@code tick} only if it
         * differs from the last one emitted.
         */
        void emitSpeed(int tick, float speed) {
            // runningSpeed is not updated here. Callers use this only for the single tail
            // breakpoint.
            if (speed != runningSpeed) {
                mapping.addMapping(tick, speed);
            }
        }
    }

}
