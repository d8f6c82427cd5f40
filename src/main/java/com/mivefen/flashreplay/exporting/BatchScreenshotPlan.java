package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Computes the tick list for a batch screenshot run from camera keyframe positions and extra
 * ticks, clamped into the export range and deduplicated. Pure for the tick math; {@link
 * #cameraKeyframeTicks} snapshots an editor state under its read stamp.
 */
public final class BatchScreenshotPlan {
    private BatchScreenshotPlan() {}

    /** Sorted, deduplicated union of camera keyframe ticks and extra ticks, clamped to the range. */
    public static List<Integer> captureTicks(Collection<Integer> cameraKeyframeTicks, Collection<Integer> extraTicks, int minTick, int maxTick) {
        Objects.requireNonNull(cameraKeyframeTicks, "cameraKeyframeTicks");
        Objects.requireNonNull(extraTicks, "extraTicks");
        if (minTick > maxTick) {
            throw new IllegalArgumentException("minTick must not exceed maxTick");
        }
        // The TreeSet sorts and also merges ticks that clamp onto the same bound. For example, in
        // range 0..100 the ticks 150 and 100 yield a single 100.
        TreeSet<Integer> ticks = new TreeSet<>();
        addClamped(ticks, cameraKeyframeTicks, minTick, maxTick);
        addClamped(ticks, extraTicks, minTick, maxTick);
        // The returned list is unmodifiable.
        return List.copyOf(ticks);
    }

    private static void addClamped(TreeSet<Integer> ticks, Collection<Integer> source, int minTick, int maxTick) {
        for (Integer tick : source) {
            // Null ticks are skipped rather than rejected.
            if (tick != null) {
                ticks.add(Math.clamp(tick, minTick, maxTick));
            }
        }
    }

    /** Snapshots an editor state's enabled camera-keyframe ticks under its read stamp. */
    public static List<Integer> cameraKeyframeTicks(EditorState editorState) {
        Objects.requireNonNull(editorState, "editorState");
        // The read stamp is released in finally, so a throwing scene read does not leave it held.
        long stamp = editorState.acquireRead();
        try {
            return cameraKeyframeTicks(editorState.getCurrentScene(stamp));
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Expects the caller to hold a read stamp. Disabled tracks and non-camera tracks are ignored,
     * and ticks from several camera tracks may repeat.
     */
    static List<Integer> cameraKeyframeTicks(EditorScene scene) {
        List<Integer> ticks = new ArrayList<>();
        for (KeyframeTrack track : scene.keyframeTracks) {
            if (track.enabled && track.keyframeType == CameraKeyframeType.INSTANCE) {
                ticks.addAll(track.keyframesByTick.keySet());
            }
        }
        return ticks;
    }
}
