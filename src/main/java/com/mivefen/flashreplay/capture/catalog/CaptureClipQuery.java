/*
 * Filters catalog records by an optional type, an optional source replay and a case-insensitive
 * substring of name plus type; null fields mean no filter of that kind.
 */
package com.mivefen.flashreplay.capture.catalog;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record CaptureClipQuery(
		@Nullable CaptureClipRecord.ClipType type,
		@Nullable UUID sourceReplayUuid,
		String search) {
	public CaptureClipQuery {
		// Null becomes "", which means no text filter; otherwise the search is lowercased with
		// Locale.ROOT and trimmed, so "  Boss " becomes "boss".
		search = search == null ? "" : search.toLowerCase(Locale.ROOT).trim();
	}

	public static CaptureClipQuery all() {
		return new CaptureClipQuery(null, null, "");
	}

	public static CaptureClipQuery ofType(CaptureClipRecord.ClipType type) {
		return new CaptureClipQuery(type, null, "");
	}

	public static CaptureClipQuery ofSource(UUID sourceReplayUuid) {
		return new CaptureClipQuery(null, sourceReplayUuid, "");
	}

	public CaptureClipQuery withSearch(String needle) {
		return new CaptureClipQuery(this.type, this.sourceReplayUuid, needle);
	}

	public boolean matches(CaptureClipRecord record) {
		if (this.type != null && record.type() != this.type) {
			return false;
		}
		// With a source filter set, records lacking a source replay never match.
		if (this.sourceReplayUuid != null && !this.sourceReplayUuid.equals(record.sourceReplayUuid())) {
			return false;
		}
		if (!this.search.isEmpty()) {
			// The enum constant name is searched too, so "highlight" matches every HIGHLIGHT clip;
			// for example, name "Boss fight" of type HIGHLIGHT becomes "boss fight highlight".
			String haystack = (record.name() + " " + record.type().name()).toLowerCase(Locale.ROOT);
			return haystack.contains(this.search);
		}
		return true;
	}

}
