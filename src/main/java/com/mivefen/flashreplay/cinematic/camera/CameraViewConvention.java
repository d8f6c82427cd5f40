package com.mivefen.flashreplay.cinematic.camera;

/**
 * Camera keyframes store the camera entity's feet; the viewer looks from its eyes, this far above.
 */
public final class CameraViewConvention {
    /**
     * Standing player eye height, the camera entity's eye height in a replay.
     */
    private static final double VIEWER_EYE_HEIGHT = 1.62D;

    private CameraViewConvention() {
    }

    public static double viewerEyeHeight() {
        return VIEWER_EYE_HEIGHT;
    }
}
