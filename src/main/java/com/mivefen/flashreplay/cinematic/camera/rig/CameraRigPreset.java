package com.mivefen.flashreplay.cinematic.camera.rig;

/**
 * Named camera-rig presets. {@link CameraRigCompiler} expands a {@link CameraRigRequest}
 * carrying one of these into a {@link GeneratedCameraPlan}.
 */
public enum CameraRigPreset {
    /**
     * CameraRigCompiler's label switch has no default, so each new constant needs a label there.
     */
    STATIC,
    DOLLY,
    PUSH,
    ORBIT,
    FOLLOW,
    OVER_SHOULDER,
    TOP_DOWN,
    HANDHELD,
    DOLLY_ZOOM,
    CRANE,
    VERTIGO,
    /**
     * Dual-target duel camera, baked by
     * {@link com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraBakePlanner}.
     */
    DUEL
}
