/*
 * Maintains the replay browser's list. It starts two background loads, the folder listing and the
 * cinematic review index, and collects them on the client thread whenever the widget is drawn.
 * Rows are rebuilt from the cached listing when a load finishes or when the filter, sort key or
 * direction changes. Each replay row receives a compatibility status measured against a lazily
 * cached runtime environment, plus a review projection looked up by replay identifier. A list that
 * replaces a finished one reuses its listing, review index, pending review load and environment.
 * Selecting a row updates the screen's buttons, and clearing rows frees their icons.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshot;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshots;
import com.mivefen.flashreplay.screen.ReplayCompatibilityCatalogStatus;
import com.mivefen.flashreplay.screen.ReplayReviewCatalogProjection;
import com.mivefen.flashreplay.screen.ReplayReviewCatalogProjectionIndex;
import com.mivefen.flashreplay.screen.ReplaySummary;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;

import org.jetbrains.annotations.Nullable;

/**
 * The replay browser's list: the replay folders' sub-folders and replays, loaded off the client
 * thread, filtered by the search text and sorted by the chosen key and direction (folders first).
 */
public class ReplaySelectionList extends ObjectSelectionList<ReplaySelectionEntry> {
	private final SelectReplayScreen screen;
	private final int rowWidth;
	/**
	 * The current search text, sort key and direction. Only updateFilter changes them after
	 * construction.
	 */
	private String filter;
	private ReplaySorting sorting;
	private boolean descending;

	/** The folder listing once loaded; null while loading. */
	@Nullable
	private List<PendingSelectionEntry> loadedEntries;
	@Nullable
	private CompletableFuture<List<PendingSelectionEntry>> loading;
	@Nullable
	private CompletableFuture<ReplayReviewCatalogProjectionIndex> reviewLoading;
	/**
	 * Starts out empty, so rows built before the index arrives get the empty review projection.
	 */
	private ReplayReviewCatalogProjectionIndex reviewIndex = ReplayReviewCatalogProjectionIndex.empty();
	@Nullable
	private ReplayEnvironmentSnapshot currentEnvironment;

	/**
	 * The current registry namespaces are accepted from the screen; the compatibility badges read
	 * the current environment (namespaces included) through ReplayEnvironmentSnapshots.
	 */
	public ReplaySelectionList(SelectReplayScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight,
			int rowWidth, String filter, ReplaySorting sorting, boolean descending,
			LinkedHashMap<String, LinkedHashSet<String>> currentNamespacesForRegistries,
			@Nullable ReplaySelectionList previous) {
		super(minecraft, width, height, y, itemHeight);
		this.screen = screen;
		this.rowWidth = rowWidth;
		this.filter = filter;
		this.sorting = sorting;
		this.descending = descending;
		// The listing is reused only when the previous list had finished loading. Otherwise both
		// loads start over.
		if (previous != null && previous.loadedEntries != null) {
			// A re-init (e.g. a resize) keeps the listing instead of reading the folders again.
			this.loadedEntries = previous.loadedEntries;
			this.reviewIndex = previous.reviewIndex;
			this.reviewLoading = previous.reviewLoading;
			this.currentEnvironment = previous.currentEnvironment;
			// Rows are rebuilt at once, so the reused listing shows on the first frame.
			refreshEntries();
		} else {
			reloadReplayList();
		}
	}

	SelectReplayScreen screen() {
		return screen;
	}

	@Override
	public int getRowWidth() {
		return rowWidth;
	}

	public void updateFilter(String filter, ReplaySorting sorting, boolean descending) {
		this.filter = filter;
		this.sorting = sorting;
		this.descending = descending;
		// The rows are rebuilt from the cached listing; the folders are not read again.
		refreshEntries();
	}

	/** Reads the replay folders (and the cinematic review index) again, off the client thread. */
	public void reloadReplayList() {
		List<Path> roots = screen.paths;
		// With loadedEntries null, refreshEntries adds nothing until the new listing is collected.
		// Any earlier futures are replaced here and their results are never collected.
		loadedEntries = null;
		clearEntries();
		loading = ReplayCatalogLoadExecutor.supplyAsync(() -> PendingSelectionEntry.list(roots));
		reviewLoading = ReplayCatalogLoadExecutor.supplyAsync(ReplaySelectionList::loadReviewIndex);
	}

	private static ReplayReviewCatalogProjectionIndex loadReviewIndex() {
		// The review index is built from the cinematic project stores and the export deliverables
		// catalog under the public data directory.
		Path dataRoot = FlashReplay.getPublicDataDirectory();
		CinematicProjectStore projectStore = new CinematicProjectStore(dataRoot);
		return ReplayReviewCatalogProjectionIndex.load(projectStore, new CinematicProjectIndexStore(projectStore),
				ExportDeliverableIndex.load(FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot), dataRoot));
	}

	/** Takes finished loads on the client thread, then draws. */
	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Polling before drawing lets rows from a load that just finished appear in the same
		// frame.
		pollLoads();
		super.renderWidget(graphics, mouseX, mouseY, partialTick);
	}

	private void pollLoads() {
		boolean changed = false;
		if (reviewLoading != null && reviewLoading.isDone()) {
			// A failed review load quietly falls back to an empty index. A failed listing is
			// logged and shows as an empty list.
			reviewIndex = reviewLoading.exceptionally(throwable -> ReplayReviewCatalogProjectionIndex.empty()).join();
			reviewLoading = null;
			changed = true;
		}
		if (loading != null && loading.isDone()) {
			loadedEntries = loading.exceptionally(throwable -> {
				FlashReplay.LOGGER.error("Unable to list replays", throwable);
				return List.of();
			}).join();
			loading = null;
			changed = true;
		}
		// A review index that arrives before the listing is only stored; it takes effect when the
		// listing arrives and triggers the rebuild. An index that arrives later rebuilds the rows
		// so they get their labels.
		if (changed && loadedEntries != null) {
			refreshEntries();
		}
	}

	/** Rebuilds the rows from the listing, keeping the selected replay selected. */
	private void refreshEntries() {
		if (loadedEntries == null) {
			return;
		}
		// Rows are recreated, so the selection is remembered by path. A selected folder is not
		// kept.
		ReplaySelectionEntry.ReplayListEntry selectedBefore = getReplayListEntry();
		Path selectedPath = selectedBefore == null ? null : selectedBefore.summary.getPath();
		clearEntries();
		ReplaySelectionEntry.ReplayListEntry reselect = null;
		for (PendingSelectionEntry row : PendingSelectionEntry.filterAndSort(loadedEntries, filter, sorting, descending,
				(summary, needle) -> compatibilityOf(summary).matchesFilter(needle) || reviewOf(summary).matchesFilter(needle))) {
			if (row instanceof PendingSelectionEntry.Folder folder) {
				addEntry(new ReplaySelectionEntry.FolderEntry(this, folder));
			} else if (row instanceof PendingSelectionEntry.Replay replay) {
				ReplaySelectionEntry.ReplayListEntry entry = new ReplaySelectionEntry.ReplayListEntry(this, replay.summary(),
						compatibilityOf(replay.summary()), reviewOf(replay.summary()));
				addEntry(entry);
				if (replay.summary().getPath().equals(selectedPath)) {
					reselect = entry;
				}
			}
		}
		// If the selected replay was filtered out, reselect stays null, which clears the selection
		// and the replay buttons.
		setSelected(reselect);
	}

	private ReplayCompatibilityCatalogStatus compatibilityOf(ReplaySummary summary) {
		// Replays that cannot be opened always report OK, with no drift badge. They never cause
		// the environment to be read.
		if (!summary.canOpen()) {
			return ReplayCompatibilityCatalogStatus.OK;
		}
		if (currentEnvironment == null) {
			currentEnvironment = ReplayEnvironmentSnapshots.fromCurrentRuntime();
		}
		return ReplayCompatibilityCatalogStatus.from(summary.getReplayMetadata(), currentEnvironment);
	}

	private ReplayReviewCatalogProjection reviewOf(ReplaySummary summary) {
		// Lookup uses the metadata's replay identifier. When nothing matches, the row gets the
		// empty projection.
		return reviewIndex.findByReplayUuid(summary.getReplayMetadata().replayIdentifier)
				.orElse(ReplayReviewCatalogProjection.EMPTY);
	}

	@Nullable
	public ReplaySelectionEntry.ReplayListEntry getReplayListEntry() {
		// Returns null when nothing is selected or the selection is a folder.
		return getSelected() instanceof ReplaySelectionEntry.ReplayListEntry entry ? entry : null;
	}

	@Override
	public void setSelected(@Nullable ReplaySelectionEntry entry) {
		super.setSelected(entry);
		// The screen's buttons follow the selection: they get the replay's summary, or null for a
		// folder or no selection.
		screen.updateButtonStatus(entry instanceof ReplaySelectionEntry.ReplayListEntry replay ? replay.summary : null);
	}

	/** Removes every row and frees the rows' icon textures. */
	@Override
	public void clearEntries() {
		// Each row is closed before it is removed, so icon textures are released and in-flight
		// icon loads drop their images.
		for (ReplaySelectionEntry entry : children()) {
			entry.close();
		}
		super.clearEntries();
	}
}
