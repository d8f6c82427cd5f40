package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

public interface KeyframeChange {

    void apply(KeyframeHandler handler);

    /**
     * Blends with another keyframe when the kinds are compatible.
     */
    KeyframeChange interpolate(KeyframeChange other, double t);

    /**
     * Interpolates between two nullable keyframe changes without requiring callers to
     * duplicate endpoint and compatibility handling.
     *
     * <p>If exactly one side is missing, the present side is used.
     * If both sides are present:</p>
     * <ul>
     *   <li>Fully interpolate when both sides are compatible.</li>
     *   <li>Fall back to the nearer endpoint by {@code t} for incompatible local types.</li>
     * </ul>
     *
     * @param from keyframe at the lower nominal boundary (may be {@code null})
     * @param to keyframe at the upper nominal boundary (may be {@code null})
     * @param t normalized blend weight
     * @return safe interpolation result, never requiring the caller to branch on peer types
     */
    static KeyframeChange interpolateSafe(KeyframeChange from, KeyframeChange to, double t) {
        // Non-null only when one side is missing or both are the same instance.
        KeyframeChange boundary = boundaryWhenMissing(from, to);
        // Reached with a null boundary only when both sides are null, so null is returned.
        if (boundary != null || from == null || to == null) {
            return boundary;
        }
        if (canInterpolateForward(from, to)) {
            // Forward applies when to has the same class as from or is a subclass of it.
            return from.interpolate(to, t);
        }
        if (canInterpolateBackward(from, to)) {
            // from is a subtype of to here, so the roles swap and 1 - t keeps the weight measured
            // toward to.
            return to.interpolate(from, 1.0 - t);
        }
        return nearestEndpoint(from, to, t);
    }

    private static KeyframeChange boundaryWhenMissing(KeyframeChange from, KeyframeChange to) {
        // Same instance, including both null, needs no blending.
        if (from == to) {
            return from;
        }
        if (from == null) {
            return to;
        }
        if (to == null) {
            return from;
        }
        return null;
    }

    private static boolean canInterpolateForward(KeyframeChange from, KeyframeChange to) {
        return from.getClass() == to.getClass() || from.getClass().isInstance(to);
    }

    private static boolean canInterpolateBackward(KeyframeChange from, KeyframeChange to) {
        return to.getClass().isInstance(from);
    }

    private static KeyframeChange nearestEndpoint(KeyframeChange from, KeyframeChange to, double t) {
        // t exactly 0.5 picks to.
        return t < 0.5 ? from : to;
    }
}
