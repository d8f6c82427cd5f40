/*
 * Builds an immutable map from replay UUID to that replay's catalog projection by walking the
 * cinematic project index, loading each referenced project at most once, and keeping only
 * non-empty projections. load first recovers pending store transactions, then reads the index and
 * maps it. If any RuntimeException occurs, the index is empty instead of failing. findByReplayUuid
 * is the lookup side.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndex;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexEntry;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ReplayReviewCatalogProjectionIndex {
	private final Map<UUID, ReplayReviewCatalogProjection> projectionsByReplayUuid;

	private ReplayReviewCatalogProjectionIndex(Map<UUID, ReplayReviewCatalogProjection> projectionsByReplayUuid) {
		this.projectionsByReplayUuid = Map.copyOf(projectionsByReplayUuid);
	}

	public static ReplayReviewCatalogProjectionIndex empty() {
		return new ReplayReviewCatalogProjectionIndex(Map.of());
	}

	public static ReplayReviewCatalogProjectionIndex load(
		CinematicProjectStore projectStore,
		CinematicProjectIndexStore indexStore,
		ExportDeliverableIndex exportIndex
	) {
		// Recovery runs before loadIndex so that the index is read only after pending transactions
		// are resolved.
		try {
			projectStore.recoverPendingTransactions(indexStore);
			return fromIndex(indexStore.loadIndex(), projectStore, exportIndex);
		} catch (RuntimeException ignored) {
			return empty();
		}
	}

	public static ReplayReviewCatalogProjectionIndex fromIndex(
		CinematicProjectIndex index,
		CinematicProjectStore projectStore,
		ExportDeliverableIndex exportIndex
	) {
		Map<UUID, ReplayReviewCatalogProjection> projections = new LinkedHashMap<>();
		Map<UUID, CinematicProject> projectsById = new LinkedHashMap<>();
		// Entries missing a replay or project id are skipped; if two entries share a replay UUID,
		// the later non-empty projection replaces the earlier one.
		for (CinematicProjectIndexEntry entry : index.entries) {
			if (entry.replayUuid == null || entry.projectId == null) {
				continue;
			}
			// A project that fails to load is kept as null, so it is not read again for each entry.
			CinematicProject project = projectsById.containsKey(entry.projectId) ? projectsById.get(entry.projectId) : projectStore.loadProject(entry.projectId);
			projectsById.put(entry.projectId, project);
			if (project == null) {
				continue;
			}
			ReplayReviewCatalogProjection projection =
				ReplayReviewCatalogProjection.fromProject(project, entry.replayUuid, exportIndex);
			// Empty projections are left out, so lookups for them return Optional.empty rather
			// than the EMPTY sentinel.
			if (!projection.isEmpty()) {
				projections.put(entry.replayUuid, projection);
			}
		}
		return new ReplayReviewCatalogProjectionIndex(projections);
	}

	public Optional<ReplayReviewCatalogProjection> findByReplayUuid(UUID replayUuid) {
		// This guard is needed because the map from Map.copyOf throws NullPointerException when
		// get is given null.
		if (replayUuid == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(projectionsByReplayUuid.get(replayUuid));
	}

	public boolean isEmpty() {
		return projectionsByReplayUuid.isEmpty();
	}
}
