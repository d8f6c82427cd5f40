/*
 * Holds the three camera and replay conditions behind block-outline suppression and whether they
 * combine to suppress, and describe() renders all four as one line of key=value pairs.
 */
package com.mivefen.flashreplay.playback;

public record BlockOutlineSuppressionDiagnostic(
        boolean replayActive,
        boolean cameraLocal,
        boolean cameraSpectator,
        boolean suppressed
) {
    public static BlockOutlineSuppressionDiagnostic of(boolean replayActive, boolean cameraLocal, boolean cameraSpectator) {
        // All three must hold; for example, replay active and camera local but not spectator gives
        // false.
        boolean suppressed = replayActive && cameraLocal && cameraSpectator;

        return new BlockOutlineSuppressionDiagnostic(replayActive, cameraLocal, cameraSpectator, suppressed);
    }

    public String describe() {
        return "blockOutlineSuppressed=" + suppressed
                + " replayActive=" + replayActive
                + " cameraLocal=" + cameraLocal
                + " cameraSpectator=" + cameraSpectator;
    }
}
