package com.mivefen.flashreplay.cinematic.project;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Durable Cinematic Compositor director project.
 *
 * <p>A project references one or more existing replay files. UI selection state is persisted here
 * too, so the editor can reopen in the same scene/shot/take context.</p>
 */
public class CinematicProject {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public int schemaVersion = CURRENT_SCHEMA_VERSION;
    public UUID projectId = UUID.randomUUID();
    public long revision = 0L;
    public String name = "Untitled Project";
    public final List<SourceReplayRef> sources = new ArrayList<>();
    public final List<CinematicScene> scenes = new ArrayList<>();
    public UUID activeSceneId = null;
    public UUID activeShotId = null;
    public UUID activeTakeId = null;

    /** Reusable color-grade/look assets and active look resolution. May be null after loading. */
    public LookLibrary lookLibrary = new LookLibrary();

    /**
     * Field access can see null after loading. This accessor replaces a null with an empty
     * LookLibrary, so callers get a non-null library from here.
     */
    public LookLibrary lookLibrary() {
        if (this.lookLibrary == null) {
            this.lookLibrary = new LookLibrary();
        }
        return this.lookLibrary;
    }

    /**
     * Actions call this only after validation passes, so a rejected mutation does not advance the
     * revision.
     */
    public void markRevised() {
        this.revision++;
    }
}
