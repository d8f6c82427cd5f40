package com.mivefen.flashreplay.cinematic.camera;

import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import org.joml.Vector3d;

/**
 * Converts between camera poses and camera keyframes. A keyframe has no fov, so it is dropped.
 */
public final class CameraPoseAdapters {
    private CameraPoseAdapters() {
    }

    public static CameraKeyframe toCameraKeyframe(CameraPose pose, InterpolationType interpolationType) {
        // The keyframe keeps its position by reference, so it gets its own vector.
        return new CameraKeyframe(new Vector3d(pose.position()), pose.yaw(), pose.pitch(), pose.roll(), interpolationType);
    }
}
