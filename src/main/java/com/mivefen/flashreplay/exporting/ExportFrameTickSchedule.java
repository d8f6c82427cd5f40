package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FreezeSlowdownFormula;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.handler.TickrateKeyframeCapture;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.state.RealTimeMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.SharedConstants;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the world-tick times used during export capture.
 * <p>
 * Frames are paced by the tickrate keyframes of the current scene. When
 * real-time interpolation is enabled, tickrate keyframes are evaluated against
 * a derived tick-to-time mapping.
 */
public final class ExportFrameTickSchedule {
    /**
     * Tolerance for treating two float tick times as the same sample. It stops accumulated
     * rounding from producing near-duplicate captures or a stray sample just short of the end.
     */
    private static final float TICK_EPSILON = 0.0001f;
    private static final int SHORT_FREEZE_LIMIT = 5;
    /**
     * Client offset caps during a freeze. Short freezes stay below anchor + 1 and longer ones
     * below anchor + 2.
     */
    private static final double SHORT_FREEZE_CLIENT_SPAN = 0.999;
    private static final double LONG_FREEZE_CLIENT_SPAN = 1.999;
    private static final double SHORT_FREEZE_DERIVATIVE = 1.0;
    private static final double LONG_FREEZE_DERIVATIVE = 0.5;
    /**
     * Tickrate that maps to speed 1.0 in the realtime mapping, so 10 ticks per second becomes 0.5.
     */
    private static final float SPEED_REFERENCE_TICKRATE = 20.0f;

    private ExportFrameTickSchedule() {
    }

    /**
     * Builds unique capture times for a uniformly paced export. The final
     * requested server tick is always included.
     *
     * @param startTick first exported server tick
     * @param endTick final exported server tick; must be greater than or equal
     * to {@code startTick}
     * @param framerate target export framerate in frames per second; must be
     * greater than zero
     * @return immutable ascending capture times
     */
    public static List<Float> uniformServerTicks(int startTick, int endTick, double framerate) {
        validateRange(startTick, endTick, framerate);

        double tickStep = SharedConstants.TICKS_PER_SECOND / framerate;
        List<Float> ticks = new ArrayList<>();
        // The epsilon lets the last step reach endTick despite double rounding, and Math.min keeps
        // a small overshoot from exceeding it. At 60 fps the step is 1/3 tick, so start 0 and end
        // 1 give 0, 0.333, 0.667, 1.
        for (double tick = startTick; tick <= endTick + TICK_EPSILON; tick += tickStep) {
            addDistinct(ticks, (float) Math.min(tick, endTick));
        }
        // Guarantees the first sample is startTick and the last is endTick even if rounding
        // stopped short.
        return clampEndpoints(ticks, startTick, endTick);
    }

    /**
     * Builds the frame plan for the current tickrate timeline using real-time
     * interpolation.
     *
     * @param editorState editor state containing the tickrate timeline
     * @param startTick first inclusive export server tick
     * @param endTick last inclusive export server tick
     * @param framerate target playback framerate, in frames per second
     * @return the frame plan used for export capture
     */
    public static List<Frame> exportFrames(EditorState editorState, int startTick, int endTick, double framerate) {
        return exportFrames(editorState, startTick, endTick, framerate, true);
    }

    /**
     * Builds the frame plan used for export. Real-time mode evaluates tickrate
     * keyframes against the derived tick-to-time mapping.
     *
     * @param editorState editor state containing the tickrate timeline
     * @param startTick first inclusive export server tick
     * @param endTick last inclusive export server tick
     * @param framerate target playback framerate, in frames per second
     * @param useRealtimeInterpolation whether to use real-time tick scheduling
     * @return the frame plan used for export capture
     */
    public static List<Frame> exportFrames(EditorState editorState,
                                           int startTick,
                                           int endTick,
                                           double framerate,
                                           boolean useRealtimeInterpolation) {
        return exportFramePlan(editorState, startTick, endTick, framerate, useRealtimeInterpolation).frames();
    }

    /**
     * Returns both the frame plan and the server timeline implied by the same
     * realtime mapping used while measuring it.
     *
     * @param editorState editor state containing the tickrate timeline
     * @param startTick first inclusive export server tick
     * @param endTick last inclusive export server tick
     * @param framerate target playback framerate, in frames per second
     * @param useRealtimeInterpolation whether to use real-time tick scheduling
     * @return the frame plan used for export capture
     */
    public static FramePlan exportFramePlan(EditorState editorState,
                                            int startTick,
                                            int endTick,
                                            double framerate,
                                            boolean useRealtimeInterpolation) {
        Objects.requireNonNull(editorState, "editorState");
        validateRange(startTick, endTick, framerate);

        // One read stamp covers both the mapping and the frame computation, so both see the same
        // scene; it is released on every path.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            RealTimeMapping realTimeMapping = useRealtimeInterpolation ? calculateRealtimeMapping(scene) : null;
            List<Frame> frames = pacedFrames(scene, realTimeMapping, startTick, endTick, framerate);
            // Server ticks are derived from these same frames, so both lists describe one
            // schedule.
            return new FramePlan(frames, serverTicksFromFrames(frames, startTick, endTick), realTimeMapping);
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Computes export server-tick capture times against the current editor
     * scene using real-time interpolation.
     */
    public static List<Float> exportServerTicks(EditorState editorState,
                                                int startTick,
                                                int endTick,
                                                double framerate) {
        return exportServerTicks(editorState, startTick, endTick, framerate, true);
    }

    /**
     * Computes export server-tick capture times with an explicit interpolation
     * mode.
     *
     * @param editorState editor state containing the tickrate timeline
     * @param startTick first inclusive export server tick
     * @param endTick last inclusive export server tick
     * @param framerate target playback framerate, in frames per second
     * @param useRealtimeInterpolation whether to use real-time tick scheduling
     * @return server-tick samples rendered at the requested framerate
     */
    public static List<Float> exportServerTicks(EditorState editorState,
                                                int startTick,
                                                int endTick,
                                                double framerate,
                                                boolean useRealtimeInterpolation) {
        return exportFramePlan(editorState, startTick, endTick, framerate, useRealtimeInterpolation).serverTicks();
    }

    private static List<Frame> pacedFrames(EditorScene scene,
                                           @Nullable RealTimeMapping realTimeMapping,
                                           int startTick,
                                           int endTick,
                                           double framerate) {
        int span = endTick - startTick;
        List<Frame> frames = new ArrayList<>();
        // Every plan begins with an unfrozen frame at offset 0, which is startTick.
        frames.add(new Frame(0, 0.0, 0.0, false));

        TickrateKeyframeCapture capture = new TickrateKeyframeCapture();
        FreezeWindow freeze = new FreezeWindow();
        int wholeTicks = 0;
        double fraction = 0.0;
        Set<Class<? extends KeyframeChange>> applied = new HashSet<>();
        Map<Class<? extends KeyframeChange>, KeyframeTrack> maybeApplyLastTick = new HashMap<>();

        // Each frame advances by tickrate / framerate ticks; the fractional part
        // is carried over to the next frame.
        while (wholeTicks <= span) {
            // Reset so a tickrate or freeze from the previous evaluation does not persist when no
            // keyframe sets it at this time.
            capture.resetPlaybackState();
            // Keyframes are evaluated at the absolute, fractional server time of the current
            // frame.
            applyTickrateKeyframes(scene, realTimeMapping, capture, (float) (startTick + wholeTicks) + (float) fraction, applied, maybeApplyLastTick);

            // Tickrate 20 at 60 fps adds 1/3 per frame, so every third frame advances one whole
            // tick. Tickrate 40 at 20 fps advances two ticks per frame.
            fraction += capture.tickrate() / framerate;
            int carry = (int) fraction;
            fraction -= carry;
            wholeTicks += carry;
            // A frame that would pass endTick is dropped; endTick itself is appended later by
            // clampEndpoints.
            if (wholeTicks > span) {
                break;
            }

            // Offset from startTick, not an absolute tick.
            double serverClock = wholeTicks + fraction;
            if (!capture.frozen()) {
                // Leaving the freeze lets the next freeze take a fresh anchor.
                freeze.clear();
                frames.add(new Frame(frames.size(), serverClock, serverClock, false));
                continue;
            }

            // The anchor is the whole tick where this freeze was first seen. It stays fixed until
            // an unfrozen frame clears it.
            int anchor = freeze.begin(wholeTicks);
            frames.add(freezeFrame(frames.size(), serverClock, anchor, capture.frozenDelay()));
        }
        return frames;
    }

    /**
     * Holds the anchor tick of the ongoing freeze across consecutive frozen frames.
     */
    private static final class FreezeWindow {
        private boolean active;
        private int anchorTick;

        int begin(int currentTick) {
            if (!active) {
                active = true;
                anchorTick = currentTick;
            }
            return anchorTick;
        }

        void clear() {
            active = false;
        }
    }

    /**
     * The server clock keeps advancing while the client tick is held near the anchor. The client
     * tick is never above serverClock.
     */
    private static Frame freezeFrame(int index, double serverClock, int anchorTick, int frozenDelay) {
        // With no delay, the client stays at the anchor tick.
        if (frozenDelay == 0) {
            return new Frame(index, serverClock, Math.min(serverClock, anchorTick), true);
        }

        boolean shortFreeze = frozenDelay <= SHORT_FREEZE_LIMIT;
        double clientSpan = shortFreeze ? SHORT_FREEZE_CLIENT_SPAN : LONG_FREEZE_CLIENT_SPAN;
        double elapsed = serverClock - anchorTick;
        // Once the delay has passed, the client rests at the span cap and the frame is marked
        // frozen.
        if (elapsed > frozenDelay) {
            return new Frame(index, serverClock, Math.min(serverClock, anchorTick + clientSpan), true);
        }
        // A one-tick delay skips shaping and jumps straight to the span cap.
        if (frozenDelay == 1) {
            return new Frame(index, serverClock, Math.min(serverClock, anchorTick + clientSpan), false);
        }

        double derivative = shortFreeze
                ? SHORT_FREEZE_DERIVATIVE
                : LONG_FREEZE_DERIVATIVE;
        // Otherwise the offset follows the slowdown curve, scaled by the span.
        double powerBase = FreezeSlowdownFormula.getFreezePowerBase(frozenDelay, derivative);
        double shapedOffset = clientSpan
                * FreezeSlowdownFormula.calculateFreezeClientTick(elapsed, frozenDelay, powerBase);
        return new Frame(index, serverClock, Math.min(serverClock, anchorTick + shapedOffset), false);
    }

    private static List<Float> serverTicksFromFrames(List<Frame> frames, int startTick, int endTick) {
        List<Float> ticks = new ArrayList<>();
        for (Frame frame : frames) {
            // Clamp each frame's server tick to the requested interval.
            float tick = (float) Math.max(startTick, Math.min(endTick, startTick + frame.serverTick()));
            // Near-duplicate consecutive times collapse into one sample.
            addDistinct(ticks, tick);
        }
        return clampEndpoints(ticks, startTick, endTick);
    }

    /**
     * An empty list becomes [startTick], with endTick appended when it differs. Returns an
     * immutable copy.
     */
    private static List<Float> clampEndpoints(List<Float> ticks, int startTick, int endTick) {
        if (ticks.isEmpty() || Math.abs(ticks.getFirst() - startTick) > TICK_EPSILON) {
            ticks.addFirst((float) startTick);
        }
        if (Math.abs(ticks.getLast() - endTick) > TICK_EPSILON) {
            ticks.add((float) endTick);
        }
        return List.copyOf(ticks);
    }

    private static void validateRange(int startTick, int endTick, double framerate) {
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick must be non-negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be greater than or equal to startTick");
        }
        // Negated so NaN is rejected along with zero and negatives.
        if (!(framerate > 0.0)) {
            throw new IllegalArgumentException("framerate must be positive");
        }
    }

    /**
     * Compares only with the last entry, so it relies on ascending input.
     */
    private static void addDistinct(List<Float> ticks, float tick) {
        if (ticks.isEmpty() || Math.abs(ticks.getLast() - tick) > TICK_EPSILON) {
            ticks.add(tick);
        }
    }

    /**
     * applied and maybeApplyLastTick are scratch state, cleared on entry to each call.
     */
    private static void applyTickrateKeyframes(EditorScene scene,
                                              RealTimeMapping realTimeMapping,
                                              TickrateKeyframeCapture capture,
                                              float tick,
                                              Set<Class<? extends KeyframeChange>> applied,
                                              Map<Class<? extends KeyframeChange>, KeyframeTrack> maybeApplyLastTick) {
        applied.clear();
        maybeApplyLastTick.clear();
        for (KeyframeTrack track : scene.keyframeTracks) {
            if (!track.enabled) {
                continue;
            }
            Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
            // Unless duplicates are allowed, the first track in scene order that applies a change
            // type wins.
            if (changeType == null
                    || (!track.keyframeType.allowApplyingDuplicateKeyframeChanges() && applied.contains(changeType))
                    || !track.keyframeType.supportsHandler(capture)) {
                continue;
            }

            KeyframeChange change = track.createKeyframeChange(tick, realTimeMapping);
            // With no change at this tick, the track can still hold its last keyframe if that
            // keyframe is at or before the tick. Per change type, the track with the latest last
            // keyframe is kept.
            if (change == null) {
                if (capture.alwaysApplyLastKeyframe()
                        && !track.keyframeType.neverApplyLastKeyframe()
                        && !track.keyframesByTick.isEmpty()
                        && track.keyframesByTick.lastKey() <= tick) {
                    KeyframeTrack oldTrack = maybeApplyLastTick.get(changeType);
                    if (oldTrack == null || track.keyframesByTick.lastKey() > oldTrack.keyframesByTick.lastKey()) {
                        maybeApplyLastTick.put(changeType, track);
                    }
                }
                continue;
            }
            applyChange(capture, track, changeType, change);
            applied.add(changeType);
            // A real change at this tick supersedes any held last keyframe of the same type.
            maybeApplyLastTick.remove(changeType);
        }

        // Held keyframes are applied after all live changes and are evaluated at their own last
        // tick.
        if (capture.alwaysApplyLastKeyframe()) {
            for (Map.Entry<Class<? extends KeyframeChange>, KeyframeTrack> entry : maybeApplyLastTick.entrySet()) {
                KeyframeTrack track = entry.getValue();
                KeyframeChange change = track.createKeyframeChange(track.keyframesByTick.lastKey(), realTimeMapping);
                if (change != null) {
                    applyChange(capture, track, entry.getKey(), change);
                }
            }
        }
    }

    private static void applyChange(TickrateKeyframeCapture capture,
                                    KeyframeTrack track,
                                    Class<? extends KeyframeChange> expectedType,
                                    KeyframeChange change) {
        // Requires the exact class, so a subclass of the expected type is rejected too.
        if (change.getClass() != expectedType) {
            throw new IllegalStateException("Expected " + expectedType + ", got " + change.getClass()
                    + ". Caused by: " + track.keyframeType.id());
        }
        change.apply(capture);
    }

    /**
     * Samples tickrate tracks at every whole tick from the first keyframe to the last. With no
     * tickrate tracks the mapping stays empty.
     */
    private static RealTimeMapping calculateRealtimeMapping(EditorScene scene) {
        RealTimeMapping mapping = new RealTimeMapping();
        TickrateScan scan = gatherTickrateTracks(scene);
        if (scan == null) {
            return mapping;
        }

        SpeedEmitter emitter = new SpeedEmitter(mapping);
        for (int tick = scan.start; tick <= scan.end; tick++) {
            // Sampling receives the mapping as built so far.
            Float speed = sampleSpeed(scan.tracks, tick, mapping);
            if (speed != null) {
                emitter.offer(tick, speed);
            }
        }
        // Place the final speed on the first tick after the last keyframe.
        int tail = scan.end + 1;
        // Tail priority is a value produced past the end, then the latest held last keyframe, then
        // normal speed.
        Float pastEnd = sampleSpeed(scan.tracks, tail, mapping);
        if (pastEnd != null) {
            emitter.offer(tail, pastEnd);
            return mapping;
        }

        Float held = sampleHeldSpeed(scan, mapping);
        if (held != null) {
            emitter.offer(tail, held);
            return mapping;
        }

        // No speed past the end and no held keyframe: fall back to normal speed.
        emitter.offer(tail, 1.0f);
        return mapping;
    }

    @Nullable
    private static TickrateScan gatherTickrateTracks(EditorScene scene) {
        List<KeyframeTrack> tracks = new ArrayList<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        int holdKeyframe = Integer.MIN_VALUE;
        for (KeyframeTrack track : scene.keyframeTracks) {
            if (!track.enabled || track.keyframesByTick.isEmpty()) {
                continue;
            }
            Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
            if (changeType == null || !KeyframeChangeTickrate.class.isAssignableFrom(changeType)) {
                continue;
            }
            tracks.add(track);
            start = Math.min(start, track.keyframesByTick.firstKey());
            end = Math.max(end, track.keyframesByTick.lastKey());
            if (!track.keyframeType.neverApplyLastKeyframe()) {
                holdKeyframe = Math.max(holdKeyframe, track.keyframesByTick.lastKey());
            }
        }
        if (tracks.isEmpty() || start == Integer.MAX_VALUE || end == Integer.MIN_VALUE) {
            return null;
        }
        return new TickrateScan(tracks, start, end, holdKeyframe < 0 ? -1 : holdKeyframe);
    }

    @Nullable
    private static Float sampleSpeed(List<KeyframeTrack> tracks, int tick, RealTimeMapping mapping) {
        for (KeyframeTrack track : tracks) {
            if (track.createKeyframeChange(tick, mapping) instanceof KeyframeChangeTickrate tickrate) {
                return tickrate.tickrate() / SPEED_REFERENCE_TICKRATE;
            }
        }
        return null;
    }

    @Nullable
    private static Float sampleHeldSpeed(TickrateScan scan, RealTimeMapping mapping) {
        for (KeyframeTrack track : scan.tracks) {
            // Only the first track whose last keyframe equals holdKeyframe is consulted; if it
            // yields no tickrate change, the result is null.
            if (!track.keyframeType.neverApplyLastKeyframe() && track.keyframesByTick.lastKey() == scan.holdKeyframe) {
                if (track.createKeyframeChange(scan.holdKeyframe, mapping) instanceof KeyframeChangeTickrate tickrate) {
                    return tickrate.tickrate() / SPEED_REFERENCE_TICKRATE;
                }
                return null;
            }
        }
        return null;
    }

    private record TickrateScan(List<KeyframeTrack> tracks, int start, int end, int holdKeyframe) {
    }

    private static final class SpeedEmitter {
        private final RealTimeMapping mapping;
        /**
         * NaN equals no float, so the first offer is always recorded.
         */
        private float lastSpeed = Float.NaN;

        SpeedEmitter(RealTimeMapping mapping) {
            this.mapping = mapping;
        }

        /**
         * Records only speed changes, giving one mapping entry per run of equal speeds.
         */
        void offer(int tick, float speed) {
            if (speed != lastSpeed) {
                lastSpeed = speed;
                mapping.addMapping(tick, speed);
            }
        }
    }

    /**
     * serverTick and clientTick are offsets from startTick; clientTick lags serverTick during
     * freezes.
     */
    public record Frame(int index, double serverTick, double clientTick, boolean frozen) {
    }

    /**
     * A validated frame plan tied to the same realtime mapping used to create
     * it.
     *
     * @param frames immutable frame schedule, starting at server tick zero
     * @param serverTicks immutable server times produced by the frame schedule
     * @param realTimeMapping timing state, or null when real-time interpolation
     * is disabled
     */
    public record FramePlan(List<Frame> frames, List<Float> serverTicks, @Nullable RealTimeMapping realTimeMapping) {
        /**
         * Stored as immutable copies; List.copyOf also rejects null elements.
         */
        public FramePlan {
            frames = List.copyOf(Objects.requireNonNull(frames, "frames"));
            serverTicks = List.copyOf(Objects.requireNonNull(serverTicks, "serverTicks"));
        }

        @Nullable
        public RealTimeMapping realTimeMapping() {
            return realTimeMapping;
        }
    }
}
