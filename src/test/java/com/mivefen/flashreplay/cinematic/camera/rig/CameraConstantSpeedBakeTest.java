/*
 * Checks that CameraConstantSpeedBake resamples a keyframed camera path so that equal ticks cover
 * equal distance. The source track moves 1 block in ticks 0 to 10 and 9 blocks in ticks 10 to 20,
 * 10 blocks in total. The baked track between ticks 0 and 20 must have keys at 0, 5, 10, 15 and 20
 * with x at 0, 2.5, 5, 7.5 and 10, y kept at 64 and yaw at 90.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraEntityResolver;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext;
import com.mivefen.flashreplay.cinematic.camera.sampling.KeyframeCameraPathSampler;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CameraConstantSpeedBakeTest {
    @Test
    void bakedPathCoversEqualDistanceInEqualTicks() {
        // The keyed camera crawls 1 block in the first 10 ticks, then covers 9 in the next 10.
        EditorScene scene = new EditorScene("Scene");
        KeyframeTrack track = new KeyframeTrack(CameraKeyframeType.INSTANCE);
        track.keyframesByTick.put(0, new CameraKeyframe(new Vector3d(0, 64, 0), 90, 0, 0, InterpolationType.LINEAR));
        track.keyframesByTick.put(10, new CameraKeyframe(new Vector3d(1, 64, 0), 90, 0, 0, InterpolationType.LINEAR));
        track.keyframesByTick.put(20, new CameraKeyframe(new Vector3d(10, 64, 0), 90, 0, 0, InterpolationType.LINEAR));
        scene.keyframeTracks.add(track);
        CameraSamplingContext context = new CameraSamplingContext(
                new CameraPose(new Vector3d(), 0, 0, 0, null), 1.62, CameraEntityResolver.unresolved());

        // Ten blocks over twenty ticks is 0.5 block per tick, so each 5-tick key advances 2.5
        // blocks. At tick 5, for example, the baked x is 2.5, where the linear source path is only
        // at 0.5.
        GeneratedCameraTrack baked = CameraConstantSpeedBake.bake(new KeyframeCameraPathSampler(scene),
                0, 20, 5, 40, context, InterpolationType.LINEAR, "Constant Speed Camera");

        // The keyframes map iterates in tick order, which both this list comparison and the index
        // i in the loop below rely on.
        assertEquals(List.of(0, 5, 10, 15, 20), List.copyOf(baked.keyframes().keySet()));
        double[] expectedX = {0.0, 2.5, 5.0, 7.5, 10.0};
        int i = 0;
        for (Keyframe keyframe : baked.keyframes().values()) {
            CameraKeyframe camera = (CameraKeyframe) keyframe;
            assertEquals(expectedX[i++], camera.position.x, 1.0E-3);
            assertEquals(64.0, camera.position.y, 1.0E-9);
            assertEquals(90.0F, camera.yaw, 1.0E-3F);
        }
    }
}
