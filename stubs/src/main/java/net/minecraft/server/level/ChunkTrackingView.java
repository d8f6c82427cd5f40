// Stand-in for Minecraft's ChunkTrackingView (host; not rebuilt): the square of chunks a player tracks.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z, includeNeighbors) -> false;

    boolean contains(int x, int z, boolean includeNeighbors);

    default boolean contains(ChunkPos pos) {
        return contains(pos.x, pos.z, true);
    }

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    /** Chunks within viewDistance (plus the one-chunk border when includeNeighbors) of center, by Chebyshev distance. */
    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z, boolean includeNeighbors) {
            int radius = includeNeighbors ? viewDistance + 1 : viewDistance;
            return Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) <= radius;
        }
    }
}
