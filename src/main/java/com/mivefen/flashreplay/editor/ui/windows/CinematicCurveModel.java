package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFov;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Derivation of graph series from an {@link EditorScene}.
 *
 * <p>Series derivation rules:
 *
 * <ul>
 *     <li>Disabled tracks never contribute points and never create
 *         series.</li>
 *     <li>Every keyframe is read from the track whose per-tick storage
 *         contains it.</li>
 *     <li>Points are sorted by tick.</li>
 *     <li>Values are rounded to 4 decimals.</li>
 *     <li>Channels without any points produce no series.</li>
 * </ul>
 */
final class CinematicCurveModel {

    /**
     * One plotted channel.
     *
     * @param id channel id
     * @param type the single keyframe type rendered for the channel
     * @param sampler extracts the component value from a change, or
     *                returns {@link OptionalDouble#empty()} when the
     *                component is absent
     */
    record CurveChannel(String id, KeyframeType<?> type, Function<KeyframeChange, OptionalDouble> sampler) {

    }

    /**
     * This order decides the order of series returned by fromScene. Channel types are matched by
     * identity.
     */
    static final List<CurveChannel> CHANNELS = List.of(
        new CurveChannel("fov", FOVKeyframeType.INSTANCE,
            change -> change instanceof KeyframeChangeFov fov
                ? OptionalDouble.of(fov.fov())
                : OptionalDouble.empty()),
        new CurveChannel("speed", SpeedKeyframeType.INSTANCE,
            change -> change instanceof KeyframeChangeTickrate tickrate
                ? OptionalDouble.of(tickrate.tickrate() / 20D)
                : OptionalDouble.empty()),
        new CurveChannel("camera_x", CameraKeyframeType.INSTANCE,
            cameraComponent(change -> change.position().x)),
        new CurveChannel("camera_y", CameraKeyframeType.INSTANCE,
            cameraComponent(change -> change.position().y)),
        new CurveChannel("camera_z", CameraKeyframeType.INSTANCE,
            cameraComponent(change -> change.position().z)),
        new CurveChannel("camera_yaw", CameraKeyframeType.INSTANCE,
            cameraComponent(KeyframeChangeCameraPosition::yaw)),
        new CurveChannel("camera_pitch", CameraKeyframeType.INSTANCE,
            cameraComponent(KeyframeChangeCameraPosition::pitch)),
        new CurveChannel("camera_roll", CameraKeyframeType.INSTANCE,
            cameraComponent(KeyframeChangeCameraPosition::roll))
    );

    /** The six components of the camera keyframe channel. */
    static final List<String> CAMERA_CHANNEL_IDS = List.of(
        "camera_x", "camera_y", "camera_z", "camera_yaw", "camera_pitch", "camera_roll");

    /**
     * The channels whose values can be edited; a strict subset of
     * {@link #CHANNELS}.
     */
    static final List<String> EDITABLE_CHANNEL_IDS = List.of("fov", "speed");

    /**
     * The sampler yields empty for any change that is not a camera position, including null.
     */
    private static Function<KeyframeChange, OptionalDouble> cameraComponent(
        ToDoubleFunction<KeyframeChangeCameraPosition> reader
    ) {
        return change -> change instanceof KeyframeChangeCameraPosition camera
            ? OptionalDouble.of(reader.applyAsDouble(camera))
            : OptionalDouble.empty();
    }

    /**
     * One plotted point. {@code trackIndex} is the owning enabled track
     * and {@code tick} the exact key in that track's per-tick storage.
     */
    record Point(int trackIndex, int tick, double value) {

    }

    /** One plottable series: a channel projected onto its owning tracks. */
    static final class Series {

        private final String id;
        private final List<Point> points;
        private final double[] xValues;
        private final double[] yValues;

        /**
         * Points are copied, and the x and y arrays are filled once, index-aligned with them.
         * Ticks are stored as doubles.
         */
        Series(String id, List<Point> points) {
            this.id = id;
            this.points = List.copyOf(points);
            this.xValues = new double[this.points.size()];
            this.yValues = new double[this.points.size()];

            for (int index = 0; index < this.points.size(); index++) {
                Point point = this.points.get(index);
                xValues[index] = point.tick();
                yValues[index] = point.value();
            }
        }

        String id() {
            return id;
        }

        List<Point> points() {
            return points;
        }

        List<Integer> ticks() {
            return points.stream().map(Point::tick).toList();
        }

        /**
         * @return the lowest contributing track index, or
         *         {@link Integer#MAX_VALUE} when there are no points
         */
        int primaryTrackIndex() {
            // Series built by fromScene always have points, so MAX_VALUE appears only for series
            // built elsewhere.
            int primary = Integer.MAX_VALUE;

            for (Point point : points) {
                primary = Math.min(primary, point.trackIndex());
            }

            return primary;
        }

        List<Double> values() {
            return points.stream().map(Point::value).toList();
        }

        /**
         * Index-aligned backing array; not copied.
         */
        double[] xValues() {
            return xValues;
        }

        /**
         * Index-aligned backing array; not copied.
         */
        double[] yValues() {
            return yValues;
        }

    }

    /**
     * Returns a new mutable list. A null scene gives an empty list. There is one accumulator per
     * CHANNELS index.
     */
    static List<Series> fromScene(EditorScene scene) {
        List<Series> series = new ArrayList<>();

        if (scene == null) {
            return series;
        }

        List<List<Point>> accumulators = new ArrayList<>(CHANNELS.size());

        for (int channel = 0; channel < CHANNELS.size(); channel++) {
            accumulators.add(new ArrayList<>());
        }

        // Several enabled tracks of the same type merge into one series, and each point keeps its
        // own trackIndex.
        for (int trackIndex = 0; trackIndex < scene.keyframeTracks.size(); trackIndex++) {
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);

            if (!track.enabled) {
                continue;
            }

            for (int channel = 0; channel < CHANNELS.size(); channel++) {
                CurveChannel descriptor = CHANNELS.get(channel);

                if (track.keyframeType != descriptor.type()) {
                    continue;
                }

                appendPoints(trackIndex, track, descriptor, accumulators.get(channel));
            }
        }

        for (int channel = 0; channel < CHANNELS.size(); channel++) {
            List<Point> channelPoints = accumulators.get(channel);
            // List.sort is stable, so points with equal ticks from different tracks stay in
            // ascending track order.
            channelPoints.sort(Comparator.comparingInt(Point::tick));

            // Empty channels are dropped, so a series position does not line up with a CHANNELS
            // index.
            if (!channelPoints.isEmpty()) {
                series.add(new Series(CHANNELS.get(channel).id(), channelPoints));
            }
        }

        return series;
    }

    private static void appendPoints(int trackIndex,
                                     KeyframeTrack track,
                                     CurveChannel descriptor,
                                     List<Point> out) {
        for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
            // A null change fails every instanceof check in the samplers and is skipped.
            KeyframeChange change = entry.getValue().createChange();
            OptionalDouble sampled = descriptor.sampler().apply(change);

            if (sampled.isPresent()) {
                // The exact map key is kept, so edits can look the keyframe up again with
                // keyframesByTick.get.
                out.add(new Point(trackIndex, entry.getKey(), roundPlotValue(sampled.getAsDouble())));
            }
        }
    }

    /**
     * Rounds a value to 4 decimals, collapsing tiny floating-point drift.
     */
    private static double roundPlotValue(double value) {
        // For example, 70.0000001 becomes 70.0.
        return Math.round(value * 10_000D) / 10_000D;
    }

}
