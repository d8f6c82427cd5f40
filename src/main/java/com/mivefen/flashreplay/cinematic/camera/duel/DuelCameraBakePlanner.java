package com.mivefen.flashreplay.cinematic.camera.duel;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.SharedConstants;

import org.joml.Vector3d;

/**
 * Consumes `DuelCameraSolver` (raw target-aware frame) + `DuelCameraSmoothing`
 * (temporal filter) to bake a smoothed sequence of `CameraPose` samples for
 * an arbitrary tick window. The planner is a pure function of:
 * - the per-tick `DuelCameraTargetPair` stream (supplied by the caller as an
 * `IntFunction` from replay tick to pair),
 * - a framing config,
 * - a smoothing time-constant and a start tick + end tick window,
 * - a sampling step in replay ticks.
 *
 * The output is a list of `BakedKeyframe` records for the caller to consume.
 *
 * The baker reuses a single carried "smoothed position" across the whole
 * window so the temporal filter never re-seeds mid-take: the first sample is
 * the raw solver output, every subsequent sample blends toward the next
 * solver output via `DuelCameraSmoothing.step`. Rotation and fov are taken
 * from the raw solver output.
 */
public final class DuelCameraBakePlanner {

    /**
     * One baked frame. The `tick` is the replay-clock tick the frame was
     * sampled at. `pose` is the smoothed camera pose.
     *
     * @param tick the replay clock tick this frame represents
     * @param pose the smoothed pose
     */
    public record BakedKeyframe(int tick, CameraPose pose) {
    }

    private DuelCameraBakePlanner() {
    }

    /**
     * Bakes a whole window. Sampling happens at `startTick + k * stepTicks`
     * for every such tick not past `endTick` (when the range is not a
     * multiple of `stepTicks`, `endTick` itself is not sampled).
     *
     * @param pairAtTick maps a replay tick → `DuelCameraTargetPair`; `null`
     * results are not handled — caller must guarantee
     * coverage (e.g. by emitting fallback pairs)
     * @param framing solver framing config applied to every sample
     * @param startTick replay tick at which the bake starts
     * @param endTick replay tick at which the bake ends
     * @param stepTicks sampling step in replay ticks (must be `>= 1`)
     * @param smoothTimeSeconds temporal-filter time constant in seconds;
     * `0`/negative disables filtering (raw solver output
     * at every sample)
     * @return ordered keyframes from `startTick` up to at most `endTick`
     */
    public static List<BakedKeyframe> bake(
            IntFunction<DuelCameraTargetPair> pairAtTick,
            DuelCameraFraming framing,
            int startTick,
            int endTick,
            int stepTicks,
            double smoothTimeSeconds) {
        // A zero step would never advance the tick loop, so it is rejected up front.
        if (stepTicks <= 0) throw new IllegalArgumentException("stepTicks must be positive");
        // Equal ticks are allowed and bake exactly one keyframe.
        if (endTick < startTick) throw new IllegalArgumentException("endTick must be >= startTick");

        final double dtSeconds = stepTicks / (double) SharedConstants.TICKS_PER_SECOND;
        final List<BakedKeyframe> out = new ArrayList<>();
        // Null until the first sample, so the filter is seeded from real solver output and not
        // from the origin.
        Vector3d smoothedPosition = null;
        // Ticks 0..10 with step 4 bake 0, 4 and 8; 10 is not sampled.
        for (int tick = startTick; tick <= endTick; tick += stepTicks) {
            final DuelCameraTargetPair pair = pairAtTick.apply(tick);
            final CameraPose raw = DuelCameraSolver.sampleFrame(pair, framing);
            if (smoothedPosition == null) {
                // Copied so the carried position is a separate vector from the one the raw pose
                // hands out.
                smoothedPosition = new Vector3d(raw.position());
            } else {
                // dtSeconds is fixed for the whole bake, e.g. stepTicks 2 gives 0.1 s per step;
                // with a 0.5 s time constant each step closes about 18% of the gap.
                smoothedPosition = DuelCameraSmoothing.step(smoothedPosition, raw.position(), smoothTimeSeconds, dtSeconds);
            }
            // Only the position is smoothed; yaw, pitch and roll are the solver's, aimed from the
            // unsmoothed position. Each keyframe gets its own vector copy.
            final CameraPose pose = new CameraPose(
                    new Vector3d(smoothedPosition),
                    raw.yaw(),
                    raw.pitch(),
                    raw.roll(),
                    raw.fov());
            out.add(new BakedKeyframe(tick, pose));
        }
        return out;
    }
}
