/*
 * Builds comparators that order a replay selection list made of folders and replays. Each ordering
 * holds two replay comparators, one for a primary direction and one for an alternate direction,
 * and a replay-id tie-break is appended to both when the ordering is built. The factory methods
 * derive both comparators from a single key: numeric keys put the largest value first in the
 * primary direction, and text keys use the natural text comparator forward in the primary
 * direction and reversed in the alternate one. entries picks one of the two comparators and wraps
 * it so that folders are placed ahead of replays.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.screen.ReplaySummary;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.Nullable;

final class ReplaySelectionOrdering {
	private static final NaturalOrderComparator NATURAL_TEXT = NaturalOrderComparator.INSTANCE;

	static final ReplaySelectionOrdering NEWEST_REPLAY_FIRST = largestFirst(ReplaySummary::getLastModified);
	static final ReplaySelectionOrdering REPLAY_TITLE = alphabetic(ReplaySummary::getReplayName);
	static final ReplaySelectionOrdering WORLD_TITLE = nullableAlphabetic(ReplaySummary::getWorldName);
	static final ReplaySelectionOrdering LONGEST_REPLAY_FIRST = largestFirst(replay -> replay.getReplayMetadata().totalTicks);
	static final ReplaySelectionOrdering LARGEST_FILE_FIRST = largestFirst(ReplaySummary::getFilesize);

	private final Comparator<ReplaySummary> primaryReplayOrder;
	private final Comparator<ReplaySummary> alternateReplayOrder;

	private ReplaySelectionOrdering(Comparator<ReplaySummary> primaryReplayOrder, Comparator<ReplaySummary> alternateReplayOrder) {
		this.primaryReplayOrder = stableReplayOrder(primaryReplayOrder);
		this.alternateReplayOrder = stableReplayOrder(alternateReplayOrder);
	}

	static ReplaySelectionOrdering largestFirst(ToLongFunction<ReplaySummary> value) {
		var increasing = Comparator.comparingLong(value);
		// For last-modified values 5 and 9, the primary comparator yields 9 then 5, and the
		// alternate yields 5 then 9.
		return new ReplaySelectionOrdering(increasing.reversed(), increasing);
	}

	static ReplaySelectionOrdering alphabetic(Function<ReplaySummary, String> value) {
		return byText(value, NATURAL_TEXT, NATURAL_TEXT.reversed());
	}

	// Missing values stay at the end in both directions
	static ReplaySelectionOrdering nullableAlphabetic(Function<ReplaySummary, @Nullable String> value) {
		// nullsLast wraps each direction after it has been reversed, so reversing the text order
		// never pulls null world names to the front.
		return byText(value, Comparator.nullsLast(NATURAL_TEXT), Comparator.nullsLast(NATURAL_TEXT.reversed()));
	}

	private static ReplaySelectionOrdering byText(Function<ReplaySummary, @Nullable String> value, Comparator<String> primaryTextOrder, Comparator<String> alternateTextOrder) {
		return new ReplaySelectionOrdering(
			Comparator.comparing(value, primaryTextOrder),
			Comparator.comparing(value, alternateTextOrder));
	}

	Comparator<PendingSelectionEntry> entries(boolean primaryDirection) {
		var replayOrder = primaryDirection ? primaryReplayOrder : alternateReplayOrder;
		return (left, right) -> compareEntries(left, right, replayOrder);
	}

	// Ties are broken by replay id so the order is deterministic
	private static Comparator<ReplaySummary> stableReplayOrder(Comparator<ReplaySummary> order) {
		// The id tie-break is not reversed in the alternate direction, so two replays with equal
		// keys keep the same relative order whichever direction is chosen.
		return order.thenComparing(ReplaySummary::getReplayId, NATURAL_TEXT);
	}

	// Folders always come before replays; folders are ordered by name regardless of direction
	private static int compareEntries(PendingSelectionEntry left, PendingSelectionEntry right, Comparator<ReplaySummary> replayOrder) {
		if (left instanceof PendingSelectionEntry.Folder leftFolder) {
			if (right instanceof PendingSelectionEntry.Folder rightFolder) {
				return NATURAL_TEXT.compare(leftFolder.filename(), rightFolder.filename());
			}

			return -1;
		}

		if (left instanceof PendingSelectionEntry.Replay leftReplay) {
			if (right instanceof PendingSelectionEntry.Replay rightReplay) {
				return replayOrder.compare(leftReplay.summary(), rightReplay.summary());
			}

			// A replay sorts after any entry that is not a replay, mirroring the -1 that a folder
			// returns.
			return 1;
		}

		return 0;
	}
}
