/*
 * Checks a project's structural rules and throws IllegalArgumentException naming the first rule
 * broken. Sources are indexed and checked first, and then the scenes, shots, takes and review
 * notes are walked. That walk checks that ids are present and unique, that each child points at
 * its parent, that shot ranges fit their source, and that active and selected takes are consistent
 * within each shot. After the walk it checks that the project's active scene, shot and take exist
 * and nest inside one another, and then checks the look library.
 */
package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.visuals.Look;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CinematicProjectValidator {
    private CinematicProjectValidator() {}

    public static void validate(CinematicProject project) {
        if (project == null) {
            throw new IllegalArgumentException("Project is null");
        }
        // Only schema version 1 is accepted.
        if (project.schemaVersion <= 0 || project.schemaVersion > 1) {
            throw new IllegalArgumentException("Unsupported cinematic project schema " + project.schemaVersion);
        }
        if (project.projectId == null) {
            throw new IllegalArgumentException("Project id is missing");
        }

        Map<UUID, SourceReplayRef> sources = sourcesById(project);
        Set<UUID> sceneIds = new HashSet<>();
        Set<UUID> shotIds = new HashSet<>();
        Set<UUID> takeIds = new HashSet<>();
        // These record where the active shot and the active take were found, for the nesting
        // checks after the walk.
        UUID activeShotSceneId = null;
        UUID activeTakeShotId = null;
        CinematicShot activeShot = null;

        for (CinematicScene scene : project.scenes) {
            require(scene.sceneId, "Scene id is missing");
            // Id sets span the whole project, so two scenes, shots or takes may not share an id
            // even under different parents.
            requireUnique(sceneIds, scene.sceneId, "Duplicate scene id");

            for (CinematicShot shot : scene.shots) {
                require(shot.shotId, "Shot id is missing");
                requireUnique(shotIds, shot.shotId, "Duplicate shot id");
                // A shot with a null sceneId also fails this check.
                if (!scene.sceneId.equals(shot.sceneId)) {
                    throw new IllegalArgumentException("Shot " + shot.shotId + " points at the wrong scene");
                }
                if (shot.shotId.equals(project.activeShotId)) {
                    activeShot = shot;
                    activeShotSceneId = scene.sceneId;
                }

                SourceReplayRef source = sources.get(shot.sourceId);
                if (source == null) {
                    throw new IllegalArgumentException("Shot " + shot.shotId + " references a missing source");
                }
                // The shot's tick range is checked against the total ticks of the source it
                // references.
                shot.validateRange(source.totalTicks);

                // A null activeTakeId passes. A non-null one must match a take inside this same
                // shot.
                boolean activeTakeFound = shot.activeTakeId == null;
                int selectedTakes = 0;
                for (CinematicTake take : shot.takes) {
                    require(take.takeId, "Take id is missing");
                    requireUnique(takeIds, take.takeId, "Duplicate take id");
                    if (!shot.shotId.equals(take.shotId)) {
                        throw new IllegalArgumentException("Take " + take.takeId + " points at the wrong shot");
                    }
                    validateEditorStateRef(take.editorStateRef, "Take " + take.takeId + " editorStateRef is invalid");
                    if (take.takeId.equals(shot.activeTakeId)) {
                        activeTakeFound = true;
                    }
                    if (take.takeId.equals(project.activeTakeId)) {
                        activeTakeShotId = shot.shotId;
                    }
                    if (take.status == TakeStatus.SELECTED) {
                        selectedTakes++;
                    }
                }

                if (!activeTakeFound) {
                    throw new IllegalArgumentException("Shot " + shot.shotId + " active take is missing");
                }
                // At most one take per shot may be SELECTED.
                if (selectedTakes > 1) {
                    throw new IllegalArgumentException("Shot " + shot.shotId + " has multiple selected takes");
                }

                // Review note ids only have to be unique within their own shot.
                Set<UUID> noteIds = new HashSet<>();
                for (CinematicReviewNote note : shot.reviewNotes()) {
                    require(note.noteId, "Review note id is missing");
                    requireUnique(noteIds, note.noteId, "Duplicate review note id in shot " + shot.shotId);
                }
            }
        }

        // Null active ids are allowed. Non-null ones must name an existing item.
        requireExisting(project.activeSceneId, sceneIds, "Active scene is missing");
        requireExisting(project.activeShotId, shotIds, "Active shot is missing");
        requireExisting(project.activeTakeId, takeIds, "Active take is missing");
        // Each nesting check runs only when both ids are known. For example, an active shot found
        // in scene B fails when activeSceneId is scene A.
        if (project.activeSceneId != null && activeShotSceneId != null && !project.activeSceneId.equals(activeShotSceneId)) {
            throw new IllegalArgumentException("Active shot is outside active scene: " + project.activeShotId);
        }
        if (project.activeShotId != null && activeTakeShotId != null && !project.activeShotId.equals(activeTakeShotId)) {
            throw new IllegalArgumentException("Active take is outside active shot: " + project.activeTakeId);
        }
        // The project's active take must also be the active shot's own activeTakeId.
        if (activeShot != null && project.activeTakeId != null && !project.activeTakeId.equals(activeShot.activeTakeId)) {
            throw new IllegalArgumentException("Active shot does not point at active take: " + project.activeTakeId);
        }
        validateLookLibrary(project.lookLibrary);
    }

    /**
     * A null library is accepted. Entries must be non-null with unique ids, and a non-null default
     * id must name one of them.
     */
    private static void validateLookLibrary(LookLibrary library) {
        if (library == null) {
            return;
        }
        Set<UUID> lookIds = new HashSet<>();
        for (Look look : library.looks) {
            if (look == null) {
                throw new IllegalArgumentException("Look entry is null");
            }
            requireUnique(lookIds, look.id(), "Duplicate look id");
        }
        if (library.defaultLookId != null && !lookIds.contains(library.defaultLookId)) {
            throw new IllegalArgumentException("Default look is missing: " + library.defaultLookId);
        }
    }

    /**
     * Every source needs an id that is unique, a replayUuid, and non-negative totalTicks.
     */
    private static Map<UUID, SourceReplayRef> sourcesById(CinematicProject project) {
        Map<UUID, SourceReplayRef> sources = new HashMap<>();
        Set<UUID> sourceIds = new HashSet<>();
        for (SourceReplayRef source : project.sources) {
            require(source.sourceId, "Source id is missing");
            requireUnique(sourceIds, source.sourceId, "Duplicate source id");
            if (source.replayUuid == null) {
                throw new IllegalArgumentException("Source " + source.sourceId + " is missing replayUuid");
            }
            if (source.totalTicks < 0) {
                throw new IllegalArgumentException("Source " + source.sourceId + " has negative totalTicks");
            }
            sources.put(source.sourceId, source);
        }
        return sources;
    }

    private static void require(UUID id, String message) {
        if (id == null) {
            throw new IllegalArgumentException(message);
        }
    }

    private static void requireUnique(Set<UUID> ids, UUID id, String message) {
        // Set.add returns false for an id that is already present, which is how duplicates are
        // detected.
        if (!ids.add(id)) {
            throw new IllegalArgumentException(message + ": " + id);
        }
    }

    private static void requireExisting(UUID id, Set<UUID> validIds, String message) {
        if (id != null && !validIds.contains(id)) {
            throw new IllegalArgumentException(message + ": " + id);
        }
    }

    public static void validateEditorStateRef(String editorStateRef, String message) {
        if (editorStateRef == null || editorStateRef.isBlank() || !isSafeEditorStateRef(editorStateRef)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Accepts only a bare file name ending in ".editor_state.json". For example,
     * "a.editor_state.json" passes, while "x/a.editor_state.json" and "..editor_state.json" fail.
     * The Path checks then require a single relative name equal to the input, and a path the
     * platform cannot parse returns false.
     */
    public static boolean isSafeEditorStateRef(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        if (value.contains("/") || value.contains("\\") || value.contains("..") || !value.endsWith(".editor_state.json")) {
            return false;
        }
        try {
            Path path = Path.of(value);
            return !path.isAbsolute()
                    && path.getNameCount() == 1
                    && path.getFileName() != null
                    && value.equals(path.getFileName().toString());
        } catch (InvalidPathException ignored) {
            return false;
        }
    }
}
