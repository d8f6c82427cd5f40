package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.screen.ReplaySummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.Nullable;

/**
 * One row of the replay browser before it becomes a widget entry: a sub-folder or a replay. The
 * listing reads the folders off the client thread; {@link ReplaySelectionList} turns the rows into
 * entries once they are filtered and sorted.
 */
sealed interface PendingSelectionEntry {
	/** A sub-folder of a replay folder; opening it browses that folder. */
	record Folder(String filename, Path path) implements PendingSelectionEntry {
	}

	record Replay(ReplaySummary summary) implements PendingSelectionEntry {
	}

	/**
	 * Lists the replay folders: every sub-folder and every replay archive (other files are
	 * skipped), in no particular order. Missing folders list nothing.
	 */
	static List<PendingSelectionEntry> list(List<Path> roots) {
		ReplayCatalogScanner.ScanResult scan = ReplayCatalogScanner.scan(roots);
		List<PendingSelectionEntry> entries = new ArrayList<>();
		for (Path entry : scan.entries()) {
			if (Files.isDirectory(entry)) {
				entries.add(new Folder(entry.getFileName().toString(), entry));
			} else if (ReplaySummary.isReplayFile(entry)) {
				entries.add(new Replay(ReplaySummary.load(entry)));
			}
		}
		return entries;
	}

	/**
	 * The rows matching the filter, folders first, then replays in the sort order. An empty
	 * filter keeps everything; otherwise a folder matches by name and a replay by name, world or
	 * file name (case-insensitive), or when {@code otherMatch} accepts it for the lower-cased
	 * filter (the list matches compatibility tokens and cinematic review text there).
	 */
	static List<PendingSelectionEntry> filterAndSort(List<PendingSelectionEntry> rows, String filter, ReplaySorting sorting,
			boolean descending, BiPredicate<ReplaySummary, String> otherMatch) {
		String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
		return rows.stream()
				.filter(row -> needle.isEmpty() || matches(row, needle, otherMatch))
				.sorted(sorting.comparator(descending))
				.toList();
	}

	private static boolean matches(PendingSelectionEntry row, String needle, BiPredicate<ReplaySummary, String> otherMatch) {
		if (row instanceof PendingSelectionEntry.Folder folder) {
			return folder.filename().toLowerCase(Locale.ROOT).contains(needle);
		}
		if (!(row instanceof PendingSelectionEntry.Replay replay)) {
			return false;
		}
		ReplaySummary summary = replay.summary();
		return contains(summary.getReplayName(), needle)
				|| contains(summary.getWorldName(), needle)
				|| contains(summary.getReplayId(), needle)
				|| otherMatch.test(summary, needle);
	}

	private static boolean contains(@Nullable String text, String needle) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
	}
}
