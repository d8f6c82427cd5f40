package com.mivefen.flashreplay.cinematic.camera.duel;

import com.mivefen.flashreplay.cinematic.camera.CameraFocusSolver;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;

import org.joml.Vector3d;

/**
 * Pure-function duel camera geometry. Given two world-space targets (one per
 * actor) and a framing config, returns a `CameraPose` that frames both
 * targets — sitting on the "+perp" side of the A→B line at a distance that
 * grows with their separation.
 *
 * The solver does not own any temporal state — every call computes a fresh
 * sample from the current snapshot. Smoothing is applied by
 * `DuelCameraBakePlanner` via `DuelCameraSmoothing` when a sequence of frames
 * is baked.
 *
 * Math model (in world space, X/Y/Z axes — Minecraft convention):
 *
 * ```
 * target.y→look.y per framing.verticalMode
 * target.xz→look.xz per framing.anchorMode + framing.bias
 * direction = (b - a) projected into the XZ plane
 * perp = normalize( (-direction.z, direction.x) ) // 90° CCW
 * sign = framing.rightSide ? 1 : -1
 * distance = clamp(baseDistance + separation * separationFactor, min, max)
 * camera = look + (perp * sign) * distance (camera on +height too)
 * ```
 *
 * `rotation` is computed via `CameraFocusSolver.lookAt` so the resulting
 * `CameraPose.yaw`/`pitch` point the camera at `look` from `camera`'s
 * position.
 */
public final class DuelCameraSolver {

    private DuelCameraSolver() {
    }

    /**
     * Computes a single frame. `framing` covers every policy knob.
     *
     * @param pair the snapshot of two world-space combat targets
     * @param framing framing config (anchor modes, distance policy, side)
     * @return a `CameraPose` framing both targets, built from a base pose
     * whose `fov` is `null`
     */
    public static CameraPose sampleFrame(DuelCameraTargetPair pair, DuelCameraFraming framing) {
        final Vector3d a = pair.a();
        final Vector3d b = pair.b();

        final double lookX;
        final double lookZ;
        // AVERAGE lands in the default branch.
        switch (framing.anchorMode()) {
            case TARGET_A -> {
                lookX = a.x;
                lookZ = a.z;
            }
            case TARGET_B -> {
                lookX = b.x;
                lookZ = b.z;
            }
            case BIAS -> {
                // bias 0 gives A and 1 gives B; with a.x = 0, b.x = 8 and bias 0.25, lookX is 2.
                lookX = lerp(a.x, b.x, framing.bias());
                lookZ = lerp(a.z, b.z, framing.bias());
            }
            default -> {
                lookX = (a.x + b.x) * 0.5;
                lookZ = (a.z + b.z) * 0.5;
            }
        }

        final double lookY;
        switch (framing.verticalMode()) {
            case TARGET_A -> lookY = a.y;
            case TARGET_B -> lookY = b.y;
            // GROUND uses the lower of the two Y values.
            case GROUND -> lookY = Math.min(a.y, b.y);
            default -> lookY = (a.y + b.y) * 0.5;
        }

        final Vector3d look = new Vector3d(lookX, lookY, lookZ);

        // Distance — flat baseline + an amount proportional to how spread out
        // the two targets are. Clamped so it never explodes.
        final double distance = clamp(
                framing.baseDistance() + pair.horizontalSeparation() * framing.separationFactor(),
                framing.minDistance(),
                framing.maxDistance());

        // Side vector — perpendicular to (b - a) in XZ. Convention:
        // (dx, dz) -> (-dz, dx) is a 90° CCW rotation; the user toggles
        // sign via `rightSide`. Coincident targets fall back to +X.
        final double dx = b.x - a.x;
        final double dz = b.z - a.z;
        // Only the XZ gap is used; a height difference between targets does not tilt the side
        // vector.
        final double length = Math.sqrt(dx * dx + dz * dz);
        final double perpX;
        final double perpZ;
        // Below this length, normalizing would divide by almost zero, so a fixed +X side is used.
        if (length < 1.0e-6) {
            perpX = 1.0;
            perpZ = 0.0;
        } else {
            // Example: a at origin, b at (10, _, 0) gives dx 10, dz 0, so perp is (0, 1): the
            // camera sits on +Z when rightSide is true.
            perpX = -dz / length;
            perpZ = dx / length;
        }
        final double sign = framing.rightSide() ? 1.0 : -1.0;
        final double camX = look.x + perpX * sign * distance;
        // Height comes only from heightOffset; distance is applied purely horizontally.
        final double camY = look.y + framing.heightOffset();
        final double camZ = look.z + perpZ * sign * distance;

        final Vector3d cameraPosition = new Vector3d(camX, camY, camZ);

        // Compute yaw/pitch via the focus solver.
        final CameraPose base = new CameraPose(cameraPosition, 0f, 0f, 0f, null);
        return CameraFocusSolver.lookAt(base, look);
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }

    /**
     * Returns min when min exceeds max; the framing constructor already forbids that order.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
