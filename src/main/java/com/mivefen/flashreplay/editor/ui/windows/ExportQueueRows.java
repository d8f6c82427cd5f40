/*
 * Sorts export queue entries into a video group and a stills group and builds the text shown for
 * each row. rowsFor filters a snapshot list by groupOf while keeping each entry's position in that
 * snapshot. The label helpers turn tick ranges and resolutions into short strings, and metaLabel
 * uses stillCount to decide whether a duration belongs on the row.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;

import java.util.ArrayList;
import java.util.List;

final class ExportQueueRows {

	enum Group {
		VIDEO,
		STILLS
	}

	/**
	 * queueIndex is the position in the snapshot passed to rowsFor, not the position within the
	 * filtered group.
	 */
	record Row(int queueIndex, ExportSettings settings) {
	}

	private ExportQueueRows() {
	}

	static Group groupOf(ExportSettings settings) {
		return settings.stillTicks() != null || settings.container() == VideoContainer.PNG_SEQUENCE ? Group.STILLS : Group.VIDEO;
	}

	static List<Row> rowsFor(List<ExportSettings> snapshot, Group group) {
		List<Row> rows = new ArrayList<>();
		for (int index = 0; index < snapshot.size(); index++) {
			if (groupOf(snapshot.get(index)) == group) {
				rows.add(new Row(index, snapshot.get(index)));
			}
		}
		return rows;
	}

	/**
	 * Returns the number of stills, or -1 for an entry shown as video. A PNG sequence with
	 * differing start and end ticks and no still list is grouped as stills by groupOf, yet it
	 * still gets -1 here and so shows a duration.
	 */
	static int stillCount(ExportSettings settings) {
		if (settings.stillTicks() != null) {
			return settings.stillTicks().size();
		}
		if (settings.container() == VideoContainer.PNG_SEQUENCE && settings.startTick() == settings.endTick()) {
			return 1;
		}
		return -1;
	}

	/**
	 * Ticks become whole seconds at 20 per second, rounded down, and negative spans are clamped to
	 * zero: ticks 0 to 2500 give 125 s and the text 2:05.
	 */
	static String sourceRunTime(int startTick, int endTick) {
		int seconds = Math.max(0, endTick - startTick) / 20;
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	static String sourceSecondsLabel(int startTick, int endTick) {
		int seconds = Math.max(0, endTick - startTick) / 20;
		return seconds + " s";
	}

	static String resolutionLabel(ExportSettings settings) {
		return settings.resolutionX() + "×" + settings.resolutionY();
	}

	static String metaLabel(ExportSettings settings) {
		String resolution = resolutionLabel(settings);
		return stillCount(settings) >= 0 ? resolution : resolution + " · " + sourceSecondsLabel(settings.startTick(), settings.endTick());
	}
}
