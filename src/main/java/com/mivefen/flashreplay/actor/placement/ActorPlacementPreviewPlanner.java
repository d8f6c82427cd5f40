package com.mivefen.flashreplay.actor.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import org.joml.Vector3d;

/** Pure preview planning for actor placement. Callers inject surface/occupancy probes. */
public final class ActorPlacementPreviewPlanner {
    private ActorPlacementPreviewPlanner() {}

    public enum Status { READY, BLOCKED_MISSING_SURFACE, BLOCKED_OCCUPIED }

    @FunctionalInterface
    public interface SurfaceProbe {
        /** Returns the surface Y at the requested XZ, or empty when no surface is available. */
        OptionalDouble yAt(double x, double z);
    }

    @FunctionalInterface
    public interface OccupancyProbe {
        boolean occupied(Vector3d position);
    }

    public record Options(boolean snapToSurface, boolean rejectOccupied) {}

    /**
     * Row copies both vectors, so later changes to the caller's vectors don't reach it.
     */
    public record Row(int index, Vector3d offset, Vector3d position, Status status) {
        public Row {
            offset = new Vector3d(offset);
            position = new Vector3d(position);
        }
    }

    /**
     * Returns one row per offset, in offset order, with the row index equal to the offset's list
     * position. The surface probe is called only when snapping. The occupancy probe is called only
     * for rows still READY when rejectOccupied is set.
     */
    public static List<Row> preview(Vector3d source, List<Vector3d> offsets, Options options, SurfaceProbe surfaceProbe, OccupancyProbe occupancyProbe) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < offsets.size(); i++) {
            Vector3d offset = offsets.get(i);
            // Uses a fresh vector so neither the source nor the offset is mutated.
            Vector3d position = new Vector3d(source).add(offset);
            Status status = Status.READY;

            if (options.snapToSurface()) {
                OptionalDouble surfaceY = surfaceProbe.yAt(position.x, position.z);
                if (surfaceY.isPresent()) {
                    // Snapping replaces Y outright, so the Y of the source plus offset is dropped.
                    position.y = surfaceY.getAsDouble();
                } else {
                    status = Status.BLOCKED_MISSING_SURFACE;
                }
            }

            // A missing surface wins over occupancy, and such rows are never probed. Occupancy is
            // tested at the snapped position.
            if (status == Status.READY && options.rejectOccupied() && occupancyProbe.occupied(position)) {
                status = Status.BLOCKED_OCCUPIED;
            }

            rows.add(new Row(i, offset, position, status));
        }
        return rows;
    }

    /** One source in a crowd preview: base position plus that source's own facing yaw. */
    public record SourceBase(Vector3d position, float yaw) {
        public SourceBase {
            position = new Vector3d(position);
        }
    }

    /**
     * Planned crowd rows. Indices stay unique across the whole crowd:
     * {@code index = offsetIndex * sourceCount + sourceIndex}. Each row's position is
     * taken verbatim from {@link #preview}.
     */
    public record CrowdPreview(List<Row> rows, List<RowYaw> rowsWithYaw) {}

    /** A row paired with the facing yaw inherited from its source. */
    public record RowYaw(Row row, float yaw) {}

    /**
     * Previews the full crowd: every source's base through the single-source {@link #preview},
     * flattened into stable, unique indices. Yaw is exactly
     * {@code sources.get(sourceIndex).yaw()} — never recomputed here.
     */
    public static CrowdPreview previewCrowd(List<SourceBase> sources, List<Vector3d> offsets, Options options, SurfaceProbe surfaceProbe, OccupancyProbe occupancyProbe) {
        // Each source runs the full single-source preview, so the probes are called sources ×
        // offsets times.
        List<List<Row>> perSource = new ArrayList<>(sources.size());
        for (SourceBase source : sources) {
            perSource.add(preview(source.position(), offsets, options, surfaceProbe, occupancyProbe));
        }
        List<Row> rows = new ArrayList<>(offsets.size() * sources.size());
        List<RowYaw> rowsWithYaw = new ArrayList<>(rows.size());
        int crowdIndex = 0;
        // Order is offset-major: all sources for offset 0, then offset 1, and so on. With 3
        // sources, offset 2 of source 1 gets index 2 × 3 + 1 = 7.
        for (int offsetIndex = 0; offsetIndex < offsets.size(); offsetIndex++) {
            for (int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {
                Row planned = perSource.get(sourceIndex).get(offsetIndex);
                // Re-indexed copy; offset, position and status carry over unchanged.
                Row row = new Row(crowdIndex, planned.offset(), planned.position(), planned.status());
                rows.add(row);
                rowsWithYaw.add(new RowYaw(row, sources.get(sourceIndex).yaw()));
                crowdIndex++;
            }
        }
        return new CrowdPreview(rows, rowsWithYaw);
    }
}
