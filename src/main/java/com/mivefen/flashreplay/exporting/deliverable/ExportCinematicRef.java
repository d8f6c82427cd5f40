package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.exporting.ExportSettings;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Cinematic lineage reference (project, scene, shot and take ids) for a deliverable.
 */
public record ExportCinematicRef(
    @Nullable UUID projectId,
    @Nullable UUID sceneId,
    @Nullable UUID shotId,
    @Nullable UUID takeId
) {
    /**
     * All ids null; isEmpty is true and isComplete is false.
     */
    public static final ExportCinematicRef EMPTY = new ExportCinematicRef(null, null, null, null);

    /** Reference carrying the project/scene/shot/take lineage of a cinematic export request. */
    public static ExportCinematicRef fromSettings(ExportSettings settings) {
        // Ids are taken as they are; any of them may be null.
        return new ExportCinematicRef(
            settings.cinematicProjectId(),
            settings.cinematicSceneId(),
            settings.cinematicShotId(),
            settings.cinematicTakeId()
        );
    }

    /**
     * A partially filled reference is neither empty nor complete.
     */
    public boolean isEmpty() {
        return projectId == null && sceneId == null && shotId == null && takeId == null;
    }

    public boolean isComplete() {
        return projectId != null && sceneId != null && shotId != null && takeId != null;
    }
}
