package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.project.CinematicShot;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the currently-edited cinematic editor backend as the Export window sees it: the
 * active shot plus the project, scene, shot and take ids. Without a cinematic context the
 * snapshot is {@link #EMPTY}.
 *
 * <p>Resolved via {@link CinematicExportContexts#current()}.
 */
record CinematicExportContext(
        @Nullable CinematicShot activeShot,
        @Nullable UUID projectId,
        @Nullable UUID sceneId,
        @Nullable UUID shotId,
        @Nullable UUID takeId
) {
    /**
     * Shared sentinel with every field null. It is returned when there is no cinematic backend or
     * when its state cannot be read.
     */
    static final CinematicExportContext EMPTY = new CinematicExportContext(null, null, null, null, null);

    @Nullable
    public CinematicShot activeShot() {
        return activeShot;
    }

    @Nullable
    public UUID projectId() {
        return projectId;
    }

    @Nullable
    public UUID sceneId() {
        return sceneId;
    }

    @Nullable
    public UUID shotId() {
        return shotId;
    }

    @Nullable
    public UUID takeId() {
        return takeId;
    }
}
