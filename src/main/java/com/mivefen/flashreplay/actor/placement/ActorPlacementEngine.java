/*
 * Converts a placement config into offsets from a source; every offset has Y 0, so height is left
 * to later steps such as the preview planner's surface snap.
 */
package com.mivefen.flashreplay.actor.placement;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/** Pure placement math for actor clone layouts. No Minecraft state is touched here. */
public final class ActorPlacementEngine {
    private ActorPlacementEngine() {}

    public static List<Vector3d> computeOffsets(ActorPlacementConfig config) {
        List<Vector3d> offsets = new ArrayList<>();
        int count = config.count();
        if (count <= 0) return offsets;

        switch (config.pattern()) {
            case LINE -> {
                // Starts one spacing out along X: spacing 2 and count 3 give X values of 2, 4 and
                // 6.
                for (int i = 0; i < count; i++) offsets.add(new Vector3d(config.spacing() * (i + 1), 0.0D, 0.0D));
            }
            case GRID -> {
                int columns = config.columns();
                for (int i = 0; i < count; i++) {
                    // The config keeps columns at 1 or more, so the modulo is defined; with 2
                    // columns, i = 3 gives column 1, row 1, offset (spacing, 0, 2*spacing).
                    int col = i % columns;
                    int row = i / columns;
                    offsets.add(new Vector3d(config.spacing() * col, 0.0D, config.spacing() * (row + 1)));
                }
            }
            case CIRCLE -> {
                for (int i = 0; i < count; i++) {
                    // Index 0 sits at (radius, 0, 0), and each later index turns a further 1/count
                    // of a full circle.
                    double angle = (Math.PI * 2.0D * i) / count;
                    offsets.add(new Vector3d(config.radius() * Math.cos(angle), 0.0D, config.radius() * Math.sin(angle)));
                }
            }
        }

        return offsets;
    }
}
