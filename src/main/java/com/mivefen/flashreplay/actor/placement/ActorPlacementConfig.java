package com.mivefen.flashreplay.actor.placement;

/** Placement request for spawning one or more actor bodies around a source. */
public record ActorPlacementConfig(Pattern pattern, int count, double spacing, int columns, double radius) {
    public enum Pattern { LINE, GRID, CIRCLE }

    /**
     * The compact constructor clamps every field, so consumers never see a negative count, spacing
     * or radius.
     */
    public ActorPlacementConfig {
        count = Math.max(0, count);
        spacing = Math.max(0.0D, spacing);
        // There is always at least one column, so the GRID modulo and division never see zero.
        columns = Math.max(1, columns);
        radius = Math.max(0.0D, radius);
        // A null pattern falls back to LINE.
        if (pattern == null) pattern = Pattern.LINE;
    }

    /** Convenience for a single straight row offset from the source. */
    public static ActorPlacementConfig line(int count, double spacing) {
        return new ActorPlacementConfig(Pattern.LINE, count, spacing, 1, 0.0D);
    }

    /** Convenience for a grid whose rows start one spacing away from the source. */
    public static ActorPlacementConfig grid(int count, double spacing, int columns) {
        return new ActorPlacementConfig(Pattern.GRID, count, spacing, columns, 0.0D);
    }

    /** Convenience for evenly spaced circle placements around the source. */
    public static ActorPlacementConfig circle(int count, double radius) {
        return new ActorPlacementConfig(Pattern.CIRCLE, count, 0.0D, 1, radius);
    }
}
