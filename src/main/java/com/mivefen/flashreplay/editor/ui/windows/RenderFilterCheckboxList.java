/*
 * Draws a bordered, scrolling two-column grid of checkboxes for a ranked list and edits a shared
 * set of filtered keys under the editor state's write lock. A key in the set means the item is
 * filtered, so its box shows unchecked. Each click toggles membership and then marks the state
 * dirty. The grid is painted on the window draw list, after which the cursor is rewound and a
 * dummy reserves the well's space. The bulk enable and disable operations used by the utility row
 * follow the same order: lock, change, release, then mark dirty.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiListClipper;
import imgui.lordbanana.callback.ImListClipperCallback;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;

/** Shared checkbox-grid renderer used by both the entity and particle tabs. */
final class RenderFilterCheckboxList {

	private RenderFilterCheckboxList() {}

	static <T> void render(EditorState editorState,
	                       List<T> ranked,
	                       String emptyMessageKey,
	                       String query,
	                       float wellHeight,
	                       Function<T, String> keyOf,
	                       Function<T, String> labelOf,
	                       Set<String> filterSet) {
		ImDrawList drawList = ImGui.getWindowDrawList();
		float padding = ReplayUI.scaleUi(8);
		float rounding = ReplayUI.scaleUi(4);
		float border = Math.max(1f, ReplayUI.scaleUi(1));
		float x1 = ImGui.getCursorScreenPosX();
		float y1 = ImGui.getCursorScreenPosY();
		float wellWidth = ImGui.getContentRegionAvailX();
		float x2 = x1 + wellWidth;
		float y2 = y1 + wellHeight;

		drawList.addRectFilled(x1, y1, x2, y2, ReplayUIPalette.PANEL_DEEP, rounding);
		drawList.addRect(x1, y1, x2, y2, ReplayUIPalette.BORDER, rounding, 0, border);
		ImGui.setCursorScreenPos(x1 + padding, y1 + padding);

		float innerWidth = wellWidth - padding * 2f;
		float innerHeight = wellHeight - padding * 2f;
		if (ImGui.beginChild("##Scroller", innerWidth, innerHeight)) {
			if (ranked.isEmpty()) {
				ReplayUIEmptyState.render(
						"search_off",
						I18n.get(emptyMessageKey, query),
						I18n.get("flashreplay.render_filter.empty_hint")
				);
			} else {
				float columnX = ImGuiHelper.twoColumnGridStartX();
				// Rows round up so an odd count gets a final half row: 5 items give 3 rows, and
				// row 2 draws index 4 while index 5 fails the bound check below.
				int rowCount = (ranked.size() + 1) / 2;
				ImGuiListClipper.forEach(rowCount, new ImListClipperCallback() {
					@Override
					public void accept(int row) {
						renderCell(editorState, ranked, keyOf, labelOf, filterSet, row * 2, columnX, false);
						int second = row * 2 + 1;
						if (second < ranked.size()) {
							renderCell(editorState, ranked, keyOf, labelOf, filterSet, second, columnX, true);
						}
					}
				});
			}
		}
		// ImGui needs endChild after every beginChild call, even one that returned false, so it
		// sits outside the if.
		ImGui.endChild();
		// Draw-list shapes do not move the cursor, so it is rewound to the well's corner and a
		// well-sized dummy makes the layout advance past the whole well.
		ImGui.setCursorScreenPos(x1, y1);
		ImGui.dummy(wellWidth, wellHeight);
	}

	private static <T> void renderCell(EditorState editorState, List<T> ranked,
	                                   Function<T, String> keyOf, Function<T, String> labelOf,
	                                   Set<String> filterSet, int index, float columnX, boolean secondColumn) {
		if (secondColumn) {
			ImGui.sameLine(columnX);
		}
		T item = ranked.get(index);
		String key = keyOf.apply(item);
		boolean filtered = filterSet.contains(key);
		// The box is checked when the key is absent from the set, and a true result is handled as
		// a toggle. The ##rf_ prefix plus the key gives each row its own ImGui id.
		if (ReplayUICheckbox.render("##rf_" + key, labelOf.apply(item), !filtered)) {
			long stamp = editorState.acquireWrite();
			try {
				if (filtered) {
					filterSet.remove(key);
				} else {
					filterSet.add(key);
				}
			} finally {
				editorState.release(stamp);
			}
			editorState.markDirty();
		}
	}

	static void enableAll(EditorState editorState, Set<String> filterSet) {
		// Clearing an empty set changes nothing, so it returns before taking the lock or marking
		// dirty.
		if (filterSet.isEmpty()) {
			return;
		}
		long stamp = editorState.acquireWrite();
		try {
			filterSet.clear();
		} finally {
			editorState.release(stamp);
		}
		editorState.markDirty();
	}

	static void disableAll(EditorState editorState, Set<String> filterSet, Runnable disableAll) {
		long stamp = editorState.acquireWrite();
		int sizeBefore;
		try {
			// The size is captured under the lock before the callback runs. Dirty is marked only
			// if the size changed afterwards, so a callback that only adds keys already present
			// leaves the state clean.
			sizeBefore = filterSet.size();
			disableAll.run();
		} finally {
			editorState.release(stamp);
		}
		if (filterSet.size() != sizeBefore) {
			editorState.markDirty();
		}
	}
}
