/*
 * Static mutations of a project's scene, shot and take tree and of its persisted selection. Most
 * public operations resolve their target through activeScene, activeShot, activeTake or an id
 * lookup, edit the lists and ids, then call CinematicProjectValidator.validate and only afterwards
 * markRevised, so the revision counter moves only once validation has returned. Selection lives in
 * two places that must agree: the project's activeSceneId/activeShotId/activeTakeId and each
 * shot's own activeTakeId. createSceneWithShot, trimActiveShot, switchActiveShot and
 * switchActiveTake snapshot the values they touch and restore them if a later step throws.
 */
package com.mivefen.flashreplay.cinematic.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Pure project mutations used by the compositor UI.
 *
 * <p>Keeping these out of widgets gives the editor predictable, testable operations such as
 * duplicate take without touching Minecraft, OpenGL, or filesystem IO.</p>
 */
public final class CinematicProjectActions {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private CinematicProjectActions() {
    }

    /**
     * Linear search by id; a null or stale activeSceneId matches nothing, because
     * UUID.equals(null) is false, and surfaces as IllegalStateException.
     */
    public static CinematicScene activeScene(CinematicProject project) {
        return project.scenes.stream()
                .filter(scene -> scene.sceneId.equals(project.activeSceneId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Active scene is missing: " + project.activeSceneId));
    }

    /**
     * Searches only inside the active scene, so a shot whose id matches but which sits in another
     * scene is reported as missing.
     */
    public static CinematicShot activeShot(CinematicProject project) {
        UUID activeShotId = project.activeShotId;
        return activeScene(project).shots.stream()
                .filter(shot -> shot.shotId.equals(activeShotId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Active shot is missing: " + activeShotId));
    }

    /**
     * Resolves the full scene, shot and take chain; a break at any level throws from the innermost
     * lookup that fails.
     */
    public static CinematicTake activeTake(CinematicProject project) {
        UUID activeTakeId = project.activeTakeId;
        return activeShot(project).takes.stream()
                .filter(take -> take.takeId.equals(activeTakeId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Active take is missing: " + activeTakeId));
    }

    /**
     * Copies only the name and notes of the active take; the copy is appended to the end of the
     * shot's takes and becomes active in both the shot and the project. With a null or blank name,
     * a source named "Take 2" yields "Take 2 Copy".
     */
    public static CinematicTake duplicateActiveTake(CinematicProject project, String nameOrNull) {
        CinematicShot shot = activeShot(project);
        CinematicTake source = activeTake(project);
        CinematicTake duplicate = new CinematicTake();
        duplicate.shotId = shot.shotId;
        duplicate.name = nameOrNull == null || nameOrNull.isBlank() ? source.name + " Copy" : nameOrNull;
        duplicate.notes = source.notes;
        // Forcing WORKING means copying a SELECTED take never leaves two SELECTED takes in one
        // shot.
        duplicate.status = com.mivefen.flashreplay.cinematic.project.TakeStatus.WORKING;
        duplicate.ensureEditorStateRef();

        shot.takes.add(duplicate);
        shot.activeTakeId = duplicate.takeId;
        project.activeTakeId = duplicate.takeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return duplicate;
    }

    /**
     * Rebuilds the active shot with new take objects in the same order and inserts it directly
     * after the source; review notes are not copied.
     */
    public static CinematicShot duplicateActiveShot(CinematicProject project, String nameOrNull) {
        CinematicScene scene = activeScene(project);
        CinematicShot source = activeShot(project);
        CinematicShot duplicate = new CinematicShot();
        duplicate.sceneId = scene.sceneId;
        duplicate.sourceId = source.sourceId;
        duplicate.name = normalizeName(nameOrNull, source.name + " Copy");
        duplicate.sourceStartTick = source.sourceStartTick;
        duplicate.sourceEndTick = source.sourceEndTick;
        duplicate.notes = source.notes;
        duplicate.status = source.status;

        for (CinematicTake sourceTake : source.takes) {
            CinematicTake take = new CinematicTake();
            // Each copied take points at the new shot rather than the source shot.
            take.shotId = duplicate.shotId;
            take.name = sourceTake.name;
            take.notes = sourceTake.notes;
            take.status = sourceTake.status;
            take.ensureEditorStateRef();
            duplicate.takes.add(take);
            // The copy that corresponds to the source's active take becomes the duplicate's active
            // take.
            if (sourceTake.takeId.equals(source.activeTakeId)) {
                duplicate.activeTakeId = take.takeId;
            }
        }
        // If no source take matched the source's activeTakeId, for example because it was null,
        // the first copy is chosen; a shot with no takes keeps a null active take.
        if (duplicate.activeTakeId == null && !duplicate.takes.isEmpty()) {
            duplicate.activeTakeId = duplicate.takes.getFirst().takeId;
        }

        // Insertion is at source index + 1: with shots [A, B, C] and B duplicated, the list
        // becomes [A, B, B', C].
        int sourceIndex = indexOfShot(scene, source.shotId);
        scene.shots.add(sourceIndex + 1, duplicate);
        project.activeSceneId = scene.sceneId;
        project.activeShotId = duplicate.shotId;
        project.activeTakeId = duplicate.activeTakeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return duplicate;
    }

    /**
     * The default name counts the takes that already exist: a shot with two takes gets "Take 3".
     * After deletions this can repeat a name that is still in use, such as takes "Take 1" and
     * "Take 3" producing a new "Take 3".
     */
    public static CinematicTake createTake(CinematicProject project, String nameOrNull) {
        CinematicShot shot = activeShot(project);
        CinematicTake take = new CinematicTake();
        take.shotId = shot.shotId;
        take.name = normalizeName(nameOrNull, "Take " + (shot.takes.size() + 1));
        take.status = com.mivefen.flashreplay.cinematic.project.TakeStatus.WORKING;
        take.ensureEditorStateRef();
        shot.takes.add(take);
        shot.activeTakeId = take.takeId;
        project.activeTakeId = take.takeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return take;
    }

    public static void renameProject(CinematicProject project, String name) {
        // A null or blank name keeps the current project name, although validation still runs and
        // the revision still increments.
        project.name = normalizeName(name, project.name);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void renameActiveShot(CinematicProject project, String name) {
        CinematicShot shot = activeShot(project);
        shot.name = normalizeName(name, shot.name);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void renameActiveTake(CinematicProject project, String name) {
        CinematicTake take = activeTake(project);
        take.name = normalizeName(name, take.name);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void setActiveShotStatus(CinematicProject project, com.mivefen.flashreplay.cinematic.project.ShotStatus status) {
        CinematicShot shot = activeShot(project);
        // A null status resets the shot to DRAFT.
        shot.status = status == null ? com.mivefen.flashreplay.cinematic.project.ShotStatus.DRAFT : status;
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void setActiveTakeStatus(CinematicProject project, TakeStatus status) {
        CinematicShot shot = activeShot(project);
        CinematicTake take = activeTake(project);
        // A null status means WORKING; other takes are demoted only when the new status is
        // SELECTED.
        TakeStatus nextStatus = status == null ? TakeStatus.WORKING : status;
        if (nextStatus == TakeStatus.SELECTED) {
            // A shot can have many takes, but only one of them may be SELECTED.
            for (CinematicTake candidate : shot.takes) {
                // The target is excluded by id so that it is not demoted before its own status is
                // written.
                if (!candidate.takeId.equals(take.takeId) && candidate.status == TakeStatus.SELECTED) {
                    candidate.status = TakeStatus.WORKING;
                }
            }
        }
        take.status = nextStatus;
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void setActiveSceneNotes(CinematicProject project, String notes) {
        CinematicScene scene = activeScene(project);
        // Null notes become an empty string; blank text is stored as given, unlike names.
        scene.notes = normalizeNotes(notes);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void setActiveShotNotes(CinematicProject project, String notes) {
        CinematicShot shot = activeShot(project);
        shot.notes = normalizeNotes(notes);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    public static void setActiveTakeNotes(CinematicProject project, String notes) {
        CinematicTake take = activeTake(project);
        take.notes = normalizeNotes(notes);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    /**
     * The timestamp comes from the caller rather than a clock, so the mutation stays
     * deterministic.
     */
    public static CinematicReviewNote addReviewNoteToActiveShot(
            CinematicProject project,
            String author,
            String text,
            long createdAtEpochMs
    ) {
        CinematicShot shot = activeShot(project);
        CinematicReviewNote note = new CinematicReviewNote(author, text, createdAtEpochMs);
        shot.reviewNotes().add(note);
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return note;
    }

    public static boolean removeReviewNoteFromActiveShot(CinematicProject project, UUID noteId) {
        CinematicShot shot = activeShot(project);
        // A null noteId matches nothing, so the method returns false; removeIf drops every note
        // that carries the id.
        boolean removed = shot.reviewNotes().removeIf(note -> noteId != null && noteId.equals(note.noteId));
        // Validation and the revision bump happen only when a note was actually removed.
        if (removed) {
            CinematicProjectValidator.validate(project);
            project.markRevised();
        }
        return removed;
    }

    /**
     * Returns false, leaving the revision untouched, when move makes no change; a missing active
     * scene throws before anything moves.
     */
    public static boolean moveActiveScene(CinematicProject project, int delta) {
        int index = indexOfScene(project, project.activeSceneId);
        if (!move(project.scenes, index, delta)) {
            return false;
        }
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return true;
    }

    /**
     * Reorders within the active scene only; shots never cross scene boundaries here.
     */
    public static boolean moveActiveShot(CinematicProject project, int delta) {
        CinematicScene scene = activeScene(project);
        int index = indexOfShot(scene, project.activeShotId);
        if (!move(scene.shots, index, delta)) {
            return false;
        }
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return true;
    }

    /**
     * Reorders takes within the active shot; the project and shot active ids stay on the same
     * take, which now sits at a new index.
     */
    public static boolean moveActiveTake(CinematicProject project, int delta) {
        CinematicShot shot = activeShot(project);
        int index = indexOfTake(shot, project.activeTakeId);
        if (!move(shot.takes, index, delta)) {
            return false;
        }
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return true;
    }

    /**
     * The new scene is appended empty, so the shot and take selection is cleared. The default name
     * counts existing scenes: with three scenes it becomes "Scene 4".
     */
    public static CinematicScene createScene(CinematicProject project, String nameOrNull) {
        CinematicScene scene = new CinematicScene();
        scene.name = normalizeName(nameOrNull, "Scene " + (project.scenes.size() + 1));
        project.scenes.add(scene);
        project.activeSceneId = scene.sceneId;
        project.activeShotId = null;
        project.activeTakeId = null;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return scene;
    }

    /**
     * Builds a scene and its first shot as one step; the selection is saved first because both
     * createScene and createShot overwrite it.
     */
    public static CinematicScene createSceneWithShot(
            CinematicProject project,
            String sceneNameOrNull,
            UUID sourceId,
            String shotNameOrNull,
            int startTick,
            int endTick
    ) {
        UUID previousSceneId = project.activeSceneId;
        UUID previousShotId = project.activeShotId;
        UUID previousTakeId = project.activeTakeId;
        CinematicScene scene = createScene(project, sceneNameOrNull);
        try {
            createShot(project, scene.sceneId, sourceId, shotNameOrNull, startTick, endTick);
            return scene;
        } catch (RuntimeException ex) {
            // Keep scene creation atomic from the UI's point of view: if the first shot cannot be
            // created, do not leave an empty scene behind or silently changing active selection.
            project.scenes.removeIf(candidate -> candidate.sceneId.equals(scene.sceneId));
            project.activeSceneId = previousSceneId;
            project.activeShotId = previousShotId;
            project.activeTakeId = previousTakeId;
            throw ex;
        }
    }

    /**
     * Renames any scene by id, not just the active one; an unknown id throws
     * IllegalArgumentException and changes nothing.
     */
    public static void renameScene(CinematicProject project, UUID sceneId, String name) {
        CinematicScene scene = sceneById(project, sceneId);
        scene.name = normalizeName(name, scene.name);
        CinematicProjectValidator.validate(project);
        project.markRevised();
    }

    /**
     * Both the scene and the source are resolved before anything is built, so an unknown id throws
     * IllegalArgumentException with the project untouched. Every new shot starts with exactly one
     * take, "Take 1", which becomes active in the shot and the project.
     */
    public static CinematicShot createShot(
            CinematicProject project,
            UUID sceneId,
            UUID sourceId,
            String nameOrNull,
            int startTick,
            int endTick
    ) {
        CinematicScene scene = sceneById(project, sceneId);
        SourceReplayRef source = sourceById(project, sourceId);
        CinematicShot shot = new CinematicShot();
        shot.sceneId = scene.sceneId;
        shot.sourceId = source.sourceId;
        shot.name = normalizeName(nameOrNull, "Shot " + (scene.shots.size() + 1));
        shot.sourceStartTick = startTick;
        shot.sourceEndTick = endTick;
        // The range is checked against the source length before the shot is attached, so an
        // invalid range leaves the scene unchanged.
        shot.validateRange(source.totalTicks);

        CinematicTake take = new CinematicTake();
        take.shotId = shot.shotId;
        take.name = "Take 1";
        take.ensureEditorStateRef();
        shot.takes.add(take);
        shot.activeTakeId = take.takeId;
        // The shot joins the scene only after its take exists, so it is never visible without a
        // take.
        scene.shots.add(shot);

        project.activeSceneId = scene.sceneId;
        project.activeShotId = shot.shotId;
        project.activeTakeId = take.takeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return shot;
    }

    /**
     * Bounds come from the shot's own source replay; the old range is kept so that it can be
     * restored.
     */
    public static void trimActiveShot(CinematicProject project, int startTick, int endTick) {
        CinematicShot shot = activeShot(project);
        SourceReplayRef source = sourceById(project, shot.sourceId);
        int previousStartTick = shot.sourceStartTick;
        int previousEndTick = shot.sourceEndTick;
        shot.sourceStartTick = startTick;
        shot.sourceEndTick = endTick;
        try {
            shot.validateRange(source.totalTicks);
            // Validation sits inside the same try, so a validator rejection also restores the
            // previous trim.
            CinematicProjectValidator.validate(project);
        } catch (RuntimeException ex) {
            // Roll back an invalid range so the active shot keeps its previous trim.
            shot.sourceStartTick = previousStartTick;
            shot.sourceEndTick = previousEndTick;
            throw ex;
        }
        // Reached only when both checks pass.
        project.markRevised();
    }

    /**
     * Changes only the selection, yet still bumps the revision, because the selection is stored in
     * the project.
     */
    public static void switchActiveShot(CinematicProject project, UUID sceneId, UUID shotId) {
        UUID previousSceneId = project.activeSceneId;
        UUID previousShotId = project.activeShotId;
        UUID previousTakeId = project.activeTakeId;

        // The lookup runs before any field is written, so an unknown scene or shot throws with the
        // selection unchanged.
        CinematicShot targetShot = shotInScene(project, sceneId, shotId);
        project.activeSceneId = sceneId;
        project.activeShotId = shotId;
        // Selecting a shot restores its persisted active take.
        project.activeTakeId = targetShot.activeTakeId;
        try {
            CinematicProjectValidator.validate(project);
        } catch (RuntimeException ex) {
            project.activeSceneId = previousSceneId;
            project.activeShotId = previousShotId;
            project.activeTakeId = previousTakeId;
            throw ex;
        }
        project.markRevised();
    }

    /**
     * Refuses to remove the only take. The removed take's index then picks the replacement: with
     * [T1, T2, T3], deleting T3 (index 2) leaves size 2 and min(2, 1) = 1, which selects T2;
     * deleting T1 (index 0) selects min(0, 1) = 0, which is T2.
     */
    public static CinematicTake deleteActiveTake(CinematicProject project) {
        CinematicShot shot = activeShot(project);
        if (shot.takes.size() <= 1) {
            throw new IllegalStateException("Cannot delete the last take in a shot");
        }
        int index = indexOfTake(shot, project.activeTakeId);
        CinematicTake removed = shot.takes.remove(index);
        CinematicTake fallback = shot.takes.get(Math.min(index, shot.takes.size() - 1));
        shot.activeTakeId = fallback.takeId;
        project.activeTakeId = fallback.takeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return removed;
    }

    /**
     * The limit counts shots across all scenes, so a scene may be emptied as long as another scene
     * still holds a shot.
     */
    public static List<CinematicTake> deleteActiveShot(CinematicProject project) {
        CinematicScene scene = activeScene(project);
        CinematicShot shot = activeShot(project);
        if (shotCount(project) <= 1) {
            throw new IllegalStateException("Cannot delete the last shot in a project");
        }
        int index = indexOfShot(scene, shot.shotId);
        // The takes are copied into a separate list first so the caller still receives them after
        // the shot is removed.
        List<CinematicTake> removedTakes = new ArrayList<>(shot.takes);
        scene.shots.remove(index);
        // Prefers the shot that now occupies the removed index in the same scene, falling back to
        // another scene when this one is now empty.
        CinematicShot fallback = fallbackShot(project, scene, index);
        project.activeSceneId = fallback.sceneId;
        project.activeShotId = fallback.shotId;
        // The project's take follows the fallback shot's own persisted active take.
        project.activeTakeId = fallback.activeTakeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return removedTakes;
    }

    /**
     * Empty scenes do not count as alternatives; the scene can be deleted only if some other scene
     * has at least one shot.
     */
    public static List<CinematicTake> deleteActiveScene(CinematicProject project) {
        CinematicScene scene = activeScene(project);
        // The fallback is found before anything is removed, so a refusal leaves the project
        // intact.
        CinematicShot fallback = firstShotOutsideScene(project, scene.sceneId);
        if (fallback == null) {
            throw new IllegalStateException("Cannot delete the last scene with shots in a project");
        }
        List<CinematicTake> removedTakes = new ArrayList<>();
        for (CinematicShot shot : scene.shots) {
            removedTakes.addAll(shot.takes);
        }
        project.scenes.remove(scene);
        project.activeSceneId = fallback.sceneId;
        project.activeShotId = fallback.shotId;
        project.activeTakeId = fallback.activeTakeId;
        CinematicProjectValidator.validate(project);
        project.markRevised();
        return removedTakes;
    }

    /**
     * Unlike switchActiveShot, this also rewrites the target shot's activeTakeId, so four values
     * are saved for rollback.
     */
    public static void switchActiveTake(CinematicProject project, UUID sceneId, UUID shotId, UUID takeId) {
        UUID previousSceneId = project.activeSceneId;
        UUID previousShotId = project.activeShotId;
        UUID previousTakeId = project.activeTakeId;
        CinematicShot targetShot = shotInScene(project, sceneId, shotId);
        UUID previousTargetShotTakeId = targetShot.activeTakeId;

        project.activeSceneId = sceneId;
        project.activeShotId = shotId;
        project.activeTakeId = takeId;
        // Keep take selection scoped to its shot so returning to this shot later still restores
        // the explored variant instead of snapping back to the shot's original active take.
        targetShot.activeTakeId = takeId;
        try {
            CinematicProjectValidator.validate(project);
        } catch (RuntimeException ex) {
            project.activeSceneId = previousSceneId;
            project.activeShotId = previousShotId;
            project.activeTakeId = previousTakeId;
            targetShot.activeTakeId = previousTargetShotTakeId;
            throw ex;
        }
        project.markRevised();
    }

    /**
     * Matches the shot only within the scene with the given id; these ids come from the caller, so
     * a miss is IllegalArgumentException.
     */
    private static CinematicShot shotInScene(CinematicProject project, UUID sceneId, UUID shotId) {
        return project.scenes.stream()
                .filter(scene -> scene.sceneId.equals(sceneId))
                .flatMap(scene -> scene.shots.stream())
                .filter(shot -> shot.shotId.equals(shotId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Target shot is missing from target scene: " + shotId));
    }

    /**
     * Index helpers throw IllegalStateException because their callers pass ids taken from the
     * current selection.
     */
    private static int indexOfTake(CinematicShot shot, UUID takeId) {
        for (int i = 0; i < shot.takes.size(); i++) {
            if (shot.takes.get(i).takeId.equals(takeId)) {
                return i;
            }
        }
        throw new IllegalStateException("Active take is missing: " + takeId);
    }

    /**
     * Also used with a shot's own id by duplicateActiveShot and deleteActiveShot.
     */
    private static int indexOfShot(CinematicScene scene, UUID shotId) {
        for (int i = 0; i < scene.shots.size(); i++) {
            if (scene.shots.get(i).shotId.equals(shotId)) {
                return i;
            }
        }
        throw new IllegalStateException("Active shot is missing: " + shotId);
    }

    /**
     * Used only by moveActiveScene.
     */
    private static int indexOfScene(CinematicProject project, UUID sceneId) {
        for (int i = 0; i < project.scenes.size(); i++) {
            if (project.scenes.get(i).sceneId.equals(sceneId)) {
                return i;
            }
        }
        throw new IllegalStateException("Active scene is missing: " + sceneId);
    }

    /**
     * Clamps the target into the list and then swaps rather than shifting. With [A, B, C, D],
     * index 0 and delta 2 clamp to target 2, giving [C, B, A, D]; index 3 and delta 5 clamp to 3
     * and return false. A delta of 0 or a list of at most one item also returns false.
     */
    private static <T> boolean move(List<T> list, int index, int delta) {
        if (delta == 0 || list.size() <= 1) {
            return false;
        }
        int target = Math.max(0, Math.min(list.size() - 1, index + delta));
        if (target == index) {
            return false;
        }
        Collections.swap(list, index, target);
        return true;
    }

    /**
     * Sums shots across every scene.
     */
    private static int shotCount(CinematicProject project) {
        int count = 0;
        for (CinematicScene scene : project.scenes) {
            count += scene.shots.size();
        }
        return count;
    }

    /**
     * Same-index rule as take deletion: with [A, B, C] and B removed at index 1, the remaining [A,
     * C] gives min(1, 1) = 1, which is C; with C removed at index 2, [A, B] gives B.
     */
    private static CinematicShot fallbackShot(CinematicProject project, CinematicScene preferredScene, int removedIndex) {
        if (!preferredScene.shots.isEmpty()) {
            return preferredScene.shots.get(Math.min(removedIndex, preferredScene.shots.size() - 1));
        }
        CinematicShot fallback = firstShotOutsideScene(project, preferredScene.sceneId);
        if (fallback == null) {
            // Reached only if no other scene holds a shot, which deleteActiveShot's count check
            // rules out.
            throw new IllegalStateException("Cannot find fallback shot");
        }
        return fallback;
    }

    /**
     * Walks the scenes in list order, skips the excluded and empty ones, and returns the first
     * shot of the first match, or null when there is none.
     */
    private static CinematicShot firstShotOutsideScene(CinematicProject project, UUID sceneIdToAvoid) {
        for (CinematicScene scene : project.scenes) {
            if (!scene.sceneId.equals(sceneIdToAvoid) && !scene.shots.isEmpty()) {
                return scene.shots.getFirst();
            }
        }
        return null;
    }

    /**
     * Uses IllegalArgumentException for caller-supplied scene ids, leaving IllegalStateException
     * for broken selection.
     */
    private static CinematicScene sceneById(CinematicProject project, UUID sceneId) {
        return project.scenes.stream()
                .filter(scene -> scene.sceneId.equals(sceneId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Scene is missing: " + sceneId));
    }

    /**
     * Uses IllegalArgumentException for a source id that is not in the project's sources list.
     */
    private static SourceReplayRef sourceById(CinematicProject project, UUID sourceId) {
        return project.sources.stream()
                .filter(source -> source.sourceId.equals(sourceId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Source replay is missing: " + sourceId));
    }

    /**
     * Null or whitespace-only input gives the fallback; any other text is returned untrimmed, so "
     * Intro " keeps its spaces.
     */
    private static String normalizeName(String requested, String fallback) {
        return requested == null || requested.isBlank() ? fallback : requested;
    }

    /**
     * Only null is replaced; every other string passes through unchanged.
     */
    private static String normalizeNotes(String notes) {
        return notes == null ? "" : notes;
    }
}
