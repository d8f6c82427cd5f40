/*
 * Derives a read-only set of plotted curves (lanes) from the editor scene's keyframe tracks. Each
 * camera track produces three lanes: position as the length of the position vector, rotation as
 * the mean of yaw and pitch, and roll. Each FOV track produces one lane, and tracks of other types
 * produce none. fromScene clamps ticks into 0..totalTicks and indexes lanes by bare id and by
 * "trackIndex:id". The lookup methods return EMPTY_LANE instead of null, and Lane's constructor
 * sorts points by tick.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable view derived from timeline tracks. Values are exposed in replay-timeline space.
 */
record TimelineCurveModel(Group cameraKey, Map<String, Lane> lanesById, List<Lane> lanes) {
    /**
     * Returned for any unknown id. It has no points, is not visible and uses track index -1.
     */
    static final Lane EMPTY_LANE = new Lane("empty", "", LaneKind.EMPTY, List.of(), false, 0, -1);

    private static final String POSITION_ID = "position";
    private static final String ROTATION_ID = "rotation";
    private static final String FOV_ID = "fov";
    private static final String ROLL_ID = "roll";
    private static final int POSITION_COLOR = ReplayUIPalette.KEYFRAME_AXIS_Z;
    private static final int ROTATION_COLOR = ReplayUIPalette.KEYFRAME_AXIS_Y;
    private static final int FOV_COLOR = ReplayUIPalette.TIMELINE_EXPORT_EDGE;
    private static final int ROLL_COLOR = ReplayUIPalette.abgr(255, 167, 108, 245);

    /**
     * Keeps the model read-only by copying the map and list; a null lane list becomes empty.
     */
    TimelineCurveModel {
        lanesById = Map.copyOf(lanesById);
        lanes = lanes == null ? List.of() : List.copyOf(lanes);
    }

    static TimelineCurveModel fromScene(EditorScene scene, int totalTicks) {
        // A negative totalTicks is treated as 0, which clamps every point to tick 0.
        int maxTick = Math.max(0, totalTicks);
        List<Lane> collected = new ArrayList<>();
        if (scene != null) {
            for (int trackIndex = 0; trackIndex < scene.keyframeTracks.size(); trackIndex++) {
                collectTrack(scene.keyframeTracks.get(trackIndex), trackIndex, maxTick, collected);
            }
        }

        // Lanes are reachable both by bare id (first track wins) and by "trackIndex:id".
        LinkedHashMap<String, Lane> byId = new LinkedHashMap<>();
        // Example: camera tracks at indices 0 and 2 both add "position". The bare "position" key
        // keeps track 0's lane, while "2:position" reaches track 2's.
        for (Lane lane : collected) {
            byId.putIfAbsent(lane.id(), lane);
            byId.put(laneKey(lane.trackIndex(), lane.id()), lane);
        }
        return new TimelineCurveModel(
                new Group("camera-key", "flashreplay.timeline.master.camera_key", collected),
                byId,
                collected);
    }

    Lane lane(String id) {
        return lanesById.getOrDefault(id, EMPTY_LANE);
    }

    Lane lane(int trackIndex, String id) {
        return lanesById.getOrDefault(laneKey(trackIndex, id), EMPTY_LANE);
    }

    private static String laneKey(int trackIndex, String id) {
        return trackIndex + ":" + id;
    }

    /**
     * A null or negative tick becomes 0, and anything past maxTick is capped. With maxTick 100,
     * tick 130 plots at 100, so several keyframes can share one tick.
     */
    private static int clampTick(Integer rawTick, int maxTick) {
        if (rawTick == null || rawTick < 0) {
            return 0;
        }
        return Math.min(rawTick, maxTick);
    }

    private static void collectTrack(KeyframeTrack track, int trackIndex, int maxTick, List<Lane> out) {
        if (track == null) {
            return;
        }
        if (track.keyframeType == CameraKeyframeType.INSTANCE) {
            collectCameraTrack(track, trackIndex, maxTick, out);
        } else if (track.keyframeType == FOVKeyframeType.INSTANCE) {
            collectFovTrack(track, trackIndex, maxTick, out);
        }
    }

    private static void collectCameraTrack(KeyframeTrack track, int trackIndex, int maxTick, List<Lane> out) {
        List<Point> position = new ArrayList<>();
        List<Point> rotation = new ArrayList<>();
        List<Point> roll = new ArrayList<>();
        for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
            // Non-camera keyframes on a camera track are skipped. The three lanes are added even
            // when empty, so a camera track always yields three lanes.
            if (!(entry.getValue() instanceof CameraKeyframe keyframe)) {
                continue;
            }
            int tick = clampTick(entry.getKey(), maxTick);
            position.add(new Point(tick, keyframe.position.length()));
            // Example: yaw 90 and pitch -30 plot as 30. Different orientations can therefore share
            // one value, just as positions at the same distance from the origin do.
            rotation.add(new Point(tick, (keyframe.yaw + keyframe.pitch) * 0.5D));
            roll.add(new Point(tick, keyframe.roll));
        }
        out.add(new Lane(POSITION_ID, "flashreplay.timeline.master.position", LaneKind.POSITION, position, true, POSITION_COLOR, trackIndex));
        out.add(new Lane(ROTATION_ID, "flashreplay.timeline.master.rotation", LaneKind.ROTATION, rotation, true, ROTATION_COLOR, trackIndex));
        out.add(new Lane(ROLL_ID, "flashreplay.timeline.master.roll", LaneKind.ROLL, roll, true, ROLL_COLOR, trackIndex));
    }

    private static void collectFovTrack(KeyframeTrack track, int trackIndex, int maxTick, List<Lane> out) {
        List<Point> fov = new ArrayList<>();
        for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
            if (entry.getValue() instanceof FOVKeyframe keyframe) {
                fov.add(new Point(clampTick(entry.getKey(), maxTick), keyframe.fov));
            }
        }
        out.add(new Lane(FOV_ID, "flashreplay.timeline.master.fov", LaneKind.FOV, fov, true, FOV_COLOR, trackIndex));
    }

    enum LaneKind { POSITION, ROTATION, FOV, ROLL, EMPTY }
    /**
     * fromScene puts every collected lane into its camera-key group, including the FOV lanes.
     */
    record Group(String id, String labelKey, List<Lane> lanes) {
        Group {
            lanes = List.copyOf(lanes);
        }
    }
    record Lane(String id, String labelKey, LaneKind kind, List<Point> points, boolean visible, int color, int trackIndex) {
        Lane {
            // Sorting here gives callers tick order whatever order the track's map iterates in.
            points = points == null ? List.of() : points.stream().sorted(Comparator.comparingInt(Point::tick)).toList();
        }
    }
    record Point(int tick, double value) {}
}
