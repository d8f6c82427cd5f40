/*
 * Finds or creates the cinematic project for a replay when an editor session opens. Pending store
 * transactions are recovered first. The lookup then tries the project index, a scan of stored
 * projects, and finally a new project built from the replay metadata. The returned session record
 * shows which path was taken: `bootstrapped` for a new project, `indexRepaired` when the scan
 * restored a missing or stale index entry.
 */
package com.mivefen.flashreplay.cinematic.runtime;

import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectActions;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectFactory;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexEntry;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CinematicSessionManager {
    /**
     * Used as the first take's state when a new project is created without usable initial JSON.
     */
    private static final String EMPTY_EDITOR_STATE_JSON = "{}";

    private CinematicSessionManager() {
    }

    public record CinematicSession(
            CinematicProject project,
            CinematicTake activeTake,
            boolean bootstrapped,
            boolean indexRepaired) {
    }

    /**
     * Convenience form for callers that only need the project, not the session flags.
     */
    public static CinematicProject loadOrBootstrap(
            CinematicProjectStore projectStore,
            CinematicProjectIndexStore indexStore,
            ReplayMetadata metadata,
            Path replayPath,
            String initialTakeStateJson) {
        return loadOrBootstrapSession(
                projectStore,
                indexStore,
                metadata,
                replayPath,
                initialTakeStateJson).project();
    }

    public static CinematicSession loadOrBootstrapSession(
            CinematicProjectStore projectStore,
            CinematicProjectIndexStore indexStore,
            ReplayMetadata metadata,
            Path replayPath,
            String initialTakeStateJson) {
        Objects.requireNonNull(projectStore, "projectStore");
        Objects.requireNonNull(indexStore, "indexStore");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(replayPath, "replayPath");
        UUID replayUuid = Objects.requireNonNull(metadata.replayIdentifier, "metadata.replayIdentifier");

        // Runs before any lookup, so the index and project files are read only after pending
        // transactions have been recovered.
        projectStore.recoverPendingTransactions(indexStore);

        Optional<CinematicProjectIndexEntry> existingEntry = indexStore.findByReplayUuid(metadata.replayIdentifier);
        if (existingEntry.isPresent()) {
            CinematicProject existing = projectStore.loadProject(existingEntry.get().projectId);
            // An index hit is used only if the project loads and still lists this replay among its
            // sources; otherwise the stale entry is removed and the scan below is tried.
            if (existing != null && containsReplayUuid(existing, replayUuid)) {
                return new CinematicSession(
                        existing,
                        CinematicProjectActions.activeTake(existing),
                        false,
                        false);
            }
            indexStore.removeByReplayUuid(replayUuid);
        }

        Optional<CinematicProject> discoveredProject = projectStore.findProjectByReplayUuid(replayUuid);
        if (discoveredProject.isPresent()) {
            CinematicProject project = discoveredProject.get();
            // A project found by scanning is written back into the index so the next open finds it
            // directly.
            indexStore.upsertProject(project);
            return new CinematicSession(
                    project,
                    CinematicProjectActions.activeTake(project),
                    false,
                    true);
        }

        CinematicProject project = CinematicProjectFactory.createFromReplay(metadata, replayPath);
        CinematicTake take = CinematicProjectActions.activeTake(project);
        // The new project, its active take's initial state and its index entry are saved in one
        // store call.
        projectStore.saveProjectTakeAndIndex(
                project,
                take,
                initialTakeStateJson == null || initialTakeStateJson.isBlank() ? EMPTY_EDITOR_STATE_JSON : initialTakeStateJson,
                indexStore);
        return new CinematicSession(project, take, true, false);
    }

    private static boolean containsReplayUuid(CinematicProject project, UUID replayUuid) {
        return project.sources.stream().anyMatch(source -> replayUuid.equals(source.replayUuid));
    }
}
