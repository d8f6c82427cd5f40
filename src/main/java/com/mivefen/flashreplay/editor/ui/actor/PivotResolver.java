package com.mivefen.flashreplay.editor.ui.actor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Resolves the rotation pivot for the resolved actor selection under a {@link ActorToolModeService.PivotMode}. */
public final class PivotResolver {

    private PivotResolver() {
    }

    /**
     * @param poses          world poses of the actor selection
     * @param primary        pose of the primary selection, or null when there is none
     * @param mode           active pivot mode
     * @param custom         user-picked pivot, or null when none has been picked
     * @return the pivot to rotate around (never null; falls back to the centroid)
     */
    public static ActorTransformSession.Pose resolve(List<ActorTransformSession.Pose> poses,
            @Nullable ActorTransformSession.Pose primary, ActorToolModeService.PivotMode mode,
            @Nullable ActorTransformSession.Pose custom) {
        // PRIMARY and CUSTOM fall back to the selection centroid when their pose is absent. An
        // empty selection resolves to the origin, and only the pivot's x and z affect rotation.
        return switch (mode) {
            case PRIMARY -> primary != null ? primary : ActorTransformSession.centroid(poses);
            case CENTER -> ActorTransformSession.centroid(poses);
            case CUSTOM -> custom != null ? custom : ActorTransformSession.centroid(poses);
        };
    }
}
