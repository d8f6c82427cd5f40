/*
 * Binds one replay to a cinematic project and routes all editor-state reads and writes to that
 * project's active take. Changes to the scene/shot/take graph go through CinematicProjectActions
 * on the shared `project` object. Each change is then persisted by persistProjectGraph, which
 * writes the project file and then updates the index. Operations that can change the active take
 * follow a fixed order: save the current take, mutate the graph, persist, re-read `activeTake`
 * from the project, reload `activeState`, then reset timeline interaction. Camera-writing methods
 * change `activeState` only in memory; it reaches disk through saveIfNeeded, saveActiveTake or the
 * next take change.
 */
package com.mivefen.flashreplay.cinematic.runtime;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.cinematic.camera.CameraShotWriter;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigCompiler;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigRequest;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraTrackWriter;
import com.mivefen.flashreplay.cinematic.camera.rig.GeneratedCameraPlan;
import com.mivefen.flashreplay.cinematic.camera.rig.GeneratedCameraTrack;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectActions;
import com.mivefen.flashreplay.cinematic.project.CinematicReviewNote;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicShotPromotion;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.LookLibraryService;
import com.mivefen.flashreplay.cinematic.project.ShotStatus;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.cinematic.project.TakeStatus;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateBackend;
import com.mivefen.flashreplay.state.EditorStateCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * As an EditorStateBackend this serves exactly one replay: get rejects any other UUID, and current
 * returns whatever take state is loaded at the moment.
 */
public final class CinematicRuntimeEditor implements EditorStateBackend {
    private final CinematicProjectStore projectStore;
    private final CinematicProjectIndexStore indexStore;
    /**
     * Fixed at open from metadata.replayIdentifier and used only to check callers of get and to
     * report the binding.
     */
    private final UUID replayUuid;

    /**
     * Mutated in place by CinematicProjectActions; `activeTake` must be re-read from it after any
     * action that can change which take is active.
     */
    private CinematicProject project;
    private CinematicTake activeTake;
    /**
     * In-memory state of `activeTake`; it is replaced by loadActiveTakeState, replaceCurrentState
     * and, for the active take, alignAllActiveShotTakeRanges.
     */
    private EditorState activeState;

    private CinematicRuntimeEditor(
            CinematicProjectStore projectStore,
            CinematicProjectIndexStore indexStore,
            UUID replayUuid,
            CinematicProject project) {
        this.projectStore = projectStore;
        this.indexStore = indexStore;
        this.replayUuid = replayUuid;
        this.project = project;
        // `activeTake` must be assigned first because loadActiveTakeState reads it to locate the
        // stored state.
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
    }

    public static CinematicRuntimeEditor open(
            CinematicProjectStore projectStore,
            CinematicProjectIndexStore indexStore,
            ReplayMetadata metadata,
            Path replayPath,
            @Nullable EditorState initialState) {
        // The initial state only matters when the session manager bootstraps a new project; there
        // a null JSON becomes an empty object.
        String initialJson = initialState == null ? null : EditorStateCodec.toJson(initialState);
        CinematicSessionManager.CinematicSession session = CinematicSessionManager.loadOrBootstrapSession(
                projectStore,
                indexStore,
                metadata,
                replayPath,
                initialJson);
        // The session's own activeTake is not used; the constructor recomputes it from the
        // returned project.
        return new CinematicRuntimeEditor(projectStore, indexStore, metadata.replayIdentifier, session.project());
    }

    public CinematicProject project() {
        return project;
    }

    public LookLibraryService lookLibraryService() {
        // A new service is built on each call over the current project object, so it sees later
        // graph changes.
        return new LookLibraryService(project, projectStore);
    }

    public CinematicTake activeTake() {
        return activeTake;
    }

    /**
     * Built from the current active scene, shot and take, so after any switch the same call names
     * a different export target.
     */
    public ExportCinematicRef activeExportRef() {
        return new ExportCinematicRef(
                project.projectId,
                activeScene().sceneId,
                activeShot().shotId,
                activeTake.takeId);
    }

    /**
     * This and the next two lookups differ only in which index query they use; all three are keyed
     * by activeExportRef.
     */
    public Optional<ExportDeliverable> latestActiveTakeDeliverable(ExportDeliverableIndex index) {
        Objects.requireNonNull(index, "index");
        return index.findLatestByCinematicRef(activeExportRef());
    }

    public Optional<ExportDeliverable> latestApprovedActiveTakeDeliverable(ExportDeliverableIndex index) {
        Objects.requireNonNull(index, "index");
        return index.findLatestApprovedByCinematicRef(activeExportRef());
    }

    public Optional<ExportDeliverable> latestSelectedActiveTakeDeliverable(ExportDeliverableIndex index) {
        Objects.requireNonNull(index, "index");
        return index.findLatestSelectedByCinematicRef(activeExportRef());
    }

    @Override
    public EditorState get(UUID replayUuid) {
        // Objects.equals also makes a null argument fail here, because `replayUuid` comes from
        // required metadata.
        if (!Objects.equals(this.replayUuid, replayUuid)) {
            throw new IllegalArgumentException("Cinematic editor is bound to replay " + this.replayUuid + ", not " + replayUuid);
        }
        return activeState;
    }

    @Nullable
    @Override
    public EditorState current() {
        return activeState;
    }

    @Nullable
    @Override
    public UUID boundReplayUuid() {
        return replayUuid;
    }

    @Override
    public void saveIfNeeded() {
        // Clean states are skipped, so repeated calls cost nothing until an edit marks the state
        // dirty.
        if (activeState != null && activeState.isDirty()) {
            saveActiveTake();
        }
    }

    @Override
    public void replaceCurrentState(EditorState recovered) {
        Objects.requireNonNull(recovered, "recovered");
        // The state is marked dirty so the next saveIfNeeded writes it, but nothing is saved here;
        // the timeline's interaction state is reset because it may refer to the replaced state.
        recovered.markDirty();
        this.activeState = recovered;
        TimelineWindow.resetInteractionState();
    }

    @Override
    public Path savedStatePath() {
        // The path depends on `activeTake`, so it changes after a switch, create, duplicate or
        // delete.
        return projectStore.takeStatePath(project, activeTake);
    }

    public void saveActiveTake() {
        if (activeState == null) return;
        projectStore.saveTakeState(project, activeTake, activeState);
    }

    public CameraTrackWriter.WriteResult applyCameraRig(CameraRigRequest request) {
        // Compiles the request into a plan and uses the same write path as a precompiled plan.
        return applyCameraRig(CameraRigCompiler.compile(request));
    }

    public CameraTrackWriter.WriteResult applyCameraRig(GeneratedCameraPlan plan) {
        if (activeState == null) {
            throw new IllegalStateException("No active take state");
        }
        // Writes into the in-memory state only; persistence is left to the save methods.
        return CameraTrackWriter.writePlan(activeState, plan);
    }

    public CameraTrackWriter.WriteResult bakeConstantSpeedCameraPath(
            int startTick,
            int endTick,
            int keyframeCount,
            InterpolationType interpolationType) {
        if (activeState == null) {
            throw new IllegalStateException("No active take state");
        }
        GeneratedCameraTrack track;
        // The current scene is sampled under a read stamp that is released in the finally block;
        // the track is written only after the stamp has been released.
        long stamp = activeState.acquireRead();
        try {
            EditorScene scene = activeState.getCurrentScene(stamp);
            // The sampling context is a fixed default rather than the live camera: a pose at the
            // origin with zero angles and a null last field, the constant 1.62, and an unresolved
            // entity resolver.
            com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext context
                    = new com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext(
                    new com.mivefen.flashreplay.cinematic.camera.CameraPose(
                            new org.joml.Vector3d(),
                            0.0f,
                            0.0f,
                            0.0f,
                            null),
                    1.62d,
                    com.mivefen.flashreplay.cinematic.camera.sampling.CameraEntityResolver.unresolved());
            // Samples the current scene's keyframe camera path from startTick to endTick into
            // keyframeCount keyframes with the given interpolation; 64 is passed through
            // unchanged.
            track = com.mivefen.flashreplay.cinematic.camera.rig.CameraConstantSpeedBake.bake(
                    new com.mivefen.flashreplay.cinematic.camera.sampling.KeyframeCameraPathSampler(scene),
                    startTick,
                    endTick,
                    keyframeCount,
                    64,
                    context,
                    interpolationType,
                    "Constant Speed Camera");
        } finally {
            activeState.release(stamp);
        }
        // The baked track is written into the active state with this action label.
        return CameraTrackWriter.writeTrack(activeState, track, "Bake constant-speed camera path");
    }

    public CameraShotWriter.WriteResult captureCameraPoint(
            int tick,
            com.mivefen.flashreplay.cinematic.camera.CameraPose pose,
            InterpolationType interpolationType,
            String trackNamePrefix) {
        if (activeState == null) {
            throw new IllegalStateException("No active take state");
        }
        // Writes a single pose at `tick` into the active state; track naming is derived from
        // `trackNamePrefix`.
        return CameraShotWriter.writePose(activeState, tick, pose, interpolationType, trackNamePrefix);
    }

    public CameraShotWriter.WriteResult captureFocusedCameraPoint(
            int tick,
            com.mivefen.flashreplay.cinematic.camera.CameraPose pose,
            double eyeHeight,
            org.joml.Vector3d target,
            InterpolationType interpolationType,
            String trackNamePrefix) {
        if (activeState == null) {
            throw new IllegalStateException("No active take state");
        }
        // Unlike captureCameraPoint, this passes the eye height and a target point so the writer
        // can derive a pose focused on that target from the eye position.
        return CameraShotWriter.writeFocusedPoseFromEye(
                activeState,
                tick,
                pose,
                eyeHeight,
                target,
                interpolationType,
                trackNamePrefix);
    }

    public CinematicTake duplicateActiveTake(String name) {
        // Saving first means the copied state file includes any unsaved edits to the source take.
        saveActiveTake();
        // The source take is captured before the action runs, because afterwards `activeTake` is
        // set to the duplicate.
        CinematicTake source = activeTake;
        CinematicTake duplicate = CinematicProjectActions.duplicateActiveTake(project, name);
        // Copies the stored state file from source to duplicate; the duplicate's state is then
        // loaded from that copy, not from memory.
        projectStore.copyTakeState(project, source, duplicate);
        persistProjectGraph();
        this.activeTake = duplicate;
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
        return duplicate;
    }

    public CinematicShot duplicateActiveShot(String name) {
        saveActiveTake();
        CinematicShot source = activeShot();
        CinematicShot duplicate = CinematicProjectActions.duplicateActiveShot(project, name);
        // Takes are paired by index, so take 0 of the source is copied to take 0 of the duplicate,
        // and so on.
        copyShotTakeStates(source, duplicate);
        persistProjectGraph();
        // The active take is read back from the project rather than assumed, since the duplicate
        // action decides which take becomes active.
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
        return duplicate;
    }

    public CinematicTake createTake(String name) {
        saveActiveTake();
        CinematicTake take = CinematicProjectActions.createTake(project, name);
        // A new take starts from a blank state whose export range is set to the active shot's
        // source range.
        EditorState initialState = new EditorState();
        CinematicShot shot = CinematicProjectActions.activeShot(project);
        alignExportTicksToShot(initialState, shot);
        projectStore.saveTakeState(project, take, initialState);
        persistProjectGraph();
        this.activeTake = take;
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
        return take;
    }

    public CinematicShot createShotInActiveScene(String name, int sourceStartTick, int sourceEndTick) {
        saveActiveTake();
        // The new shot starts from a copy of the current take's state, so its content carries
        // over; a blank state is used only when none is loaded.
        EditorState initialState = activeState == null
                ? new EditorState()
                : activeState.copy();
        UUID sceneId = activeScene().sceneId;
        CinematicShot currentShot = activeShot();
        // The new shot reuses the current shot's source replay; only the tick range and name are
        // new.
        CinematicShot shot = CinematicProjectActions.createShot(
                project,
                sceneId,
                currentShot.sourceId,
                name,
                sourceStartTick,
                sourceEndTick);
        // The state is saved to whichever take the project reports as active after createShot.
        CinematicTake take = CinematicProjectActions.activeTake(project);
        // Only the export range is changed: it is reset to the new shot's source range and the
        // source's total length.
        alignExportTicksToShot(initialState, shot);
        projectStore.saveTakeState(project, take, initialState);
        persistProjectGraph();
        this.activeTake = take;
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
        return shot;
    }

    public Optional<CinematicShot> promoteMarkerToShot(
            ReplayMarker marker,
            int fallbackTick,
            int defaultDurationTicks) {
        // Empty when the marker yields no range; otherwise it behaves like
        // createShotInActiveScene.
        return CinematicShotPromotion.fromMarker(marker, fallbackTick, defaultDurationTicks)
                .map(range -> createShotInActiveScene(range.name(), range.startTick(), range.endTick()));
    }

    public Optional<CinematicShot> promoteClipToShot(CaptureClipRecord clip) {
        // A clip can only be promoted if it was captured from the same replay as the active shot's
        // source.
        Optional<SourceReplayRef> activeSource = activeSourceForClip(clip);
        if (activeSource.isEmpty()) {
            return Optional.empty();
        }
        // Ranges past the source's end are rejected: with a source of 1200 ticks, a clip range
        // ending at 1300 returns empty and creates nothing.
        return CinematicShotPromotion.fromClip(clip)
                .filter(range -> range.endTick() <= activeSource.orElseThrow().totalTicks)
                .map(range -> createShotInActiveScene(range.name(), range.startTick(), range.endTick()));
    }

    public CinematicShot createSceneWithShot(String sceneName, String shotName, int sourceStartTick, int sourceEndTick) {
        // Same sequence as createShotInActiveScene, except the action also creates the scene that
        // holds the shot.
        saveActiveTake();
        EditorState initialState = activeState == null
                ? new EditorState()
                : activeState.copy();
        CinematicShot currentShot = activeShot();
        CinematicProjectActions.createSceneWithShot(
                project,
                sceneName,
                currentShot.sourceId,
                shotName,
                sourceStartTick,
                sourceEndTick);
        // Shot and take are read back from the project after the action rather than taken from its
        // return value.
        CinematicShot shot = CinematicProjectActions.activeShot(project);
        CinematicTake take = CinematicProjectActions.activeTake(project);
        alignExportTicksToShot(initialState, shot);
        projectStore.saveTakeState(project, take, initialState);
        persistProjectGraph();
        this.activeTake = take;
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
        return shot;
    }

    /**
     * Name, note, status and order edits below change only the project graph: take state is
     * neither saved nor reloaded.
     */
    public void renameProject(String name) {
        CinematicProjectActions.renameProject(project, name);
        persistProjectGraph();
    }

    public void renameActiveScene(String name) {
        CinematicProjectActions.renameScene(project, project.activeSceneId, name);
        persistProjectGraph();
    }

    public void renameActiveShot(String name) {
        CinematicProjectActions.renameActiveShot(project, name);
        persistProjectGraph();
    }

    public CinematicReviewNote addReviewNoteToActiveShot(String author, String text, long createdAtEpochMs) {
        CinematicReviewNote note = CinematicProjectActions.addReviewNoteToActiveShot(project, author, text, createdAtEpochMs);
        persistProjectGraph();
        return note;
    }

    public boolean removeReviewNoteFromActiveShot(UUID noteId) {
        // The graph is persisted only when a note was actually removed; an unknown id writes
        // nothing.
        boolean removed = CinematicProjectActions.removeReviewNoteFromActiveShot(project, noteId);
        if (removed) {
            persistProjectGraph();
        }
        return removed;
    }

    public void renameActiveTake(String name) {
        CinematicProjectActions.renameActiveTake(project, name);
        persistProjectGraph();
    }

    public void setActiveShotStatus(ShotStatus status) {
        CinematicProjectActions.setActiveShotStatus(project, status);
        persistProjectGraph();
    }

    public void setActiveTakeStatus(TakeStatus status) {
        CinematicProjectActions.setActiveTakeStatus(project, status);
        persistProjectGraph();
    }

    public void setActiveSceneNotes(String notes) {
        CinematicProjectActions.setActiveSceneNotes(project, notes);
        persistProjectGraph();
    }

    public void setActiveShotNotes(String notes) {
        CinematicProjectActions.setActiveShotNotes(project, notes);
        persistProjectGraph();
    }

    public void setActiveTakeNotes(String notes) {
        CinematicProjectActions.setActiveTakeNotes(project, notes);
        persistProjectGraph();
    }

    public boolean moveActiveScene(int delta) {
        // The graph is written only if the scene moved; a move that changes nothing returns false
        // and writes nothing.
        boolean moved = CinematicProjectActions.moveActiveScene(project, delta);
        if (moved) {
            persistProjectGraph();
        }
        return moved;
    }

    public boolean moveActiveShot(int delta) {
        boolean moved = CinematicProjectActions.moveActiveShot(project, delta);
        if (moved) {
            persistProjectGraph();
        }
        return moved;
    }

    public boolean moveActiveTake(int delta) {
        boolean moved = CinematicProjectActions.moveActiveTake(project, delta);
        if (moved) {
            persistProjectGraph();
        }
        return moved;
    }

    public void switchActiveTake(UUID sceneId, UUID shotId, UUID takeId) {
        // The outgoing take is saved before the switch, otherwise its unsaved edits would be lost
        // when `activeState` is reloaded.
        saveActiveTake();
        CinematicProjectActions.switchActiveTake(project, sceneId, shotId, takeId);
        persistProjectGraph();
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
    }

    public void switchActiveShot(UUID sceneId, UUID shotId) {
        saveActiveTake();
        CinematicProjectActions.switchActiveShot(project, sceneId, shotId);
        persistProjectGraph();
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
    }

    public void deleteActiveTake() {
        // No save happens first; the removed take's stored state is deleted right after the graph
        // change.
        CinematicTake removed = CinematicProjectActions.deleteActiveTake(project);
        projectStore.deleteTakeState(project, removed);
        persistProjectGraph();
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
    }

    public void deleteActiveShot() {
        saveActiveTake();
        // Every take of the removed shot has its stored state deleted before the graph is
        // persisted.
        List<CinematicTake> removedTakes = CinematicProjectActions.deleteActiveShot(project);
        deleteTakeStates(removedTakes);
        persistProjectGraph();
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
    }

    public void deleteActiveScene() {
        saveActiveTake();
        List<CinematicTake> removedTakes = CinematicProjectActions.deleteActiveScene(project);
        deleteTakeStates(removedTakes);
        persistProjectGraph();
        this.activeTake = CinematicProjectActions.activeTake(project);
        this.activeState = loadActiveTakeState();
        TimelineWindow.resetInteractionState();
    }

    public void trimActiveShot(int sourceStartTick, int sourceEndTick) {
        CinematicProjectActions.trimActiveShot(project, sourceStartTick, sourceEndTick);
        // After a trim, every take of the shot is re-saved with an export range matching the new
        // source range.
        alignAllActiveShotTakeRanges(activeShot());
        persistProjectGraph();
    }

    @Override
    public void reset() {
        // Reset only saves the active take; the loaded state and bindings are kept.
        saveActiveTake();
    }

    /**
     * A null result covers both missing and unreadable state: that file is quarantined and
     * replaced by a saved blank state, so later loads of the same take succeed.
     */
    private EditorState loadActiveTakeState() {
        EditorState state = projectStore.loadTakeState(project, activeTake);
        if (state != null) return state;
        projectStore.quarantineUnreadableTakeState(project, activeTake);
        EditorState fallback = new EditorState();
        projectStore.saveTakeState(project, activeTake, fallback);
        return fallback;
    }

    /**
     * The project file is written before the index entry is updated.
     */
    private void persistProjectGraph() {
        projectStore.saveProject(project);
        indexStore.upsertProject(project);
    }

    private void deleteTakeStates(List<CinematicTake> takes) {
        for (CinematicTake take : takes) {
            projectStore.deleteTakeState(project, take);
        }
    }

    /**
     * Pairing by index needs the duplicate to have at least as many takes as the source; otherwise
     * List.get throws.
     */
    private void copyShotTakeStates(CinematicShot source, CinematicShot duplicate) {
        for (int i = 0; i < source.takes.size(); i++) {
            projectStore.copyTakeState(project, source.takes.get(i), duplicate.takes.get(i));
        }
    }

    private Optional<SourceReplayRef> activeSourceForClip(CaptureClipRecord clip) {
        // A null clip or a clip without a source replay UUID cannot match any source.
        if (clip == null || clip.sourceReplayUuid() == null) {
            return Optional.empty();
        }
        UUID activeSourceId = activeShot().sourceId;
        return project.sources.stream()
                .filter(source -> source.sourceId.equals(activeSourceId))
                .filter(source -> clip.sourceReplayUuid().equals(source.replayUuid))
                .findFirst();
    }

    private void alignExportTicksToShot(EditorState state, CinematicShot shot) {
        // Sets the export range to the shot's source ticks; an unknown source gives a total length
        // of 0.
        state.setExportTicks(shot.sourceStartTick, shot.sourceEndTick, totalTicksFor(shot.sourceId));
    }

    private void alignAllActiveShotTakeRanges(CinematicShot shot) {
        for (CinematicTake take : shot.takes) {
            EditorState state;
            // The active take uses its in-memory state so that unsaved edits are realigned and
            // kept; a blank state is used and installed when none is loaded.
            if (take.takeId.equals(activeTake.takeId)) {
                state = activeState == null ? new EditorState() : activeState;
                activeState = state;
            } else {
                state = projectStore.loadTakeState(project, take);
                // For the other takes, missing or unreadable state is replaced by a blank state
                // without the quarantine step that loadActiveTakeState performs.
                if (state == null) {
                    state = new EditorState();
                }
            }
            alignExportTicksToShot(state, shot);
            projectStore.saveTakeState(project, take, state);
        }
    }

    public CinematicScene activeScene() {
        return CinematicProjectActions.activeScene(project);
    }

    public CinematicShot activeShot() {
        return CinematicProjectActions.activeShot(project);
    }

    /**
     * Looks up the source's total length by id, or 0 when no source matches.
     */
    private int totalTicksFor(UUID sourceId) {
        return project.sources.stream()
                .filter(source -> source.sourceId.equals(sourceId))
                .findFirst()
                .map(source -> source.totalTicks)
                .orElse(0);
    }
}
