/*
 * Lists the sort modes offered for replay selection and pairs each one with a translatable display
 * label and a shared ReplaySelectionOrdering.
 */
package com.mivefen.flashreplay.screen.select_replay;

import java.util.Comparator;

import net.minecraft.network.chat.Component;

public enum ReplaySorting {
	CREATED_DATE("created_date", ReplaySelectionOrdering.NEWEST_REPLAY_FIRST),
	REPLAY_NAME("replay_name", ReplaySelectionOrdering.REPLAY_TITLE),
	WORLD_NAME("world_name", ReplaySelectionOrdering.WORLD_TITLE),
	DURATION("duration", ReplaySelectionOrdering.LONGEST_REPLAY_FIRST),
	FILESIZE("filesize", ReplaySelectionOrdering.LARGEST_FILE_FIRST);

	private final Component component;
	private final ReplaySelectionOrdering ordering;

	ReplaySorting(String translationSuffix, ReplaySelectionOrdering ordering) {
		// The label key is the fixed prefix plus the suffix, for example
		// flashreplay.replay_sorting.duration.
		this.component = Component.translatable("flashreplay.replay_sorting." + translationSuffix);
		this.ordering = ordering;
	}

	public Component component() {
		return this.component;
	}

	public Comparator<PendingSelectionEntry> comparator(boolean descending) {
		// The flag selects the primary direction, so true gives largest-first for the numeric
		// modes but the forward natural text order for the name modes.
		return this.ordering.entries(descending);
	}
}
