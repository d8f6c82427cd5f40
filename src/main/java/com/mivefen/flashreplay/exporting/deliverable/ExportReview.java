/*
 * Records a deliverable's review status, notes and last update time, with a shared UNREVIEWED
 * default whose update time is 0.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;

/**
 * User review state for an export deliverable.
 */
public record ExportReview(
	int schemaVersion,
	Status status,
	List<String> notes,
	long updatedAtEpochMs
) {

	public static final int SCHEMA_VERSION = 1;

	public enum Status {
		UNREVIEWED,
		SELECTED,
		APPROVED,
		REJECTED
	}

	public static final ExportReview UNREVIEWED = new ExportReview(SCHEMA_VERSION, Status.UNREVIEWED, List.of(), 0L);

	public ExportReview {
		// Null notes become empty; others are copied into an unmodifiable list, which throws on
		// null elements.
		notes = notes == null ? List.of() : List.copyOf(notes);
	}
}
