package com.mivefen.flashreplay.cinematic.camera.sampling;

import com.mivefen.flashreplay.cinematic.camera.sampling.CinematicMetricsCalculator.CameraMotionMetrics;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import java.util.function.Supplier;

/**
 * Keeps the last computed metrics, so the window does not resample the path every frame. They are
 * reused while the editor state, its revision, the scene and the range are the same.
 */
public final class CinematicMetricsCache {
    private EditorState state;
    private int revision;
    private EditorScene scene;
    private float startTick;
    private float endTick;
    private CameraMotionMetrics metrics;

    public synchronized CameraMotionMetrics get(EditorState state, int revision, EditorScene scene, float startTick, float endTick,
            Supplier<CameraMotionMetrics> compute) {
        if (metrics == null || this.state != state || this.revision != revision || this.scene != scene
                || this.startTick != startTick || this.endTick != endTick) {
            metrics = compute.get();
            this.state = state;
            this.revision = revision;
            this.scene = scene;
            this.startTick = startTick;
            this.endTick = endTick;
        }
        return metrics;
    }
}
